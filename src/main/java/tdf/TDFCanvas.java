package tdf;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import unnamed.Animation;
import unnamed.Level;
import unnamed.Marker;
import unnamed.Rider;
import unnamed.UnitTable;

/**
 * Full-screen game canvas, also the Runnable behind animationThread. It keeps the menu cursors,
 * the soft-key command list and the per-depth layout tables used for drawing.
 */
public class TDFCanvas extends Canvas implements Runnable
{
    public String                url                       = "";
    public boolean               moreGamesEnabled          = false;

    private int                  leftCommandWidth;
    private int                  titleY;
    private int                  titleBaseY;
    private int                  rightCommandWidth;
    private int                  leftCommandHeight;
    private int                  rightCommandHeight;
    private int                  eraseMenuTop;
    private int                  smallMenuTop;
    private int                  listTopY;
    private int                  languageMenuTop;
    private int                  menuScrollY;
    private int                  menuItemCount;
    private int                  menuItemHeight;

    public int                   bottomBarHeight           = 0;
    public int                   pointerX                  = 0;
    public int                   pointerY                  = 0;
    public int                   lastDragY                 = 0;
    public int                   dragStartX                = 0;
    public int                   dragStartY                = 0;
    private int                  pointedIndex              = 0;

    public boolean               touchScrollUp;
    public boolean               touchScrollDown;
    public boolean               pressedThumb;
    public boolean               dragScrollActive;
    public int                   cameraSpeed;

    private TDFMidlet            midlet;
    public String                rotateMessage             = "SWITCH TO PORTRAIT";
    private int                  screenState               = 0;
    private Vector               commandVector;
    public int                   dragAnchorY               = 0;

    private int  keyBack, keySelect, keyCancel, keyLeft, keyExit, keyTutorial, keyDelete, keyRules, keyPause, keyNext, keyPrev;

    public int                   commandValue;
    private int                  leftCommandIndex          = -1;
    private int                  rightCommandIndex         = -1;

    /**
     * Colours are packed 0xRRGGBB ints, the form Graphics.setColor takes. 16777215 is 0xFFFFFF,
     * white.
     */
    public int                   loadingBackColor          = 16777215;
    public int                   shadowColor               = 0;
    public int                   highlightColor            = 16762368;
    public int                   backgroundColor           = 16777215;
    public int                   splashBackColor           = 16777215;
    public int                   accentColor               = 9839616;
    public int                   colorBorder               = 0;
    public int                   borderWidth               = 5;
    public int                   sideMargin                = 30;
    public int                   textTopY                  = 75;

    /**
     * Eighteen rows of four ints; rows 8 and 9 are all zero.
     */
    public static int            spriteRects[][]           = {
        { 0, 8, 12, 23 }, { 35, 8, 12, 23 }, { 12, 0, 23, 8 }, { 12, 31, 23, 8 },
        { 0, 0, 12, 8 }, { 35, 0, 12, 8 }, { 0, 31, 12, 8 }, { 35, 31, 12, 8 },
        { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
        { 47, 0, 12, 8 }, { 47, 8, 12, 8 }, { 47, 16, 12, 11 }, { 47, 27, 12, 11 },
        { 12, 8, 23, 23 }, { 0, 39, 12, 23 }, { 35, 39, 12, 23 }, { 12, 39, 23, 23 } };

    /**
     * Reads 23 from row 0. The qualified name allows this forward reference, so spriteRects must
     * stay declared above; moved below, it would still be null here and class initialisation would
     * throw.
     */
    public static int            menuRowHeight             = TDFCanvas.spriteRects[0][3];

    private int                  padding                   = 3;
    private int                  textMargin                = 5;
    private boolean              returnToOptions           = false;
    private int                  backScreen;        // where Back on screen 27 returns to
    public int                   listHighlightStyle        = 1;
    public int                   nextX, nextY, lastDragQuadrant;
    public int                   selectedSlot;

    private int                  optionsMenuTop            = 0;
    private int                  resumeMenuTop             = 0;
    private int                  gameMenuTop               = 0;
    private int                  cursorOptionsMenu         = 0;
    private int                  cursorHelpMenu            = 0;
    private int                  cursorLanguageMenu        = 0;

    private int[]                activeItems;
    private int                  menuSmall[]               = { 4, 3 };
    private int                  altOrder[]                = { 3, 4 };
    private int                  soundQuestionIndex        = 2;
    private int                  languageMenuItems[]       = { 5, 6, 7, 8, 9 };

    /**
     * languagePrompts, languageTitles and langFolders hold five entries each, in matching order. A
     * language added to one must go into all three at the same index.
     */
    public static final String[] languagePrompts             = { "Your language ?",
                                                               "Votre langue ?", "Ihre sprache ?", "\u00bf Tu idioma ?",
                                                               "Tua lingua ?" };

    public static final String[] languageTitles             = { "language",
                                                               "langue", "sprache", "idioma", "lingua" };

    private int                  gameMenuItems[]           = { 13, 14, 15, 16, 17, 18 };
    /**
     * The same list as gameMenuItems, with 42 inserted before 18. The constructor switches to it
     * when the URL property is set.
     */
    private int                  altGameMenuItems[]        = { 13, 14, 15, 16, 17, 42, 18 };
    private int                  resumeMenuItems[]         = { 38, 39 };

    private int                  titleIndex;
    private int[]                pauseMenuItems;
    private int[]                settingsValueLabels;
    private int[]                settingsCounts;
    private int[]                settingsValues;
    private int                  selectedOffset;
    private int[]                optionsMenuItems;
    private int                  optionsTitleIndex;
    private int                  textIndex;
    /**
     * Static, so every canvas shares the same font choice. It indexes midlet.font.
     */
    public static int            fontIndex                 = UnitTable.defaultFont;
    public int                   savedFontIndex;

    private String[]             bootImageNames;
    private String[]             menuImageNames;
    private Image[]              iconImages;
    private String[][]           imageSetNames;
    private Image[]              images;
    private int                  loadProgress;
    private int                  loadTotal;

    private long                 elapsedMillis;
    private long                 countdownStartTime;
    private long                 lastTickTime2;
    private long                 elapsedMillis2;
    private long                 nowMillis;
    private boolean              inSubmenu;
    private boolean              inQuitConfirm;

    public Thread                animationThread;
    public boolean               running;
    private int                  animFrame;
    public int                   splashDuration;
    public int                   splashTimeLeft;
    private int                  gameAction;
    public int                   canvasWidth;
    public int                   screenHeight;
    public boolean               keyLocked;
    public boolean               repaintNeeded;
    public long                  graphValue;

    public int[][]               altColors;
    public int[][]               bandColors;
    public int                   roadEdgeColor;
    public int                   riderCount;
    public int[]                 jerseySheetX;
    public int[]                 jerseyOffsetY;
    public int[]                 jerseySheetY;
    public int                   speedGaugeX;
    public int[]                 rowInsets;
    public int                   roadScrollStep;
    public int                   borderSpacing;
    public int[][]               depthSizeTable;
    public int                   depthCount;
    public int[]                 riderHeights;
    public int                   bottomY;
    public int                   feedIconFrameHeight;
    public int[]                 bannerHeights;
    public int                   crowdHeight;
    public int[]                 treeHeights;
    public int                   treeWidth;
    public int[]                 borderHeights;
    public int[]                 baleHeights;
    public int[]                 fireHeights;
    public int                   lampSpacing;
    public int[]                 lightHeights;
    public int                   bannerWidth;
    public int                   bannerGap;
    public int                   bottomMargin;
    public int                   markerRowHeight;
    public int                   jerseyRowHeight;
    public int[]                 jerseyClipHeights;
    public int[]                 roadSignHeights;
    public int                   signBaseY;
    public int[]                 feedZoneHeights;
    public int[]                 supporterHeights;
    public int[]                 tuftHeights;
    public int[]                 roadStainHeights;
    public int[]                 cowHeights;
    public int                   roadWidth;
    public int                   randomRange;
    public int                   gridRows;
    public int                   laneCount;
    public int                   teamCount;
    public int                   columnCount;
    public int[]                 depthSteps;
    public int[]                 depthDistances;
    public int                   energyStep;
    public int[]                 treeWidths;
    public int[]                 bannerWidths;
    public int                   speedMax;
    public int[]                 borderWidths;
    public int[]                 baleWidths;
    public int[]                 fireWidths;
    public int                   bikeHeight;
    public int                   bikeOffsetY;
    public int                   slotWidth;
    public int[]                 riderWidths;
    public int[]                 lightWidths;
    public int                   rankIconWidth;
    public int                   iconSize;
    public int                   markerWidth;
    public int                   indicatorSize;
    public int[]                 roadSignWidths;
    public int                   energyGaugeOffset;
    public int[]                 feedZoneWidths;
    public int[]                 supporterWidths;
    public int[]                 tuftWidths;
    public int[]                 roadStainWidths;
    public int                   digitWidth;
    public int[]                 cowWidths;
    public int                   maxPercent;
    public int                   gaugeHeight;
    public int                   barGap;
    public int                   gaugeWidth;
    public int[]                 treeOffsets;
    public int[]                 bannerOffsets;
    public int                   gaugeStartX;
    public int                   speedGaugeOffset;
    public int[]                 fireOffsets;
    public int[]                 baleOffsets;
    public int[]                 riderSheetBottoms;
    public int[]                 lightOffsets;
    public int[]                 roadSignOffsets;
    public int[]                 feedZoneOffsets;
    public int[]                 supporterOffsets;
    public int[]                 roadStainOffsets;
    public int[]                 tuftOffsets;
    public int[]                 labelOffsets;
    public int[]                 cowOffsets;
    public int                   pedalFrames;
    public int                   pedalSteps;
    public int                   dragThreshold;
    public int[]                 pedalLeftX;
    public int[]                 pedalLeftY;
    public int[]                 pedalRightX;
    public int[]                 pedalRightY;
    public int[]                 chainOffsetX;
    public int                   leverWidth;
    public int                   gearHeight;
    public int[]                 legOffsetsX;
    public int[]                 legOffsetsY;
    public int                   pedalSize;
    public int                   bikeSize;
    public int                   shadowOffset;
    public int                   riderX;
    public int                   hudPadding;
    public int                   hudLineHeight;
    public int[]                 chainHeights;
    public int[]                 chainWidths;
    public int                   iconSpacing;
    public int                   flagWidth;
    public int                   flagHeight;
    public int                   jerseyColumnGap;
    public int                   panelWidth;
    public int                   letterWidth;
    public int                   letterGap;
    public int                   jerseyWidth;
    public int                   jerseyHeight;
    public int                   jerseyGap;
    public int                   cursorWidth;
    public int                   bigJerseyWidth;
    public int                   bigJerseyHeight;
    public int                   headerHeight;
    public int                   sideHeight;
    public int                   rowHeight;
    public int                   softKeyBarHeight;
    public int                   titleBarY;
    public int                   arrowSize;
    public int                   skyHeight;
    public int                   roadHorizon;
    public int                   stripeLength;
    public int                   stripeWidth;
    public int                   curbWidth;
    public int                   curbHeight;
    public int                   cowWidth;
    public int                   cowHeight;
    public int                   fireWidth;
    public int                   signWidth;
    public int                   signHeight;
    public int                   startX;
    public int                   bandsBaseY;
    public int                   windOffset;
    public int                   shakeAmount;

    public Level                 levelState;
    public boolean               animating;
    public Rider[]               riders;
    public int[]                 raceOrder;
    public int[]                 byGreenPoints;
    public int[]                 byMountainPoints;
    public boolean               finished;
    public boolean               raceStarted;
    public boolean               raceFinished;
    public boolean               leftPressed;
    public boolean               rightPressed;
    public boolean               firePressed;
    public boolean               upPressed;
    public int                   selectedRider;
    public int[]                 bandBendActions;
    public int[]                 bandTerrains;
    public int[]                 bendCursors;
    public int[]                 terrainCursors;
    public int[]                 modeState;
    public Vector                borderXs;
    public Vector                borderYs;
    public Vector                borderBands;
    public Vector                borderTypes;
    public Vector                effects;
    public int[]                 rowBands;
    public int[]                 rowLeftX;
    public int[]                 rowWidths;
    public boolean               sprintActive;
    public boolean               climbActive;
    public int                   sprintTimer;
    public int                   climbTimer;
    public int                   pedalFrame;
    public int                   pedalTimer;
    public int[]                 pedalHistory;
    public int                   speed;
    public int                   targetSpeed;
    public int                   distance;
    public int                   stamina;
    public int                   energy;
    public int                   heartRate;
    public int[]                 speedHistory;
    public boolean               boosted;
    public boolean               exhausted;
    public int                   roadOffset;
    public int                   curveOffset;
    public int                   slope;
    public int                   targetSlope;
    public int                   windForce;
    public int                   cameraX;
    public String                label;
    public int                   nameCursor;
    public int                   nameLength;
    public int[]                 scoreDigits;
    public int                   letterIndex;
    public int                   letterRow;
    public int                   letterColumn;
    public char[]                alphabet;
    public Marker                currentEffect;
    public int                   markerCursor;
    public boolean               dragSlotActive;
    public int                   leverSide;
    public long                  raceStartTime;
    public int                   raceTime;
    public int                   bestTime;
    public int                   lapTime;
    public boolean               newRecord;
    public int                   rank;
    public int                   points;
    public int                   totalPoints;
    public int                   stageIndex;
    public int                   stageCount;
    public String                displayText;
    public long                  lastKeyTime;
    public int                   keyRepeat;
    public int                   lastKey;
    public boolean               soundOn;
    public boolean               vibrationOn;
    public int                   volume;
    public long                  pauseTime;
    public int                   loadStep;
    public int                   loadCount;
    public int                   randomRoll;
    public String                playerName;
    public String                teamName;
    public Random                random;

    public TDFPref               prefs;

    public InputStream           midiStream;
    public Player                midiPlayer;

    /**
     * Text soft keys index this array directly, so a text command must be below 110.
     */
    public static String         labels[]                  = new String[110];
    private static String        langPath                  = "/images/ts/lang";
    private static final String[] langFolders              = { "/EN", "/FR", "/DE", "/ES", "/IT" };

    private int lastIndex = 0;
    private int visibleLines = 0;
    private int currentIndex = 0;
    private int scrollBoxHeight = 0;
    private int cursor = 0;
    public boolean holdingUp;
    public boolean downHeld;
    public int[] cellValues;
    public int leverOffset;
    public int riderY;
    public int sectionGap;
    public int leftRightArrowHeight;
    public int upDownArrowHeight;
    public int panelTitleHeight;
    public int tableRowHeight;
    public int leftRightArrowWidth;
    public int upDownArrowWidth;
    public int cellPitch;
    public int rowsPerPage;
    public int chosenSlot;
    public int selectedColumn;
    public int verticalGap;
    public int crankPhase;
    public int dragQuadrant;
    public int leverFrame;
    public int nearestDistance;
    /**
   * Stamped by keyReleased, pointerPressed and pointerDragged, even in landscape.
   */
  public long lastInputTime;
    private int pauseMenuTopY;
    private int detailMenuTopY;
    public int textTopGap;
    public int bottomY2;
    public int textLineCount;
    private int scrollEnd = 0;
    public int keyHeld;
    public int pageCount;
    public int[] chosenIndices;
    public boolean raceLoading;
    public boolean phaseOpen;
    public int canvasType;
    public int countVal;
    public int stripX;
    public int stripY;
    public int tutorialFrameHeight;
    public int tutorialFrameWidth;
    public int tileWidth;
    public int tutorialPage;
    public int menuIndex = 0;
    public long lastTime;
    public int cellCursor;
    public int pageStart;
    public long cursorDistance;
    public int iconStripHeight;
    public int[] bandOffsets;
    public int horizonY;
    public int roadY;
    public int speedRightX;
    public int speedDigitsY;
    public int speedUnitY;
    public int wheelWidth;
    public int wheelHeight;
    public int wheelHubX;
    public int wheelHubY;
    public int barFillWidth;
    public int pedalX;
    public int pedalY;
    public int energyGaugeY;
    public int speedGaugeY;
    public int animFrame2;
    public int scrollX;
    public int frameCounter = 0;
    public int selectedIndex = 0;
    public int itemCount;
    public int frameDelay = 75;
    public String minutesText;
    public String secondsText;
    public int state = 0;
    public int subState = 0;
    public int timer = 0;
    public int selection;
    public int step = 0;
    public int index;
    public int offset = 0;
    public int position = 0;
    private String[][] menuLabels;
    public int borderIndex;
    public int borderType;
    public int contentWidth;
    public int cellHeight;
    public int gaugeOffset;
    public int laneArrowHeight;
    public int rankArrowHeight;
    public int feedSignWidth;
    public boolean sprintBannerShown;
    public boolean climbBannerShown;
    public boolean cheerBannerShown;
    public boolean lightShown;
    public int activeEvent;
    public int jerseyFrameShift;
    public boolean stripeBlink;
    public boolean laneEventMet;
    public int rankTrend;
    /** Timestamp (ms) when the hold started. */
	public long holdStartTime;
    public int bottomBarTileWidth;
    public int softKeyBarWidth;
    public	int menuLine = 0;
    public	int scrollY = 0;
    public	int keyState;
    public	int heldKey;
    private long startMillis;
    public	int menuState;
    public	int menuSelection;
    public	int menuScroll;
    public	int frameTimer;
    public	int transitionStep;
    public	Vector pendingEvents;
    public	boolean nextLaneFree;
    public	boolean previousLaneFree;
    public	int sprintIndex;
    public	int climbIndex;
    public	int eventCountdown;
    public	boolean stageDone;
    public	int zoneIndex;
    public	boolean feedZoneDone;
    private String[] labels2;
    public int markerFrameCount;
    public boolean startBannerShown;
    public boolean finishBannerShown;
    public int totalSlots;
    public int scrollOffset;
    public int placedCount;
    public int lastSlot;
    public int[] unitSpacings;
    public int availableHeight;
    public int unitXTemp;
    public int lastTarget;
    public int targetPos;
    public int moveDivisor;
    public int lastSlot2;
    public int cursorIndex2;
    public int sectionRank = 0;
    public int contentWidth2;
    public int comboCount;
    public int totalWeight;


    /**
     * The order matters here: full-screen mode is set before the size is read, and startX and
     * bandsBaseY are computed last from that final size.
     */
    public TDFCanvas(TDFMidlet midlet)
    {
        titleIndex = 55;
        pauseMenuItems = new int[] { 38, 20, 87 };
        settingsValueLabels = altOrder;
        settingsCounts = new int[] { 0, 2, 0 };
        settingsValues = new int[] { 0, 0, 0 };
        selectedOffset = 0;
        optionsMenuItems = new int[] { 20, 21 };
        optionsTitleIndex = 16;
        textIndex = 29;
        bootImageNames = new String[] { "signes.png", "", "exl.png", "skz.png", "" };
        menuImageNames = new String[] { "signes.png", "menu.png", "icones.png", "skz.png", "", "fondmap.png" };

        // Empty strings act as placeholders. Deleting one shifts every later name to a new
        // position.
        this.imageSetNames = new String[][] {
                {"bandeau.png","arrowsh.png","arrowsv.png","bas.png","curseur_player.png","diff.png","fondpanel.png","fondtitre.png","jersey.png","jerseybig.png","miniflag.png","panellettre.png","gameover.png","leteam.png",
                 "tuto_01.png","tuto_02.png","tuto_03.png","tuto_04.png","tuto_05.png"
                },
                {"ciel.png","","interface.png","coureur.png","icones.png","plots.png","","lampadaire.png","","","","borderline.png","vitesse.png","sign.png","maillots3.png","","pedalier.png","banniereLite.png","speedFont.png","rondpedale.png","arbre.png","botte.png","maillots.png",
                 "fleche_colonne.png","touf.png","tache_route.png","sup1.png","","sup2.png","","sup3.png","","sup4.png","","sup5.png","","sup6.png","","sup7.png","","","vache.png","ravi_up.png","ravi.png","flechepos.png","maillots2.png","321.png","pedal_montagne.png","","incendie.png","player.png","","","feu.png","panneau.png","stri.png","","","","fleche_ravi.png"
                }
        };

        this.loadProgress = 0;
        // One more than the five bootImageNames entries, so 6.
        this.loadTotal = bootImageNames.length + 1;

        this.elapsedMillis = System.currentTimeMillis();
        this.countdownStartTime = System.currentTimeMillis();
        this.lastTickTime2 = elapsedMillis;
        this.elapsedMillis2 = 0L;
        this.nowMillis = elapsedMillis;
        this.inSubmenu = true;
        this.inQuitConfirm = false;
        this.running = true;
        this.animFrame = 0;
        this.splashDuration = 2000;
        this.splashTimeLeft = splashDuration;
        this.gameAction = -10000;

        // Every row here and in bandColors holds seven entries, the same as depthCount.
        this.altColors = new int[][] {
                { 1923074, 2122498, 2254595, 2519811, 2652419, 2785283, 3183364 },
                { 3425105, 3885915, 4017759, 4478826, 4742256, 5005687, 5400703 },
                { 6512481, 7301740, 7630705, 8485758, 9012102, 9472653, 10854050 }
        };

        this.bandColors = new int[][] {
                { 3425105, 3885915, 4017759, 4478826, 4742256, 5005687, 5400703 },
                { 6515737, 7305499, 7634461, 8490272, 9016610, 9477412, 10859561 },
                { 7373619, 8295225, 8624700, 9677635, 10204487, 10797131, 11586896 },
                { 5398566, 6056746, 6320172, 7044401, 7504948, 7900215, 8492603 }
        };

        this.roadEdgeColor = 16777215;
        this.riderCount = TDFPref.RIDERS;
        this.jerseySheetX = new int[] { 0, 0, 46, 62 };
        this.jerseyOffsetY = new int[] { 5, 5, 4, 4 };
        this.jerseySheetY = new int[] { 0, 16, 18, 22 };
        this.speedGaugeX = 72;
        this.rowInsets = new int[] { 3, 2, 1 };
        this.roadScrollStep = 1;
        this.borderSpacing = 30;
        // Seven columns per row, matching depthCount. Most per-depth tables below also have seven
        // entries, so adding a depth means extending each of them.
        this.depthSizeTable = new int[][] { { 16, 9, 8, 6, 4, 2, 2 }, { 24, 14, 12, 8, 6, 4, 2 }, { 47, 29, 23, 16, 12, 8, 4 } };
        this.depthCount = 7;
        this.riderHeights = new int[] { 76, 68, 56, 42, 29, 23, 15 };
        this.bottomY = 63;
        this.feedIconFrameHeight = 15;
        this.bannerHeights = new int[] { 0, 135, 102, 68, 49, 33, 23 };
        this.crowdHeight = 31;
        this.treeHeights = new int[] { 124, 107, 88, 76, 63, 50, 35 };
        this.treeWidth = 19;
        this.borderHeights = new int[] { 35, 152, 152, 35 };
        this.baleHeights = new int[] { 91, 78, 61, 47, 38, 28, 21 };
        this.fireHeights = new int[] { 31, 25, 21, 17, 14, 10, 7 };
        this.lampSpacing = 18;
        this.lightHeights = new int[] { 124, 107, 88, 76, 63, 50, 35 };
        this.bannerWidth = 13;
        this.bannerGap = 14;
        this.bottomMargin = 82;
        this.markerRowHeight = 10;
        this.jerseyRowHeight = 30;
        this.jerseyClipHeights = new int[] { 14, 14, 12, 8 };
        this.roadSignHeights = new int[] { 69, 57, 52, 46, 32, 26, 21 };
        this.signBaseY = 68;
        this.feedZoneHeights = new int[] { 55, 50, 44, 38, 32, 24, 16 };
        this.supporterHeights = new int[] { 69, 57, 52, 46, 32, 26, 21 };
        this.tuftHeights = new int[] { 11, 9, 9, 7, 6, 5, 4 };
        this.roadStainHeights = new int[] { 4, 3, 3, 2, 2, 2, 2 };
        this.cowHeights = new int[] { 52, 44, 37, 28, 21, 15, 11 };
        this.roadWidth = 308;
        this.randomRange = 7;
        this.gridRows = 6;
        this.laneCount = 7;
        this.teamCount = 8;
        this.columnCount = 4;
        this.depthSteps = new int[] { 40, 40, 40, 60, 70, 80, 100 };
        // Running totals of depthSteps: 40, 40+40=80, 80+40=120, and so on to 330+100=430.
        // Changing one step means changing every later distance as well.
        this.depthDistances = new int[] { 40, 80, 120, 180, 250, 330, 430 };
        this.energyStep = 8;
        this.treeWidths = new int[] { 107, 92, 76, 66, 54, 44, 30 };
        this.bannerWidths = new int[] { 0, 215, 161, 109, 77, 53, 31 };
        this.speedMax = 127;
        this.borderWidths = new int[] { 7, 34, 34, 7 };
        this.baleWidths = new int[] { 112, 96, 76, 59, 48, 36, 27 };
        this.fireWidths = new int[] { 14, 12, 10, 8, 6, 5, 4 };
        this.bikeHeight = 51;
        this.bikeOffsetY = 30;
        this.slotWidth = 34;
        this.riderWidths = new int[] { 34, 23, 16, 13, 9, 6, 4 };
        this.lightWidths = new int[] { 25, 21, 18, 15, 12, 10, 7 };
        this.rankIconWidth = 14;
        this.iconSize = 11;
        this.markerWidth = 15;
        this.indicatorSize = 34;
        this.roadSignWidths = new int[] { 36, 31, 26, 24, 18, 13, 8 };
        this.energyGaugeOffset = 38;
        this.feedZoneWidths = new int[] { 44, 40, 34, 31, 25, 20, 14 };
        this.supporterWidths = new int[] { 36, 31, 26, 24, 18, 13, 8 };
        this.tuftWidths = new int[] { 38, 31, 30, 25, 21, 16, 12 };
        this.roadStainWidths = new int[] { 30, 23, 18, 13, 9, 7, 5 };
        this.digitWidth = 17;
        this.cowWidths = new int[] { 89, 76, 63, 47, 35, 25, 18 };
        this.maxPercent = 100;
        this.gaugeHeight = 9;
        this.barGap = 9;
        this.gaugeWidth = 132;
        this.treeOffsets = new int[] { 0, 124, 231, 320, 395, 458, 508 };
        // Running totals of bannerHeights. Its first width is 0, so the first two offsets are both
        // 0, then 135 and 135+102=237.
        this.bannerOffsets = new int[] { 0, 0, 135, 237, 305, 354, 387 };
        this.gaugeStartX = 31;
        this.speedGaugeOffset = 58;
        // Running totals of fireHeights, without the last width: 0, 31, 31+25=56, 56+21=77, and so
        // on. A change to fireHeights must be carried into these.
        this.fireOffsets = new int[] { 0, 31, 56, 77, 94, 108, 118 };
        // Running totals of baleHeights, not treeHeights: 0, 91, 91+78=169, 169+61=230.
        this.baleOffsets = new int[] { 0, 91, 169, 230, 277, 315, 343 };
        this.riderSheetBottoms = new int[] { 76, 144, 200, 243, 272, 295, 310 };
        this.lightOffsets = new int[] { 0, 124, 231, 320, 395, 458, 508 };
        // Running totals of roadSignHeights: 0, 69, 69+57=126. supporterOffsets below holds the same
        // values, matching supporterHeights.
        this.roadSignOffsets = new int[] { 0, 69, 126, 178, 224, 256, 282 };
        // Running totals of feedZoneHeights: 0, 55, 55+50=105.
        this.feedZoneOffsets = new int[] { 0, 55, 105, 149, 187, 219, 243 };
        this.supporterOffsets = new int[] { 0, 69, 126, 178, 224, 256, 282 };
        // Running totals of roadStainHeights: 0, 4, 4+3=7.
        this.roadStainOffsets = new int[] { 0, 4, 7, 10, 12, 14, 16 };
        // Running totals of tuftHeights: 0, 11, 11+9=20.
        this.tuftOffsets = new int[] { 0, 11, 20, 29, 36, 42, 47 };
        this.labelOffsets = new int[] { 22, 8, 1, -3 };
        // Running totals of cowHeights: 0, 52, 52+44=96.
        this.cowOffsets = new int[] { 0, 52, 96, 133, 161, 182, 197 };
        this.pedalFrames = 8;
        this.pedalSteps = 16;
        this.dragThreshold = 5;
        // The pedal position tables have 16 entries each, one per pedalSteps.
        this.pedalLeftX = new int[] { 20, 20, 20, 21, 21, 20, 20, 21, 20, 10, -2, -9, -12, -9, -1, 11 };
        this.pedalLeftY = new int[] { -9, -9, -1, 10, 21, 21, 21, 23, 23, 22, 20, 22, 21, 11, 0, -8 };
        this.pedalRightX = new int[] { -9, 4, 16, 22, 26, 22, 15, 3, -9, -13, -12, -14, -13, -14, -14, -13 };
        this.pedalRightY = new int[] { -2, -2, -2, -2, 2, 18, 28, 34, 36, 35, 29, 18, 3, -2, -2, -2 };
        this.chainOffsetX = new int[] { 0, 12, 32, 65, 104, 146, 185, 217 };
        this.leverWidth = 32;
        this.gearHeight = 65;
        this.legOffsetsX = new int[] { 6, 19, 31, 37, 41, 37, 30, 18, 6, 2, 3, 1, 2, 0, 1, 2 };
        this.legOffsetsY = new int[] { 2, 2, 2, 2, 2, 6, 22, 32, 38, 40, 39, 33, 5, 7, 2, 2, 2 };
        this.pedalSize = 37;
        this.bikeSize = 51;
        this.shadowOffset = 7;
        this.riderX = 164;
        this.hudPadding = 7;
        this.hudLineHeight = 16;
        this.chainHeights = new int[] { 42, 40, 32, 22, 12, 22, 32, 40 };
        this.chainWidths = new int[] { 12, 20, 33, 39, 42, 39, 32, 21 };
        this.iconSpacing = 7;
        this.flagWidth = 29;
        this.flagHeight = 16;
        this.jerseyColumnGap = 5;
        this.panelWidth = 80;
        this.letterWidth = 11;
        this.letterGap = 10;
        this.jerseyWidth = 29;
        this.jerseyHeight = 19;
        this.jerseyGap = 20;
        this.cursorWidth = 19;
        this.bigJerseyWidth = 47;
        this.bigJerseyHeight = 28;
        this.headerHeight = 63;
        this.sideHeight = 57;
        this.rowHeight = 23;
        this.softKeyBarHeight = 21;
        this.titleBarY = 49;
        this.arrowSize = 50;
        this.skyHeight = 32;
        this.roadHorizon = 128;
        this.stripeLength = 16;
        this.stripeWidth = 5;
        this.curbWidth = 16;
        this.curbHeight = 26;
        this.cowWidth = 26;
        this.cowHeight = 64;
        this.fireWidth = 32;
        this.signWidth = 30;
        this.signHeight = 30;
        this.windOffset = -5;
        this.animating = false;
        this.finished = false;
        this.scoreDigits = new int[] { 0, 0 };
        this.letterColumn = 0;
        // 27 letters for name entry: A to Z, then a space.
        this.alphabet = new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
                'T', 'U', 'V', 'W', 'X', 'Y', 'Z', ' ' };
        this.randomRoll = 0;
        this.random = new Random();

        this.midlet = midlet;
        prefs = midlet.pref;

        // On MIDP the canvas size can change when full-screen mode is switched, so this call has
        // to come before getWidth and getHeight.
        setFullScreenMode(true);
        // Screen dimensions
        canvasWidth = getWidth();
        screenHeight = getHeight();
        commandVector = new Vector();

        initGame();

        String urlProperty;
        // The value of this property is itself the name of a second property. Only when both are
        // non-empty does the canvas set moreGamesEnabled and switch to the longer game menu.
        if ((urlProperty = midlet.getAppProperty("EXL_MG_FIELD")) != null && !urlProperty.equals(""))
        {
            url = midlet.getAppProperty(urlProperty);
            if (url != null && !url.equals(""))
            {
                moreGamesEnabled = true;
                gameMenuItems = altGameMenuItems;
            }
        }

        // The thread is only created here; nothing in this constructor starts it.
        animationThread = new Thread(this);

        // Centres a layout that is roadWidth (308) wide. On a 240-pixel screen, (240 - 308) / 2 = -34,
        // so the layout overhangs both edges equally.
        startX = (canvasWidth - roadWidth) / 2;
        // On a 320-pixel screen: 320 - 82 - 3 = 235.
        bandsBaseY = screenHeight - bottomMargin - 3;
    }

    /**
     * The platform calls this when the canvas leaves the screen; showNotify is its counterpart
     * when it returns.
     */
    public void hideNotify()
    {
        stopMusic();
        setMusicPending();
    }

    public void showNotify()
    {
        playPendingMusic();
    }

    /**
     * The host gives the full-screen size only once the canvas is shown, after the constructor
     * has read it, so the sizes that the constructor derives are taken again here.
     */
    protected void sizeChanged(int w, int h)
    {
        canvasWidth = w;
        screenHeight = h;
        startX = (canvasWidth - roadWidth) / 2;
        bandsBaseY = screenHeight - bottomMargin - 3;
        layoutPositions();
    }

    // Values from 1000 up encode an icon: 1000 * order + command
    public final int addSoftKeyCommand(int command, int order)
    {
        // Plain command values must stay below 1000, or they would be read back as icons. For
        // example, command 5 with order 2 is stored as 2005; an order of 0 or less leaves it as 5.
        if (order > 0) command += 1000 * order;

        // The Vector holds only objects, hence the Integer wrapper.
        commandVector.addElement(new Integer(command));

        // The returned position is what setCommandSlot expects. It stays valid because this class
        // only ever appends to commandVector.
        return commandVector.size() - 1;
    }

    /**
     * Position 0 sets the left soft key and 2 the right one; 1 and any other value change nothing.
     */
    public final void setCommandSlot(short position, int index)
    {
        switch (position) {
            case 0:
                leftCommandIndex = index;
                return;
            case 1:
                return;
            case 2:
                rightCommandIndex = index;
                break;
            default:
                break;
        }
    }

    /**
     * -1 marks an empty slot, which drawSoftKeys then skips.
     */
    private void resetCommandSlots()
    {
        leftCommandIndex = -1;
        rightCommandIndex = -1;
    }

    /**
     * Paints the right soft key, then the left, each as either a text bar or an icon, and finally
     * restores the full clip.
     */
    private void drawSoftKeys(Graphics g)
    {
        if (rightCommandIndex != -1)
        {
            // commandValue is reused here as scratch and is overwritten on every paint.
            commandValue = ((Integer) commandVector.elementAt(rightCommandIndex)).intValue();

            if (commandValue < 1000)
            {
                // The bar width is the label width plus 2 * padding + 2, but never less than 60. A
                // 40-pixel label gives 48, so 60 is used; a 70-pixel label gives 78. The bar is
                // right-aligned.
                drawHorizontalBar(g, getWidth() - (Math.max(60, (midlet.font[fontIndex].stringWidth(labels[commandValue]) + (2 * padding) + 2))), getHeight() - softKeyBarHeight, Math.max(60, (midlet.font[fontIndex].stringWidth(labels[commandValue]) + (2 * padding) + 2)));
                // x is the bar's midpoint; y centres the font height within the height of
                // iconImages[3].
                midlet.font[fontIndex].drawCentered(g, getWidth() - (Math.max(60, (midlet.font[fontIndex].stringWidth(labels[commandValue]) + (2 * padding) + 2)) / 2), getHeight() - (iconImages[3].getHeight()) + ((iconImages[3].getHeight() - midlet.font[fontIndex].height) / 2), labels[commandValue]);
            }
            else
            {
                // Recovers the order from the stored value: 2005 / 1000 - 1 = 1. The command part
                // plays no role in drawing.
                commandValue = (commandValue / 1000) - 1;
                // Only this box at the bottom-right corner gets painted. Shifting the image left
                // by commandValue times its width moves a different part of it into the box.
                g.setClip(getWidth() - iconImages[0].getWidth(), getHeight() - iconImages[0].getHeight(), iconImages[0].getWidth(), iconImages[0].getHeight());
                g.drawImage(iconImages[0], getWidth() - iconImages[0].getWidth() - (iconImages[0].getWidth() * (commandValue)), getHeight() - iconImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }

        if (leftCommandIndex != -1)
        {
            commandValue = ((Integer) commandVector.elementAt(leftCommandIndex)).intValue();
            if (commandValue < 1000)
            {
                drawHorizontalBar(g, 0, getHeight() - softKeyBarHeight, Math.max(60, (midlet.font[fontIndex].stringWidth(labels[commandValue]) + (2 * padding) + 2)));
                // This label sits padding pixels above the bottom edge, rather than being centred
                // in an icon's height.
                midlet.font[fontIndex].drawCentered(g, Math.max(60, midlet.font[fontIndex].stringWidth(labels[commandValue]) + (2 * padding) + 2) / 2, getHeight() - (midlet.font[fontIndex].height + padding), labels[commandValue]);
            }
            else
            {
                commandValue = (commandValue / 1000) - 1;
                g.setClip(0, getHeight() - iconImages[0].getHeight(), iconImages[0].getWidth(), iconImages[0].getHeight());
                g.drawImage(iconImages[0], 0 - iconImages[0].getWidth() * commandValue, getHeight() - iconImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }

        // Both icon branches narrow the clip. Without this reset, later drawing would be cut to
        // the icon box.
        g.setClip(0, 0, getWidth(), getHeight());
    }


  public void keyPressed(int keyCode) {
    // only portrait orientation reacts to input
    if (getHeight() >= getWidth()) {

      try {
        if (midiPlayer != null) {
          midiPlayer.getState();
        }
      } catch (Exception e) {
      }
      try {
        // getGameAction may throw for key codes that map to no game action. -10000 then stands for
        // none.
        gameAction = getGameAction(keyCode);
      } catch (Exception e) {
        gameAction = -10000;
      }
      // * and # trigger the left and right soft commands
      if (keyCode == KEY_STAR) {
        // leftCommandIndex is -1 when there is no left command, and that value is passed on
        // unchanged.
        handleSoftKey(leftCommandIndex);
        return;
      }
      if (keyCode == KEY_POUND) {
        handleSoftKey(rightCommandIndex);
        return;
      }
      // States with no case here ignore keys.
      switch (screenState) {
      case 0:
        handleLoadingKey(keyCode);
        break;
      case 1:
        handleSplashOneKey(keyCode);
        break;
      case 2:
        handleSplashTwoKey(keyCode);
        break;
      case 3:
        handleSplashThreeKey(keyCode);
        break;
      case 4:
        handleKeyLanguage(keyCode);
        break;
      case 5:
        handleSoundQuestionKey(keyCode);
        break;
      case 6:
        handleMainMenuKey(keyCode);
        break;
      case 7:
        handleQuitConfirmKey(keyCode);
        break;
      case 8:
        handleAboutPageKey(keyCode);
        break;
      case 12:
        handleTourInProgressKey(keyCode);
        break;
      case 13:
        handlePlayerSetupKey(keyCode);
        break;
      case 14:
        handleRaceKey(keyCode);
        break;
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
        handleResultTableKey(keyCode);
        break;
      case 27:
        handleStageChoiceKey(keyCode);
        break;
      case 28:
        handleRiderChoiceKey(keyCode);
        break;
      case 31:
        handleTutorialKey(keyCode);
        break;
      case 32:
      case 33:
      case 34:
        handleRecordListKey(keyCode);
        break;
      case 9:
        handleHelpPageKey(keyCode);
        break;
      case 15:
        handleRulesPageKey(keyCode);
        break;
      case 10:
        handleOptionsKey(keyCode);
        break;
      case 16:
        handleEraseConfirmKey(keyCode);
        break;
      }
    }
  }

  public void keyReleased(int keyCode) {
    // The time is stamped before the orientation check, so landscape key releases still count as
    // input. pointerReleased does not stamp it.
    lastInputTime = System.currentTimeMillis();

    if (getHeight() < getWidth())
      return;
    // Releasing any key stops held scrolling on the scroll screens 8, 9 and 15.
    if (screenState == 9 || screenState == 15 || screenState == 8) {
      holdingUp = false;
      downHeld = false;
    }
  }

  public void pointerPressed(int x, int y) {
    lastInputTime = System.currentTimeMillis();

    if (getHeight() < getWidth())
      return;
    pointerX = x;
    pointerY = y;
    if ((screenState == 7) || (screenState == 6) || (screenState == 10) || (screenState == 16) || (screenState == 12) || (screenState == 4) || (screenState == 5)) {
      // Integer division truncates toward zero, so a touch up to one row above listTopY still
      // yields index 0. For example, listTopY 40, menuRowHeight 20 and y 30 gives 0, while y 85
      // gives 2. pointerReleased adds a pointerY >= listTopY check for this reason.
      pointedIndex = (pointerY - listTopY) / menuRowHeight;
      if (pointedIndex < 0 || pointedIndex >= activeItems.length || pointerX <= borderWidth || pointerX >= canvasWidth - borderWidth)
        return;
      cursor = pointedIndex;
      return;
    }
    if (screenState == 14 && inSubmenu) {
      pointedIndex = (pointerY - listTopY) / menuRowHeight;
      if (pointedIndex < 0 || pointedIndex > activeItems.length || pointerX <= borderWidth || pointerX >= canvasWidth - borderWidth) return;
      int row = pointedIndex;
      // Outside the detail menu, screen rows 1 and 2 both map to cursor 1 and later rows shift up
      // by one. That is why the bound above allows an index equal to activeItems.length. For
      // example, pointedIndex 3 gives cursor 2.
      if (screenState == 14 && !inQuitConfirm && pointedIndex > 1) {
        row = pointedIndex - 1;
      }
      cursor = row;
      System.out.println(" tmp " + pointedIndex + " -> " + cursor);
      return;
    }
    if (screenState == 8 || screenState == 9 || screenState == 15) {
      int upArrowY = iconImages[0].getHeight() + textTopY + padding;
      int trackLen = scrollBoxHeight;
      // scroll bar: up arrow, down arrow, track above or below the thumb, thumb
      if (pointerY > iconImages[0].getHeight() + textTopY && pointerY < iconImages[0].getHeight() + textTopY + trackLen && pointerX > (getWidth() - spriteRects[10][2] - spriteRects[10][0]) - 1) {
        if (pointerY > upArrowY && pointerY < upArrowY + spriteRects[10][3]) {
          touchScrollUp = true;
        } else if (pointerY > (upArrowY + trackLen) - spriteRects[11][3] && pointerY < ((upArrowY + trackLen) - spriteRects[11][3]) + spriteRects[11][3]) {
          touchScrollDown = true;
        } else if (pointerY < (upArrowY + spriteRects[10][3]) + ((trackLen - (2 * spriteRects[10][3])) - (padding * 2)) * (((currentIndex - 1) * 100) / ((lastIndex - visibleLines) + 1)) / 100) {
          touchScrollUp = true;
        } else if (pointerY > (upArrowY + spriteRects[10][3]) + ((trackLen - (spriteRects[10][3] * 2)) - (padding * 2)) * (((currentIndex - 1) * 100) / ((lastIndex - visibleLines) + 1)) / 100 + Math.max(1, ((trackLen - (spriteRects[10][3] * 2)) - (padding * 2)) / ((lastIndex - visibleLines) + 1))) {
          touchScrollDown = true;
        } else {
          pressedThumb = true;
        }
      }
      // This runs for any touch on these screens, not only on the bar. The press y becomes both
      // the previous y and the drag anchor, and dragScrollActive enables drag scrolling.
      cameraSpeed = 0;
      lastDragY = pointerY;
      dragAnchorY = pointerY;
      dragScrollActive = true;
    } else if (screenState == 14 && !inSubmenu && animating) {
      if (pointerX > canvasWidth - leverOffset && pointerX < canvasWidth && pointerY > screenHeight - bottomMargin && pointerY < screenHeight) {
        if (modeState[0] != 3) {
          dragSlotActive = true;
          // pick the slot nearest to the touch point
          for (int n = 0; n < pedalSteps; n++) {
            // n == 0 seeds nearestDistance with the first slot, so any earlier value is ignored.
            // Distance is Manhattan. dragQuadrant and lastDragQuadrant follow each nearer slot and so
            // end at the nearest one.
            if (n == 0 || Math.abs(pointerX - (riderX + pedalLeftX[n] + pedalRightX[n])) + Math.abs(pointerY - ((screenHeight - bottomMargin) + riderY + pedalLeftY[n] + pedalRightY[n])) < nearestDistance) {
              nearestDistance = Math.abs(pointerX - (riderX + pedalLeftX[n] + pedalRightX[n])) + Math.abs(pointerY - ((screenHeight - bottomMargin) + riderY + pedalLeftY[n] + pedalRightY[n]));
              // The slot index is rotated by half the ring. With pedalSteps 8, n 1 gives crankPhase 5
              // and phase 1.
              crankPhase = ((n + (pedalSteps / 2))) % pedalSteps;
              int phase = crankPhase % 4;
              dragQuadrant = phase;
              lastDragQuadrant = phase;
            }
          }
        } else {
          // In mode 3 the lever flips leverSide between its two halves, only from the listed
          // columns. Each flip adds 3 * energyStep energy, for example 12 when energyStep is 4.
          if (leverSide == 1) {
            if (pointerX < canvasWidth - (leverOffset / 2) && (leverFrame == 0 || leverFrame == columnCount - 1)) {
              leverSide = 0;
              addEnergy(prefs.playerRider[chosenSlot], 3 * energyStep);
              return;
            }
          } else if (pointerX > (canvasWidth - (leverOffset / 2)) && (leverFrame == columnCount / 2 || leverFrame == columnCount - 1)) {
            leverSide = 1;
            addEnergy(prefs.playerRider[chosenSlot], 3 * energyStep);
            return;
          }
        }
      } else if (pointerY > bottomY && pointerY < screenHeight - bottomMargin) {
        // Rider screen x is xPos - (roadWidth - canvasWidth) / 2; with roadWidth 480 and canvasWidth 240
        // the shift is 120. Touches within riderWidths[0] of it change nothing.
        if (pointerX < riders[prefs.playerRider[chosenSlot]].xPos - ((roadWidth - canvasWidth) / 2)) {
          moveLaneLeft();
        } else if (pointerX > (riders[prefs.playerRider[chosenSlot]].xPos - ((roadWidth - canvasWidth) / 2)) + riderWidths[0]) {
          moveLaneRight();
        }
      }
    } else if (screenState == 28) {
      // 7 x 3 grid of choices
      if (pointerX >= (canvasWidth - (jerseyWidth * 7) - (jerseyColumnGap * 7)) / 2 && pointerX <= canvasWidth - ((canvasWidth - (jerseyWidth * 7) - (jerseyColumnGap * 7)) / 2) && pointerY >= images[0].getHeight() + ((screenHeight - (jerseyHeight * 3) - (jerseyGap * 2) - headerHeight - panelTitleHeight - images[3].getHeight() - images[0].getHeight()) / 3) - jerseyGap / 2 && pointerY <= images[0].getHeight() + ((screenHeight - (jerseyHeight * 3) - (jerseyGap * 2) - headerHeight - panelTitleHeight - images[3].getHeight() - images[0].getHeight()) / 3) - jerseyGap / 2 + (3 * (jerseyHeight + jerseyGap)) - 1) {
        // Index = row * 7 + column. The top edge is widened by jerseyGap / 2, and the same half gap
        // is added back here so touches in that gap count for the row below.
        prefs.gridPosition[chosenSlot] = ((((pointerY - (images[0].getHeight() + ((screenHeight - (jerseyHeight * 3) - (jerseyGap * 2) - headerHeight - panelTitleHeight - images[3].getHeight() - images[0].getHeight()) / 3))) + jerseyGap / 2) / (jerseyHeight + jerseyGap)) * 7) + ((pointerX - ((canvasWidth - (jerseyWidth * 7) - (jerseyColumnGap * 7)) / 2)) / (jerseyWidth + jerseyColumnGap));
        // Index 20, the last cell of the 7 x 3 grid, is stored as 19.
        if (prefs.gridPosition[chosenSlot] == 20)
          prefs.gridPosition[chosenSlot]--;
      }
    } else if (screenState == 13) {
      if (pointerY >= images[0].getHeight() + verticalGap + padding + midlet.font[fontIndex].height) {
        // row of up arrows, character row, row of down arrows, option bar
        if (pointerY <= images[0].getHeight() + verticalGap + padding + midlet.font[fontIndex].height + upDownArrowHeight) {
          if (pointerX >= (canvasWidth - ((cellPitch + padding) * 5)) / 2 && pointerX <= ((canvasWidth - ((cellPitch + padding) * 5)) / 2) + 5 * (cellPitch + padding)) {
            // Tapping the already selected column steps its character, and tapping any other
            // column only selects it. Up arrows step down and wrap from 0 to the last entry of
            // alphabet.
            if (selectedColumn == (pointerX - ((canvasWidth - ((cellPitch + padding) * 5)) / 2)) / (cellPitch + padding)) {
              if (prefs.nameLetters[chosenSlot][selectedColumn] == 0) {
                prefs.nameLetters[chosenSlot][selectedColumn] = alphabet.length - 1;
              } else {
                prefs.nameLetters[chosenSlot][selectedColumn]--;
              }
            } else {
              selectedColumn = (pointerX - ((canvasWidth - ((cellPitch + padding) * 5)) / 2)) / (cellPitch + padding);
              // Five columns, so the selection is kept within 0 to 4.
              if (selectedColumn < 0) {
                selectedColumn = 0;
              } else if (selectedColumn > 4) {
                selectedColumn = 4;
              }
            }
          }
        } else if (pointerY < images[0].getHeight() + verticalGap + (padding * 3) + midlet.font[fontIndex].height + upDownArrowHeight + images[11].getHeight()) {
          if (pointerX >= (canvasWidth - ((cellPitch + padding) * 5)) / 2 && pointerX <= ((canvasWidth - ((cellPitch + padding) * 5)) / 2) + 5 * (cellPitch + padding))
            selectedColumn = (pointerX - ((canvasWidth - ((cellPitch + padding) * 5)) / 2)) / (cellPitch + padding);
        } else if (pointerY <= ((images[0].getHeight() + verticalGap + (padding * 3)) + midlet.font[fontIndex].height + (upDownArrowHeight * 2)) + images[11].getHeight()) {
          if (pointerX >= (canvasWidth - ((cellPitch + padding) * 5)) / 2 && pointerX <= ((canvasWidth - ((cellPitch + padding) * 5)) / 2) + 5 * (cellPitch + padding)) {
            if (selectedColumn == (pointerX - ((canvasWidth - ((cellPitch + padding) * 5)) / 2)) / (cellPitch + padding)) {
              // Down arrows step up and wrap from the last entry of alphabet back to 0.
              if (prefs.nameLetters[chosenSlot][selectedColumn] == alphabet.length - 1) {
                prefs.nameLetters[chosenSlot][selectedColumn] = 0;
              } else {
                prefs.nameLetters[chosenSlot][selectedColumn]++;
              }
            } else {
              selectedColumn = (pointerX - ((canvasWidth - ((cellPitch + padding) * 5)) / 2)) / (cellPitch + padding);
              if (selectedColumn < 0) {
                selectedColumn = 0;
              } else if (selectedColumn > 4) {
                selectedColumn = 4;
              }
            }
          }
        } else if (pointerY >= images[0].getHeight() + images[11].getHeight() + (verticalGap * 2) + (midlet.font[fontIndex].height * 2) + (upDownArrowHeight * 2) + (padding * 4) && pointerY <= images[0].getHeight() + images[11].getHeight() + (verticalGap * 2) + (midlet.font[fontIndex].height * 2) + (upDownArrowHeight * 2) + (padding * 4) + leftRightArrowHeight) {
          // Right third raises the difficulty up to 2, left third lowers it down to 0, and the middle
          // third does nothing.
          if (pointerX >= (canvasWidth * 2) / 3) {
            if (prefs.difficulty[chosenSlot] < 2)
              prefs.difficulty[chosenSlot]++;
          } else if (pointerX <= canvasWidth / 3 && prefs.difficulty[chosenSlot] > 0)
            prefs.difficulty[chosenSlot]--;
        }
      }
    } else {
      // touch areas are mapped to the keys 4, 6, 2 and 8
      int key;
      // Left and right zones are padding + 3 * leftRightArrowWidth wide at each edge of the top bar. The two
      // buttons of upDownArrowWidth sit either side of the centre below the rows.
      if (screenState >= 21 && screenState <= 26) {
        if (pointerX >= 0 && pointerX <= padding + (leftRightArrowWidth * 3) && pointerY >= images[0].getHeight() + sectionGap && pointerY <= images[0].getHeight() + sectionGap + leftRightArrowHeight) {
          key = Canvas.KEY_NUM4;
        } else if (pointerX >= canvasWidth - padding - (leftRightArrowWidth * 3) && pointerX <= canvasWidth && pointerY >= images[0].getHeight() + sectionGap && pointerY <= images[0].getHeight() + sectionGap + leftRightArrowHeight) {
          key = Canvas.KEY_NUM6;
        } else if (pointerX >= (canvasWidth / 2) - padding - upDownArrowWidth && pointerX <= (canvasWidth / 2) - padding && pointerY >= images[0].getHeight() + leftRightArrowHeight + (sectionGap * 3) + (rowsPerPage * (1 + tableRowHeight)) + 1 && pointerY <= images[0].getHeight() + leftRightArrowHeight + (sectionGap * 3) + (rowsPerPage * (1 + tableRowHeight)) + 1 + upDownArrowHeight) {
          key = Canvas.KEY_NUM2;
        } else if (pointerX >= (canvasWidth / 2) + padding && pointerX <= (canvasWidth / 2) + padding + upDownArrowWidth && pointerY >= images[0].getHeight() + leftRightArrowHeight + (sectionGap * 3) + (rowsPerPage * (1 + tableRowHeight)) + 1 && pointerY <= images[0].getHeight() + leftRightArrowHeight + (sectionGap * 3) + (rowsPerPage * (1 + tableRowHeight)) + 1 + upDownArrowHeight) {
          key = Canvas.KEY_NUM8;
        } else {
          return;
        }
        keyPressed(key);
      } else if (screenState >= 32 && screenState <= 34) {
        if (pointerX >= 0 && pointerX <= padding + (leftRightArrowWidth * 3) && pointerY >= images[0].getHeight() + sectionGap && pointerY <= images[0].getHeight() + sectionGap + leftRightArrowHeight) {
          key = Canvas.KEY_NUM4;
        } else if (pointerX >= canvasWidth - padding - (leftRightArrowWidth * 3) && pointerX <= canvasWidth && pointerY >= images[0].getHeight() + sectionGap && pointerY <= images[0].getHeight() + sectionGap + leftRightArrowHeight) {
          key = Canvas.KEY_NUM6;
        } else if (pointerX >= (canvasWidth / 2) - padding - upDownArrowWidth && pointerX <= (canvasWidth / 2) - padding && pointerY >= images[0].getHeight() + leftRightArrowHeight + (sectionGap * 3) + (rowsPerPage * (1 + tableRowHeight)) + 1 && pointerY <= images[0].getHeight() + leftRightArrowHeight + (sectionGap * 3) + (rowsPerPage * (1 + tableRowHeight)) + 1 + upDownArrowHeight) {
          key = Canvas.KEY_NUM2;
        } else if (pointerX >= (canvasWidth / 2) + padding && pointerX <= (canvasWidth / 2) + padding + upDownArrowWidth && pointerY >= images[0].getHeight() + leftRightArrowHeight + (sectionGap * 3) + (rowsPerPage * (1 + tableRowHeight)) + 1 && pointerY <= images[0].getHeight() + leftRightArrowHeight + (sectionGap * 3) + (rowsPerPage * (1 + tableRowHeight)) + 1 + upDownArrowHeight) {
          key = Canvas.KEY_NUM8;
        } else {
          return;
        }
        keyPressed(key);
      } else if (screenState == 27) {
        if (pointerX >= 0 && pointerX <= padding + (leftRightArrowWidth * 3) && pointerY >= images[0].getHeight() + sectionGap && pointerY <= images[0].getHeight() + sectionGap + leftRightArrowHeight) {
          key = Canvas.KEY_NUM4;
        } else if (pointerX >= canvasWidth - padding - (leftRightArrowWidth * 3) && pointerX <= canvasWidth && pointerY >= images[0].getHeight() + sectionGap && pointerY <= images[0].getHeight() + sectionGap + leftRightArrowHeight) {
          key = Canvas.KEY_NUM6;
        } else {
          return;
        }
        keyPressed(key);
      }
    }
  }

  public void pointerDragged(int x, int y) {
    lastInputTime = System.currentTimeMillis();

    if (getHeight() < getWidth())
      return;
    pointerX = x;
    pointerY = y;
    if ((screenState == 7) || (screenState == 6) || (screenState == 10) || (screenState == 16) || (screenState == 12) || (screenState == 4) || (screenState == 5)) {
      pointedIndex = (pointerY - listTopY) / menuRowHeight;
      if (pointedIndex < 0 || pointedIndex >= activeItems.length || pointerX <= borderWidth || pointerX >= canvasWidth - borderWidth)
        return;
      cursor = pointedIndex;
      return;
    }
    if (screenState == 14 && inSubmenu) {
      pointedIndex = (pointerY - listTopY) / menuRowHeight;
      // Same row mapping as pointerPressed, but in the detail menu an index equal to
      // activeItems.length is rejected.
      if (pointedIndex < 0 || (pointedIndex >= activeItems.length && ((pointedIndex != activeItems.length) || inQuitConfirm)) || pointerX <= borderWidth || pointerX >= canvasWidth - borderWidth) return;
      cursor = (screenState == 14 && !inQuitConfirm && pointedIndex > 1) ? pointedIndex - 1 : pointedIndex;
      System.out.println(" tmp " + pointedIndex + " -> " + cursor);
      return;
    }
    if (screenState == 8 || screenState == 9 || screenState == 15) {
      // dragging by more than two text lines scrolls by one step
      if (dragScrollActive) {
        // (dy) / h > 2 needs dy >= 3h. With a 12-pixel font, that means a move of at least 36
        // pixels. Resetting dragAnchorY after each step makes a long drag give one step per such
        // distance.
        if (pointerY > lastDragY && (pointerY - dragAnchorY) / TDFMidlet.instance.font[fontIndex].height > 2) {
          keyPressed(Canvas.KEY_NUM2);
          dragAnchorY = pointerY;
        } else if (pointerY < lastDragY && (dragAnchorY - pointerY) / TDFMidlet.instance.font[fontIndex].height > 2) {
          keyPressed(Canvas.KEY_NUM8);
          dragAnchorY = pointerY;
        }
        // lastDragY holds the previous y so that direction is judged per move, while dragAnchorY
        // stays the anchor for distance.
        lastDragY = pointerY;
      }
    } else if (screenState == 14 && !inSubmenu && animating && modeState[0] != 3 && pointerX > canvasWidth - leverOffset && pointerX < canvasWidth && pointerY > screenHeight - bottomMargin && pointerY < screenHeight) {
      // The nearest slot is searched again only after the touch moves more than dragThreshold on
      // either axis from dragStartX or dragStartY.
      if (Math.abs(dragStartX - pointerX) > dragThreshold || Math.abs(dragStartY - pointerY) > dragThreshold) {
        for (int n = 0; n < pedalSteps; n++) {
          if (n == 0 || Math.abs(pointerX - (riderX + pedalLeftX[n] + pedalRightX[n])) + Math.abs(pointerY - ((screenHeight - bottomMargin) + riderY + pedalLeftY[n] + pedalRightY[n])) < nearestDistance) {
            nearestDistance = Math.abs(pointerX - (riderX + pedalLeftX[n] + pedalRightX[n])) + Math.abs(pointerY - ((screenHeight - bottomMargin) + riderY + pedalLeftY[n] + pedalRightY[n]));
            crankPhase = ((n + (pedalSteps / 2))) % pedalSteps;
          }
        }
      }
      // quadrant of the touch inside the lever area
      if (pointerX > canvasWidth - (leverOffset / 2)) {
        dragQuadrant = (pointerY > screenHeight - (bottomMargin / 2)) ? 1 : 0;
      } else {
        dragQuadrant = (pointerY > screenHeight - (bottomMargin / 2)) ? 2 : 3;
      }
      // Quadrants run 0 top right, 1 bottom right, 2 bottom left, 3 top left. Entering the next
      // one in that order (3 wraps to 0) calls pedalForward, and entering the previous one (0
      // wraps to 3) calls pedalBackward. Staying in the same quadrant or jumping diagonally
      // returns without updating lastDragQuadrant, so a diagonal jump never counts as a step.
      if (lastDragQuadrant == 3 && dragQuadrant == 0 || lastDragQuadrant == dragQuadrant - 1) {
        pedalForward();
      } else if ((lastDragQuadrant != 0 || dragQuadrant != 3) && lastDragQuadrant != dragQuadrant + 1) {
        return;
      } else {
        pedalBackward();
      }
      lastDragQuadrant = dragQuadrant;
    }
  }

  public void pointerReleased(int x, int y) {
    if (getHeight() < getWidth()) {
      return;
    }

    pointerX = x;
    pointerY = y;
    if ((screenState == 7) || (screenState == 6) || (screenState == 10) || (screenState == 16) || (screenState == 12) || (screenState == 4) || (screenState == 5)) {
      pointedIndex = (pointerY - listTopY) / menuRowHeight;
      // The extra pointerY >= listTopY check drops releases just above the list that truncation
      // would map to row 0. KEY_NUM5 selects the row that press and drag moved the cursor to.
      if (pointedIndex >= 0 && pointedIndex < activeItems.length && pointerX > borderWidth && pointerX < canvasWidth - borderWidth && pointerY >= listTopY) {
        keyPressed(Canvas.KEY_NUM5);
      }
    } else if (screenState == 14 && inSubmenu) {
      pointedIndex = (pointerY - listTopY) / menuRowHeight;
      if (pointedIndex >= 0 && pointedIndex <= activeItems.length && pointerX > borderWidth && pointerX < canvasWidth - borderWidth && pointerY >= listTopY) {
        // Outside the detail menu, releasing on cursor 1 sends KEY_NUM4 rather than KEY_NUM5.
        if (cursor == 1 && !inQuitConfirm) {
          keyPressed(Canvas.KEY_NUM4);
        } else {
          keyPressed(Canvas.KEY_NUM5);
        }
      }
    } else if (screenState == 8 || screenState == 9 || screenState == 15) {
      // Release clears every scroll bar and drag flag, whether or not the press hit the bar.
      touchScrollUp = false;
      touchScrollDown = false;
      pressedThumb = false;
      dragScrollActive = false;
      holdingUp = false;
      downHeld = false;
    } else if (screenState == 14) {
      dragSlotActive = false;
    }
    // right soft command area
    if (rightCommandIndex != -1) {
      // The hit box is at least 60 pixels wide, or the label width + 2 + 2 * padding. A 70-pixel
      // label with padding 3 gives 78. KEY_POUND is routed by keyPressed to the right command.
      rightCommandWidth = Math.max(60, midlet.font[fontIndex].stringWidth(labels[((Integer) commandVector.elementAt(rightCommandIndex)).intValue()]) + 2 + (padding * 2));
      if (pointerX >= canvasWidth - rightCommandWidth && pointerY >= screenHeight - rightCommandHeight) {
        keyPressed(Canvas.KEY_POUND);
      }
    }
    // left soft command area
    if (screenState == 14) {
      // On screen 14 the left command is an icon. Its hit area is three times the icon width + 2,
      // across the bottom three leftCommandHeight, and it works only outside the submenu.
      leftCommandWidth = iconImages[0].getWidth() + 2;
      if (leftCommandIndex != -1 && screenState == 14 && !inSubmenu && pointerX <= leftCommandWidth * 3 && pointerY >= screenHeight - (leftCommandHeight * 3)) {
        keyPressed(Canvas.KEY_STAR);
      }
    } else if (leftCommandIndex != -1) {
      leftCommandWidth = Math.max(60, midlet.font[fontIndex].stringWidth(labels[((Integer) commandVector.elementAt(leftCommandIndex)).intValue()]) + 2 + (padding * 2));
      if (pointerX <= leftCommandWidth && pointerY >= screenHeight - (leftCommandHeight)) {
        keyPressed(Canvas.KEY_STAR);
      }
    }
  }
    
    /**
     * Drags the list scrollbar. Thumb top is images[0] height + padding + spriteRects[10][3] +
     * track * percent / 100, where track = scrollBoxHeight - 2*spriteRects[10][3] - 2*padding
     * and percent = (currentIndex-1)*100 / (lastIndex-visibleLines+1). Thumb height is track /
     * itemCount, at least 1. Example: track 200, 20 items, currentIndex 6 gives percent 25, thumb
     * top offset 50 and height 10. lastIndex must be at least visibleLines or the divisions fail.
     */
    private void updateScroll() {
        if (!touchScrollDown) {
            // touchScrollUp steps up one line per call and ends once pointerY is below the thumb top.
            // touchScrollDown steps down one line per call and ends once pointerY is above the thumb
            // bottom. pressedThumb moves the whole way in one call.
            if (touchScrollUp) {
                // currentIndex and scrollEnd always move together, so the visible window keeps its
                // size. currentIndex never drops below 1 and scrollEnd never passes lastIndex.
                if (currentIndex - 1 > 0) {
                    --currentIndex;
                    --scrollEnd;
                }
                if (pointerY > images[0].getHeight()+padding+spriteRects[10][3] + ((scrollBoxHeight-2*spriteRects[10][3]-2*padding) * (((currentIndex-1)*100/(lastIndex-visibleLines+1)))/100))
                    touchScrollUp = false;
            } else if (pressedThumb) {
                // First pull the thumb up until its top is at or above pointerY, then push it
                // down until its bottom reaches pointerY. The break stops both loops at the list
                // ends, even if the thumb cannot reach the point.
                while (pointerY < images[0].getHeight()+padding+spriteRects[10][3] + ((scrollBoxHeight-2*spriteRects[10][3]-2*padding) * (((currentIndex-1)*100/(lastIndex-visibleLines+1)))/100)) {
                    System.out.println("1");
                    if (currentIndex - 1 <= 0) {
                        System.out.println("WTF?");
                        break;
                    }
                    --currentIndex;
                    --scrollEnd;
                }
                while (pointerY > images[0].getHeight() + padding + spriteRects[10][3] + (scrollBoxHeight-2*spriteRects[10][3]-2*padding) * ((currentIndex-1)*100/(lastIndex-visibleLines+1))/100 + Math.max(1,(scrollBoxHeight-2*spriteRects[10][3]-2*padding)/(lastIndex-visibleLines+1))) {
                    System.out.println("2");
                    if (scrollEnd+1 > lastIndex) {
                        System.out.println("WTH?");
                        break;
                    }
                    ++currentIndex;
                    ++scrollEnd;
                }
            }
        } 
        else {
            System.out.println("fsdnfjsdnf");
            if (pointerY < images[0].getHeight() + padding + spriteRects[10][3] + (scrollBoxHeight-2*spriteRects[10][3]-2*padding) * ((currentIndex-1)*100/(lastIndex-visibleLines+1))/100 + Math.max(1,(scrollBoxHeight-2*spriteRects[10][3]-2*padding)/(lastIndex-visibleLines+1))) {
                touchScrollDown = false;
                return;
            }
            if (scrollEnd+1 <= lastIndex) {
                ++currentIndex;
                ++scrollEnd;
            }
            System.out.println(currentIndex +"");
        }
    }

    public final void pedalForward() {
        this.dragStartX = this.pointerX;
        this.dragStartY = this.pointerY;
        // Records the tick and row where the action started, then passes energyStep for the chosen
        // slot.
        this.addEnergy(prefs.playerRider[chosenSlot], energyStep);
    }

    public final void pedalBackward() {
        this.dragStartX = this.pointerX;
        this.dragStartY = this.pointerY;
        // Passes four times energyStep, unlike pedalForward.
        this.spendEnergy(prefs.playerRider[chosenSlot], 4 * energyStep);
    }

    /**
     * Each menu is centred in the space left under its header: top offset + spriteRects[4][3] +
     * free / 2 + 2. Example: header 40, margin 5, bottom bar 20, screen 320, row height 20, six
     * items gives free = 320-40-20-10-120 = 130, so the cursor starts at 40+5+65+2 = 112. Needs
     * images, iconImages and optionsMenuItems loaded.
     */
    private void layoutPositions() {
        this.gameMenuTop = images[0].getHeight() + spriteRects[4][3] + (screenHeight - images[0].getHeight() - bottomBarHeight - spriteRects[4][3]*2 - menuRowHeight * gameMenuItems.length)/2 + 2;
        this.optionsMenuTop = images[0].getHeight() + spriteRects[4][3] + (screenHeight - images[0].getHeight() - bottomBarHeight - spriteRects[4][3]*2 - menuRowHeight * optionsMenuItems.length)/2 + 2;
        this.smallMenuTop = textTopY + menuRowHeight + padding*2 + spriteRects[4][3] + (screenHeight - textTopY - (menuRowHeight + padding*2) - bottomBarHeight - spriteRects[4][3]*2 - menuRowHeight * menuSmall.length - 1)/2 + 2;
        this.resumeMenuTop = textTopY + menuRowHeight + padding*2 + spriteRects[4][3] + (screenHeight - textTopY - (menuRowHeight + padding*2) - bottomBarHeight - spriteRects[4][3]*2 - menuRowHeight * resumeMenuItems.length - 1)/2 + 2;
        // The main menu is sized for a fixed five rows, not the length of gameMenuItems.
        this.languageMenuTop = textTopY + menuRowHeight + padding*2 + spriteRects[4][3] + (screenHeight - textTopY - (menuRowHeight + padding*2) - bottomBarHeight - spriteRects[4][3]*2 - menuRowHeight * 5)/2 + 2;
        this.eraseMenuTop = textTopY + menuRowHeight*2 + padding*2 + spriteRects[4][3] + (screenHeight - textTopY - (menuRowHeight*2 + padding*2) - bottomBarHeight - spriteRects[4][3]*2 - menuRowHeight * menuSmall.length - 1)/2 + 2;
        this.pauseMenuTopY = (screenHeight - (menuRowHeight * 4) - iconImages[3].getHeight()) / 2 + padding;
        this.detailMenuTopY = (screenHeight - (menuRowHeight * 2) - iconImages[3].getHeight()) / 2 + padding;
    }

    /**
     * commandVector holds Integers. Values below 1000 get softKeyBarHeight and others get the height of
     * iconImages[0]. Index -1 means no such command. commandValue is overwritten as a side effect.
     */
    private void updateSoftKeyHeights() {
        if (rightCommandIndex != -1) {
            this.commandValue = (Integer) this.commandVector.elementAt( rightCommandIndex );
            this.rightCommandHeight = this.commandValue < 1000 ? this.softKeyBarHeight : this.iconImages[0].getHeight();
        }
        if (leftCommandIndex != -1) { 
            this.commandValue = (Integer) this.commandVector.elementAt( this.leftCommandIndex );
            this.leftCommandHeight = this.commandValue < 1000 ? this.softKeyBarHeight : this.iconImages[0].getHeight();
        }
    }

    private void drawProgressBar(Graphics graphics) {
        // Reset the clip first; otherwise the full-screen fill could be cut to a clip left by an
        // earlier screen.
        graphics.setClip( 0, 0, this.getWidth(), this.getHeight() );
        graphics.setColor( this.loadingBackColor );
        graphics.fillRect( 0, 0, this.getWidth(), this.getHeight() );
        if (raceLoading)
	        midlet.font[UnitTable.fontSecondary].drawCentered(graphics, this.getWidth()/2, this.getHeight()/2-15, UnitTable.loadingTexts[chosenIndices[chosenSlot]]);
	    else
	    	midlet.font[UnitTable.fontSecondary].drawCentered(graphics, this.getWidth()/2, this.getHeight()/2-15, labels[0]);
        // drawRect with height 6 covers 7 rows and width+1 columns, so the clip is one pixel
        // larger than the rect.
        graphics.setClip( this.sideMargin, this.getHeight() / 2 + midlet.font[fontIndex].height, this.getWidth() - 2*this.sideMargin + 1, 7 );
        graphics.setColor(this.shadowColor);
        graphics.drawRect(this.sideMargin, this.getHeight() / 2 + midlet.font[fontIndex].height, this.getWidth() - 2*this.sideMargin, 6 );
        graphics.setColor(this.highlightColor);
        graphics.fillRect(this.sideMargin + 1, this.getHeight() / 2 + midlet.font[fontIndex].height + 1, this.getWidth() - (2*this.sideMargin + 1), 5 );
        graphics.setColor(this.shadowColor);
        // Multiply before dividing so small progress does not truncate to 0. Example: width 240,
        // border 30 gives an inner width of 177, and 3 of 10 loaded fills 53 pixels. loadTotal
        // must not be zero.
        graphics.fillRect(this.sideMargin + 2, this.getHeight() / 2 + midlet.font[fontIndex].height + 2, (this.getWidth() - (2*this.sideMargin + 3)) * this.loadProgress / this.loadTotal, 3);
    }

    private void handleLoadingKey(int key) {
        if(key == Canvas.KEY_STAR) {
            return;
        }
        if(key == Canvas.KEY_POUND) {
            return;
        }
    }

    private void drawSplashThree(Graphics graphics) {
        this.drawSplashImage(graphics, splashBackColor, iconImages[4]);
    }

    private void handleSplashTwoKey(int key) {
        if((key == Canvas.KEY_NUM5) || (this.gameAction == Canvas.FIRE)) {
            this.advanceScreen();
        }
    }

    private void drawSplashTwo(Graphics graphics) {
        this.drawSplashImage(graphics, splashBackColor, iconImages[2]);
    }

    private void handleSplashOneKey(int key) {
        if((key == Canvas.KEY_NUM5) || (this.gameAction == Canvas.FIRE)) {
            this.advanceScreen();
        }
    }

    private void drawSplashOne(Graphics graphics) {
        this.drawSplashImage(graphics, backgroundColor, iconImages[1]);
    }

    private void handleSplashThreeKey(int key) {
        if((key == Canvas.KEY_NUM5) || (gameAction == Canvas.FIRE)) {
            this.splashTimeLeft = -1;
        }
    }

    private void drawMainMenu(Graphics graphics) {
        
        drawTitleBar(graphics, labels[54]);
        // fontIndex is static and shared by all screens. It is set after the title bar, so
        // drawTitleBar uses the previous font.
        fontIndex = UnitTable.menuFont;
        this.drawCenteredList(graphics, iconImages[1], gameMenuItems, images[0].getHeight(), cursor, listHighlightStyle);
        
    }

    private void handleMainMenuKey(int key) {
    	int shift = 0;
        if (cursor >= 5)
            shift = boolToInt(!moreGamesEnabled);
        if((key == Canvas.KEY_NUM5) || (this.gameAction == Canvas.FIRE)) {
            // Rows from 5 on are shifted by boolToInt(!moreGamesEnabled). The same cursor row can then reach
            // case 5 (open url) or case 6 (screen 8), depending on moreGamesEnabled.
            switch(cursor+shift) {
            case 0:
                chosenSlot = 0;
                // Slot 0 resumes through screen 12 only when a saved game exists; otherwise it
                // goes to screen 13 as a new game does.
                if (midlet.pref.seasonInProgress)
                    setScreen( 12 );
                else
                    setScreen( 13 );
                break;
            case 1:
            	chosenSlot = 1;
                setScreen( 13 );
                break;
            case 2:
                setScreen( 32 );
                break;
            case 3:
                setScreen( 10 );
                break;
            case 4:
                setScreen( 9 );
                break;
            case 5:
                try {
                    midlet.platformRequest( url );
                }
                catch (ConnectionNotFoundException connectionexception) {}
                break;
            case 6:
                setScreen( 8 );
                break;
            }
            return;
        }
        if (key == Canvas.KEY_NUM2 || this.gameAction == Canvas.UP) {
            if (--this.cursor < 0) this.cursor = gameMenuItems.length-1;
            return;
        }
        if(key != Canvas.KEY_NUM8 && this.gameAction != Canvas.DOWN) {
            return;
        }
        // Pre-increment then modulo wraps the last row back to 0, so cursor stays within
        // 0..length-1.
        this.cursor = ++this.cursor % gameMenuItems.length;
    }
    
    private void drawQuitConfirm(Graphics graphics) {
        drawTitleBar(graphics, labels[titleIndex]);
        fontIndex = UnitTable.menuFont;
        this.drawTextBlock(graphics, labels[19], textTopY);
        this.drawCenteredList(graphics, iconImages[1], menuSmall, textTopY + menuRowHeight + padding*2, cursor, listHighlightStyle);
    }

    private void handleQuitConfirmKey(int key) {
        if((key == Canvas.KEY_NUM5) || (this.gameAction == Canvas.FIRE)){
        	// Only row 1 quits; every other row opens screen 6.
        	if (cursor == 1) {
            	TDFMidlet.quitApp();
            } else {
            	setScreen( 6 );
            }
            return;
        }
        if (key == Canvas.KEY_NUM2 || this.gameAction == Canvas.UP) {
            if (--this.cursor < 0) this.cursor = menuSmall.length-1;
            return;
        }
        if(key != Canvas.KEY_NUM8 && this.gameAction != Canvas.DOWN) {
            return;
        }
        this.cursor = ++this.cursor % menuSmall.length;
    }

    private void drawAboutPage(Graphics graphics) {
        drawTitleBar(graphics, labels[18]);
        this.drawScrollableItem(graphics, scrollBoxHeight, 25, currentIndex, scrollEnd, visibleLines, lastIndex);
    }

    /**
     * The scroll limits match updateScroll. The hold is started even when the list is already at
     * an end.
     */
    private void handleAboutPageKey(int key) {
        if (key == Canvas.KEY_NUM2 || this.gameAction == Canvas.UP) {
            if (currentIndex-1 > 0){
                --currentIndex;
                --scrollEnd;
            }
            this.startUpHold();
            return;
        }
        if(key == Canvas.KEY_NUM8 || this.gameAction == Canvas.DOWN) {
            if (scrollEnd+1 <= lastIndex) {
                ++currentIndex;
                ++scrollEnd;
            }
            this.startDownHold();
            return;
        }
    }

    private void drawRulesPage(Graphics graphics) {
        drawTitleBar(graphics, labels[27]);
        this.drawScrollableItem(graphics, scrollBoxHeight, 24, currentIndex, scrollEnd, visibleLines, lastIndex);
    }

    private void drawHelpPage(Graphics graphics) {
        drawTitleBar(graphics, labels[17]);
        this.drawScrollableItem(graphics, scrollBoxHeight, 23, currentIndex, scrollEnd, visibleLines, lastIndex);
    }

    private void handleHelpPageKey(int key) {
        if (key == Canvas.KEY_NUM2 || this.gameAction == Canvas.UP) {
            if (currentIndex-1 > 0){
                --currentIndex;
                --scrollEnd;
            }
        	this.startUpHold();
            return;
        }
        if(key == Canvas.KEY_NUM8 || this.gameAction == Canvas.DOWN) {
            if (scrollEnd+1 <= lastIndex) {
                ++currentIndex;
                ++scrollEnd;
            }
        	this.startDownHold();
            return;
        }
    }

    private void handleRulesPageKey(int key) {
        if (key == Canvas.KEY_NUM2 || this.gameAction == Canvas.UP) {
            if (currentIndex-1 > 0){
                --currentIndex;
                --scrollEnd;
            }
        	this.startUpHold();
            return;
        }
        if(key == Canvas.KEY_NUM8 || this.gameAction == Canvas.DOWN) {
            if (scrollEnd+1 <= lastIndex) {
                ++currentIndex;
                ++scrollEnd;
            }
        	this.startDownHold();
            return;
        }
    }

    private void drawOptionsMenu(Graphics graphics) {
        
        drawTitleBar(graphics, labels[optionsTitleIndex]);
        fontIndex = UnitTable.menuFont;
        this.drawCenteredList(graphics, iconImages[1], optionsMenuItems, images[0].getHeight(), cursor, listHighlightStyle);
        
    }

    private void handleOptionsKey(int key) {
        if((key == Canvas.KEY_NUM5) || (this.gameAction == Canvas.FIRE)) {
            if (selectedOffset == -1)
            {
                switch (cursor)
                {
                case 0: setScreen( 5 ); break;
                case 1: setScreen( 16 ); break;
                }
            }
            else {
                // With selectedOffset -1 only cases 0 and 1 apply, so row 1 opens screen 16.
                // Otherwise rows are shifted; for example, with offset 1, cursor 0 opens screen 4
                // and cursor 1 opens screen 16.
                switch (cursor + selectedOffset)
                {
                case 0: setScreen( 5 ); break;
                case 1: setScreen( 4 ); break;
                case 2: setScreen( 16 ); break;
                }
            }
            return;
        }
        if (key == Canvas.KEY_NUM2 || this.gameAction == Canvas.UP) {
            if (--this.cursor < 0) this.cursor = optionsMenuItems.length-1;
            return;
        }
        if(key != Canvas.KEY_NUM8 && this.gameAction != Canvas.DOWN) {
            return;
        }
        this.cursor = ++this.cursor % optionsMenuItems.length;
    }

    private void drawEraseConfirm(Graphics graphics) {
        drawTitleBar(graphics, "");
        this.drawTextBlock(graphics, labels[textIndex], textTopY);
        // Measured after drawTextBlock with the shared static fontIndex. This method does not set
        // it, so it uses whatever font the last screen chose.
        textLineCount = midlet.font[fontIndex].lineCount(getWidth(), labels[textIndex]);
        // The list starts below the wrapped text, one menuRowHeight per text line.
        this.drawCenteredList(graphics, iconImages[1], menuSmall, textTopY + menuRowHeight*textLineCount + 2*padding, cursor, listHighlightStyle);
        
    }

    private void handleEraseConfirmKey(int key) {
        if((key == Canvas.KEY_NUM5) || (this.gameAction == Canvas.FIRE)) {
            if (cursor == 0)
                setScreen( 6 );
            else
                setScreen( 10 );
            return;
        }
        if (key == Canvas.KEY_NUM2 || this.gameAction == Canvas.UP) {
            if (--this.cursor < 0) this.cursor = menuSmall.length-1;
            return;
        }
        if(key != Canvas.KEY_NUM8 && this.gameAction != Canvas.DOWN) {
            return;
        }
        this.cursor = ++this.cursor % menuSmall.length;
    }

    private void drawTourInProgress(Graphics graphics) {
        
        drawTitleBar(graphics, labels[107]);
        fontIndex = UnitTable.menuFont;
        this.drawCenteredList(graphics, iconImages[1], resumeMenuItems, textTopY + menuRowHeight + padding*2, cursor, listHighlightStyle);
        
    }

    private void handleTourInProgressKey(int key) {
        if(key == KEY_STAR) {
                return;
        }
        if(key == KEY_POUND) {
            return;
        }
        if((key == Canvas.KEY_NUM5) || (this.gameAction == Canvas.FIRE)) {
            // Row 0 calls createRiders before opening screen 22. Any other row clears seasonInProgress
            // before starting screen 13.
            if (cursor == 0) {
            	createRiders();
                setScreen( 22 );
            } else {
                midlet.pref.seasonInProgress = false;
                setScreen( 13 );
            }
            return;
        }
        if(key == Canvas.KEY_NUM6) {
            return;
        }
        if(this.gameAction == Canvas.RIGHT) {
            return;
        }
        if(key == Canvas.KEY_NUM4) {
            return;
        }
        if(this.gameAction == Canvas.LEFT) {
            return;
        }
        // Both UP and DOWN toggle between the two rows, since the menu has only 0 and 1.
        if(key != Canvas.KEY_NUM2 && this.gameAction != Canvas.UP) {
            if(key != Canvas.KEY_NUM8 && this.gameAction != Canvas.DOWN) {
                return;
            }
            this.cursor = cursor==0 ? 1 : 0;
        }
        else {
            this.cursor = cursor==0 ? 1 : 0;
        }
    }

    private void drawPlayerSetup(Graphics graphics) {
        drawTitleBar(graphics, labels[81]);
        fontIndex = UnitTable.menuFont;
        // verticalGap splits the height left over by the header, the letter row, the difficulty bar, the
        // two labels and the paddings into three equal gaps.
        verticalGap = (screenHeight - images[0].getHeight() - images[3].getHeight() - 2 * midlet.font[fontIndex].height - leftRightArrowHeight - 2 * upDownArrowHeight - 4 * padding - images[11].getHeight()) / 3;
        midlet.font[fontIndex].drawCentered(graphics, this.canvasWidth/2, images[0].getHeight() + verticalGap, labels[82] + ":");
        graphics.setClip( 0, 0, canvasWidth, screenHeight );
        for (int i = 0; i < TDFPref.NAME_LENGTH; ++i) {
            graphics.setClip( 0, 0, canvasWidth, screenHeight );
            // The five letter cells are centred as one block 5*cellPitch + 4*padding wide.
            // Example: canvas 240, pitch 20, padding 3 gives a block of 112 starting at x = 64,
            // with cell i at 64 + 23*i.
            graphics.drawImage( images[11], (this.canvasWidth - (this.cellPitch * 5 + this.padding * 4))/2 + i * (this.cellPitch + this.padding),
            images[0].getHeight() + verticalGap + padding*2 + midlet.font[fontIndex].height + upDownArrowHeight, Graphics.LEFT | Graphics.TOP);
            midlet.font[fontIndex].drawLeft(graphics, (this.canvasWidth - (this.cellPitch * 5 + this.padding * 4))/2 + i * (this.cellPitch + this.padding) + (this.cellPitch - midlet.font[fontIndex].stringWidth(""+alphabet[prefs.nameLetters[chosenSlot][i]]))/2, 
            images[0].getHeight() + verticalGap + padding*2 + midlet.font[fontIndex].height + upDownArrowHeight + (this.rowHeight - midlet.font[fontIndex].height)/2, ""+alphabet[prefs.nameLetters[chosenSlot][i]]);
        }
        graphics.setClip( (this.canvasWidth - (this.cellPitch * 5 + this.padding * 4))/2 + this.selectedColumn * (this.cellPitch + this.padding)  + (this.cellPitch - this.upDownArrowWidth)/2, 
        images[0].getHeight() + verticalGap + padding + midlet.font[fontIndex].height, upDownArrowWidth, upDownArrowHeight );
        graphics.drawImage( images[2], (this.canvasWidth - (this.cellPitch * 5 + this.padding * 4))/2 + this.selectedColumn * (this.cellPitch + this.padding) + (this.cellPitch - this.upDownArrowWidth)/2, 
        images[0].getHeight() + verticalGap + padding + midlet.font[fontIndex].height, Graphics.LEFT | Graphics.TOP );
        graphics.setClip( (this.canvasWidth - (this.cellPitch * 5 + this.padding * 4))/2 + this.selectedColumn * (this.cellPitch + this.padding)  + (this.cellPitch - this.upDownArrowWidth)/2, 
        images[0].getHeight() + verticalGap + padding*3 + midlet.font[fontIndex].height + upDownArrowHeight + images[11].getHeight(), upDownArrowWidth, upDownArrowHeight );
        // The clip is upDownArrowWidth wide, and drawing images[2] upDownArrowWidth further left shows its
        // second frame below the selected column. The first frame shows above it.
        graphics.drawImage( images[2], (this.canvasWidth - (this.cellPitch * 5 + this.padding * 4))/2 + this.selectedColumn * (this.cellPitch + this.padding) + (this.cellPitch - this.upDownArrowWidth)/2 - this.upDownArrowWidth, 
        images[0].getHeight() + verticalGap + padding*3 + midlet.font[fontIndex].height + upDownArrowHeight + images[11].getHeight(), Graphics.LEFT | Graphics.TOP );
        midlet.font[fontIndex].drawCentered(graphics, canvasWidth/2, images[0].getHeight() + verticalGap*2 + midlet.font[fontIndex].height + upDownArrowHeight*2 + padding*3 + images[11].getHeight(), labels[83] + ":");
        midlet.font[fontIndex].drawCentered(graphics, canvasWidth/2, images[0].getHeight() + verticalGap*2 + midlet.font[fontIndex].height + upDownArrowHeight*2 + padding*4 + images[11].getHeight() + (leftRightArrowHeight + midlet.font[fontIndex].height)/2 - 2, labels[84+prefs.difficulty[chosenSlot]]);
        // The arrows are placed around the width of labels[85], not the shown label, so they stay
        // put while difficulty changes.
        graphics.setClip( canvasWidth/2 - midlet.font[fontIndex].stringWidth(" "+labels[85]+"  ")/2 - padding - this.leftRightArrowWidth, 
        images[0].getHeight()  + images[11].getHeight() + verticalGap*2 + midlet.font[fontIndex].height*2 + upDownArrowHeight*2 + padding*4, this.leftRightArrowWidth, leftRightArrowHeight );
        // Difficulty runs 0..2 and picks labels[84+difficulty]. At the range end an arrow is drawn
        // shifted by 3*leftRightArrowWidth so the clip shows a different frame of images[1].
        graphics.drawImage( images[1], (prefs.difficulty[chosenSlot]!=0?canvasWidth/2 - midlet.font[fontIndex].stringWidth(" "+labels[85]+"  ")/2 - padding - this.leftRightArrowWidth:canvasWidth/2 - midlet.font[fontIndex].stringWidth(" "+labels[85]+"  ")/2 - padding - this.leftRightArrowWidth*3), 
        images[0].getHeight()  + images[11].getHeight() + verticalGap*2 + midlet.font[fontIndex].height*2 + upDownArrowHeight*2 + padding*4, Graphics.LEFT | Graphics.TOP );
        graphics.setClip( canvasWidth/2 + midlet.font[fontIndex].stringWidth(" "+labels[85]+"  ")/2 + padding, 
        images[0].getHeight()  + images[11].getHeight() + verticalGap*2 + midlet.font[fontIndex].height*2 + upDownArrowHeight*2 + padding*4, this.leftRightArrowWidth, leftRightArrowHeight );
        graphics.drawImage( images[1], (prefs.difficulty[chosenSlot]!=2?canvasWidth/2 + midlet.font[fontIndex].stringWidth(" "+labels[85]+"  ")/2 + padding - this.leftRightArrowWidth:canvasWidth/2 + midlet.font[fontIndex].stringWidth(" "+labels[85]+"  ")/2 + padding - this.leftRightArrowWidth*3), 
        images[0].getHeight()  + images[11].getHeight() + verticalGap*2 + midlet.font[fontIndex].height*2 + upDownArrowHeight*2 + padding*4, Graphics.LEFT | Graphics.TOP );
    }

    private void handlePlayerSetupKey(int key) {
        if((key == Canvas.KEY_NUM5) || (this.gameAction == Canvas.FIRE)) {
            // A new Tour starts at stage 0 before screen 28 opens; a single stage keeps the Tour.
            if (chosenSlot == 0) prefs.stagesRun = 0;
            setScreen( 28 );
        }
    }

	// Rider grid with the selected rider highlighted and its details in the panel below
	private void drawRiderChoice(Graphics graphics)
	{
		drawTitleBar(graphics, labels[72]);
		graphics.setClip(0, 0, getWidth(), getHeight());
		// The highlight is centred on the chosen rider's cell: column rider%7, row rider/7 of the
		// 7-wide grid. It is drawn before the cells so they paint over it.
		graphics.drawImage(images[4], ((canvasWidth-jerseyWidth*7-jerseyColumnGap*6)/2)+(prefs.gridPosition[chosenSlot]%7)*(jerseyWidth+jerseyColumnGap)-(images[4].getWidth()-jerseyWidth)/2, (images[0].getHeight()+(screenHeight-jerseyHeight*3-2*jerseyGap-headerHeight-panelTitleHeight-images[3].getHeight()-images[0].getHeight())/3+(prefs.gridPosition[chosenSlot]/7)*(jerseyHeight+jerseyGap)-((images[4].getHeight()-jerseyHeight)/2)), Graphics.TOP|Graphics.LEFT);
		for(int cell = 0; cell < riderCount; cell++) {
			// The grid is centred horizontally. Its top sits one third of the spare vertical
			// height below the title image, and the same third is left again between grid and
			// panel.
			graphics.setClip(((canvasWidth-jerseyWidth*7-jerseyColumnGap*6)/2)+(cell%7)*(jerseyWidth+jerseyColumnGap),images[0].getHeight()+(screenHeight-jerseyHeight*3-2*jerseyGap-headerHeight-panelTitleHeight-images[3].getHeight()-images[0].getHeight())/3+(cell/7)*(jerseyHeight+jerseyGap),jerseyWidth,jerseyHeight);
            // images[8] is a sheet ten frames wide, not seven: frame cell is column cell%10, row
            // cell/10. For example, cell 12 shows sheet column 2, row 1.
            graphics.drawImage(images[8], ((canvasWidth-jerseyWidth*7-jerseyColumnGap*6)/2)+(cell%7)*(jerseyWidth+jerseyColumnGap)-jerseyWidth*(cell%10), images[0].getHeight()+(screenHeight-jerseyHeight*3-2*jerseyGap-headerHeight-panelTitleHeight-images[3].getHeight()-images[0].getHeight())/3+(cell/7)*(jerseyHeight+jerseyGap)-jerseyHeight*(cell/10), Graphics.TOP|Graphics.LEFT);
        }

		// The loop leaves the last cell's clip set, so it is widened again before drawing the
		// panel.
		graphics.setClip(0, 0, getWidth(), getHeight());
		// The loop keeps going while the previous tile still starts inside the canvas, so the
		// right edge is always covered. For example, a width of 176 with 40-pixel tiles draws
		// tiles at 0 through 200.
		for(int tile = 0; (tile - 1) * tileWidth < canvasWidth; tile++)
			graphics.drawImage(images[6], tile * tileWidth, images[0].getHeight() + (screenHeight-jerseyHeight*3-2*jerseyGap-headerHeight-panelTitleHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * jerseyHeight + 2 * jerseyGap + panelTitleHeight, Graphics.TOP|Graphics.LEFT);

		// The panel header sits free*2/3 below the title image. Integer division can make this one
		// pixel off from twice the grid's free/3 gap.
		graphics.drawImage(images[7], 0, images[0].getHeight() + (screenHeight-jerseyHeight*3-2*jerseyGap-headerHeight-panelTitleHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * jerseyHeight + 2 * jerseyGap, Graphics.TOP|Graphics.LEFT);
		TDFMidlet.instance.font[UnitTable.fontTitle].drawLeft(graphics, 0, images[0].getHeight() + (screenHeight-jerseyHeight*3-2*jerseyGap-headerHeight-panelTitleHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * jerseyHeight + 2 * jerseyGap + (panelTitleHeight - TDFMidlet.instance.font[fontIndex].height) / 2, " " + labels[80]);
		// The stage picture is clipped to one strip frame, centred vertically in sideHeight.
		graphics.setClip(2, images[0].getHeight() + (screenHeight-jerseyHeight*3-2*jerseyGap-headerHeight-panelTitleHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * jerseyHeight + 2 * jerseyGap + panelTitleHeight + ((sideHeight - bigJerseyHeight) / 2), bigJerseyWidth, bigJerseyHeight);
		// images[9] has five frames per row: frame rider%5 is the column and rider/5 is the row.
		graphics.drawImage(images[9], 2 - prefs.gridPosition[chosenSlot] % 5 * bigJerseyWidth, images[0].getHeight() + (screenHeight-jerseyHeight*3-2*jerseyGap-headerHeight-panelTitleHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * jerseyHeight + 2 * jerseyGap + panelTitleHeight + (sideHeight - bigJerseyHeight) / 2 - ((prefs.gridPosition[chosenSlot] / 5) * bigJerseyHeight), Graphics.TOP|Graphics.LEFT);
		graphics.setClip(0, 0, canvasWidth, screenHeight);
		graphics.setColor(0x8D8D8D);
		graphics.drawLine(bigJerseyWidth + 4, images[0].getHeight() + (screenHeight-jerseyHeight*3-2*jerseyGap-headerHeight-panelTitleHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * jerseyHeight + 2 * jerseyGap + panelTitleHeight, bigJerseyWidth + 4, images[0].getHeight() + (screenHeight-jerseyHeight*3-2*jerseyGap-headerHeight-panelTitleHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * jerseyHeight + 2 * jerseyGap + panelTitleHeight + sideHeight);

		// The three detail lines are centred as a block within sideHeight.
		TDFMidlet.instance.font[fontIndex].drawLeft(graphics, bigJerseyWidth + 7, images[0].getHeight() + (screenHeight-jerseyHeight*3-2*jerseyGap-headerHeight-panelTitleHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * jerseyHeight + 2 * jerseyGap + panelTitleHeight + (sideHeight - TDFMidlet.instance.font[fontIndex].height * 3) / 2, labels[73] + ": " + UnitTable.riderNames[prefs.gridPosition[chosenSlot]]);
		// The rider type is an offset into labels starting at 76, so riderTypes values must keep
		// 76+type inside the label table.
		TDFMidlet.instance.font[fontIndex].drawLeft(graphics, bigJerseyWidth + 7, images[0].getHeight() + (screenHeight-jerseyHeight*3-2*jerseyGap-headerHeight-panelTitleHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * jerseyHeight + 2 * jerseyGap + panelTitleHeight + (sideHeight - TDFMidlet.instance.font[fontIndex].height * 3) / 2 + TDFMidlet.instance.font[fontIndex].height, labels[74] + ": "+labels[76 + UnitTable.riderTypes[prefs.gridPosition[chosenSlot]]]);
		TDFMidlet.instance.font[fontIndex].drawLeft(graphics, bigJerseyWidth + 7, images[0].getHeight() + (screenHeight-jerseyHeight*3-2*jerseyGap-headerHeight-panelTitleHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * jerseyHeight + 2 * jerseyGap + panelTitleHeight + (sideHeight - TDFMidlet.instance.font[fontIndex].height * 3) / 2 + (TDFMidlet.instance.font[fontIndex].height*2), labels[75] + ": ");

		// The flag is clipped to one frame, placed after the label text and centred in the
		// third line's height.
		graphics.setClip(bigJerseyWidth + 7 + TDFMidlet.instance.font[fontIndex].stringWidth(labels[75] + ": "), images[0].getHeight() + (screenHeight-jerseyHeight*3-2*jerseyGap-headerHeight-panelTitleHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * jerseyHeight + 2 * jerseyGap + panelTitleHeight + (sideHeight - TDFMidlet.instance.font[fontIndex].height * 3) / 2 + (TDFMidlet.instance.font[fontIndex].height*2) + (TDFMidlet.instance.font[fontIndex].height - flagHeight) / 2, flagWidth, flagHeight);
		// images[10] is a horizontal strip of flags indexed by UnitTable.flagFrame.
		graphics.drawImage(images[10], bigJerseyWidth + 7 + TDFMidlet.instance.font[fontIndex].stringWidth(labels[75] + ": ") - flagWidth * UnitTable.flagFrame[prefs.gridPosition[chosenSlot]], images[0].getHeight() + (screenHeight-jerseyHeight*3-2*jerseyGap-headerHeight-panelTitleHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * jerseyHeight + 2 * jerseyGap + panelTitleHeight + (sideHeight - TDFMidlet.instance.font[fontIndex].height * 3) / 2 + (TDFMidlet.instance.font[fontIndex].height*2) + (TDFMidlet.instance.font[fontIndex].height - flagHeight) / 2, Graphics.TOP|Graphics.LEFT);
	}

	// Wrapped text below a centred picture
	private void drawGameOver(Graphics graphics)
	{
        drawTitleBar(graphics, labels[90]);
        // For example, 4 lines of 12 px and a 60 px picture give verticalGap = 36. The picture then goes
        // verticalGap below the title, and the text verticalGap below the picture.
        verticalGap = (this.midlet.font[fontIndex].height*this.midlet.font[fontIndex].lineCount(canvasWidth*9/10,labels[89])+images[12].getHeight())/3;
        this.midlet.font[fontIndex].drawWrapped(graphics, canvasWidth / 2, images[0].getHeight() + verticalGap*2+images[12].getHeight(),canvasWidth*9/10,0,this.midlet.font[fontIndex].lineCount(canvasWidth*9/10,labels[89]),labels[89],true);
		graphics.setClip(0, 0, canvasWidth, screenHeight);
        graphics.drawImage(images[12], canvasWidth / 2, images[0].getHeight() + verticalGap, Graphics.HCENTER | Graphics.TOP);
	}

	// Congratulation message; the wording depends on the stage and on the rank reached
	private void drawWinnerMessage(Graphics graphics)
	{
		graphics.setClip(0, 0, canvasWidth, screenHeight);
		graphics.drawImage(images[13], canvasWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);

		// In this case ranks come from prefs.generalRank and the name from prefs.overallTimeOrder[0].
		// Otherwise they come from riders[].rank and raceOrder[0], with the label at 109 instead
		// of 91.
		if(prefs.stagesRun == 21 && chosenSlot == 0)
		{
			if(prefs.generalRank[prefs.playerRider[chosenSlot]] != 1)
			{
				this.midlet.font[UnitTable.fontTitle].drawCentered(graphics, canvasWidth / 2, titleBarY,labels[30] + riders[prefs.overallTimeOrder[0]].name + " " + labels[91]);
				this.midlet.font[UnitTable.fontSecondary].drawCentered(graphics, canvasWidth / 2, titleBarY + this.midlet.font[UnitTable.fontTitle].height, prefs.playerNames[chosenSlot] + " " + labels[92] + " " + prefs.generalRank[prefs.playerRider[chosenSlot]] + labels[93]);
			} else {
				// A single line is moved down by half a title-font line, so it centres where the
				// two-line message would.
				this.midlet.font[UnitTable.fontTitle].drawCentered(graphics, canvasWidth / 2, titleBarY + this.midlet.font[UnitTable.fontTitle].height / 2,labels[30] + prefs.playerNames[chosenSlot] + " " + labels[91]);
			}
		} else {
			if(riders[prefs.playerRider[chosenSlot]].rank != 1) {
				this.midlet.font[UnitTable.fontTitle].drawCentered(graphics, canvasWidth / 2, titleBarY, labels[30] + riders[raceOrder[0]].name + " " + labels[109]);
				this.midlet.font[UnitTable.fontSecondary].drawCentered(graphics, canvasWidth / 2, titleBarY + this.midlet.font[UnitTable.fontTitle].height, prefs.playerNames[chosenSlot] + " " + labels[92] + " " + riders[prefs.playerRider[chosenSlot]].rank + labels[93]);
			} else {
				this.midlet.font[UnitTable.fontTitle].drawCentered(graphics, canvasWidth / 2, titleBarY + this.midlet.font[UnitTable.fontTitle].height / 2,labels[30] + prefs.playerNames[chosenSlot] + " " + labels[109]);
			}
		}
	}

	// Animated strip (three frames) on a banner, with wrapped text below
	private void drawTutorial(Graphics graphics)
	{
        drawTitleBar(graphics, labels[95]);
        graphics.setColor(0xEDEDED);
        
        // The spare height left after title, footer, banner, bar and text is split into equal
        // thirds. Banner and bar take the first gap, the text the second.
        verticalGap = (screenHeight-images[3].getHeight()-images[0].getHeight()-this.midlet.font[fontIndex].height*this.midlet.font[fontIndex].lineCount(canvasWidth*9/10,labels[97+2*tutorialPage])-images[7].getHeight()-tutorialFrameHeight)/3;
        graphics.setClip(0, 0, canvasWidth, screenHeight);
        // The fill is two pixels taller than the bar, which is drawn one pixel lower. This leaves
        // a one-pixel light border above and below it.
        graphics.fillRect(0, images[0].getHeight() + verticalGap + images[7].getHeight(), canvasWidth, tutorialFrameHeight + 2);
        graphics.drawImage(images[7], 0, images[0].getHeight()+verticalGap, Graphics.TOP|Graphics.LEFT);

		graphics.setClip((canvasWidth - tutorialFrameWidth) / 2, images[0].getHeight() + verticalGap + images[7].getHeight() + 1, tutorialFrameWidth, tutorialFrameHeight);
		// Each frame is held for 20 animFrame ticks and the three frames cycle. For example,
		// animFrame 45 gives frame 2 and 65 gives frame 0.
		graphics.drawImage(images[14 + tutorialPage], (canvasWidth - tutorialFrameWidth) / 2 - tutorialFrameWidth * ((animFrame/20) % 3), images[0].getHeight() + verticalGap + images[7].getHeight() + 1, Graphics.TOP|Graphics.LEFT);

		// Title and body labels come in pairs: 96+2*tutorialPage and 97+2*tutorialPage.
		this.midlet.font[UnitTable.fontTitle].drawLeft(graphics, 5, images[0].getHeight() + (images[7].getHeight() - this.midlet.font[fontIndex].height)/2 - 1+ verticalGap, labels[96 + 2 * tutorialPage]);
		this.midlet.font[fontIndex].drawWrapped(graphics, canvasWidth / 2, images[0].getHeight() + verticalGap*2+images[7].getHeight()+tutorialFrameHeight,canvasWidth*9/10,0,this.midlet.font[fontIndex].lineCount(canvasWidth*9/10,labels[97+2*tutorialPage]),labels[97+2*tutorialPage],true);
	}

	// Stage header between two arrows, then its profile picture and length
	private void drawStageChoice(Graphics graphics)
	{
        drawTitleBar(graphics, labels[108]);
        graphics.setClip(padding, images[0].getHeight() + sectionGap, leftRightArrowWidth, leftRightArrowHeight);
        graphics.drawImage(images[1], padding, images[0].getHeight() + sectionGap, Graphics.TOP|Graphics.LEFT);
        // Both arrows come from images[1]. Drawing it one leftRightArrowWidth further left inside this clip
        // shows its second leftRightArrowWidth-wide frame.
        graphics.setClip(canvasWidth-padding-leftRightArrowWidth, images[0].getHeight() + sectionGap, leftRightArrowWidth, leftRightArrowHeight);
        graphics.drawImage(images[1], canvasWidth-padding-leftRightArrowWidth*2, images[0].getHeight() + sectionGap, Graphics.TOP|Graphics.LEFT);
        // The index is shown starting from 1. The two header lines are centred together within
        // leftRightArrowHeight.
        this.midlet.font[fontIndex].drawCentered(graphics, canvasWidth / 2, images[0].getHeight() + sectionGap + (leftRightArrowHeight-this.midlet.font[fontIndex].height*2)/2,labels[65] +" "+ (chosenIndices[chosenSlot]+1));
        this.midlet.font[fontIndex].drawCentered(graphics, canvasWidth / 2, images[0].getHeight() + sectionGap + (leftRightArrowHeight-this.midlet.font[fontIndex].height*2)/2 + this.midlet.font[fontIndex].height,UnitTable.routeNames[chosenIndices[chosenSlot]]);
        graphics.setClip(0, images[0].getHeight() + sectionGap * 2 + leftRightArrowHeight, canvasWidth, iconImages[4].getHeight()-iconImages[2].getHeight());
 		graphics.drawImage(iconImages[4], 0, images[0].getHeight() + sectionGap * 2 + leftRightArrowHeight, Graphics.TOP|Graphics.LEFT);
 		// The label is right-aligned to end at the centre, where the profile frame begins.
 		this.midlet.font[fontIndex].drawRight(graphics, canvasWidth / 2, images[0].getHeight() + sectionGap * 3 + leftRightArrowHeight + bottomY + (images[5].getHeight()/4-this.midlet.font[fontIndex].height)/2, labels[66] + ": ");
		graphics.setClip(canvasWidth / 2, images[0].getHeight() + sectionGap * 3 + leftRightArrowHeight + bottomY, images[5].getWidth(), images[5].getHeight()/4);
		// images[5] holds four profile rows, each a quarter of its height, and UnitTable.stageMode picks
		// the row.
		graphics.drawImage(images[5], canvasWidth / 2, images[0].getHeight() + sectionGap * 3 + leftRightArrowHeight + bottomY-images[5].getHeight()/4*UnitTable.stageMode[chosenIndices[chosenSlot]], Graphics.TOP|Graphics.LEFT);
        // Integer division truncates, so 187500 shows as 187km.
        this.midlet.font[fontIndex].drawCentered(graphics, canvasWidth / 2, images[0].getHeight() + sectionGap * 4 + leftRightArrowHeight + bottomY + images[5].getHeight()/4,labels[67] +": "+ (UnitTable.stageLengths[chosenIndices[chosenSlot]]/1000) +"km");
	}

    private void drawResultTable(Graphics graphics) {
        drawTitleBar(graphics, labels[56]);
        // Rows that fit between the header image, the title bar, the footer buttons and four sectionGap
        // gaps; each row is tableRowHeight tall plus a 1-pixel divider. For example, 320 - 40 - 20 -
        // 4*4 - 24 - 20 = 200, and 200 / (19 + 1) gives 10 rows.
        rowsPerPage = (screenHeight - images[0].getHeight() - leftCommandHeight - sectionGap * 4 - leftRightArrowHeight - upDownArrowHeight) / (tableRowHeight + 1);
        // Side arrows are drawn only for slot 0. images[1] holds two leftRightArrowWidth-wide frames side by
        // side, and each clip shows exactly one of them.
        if (chosenSlot == 0) {
            graphics.setClip(padding, images[0].getHeight() + sectionGap, leftRightArrowWidth, leftRightArrowHeight);
            graphics.drawImage(images[1], padding, images[0].getHeight() + sectionGap, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(canvasWidth - padding - leftRightArrowWidth, images[0].getHeight() + sectionGap, leftRightArrowWidth, leftRightArrowHeight);
            // Shifting the image left by two leftRightArrowWidth widths places its second frame inside the
            // right-hand clip.
            graphics.drawImage(images[1], canvasWidth - padding - leftRightArrowWidth * 2, images[0].getHeight() + sectionGap, Graphics.LEFT | Graphics.TOP);
        }
        // Page buttons sit one divider pixel below the last row, so this y must follow any change
        // to the row pitch.
        graphics.setClip(canvasWidth / 2 - padding - upDownArrowWidth, images[0].getHeight() + leftRightArrowHeight + sectionGap * 3 + rowsPerPage * (1 + tableRowHeight) + 1, upDownArrowWidth, upDownArrowHeight);
        // On the first page the left button shows the frame three buttonWidths in, not the one one
        // upDownArrowWidth in.
        graphics.drawImage(images[2], pageStart == 0 ? (canvasWidth / 2) - padding - upDownArrowWidth * 3 : (canvasWidth / 2) - padding - upDownArrowWidth, images[0].getHeight() + leftRightArrowHeight + sectionGap * 3 + rowsPerPage * (1 + tableRowHeight) + 1, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(canvasWidth / 2 + padding, images[0].getHeight() + leftRightArrowHeight + sectionGap * 3 + rowsPerPage * (1 + tableRowHeight) + 1, upDownArrowWidth, upDownArrowHeight);
        // 20 - rowsPerPage is the last pageStart that still fits the 20-entry list, and there the
        // right button switches frames the same way.
        graphics.drawImage(images[2], pageStart == 20 - rowsPerPage ? (canvasWidth / 2) + padding - upDownArrowWidth * 3 : (canvasWidth / 2) + padding - upDownArrowWidth, images[0].getHeight() + leftRightArrowHeight + sectionGap * 3 + rowsPerPage * (1 + tableRowHeight) + 1, Graphics.LEFT | Graphics.TOP);
        // screenStates 21 to 26 map to title labels 57 to 62.
        this.midlet.font[fontIndex].drawCentered(graphics, canvasWidth / 2, images[0].getHeight() + sectionGap + (leftRightArrowHeight - this.midlet.font[fontIndex].height) / 2, labels[57 + screenState - 21]);
        // Full clip is restored here because the previous clip was only one button wide.
        graphics.setClip(0, 0, canvasWidth, screenHeight);
        graphics.setColor(0x979797);
        graphics.drawLine(0, images[0].getHeight() + sectionGap * 2 + leftRightArrowHeight, canvasWidth, images[0].getHeight() + sectionGap * 2 + leftRightArrowHeight);
        graphics.setColor(0xDFDFDF);
        // Row 0 gets a grey background and always shows entry 0, the leader, whatever pageStart
        // is. The loop below draws the other rows from pageStart + 1 onward on white.
        graphics.fillRect(0, images[0].getHeight() + sectionGap * 2 + 1 + leftRightArrowHeight, canvasWidth, tableRowHeight);
        this.midlet.font[fontIndex].drawLeft(graphics, padding, images[0].getHeight() + sectionGap * 2 + 1 + (tableRowHeight - this.midlet.font[fontIndex].height) / 2 + leftRightArrowHeight, "1.");
        // "20." reserves the width of the widest rank label, so icons and names line up in every
        // row.
        graphics.setClip(padding + this.midlet.font[fontIndex].stringWidth("20."), images[0].getHeight() + sectionGap * 2 + 1 + (tableRowHeight - flagHeight) / 2 + leftRightArrowHeight, flagWidth, flagHeight);
        // States 21, 23 and 25 read per-rider stage values through the canvas orders, and 22, 24
        // and 26 read overall values from prefs. Any other state leaves displayText and cellCursor
        // as the last call set them.
        switch (screenState) {
            case 21:
                // images[10] is an icon strip: shifting it left by flagWidth times the rider's
                // frame number brings that frame under the clip.
                graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - flagWidth * UnitTable.flagFrame[raceOrder[0]], images[0].getHeight() + sectionGap * 2 + 1 + (tableRowHeight - flagHeight) / 2 + leftRightArrowHeight, Graphics.LEFT | Graphics.TOP);
                displayText = riders[raceOrder[0]].name;
                break;
            case 22:
                graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - flagWidth * UnitTable.flagFrame[this.prefs.overallTimeOrder[0]], images[0].getHeight() + sectionGap * 2 + 1 + (tableRowHeight - flagHeight) / 2 + leftRightArrowHeight, Graphics.LEFT | Graphics.TOP);
                displayText = riders[this.prefs.overallTimeOrder[0]].name;
                break;
            case 23:
                graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - flagWidth * UnitTable.flagFrame[byGreenPoints[0]], images[0].getHeight() + sectionGap * 2 + 1 + (tableRowHeight - flagHeight) / 2 + leftRightArrowHeight, Graphics.LEFT | Graphics.TOP);
                displayText = riders[byGreenPoints[0]].name;
                break;
            case 24:
                graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - flagWidth * UnitTable.flagFrame[this.prefs.overallGreenOrder[0]], images[0].getHeight() + sectionGap * 2 + 1 + (tableRowHeight - flagHeight) / 2 + leftRightArrowHeight, Graphics.LEFT | Graphics.TOP);
                displayText = riders[this.prefs.overallGreenOrder[0]].name;
                break;
            case 25:
                graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - flagWidth * UnitTable.flagFrame[byMountainPoints[0]], images[0].getHeight() + sectionGap * 2 + 1 + (tableRowHeight - flagHeight) / 2 + leftRightArrowHeight, Graphics.LEFT | Graphics.TOP);
                displayText = riders[byMountainPoints[0]].name;
                break;
            case 26:
                graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - flagWidth * UnitTable.flagFrame[this.prefs.overallMountainOrder[0]], images[0].getHeight() + sectionGap * 2 + 1 + (tableRowHeight - flagHeight) / 2 + leftRightArrowHeight, Graphics.LEFT | Graphics.TOP);
                displayText = riders[this.prefs.overallMountainOrder[0]].name;
                break;
        }
        this.midlet.font[fontIndex].drawLeft(graphics, padding + this.midlet.font[fontIndex].stringWidth("20.") + flagWidth, images[0].getHeight() + sectionGap * 2 + 1 + (tableRowHeight - this.midlet.font[fontIndex].height) / 2 + leftRightArrowHeight, " " + displayText);
        switch (screenState) {
            case 21:
                // Stage time is in seconds and has no hour part. For example, 3725 becomes
                // "62'5''".
                displayText = riders[raceOrder[0]].elapsedTime / 60L + "'" + riders[this.raceOrder[0]].elapsedTime % 60L + "''";
                // cellCursor carries the rider index to the badge and player-outline steps below,
                // so it has to be set before them.
                cellCursor = raceOrder[0];
                break;
            case 22:
                // The hour part appears only from 3600 seconds up. For example, 3725 becomes
                // "1h2'5''" and 125 becomes "2'5''".
                displayText = (this.prefs.overallTimes[this.prefs.overallTimeOrder[0]] / 3600L > 0L ? this.prefs.overallTimes[this.prefs.overallTimeOrder[0]] / 3600L + "h" : "") + (this.prefs.overallTimes[this.prefs.overallTimeOrder[0]] % 3600L / 60L) + "'" + (this.prefs.overallTimes[this.prefs.overallTimeOrder[0]] % 60L) + "''";
                cellCursor = this.prefs.overallTimeOrder[0];
                break;
            case 23:
                displayText = riders[byGreenPoints[0]].greenPoints + labels[64];
                cellCursor = byGreenPoints[0];
                break;
            case 24:
                displayText = this.prefs.overallGreenPoints[this.prefs.overallGreenOrder[0]] + labels[64];
                cellCursor = this.prefs.overallGreenOrder[0];
                break;
            case 25:
                displayText = riders[byMountainPoints[0]].mountainPoints + labels[64];
                cellCursor = byMountainPoints[0];
                break;
            case 26:
                displayText = this.prefs.overallMountainPoints[this.prefs.overallMountainOrder[0]] + labels[64];
                cellCursor = this.prefs.overallMountainOrder[0];
                break;
        }
        this.midlet.font[fontIndex].drawLeft(graphics, canvasWidth - padding - this.midlet.font[fontIndex].stringWidth(displayText), images[0].getHeight() + sectionGap * 2 + 1 + (tableRowHeight - this.midlet.font[fontIndex].height) / 2 + leftRightArrowHeight, displayText + " ");
        // badge sprite: leaders of the player's slot use fixed frames in row 2, others their own frame
        if (screenState == 21 || screenState == 22) {
            // Time screens reserve "0h00'00''" for the value and point screens "000PTS", so the
            // badge column stays fixed whatever the value's width.
            graphics.setClip(canvasWidth - padding - this.midlet.font[fontIndex].stringWidth("0h00'00''") - jerseyWidth, images[0].getHeight() + sectionGap * 2 + 1 + (tableRowHeight - jerseyHeight) / 2 + leftRightArrowHeight, jerseyWidth, jerseyHeight);
            // A time leader takes column 1 before a green leader (2) or a mountain leader (3).
            // Otherwise badgeFrame encodes row*10 + column-1, so badgeFrame 13 selects row 1,
            // column 4.
            graphics.drawImage(images[8], canvasWidth - padding - this.midlet.font[fontIndex].stringWidth("0h00'00''") - jerseyWidth * ((chosenSlot == 0 && this.prefs.timeLeader[cellCursor]) ? 1 : (chosenSlot == 0 && this.prefs.greenLeader[cellCursor]) ? 2 : (chosenSlot == 0 && this.prefs.mountainLeader[cellCursor]) ? 3 : (riders[cellCursor].badgeFrame % 10) + 1), images[0].getHeight() + sectionGap * 2 + 1 + (tableRowHeight - jerseyHeight) / 2 + leftRightArrowHeight - ((chosenSlot == 0 && (this.prefs.timeLeader[cellCursor] || this.prefs.greenLeader[cellCursor] || this.prefs.mountainLeader[cellCursor])) ? 2 : riders[cellCursor].badgeFrame / 10) * jerseyHeight, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.setClip(canvasWidth - padding - this.midlet.font[fontIndex].stringWidth("000PTS") - jerseyWidth, images[0].getHeight() + sectionGap * 2 + 1 + (tableRowHeight - jerseyHeight) / 2 + leftRightArrowHeight, jerseyWidth, jerseyHeight);
            graphics.drawImage(images[8], canvasWidth - padding - this.midlet.font[fontIndex].stringWidth("000PTS") - jerseyWidth * ((chosenSlot == 0 && this.prefs.timeLeader[cellCursor]) ? 1 : (chosenSlot == 0 && this.prefs.greenLeader[cellCursor]) ? 2 : (chosenSlot == 0 && this.prefs.mountainLeader[cellCursor]) ? 3 : (riders[cellCursor].badgeFrame % 10) + 1), images[0].getHeight() + sectionGap * 2 + 1 + (tableRowHeight - jerseyHeight) / 2 + leftRightArrowHeight - ((chosenSlot == 0 && (this.prefs.timeLeader[cellCursor] || this.prefs.greenLeader[cellCursor] || this.prefs.mountainLeader[cellCursor])) ? 2 : riders[cellCursor].badgeFrame / 10) * jerseyHeight, Graphics.LEFT | Graphics.TOP);
        }
        // The player's rider gets a blue outline. The clip is reset first because it still covers
        // only the badge cell.
        if (cellCursor == this.prefs.playerRider[chosenSlot]) {
            graphics.setColor(0xff);
            graphics.setClip(0, 0, canvasWidth, screenHeight);
            // Width and height are reduced by 1 because drawRect covers one pixel more than its
            // arguments on each axis.
            graphics.drawRect(0, images[0].getHeight() + sectionGap * 2 + 1 + leftRightArrowHeight, canvasWidth - 1, tableRowHeight - 1);
        }
        // Table row `row` shows entry pageStart + row, so pageStart may go up to 20 - rowsPerPage and every
        // order array needs at least 20 entries.
        for (int row = 1; row < rowsPerPage; ++row) {
            graphics.setClip(0, 0, canvasWidth, screenHeight);
            graphics.setColor(0x979797);
            // Each row's divider line sits directly above its 1-pixel-lower fill, matching the
            // tableRowHeight + 1 pitch used for rowsPerPage.
            graphics.drawLine(0, images[0].getHeight() + sectionGap * 2 + row * (1 + tableRowHeight) + leftRightArrowHeight, canvasWidth, images[0].getHeight() + sectionGap * 2 + row * (1 + tableRowHeight) + leftRightArrowHeight);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, images[0].getHeight() + sectionGap * 2 + row * (1 + tableRowHeight) + 1 + leftRightArrowHeight, canvasWidth, tableRowHeight);
            // Rank numbers count from 1, hence the + 1.
            this.midlet.font[fontIndex].drawLeft(graphics, padding, images[0].getHeight() + sectionGap * 2 + row * (1 + tableRowHeight) + 1 + (tableRowHeight - this.midlet.font[fontIndex].height) / 2 + leftRightArrowHeight, (pageStart + row + 1) + ".");
            graphics.setClip(padding + this.midlet.font[fontIndex].stringWidth("20."), images[0].getHeight() + sectionGap * 2 + row * (1 + tableRowHeight) + 1 + (tableRowHeight - flagHeight) / 2 + leftRightArrowHeight, flagWidth, flagHeight);
            switch (screenState) {
                case 21:
                    graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - flagWidth * UnitTable.flagFrame[raceOrder[pageStart + row]], images[0].getHeight() + sectionGap * 2 + row * (1 + tableRowHeight) + 1 + (tableRowHeight - flagHeight) / 2 + leftRightArrowHeight, Graphics.LEFT | Graphics.TOP);
                    displayText = riders[raceOrder[pageStart + row]].name;
                    break;
                case 22:
                    graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - flagWidth * UnitTable.flagFrame[this.prefs.overallTimeOrder[pageStart + row]], images[0].getHeight() + sectionGap * 2 + row * (1 + tableRowHeight) + 1 + (tableRowHeight - flagHeight) / 2 + leftRightArrowHeight, Graphics.LEFT | Graphics.TOP);
                    displayText = riders[this.prefs.overallTimeOrder[pageStart + row]].name;
                    break;
                case 23:
                    graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - flagWidth * UnitTable.flagFrame[byGreenPoints[pageStart + row]], images[0].getHeight() + sectionGap * 2 + row * (1 + tableRowHeight) + 1 + (tableRowHeight - flagHeight) / 2 + leftRightArrowHeight, Graphics.LEFT | Graphics.TOP);
                    displayText = riders[byGreenPoints[pageStart + row]].name;
                    break;
                case 24:
                    graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - flagWidth * UnitTable.flagFrame[this.prefs.overallGreenOrder[pageStart + row]], images[0].getHeight() + sectionGap * 2 + row * (1 + tableRowHeight) + 1 + (tableRowHeight - flagHeight) / 2 + leftRightArrowHeight, Graphics.LEFT | Graphics.TOP);
                    displayText = riders[this.prefs.overallGreenOrder[pageStart + row]].name;
                    break;
                case 25:
                    graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - flagWidth * UnitTable.flagFrame[byMountainPoints[pageStart + row]], images[0].getHeight() + sectionGap * 2 + row * (1 + tableRowHeight) + 1 + (tableRowHeight - flagHeight) / 2 + leftRightArrowHeight, Graphics.LEFT | Graphics.TOP);
                    displayText = riders[byMountainPoints[pageStart + row]].name;
                    break;
                case 26:
                    graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - flagWidth * UnitTable.flagFrame[this.prefs.overallMountainOrder[pageStart + row]], images[0].getHeight() + sectionGap * 2 + row * (1 + tableRowHeight) + 1 + (tableRowHeight - flagHeight) / 2 + leftRightArrowHeight, Graphics.LEFT | Graphics.TOP);
                    displayText = riders[this.prefs.overallMountainOrder[pageStart + row]].name;
                    break;
            }
            this.midlet.font[fontIndex].drawLeft(graphics, padding + this.midlet.font[fontIndex].stringWidth("20.") + flagWidth, images[0].getHeight() + sectionGap * 2 + row * (1 + tableRowHeight) + 1 + (tableRowHeight - this.midlet.font[fontIndex].height) / 2 + leftRightArrowHeight, " " + displayText);
            switch (screenState) {
                case 21:
                    displayText = riders[raceOrder[pageStart + row]].elapsedTime / 60L + "'" + riders[raceOrder[pageStart + row]].elapsedTime % 60L + "''";
                    // rows after the leader show the gap to the leader
                    if (pageStart + row != 0) {
                        displayText = riders[raceOrder[pageStart + row]].elapsedTime - riders[raceOrder[0]].elapsedTime >= 60L ? labels[63] + " " + (riders[raceOrder[pageStart + row]].elapsedTime - riders[raceOrder[0]].elapsedTime) / 60L + "''" + (riders[raceOrder[pageStart + row]].elapsedTime - riders[raceOrder[0]].elapsedTime) % 60L + "'" : labels[63] + " " + (riders[raceOrder[pageStart + row]].elapsedTime - riders[raceOrder[0]].elapsedTime) % 60L + "''";
                    }
                    cellCursor = raceOrder[pageStart + row];
                    break;
                case 22:
                    displayText = this.prefs.overallTimes[this.prefs.overallTimeOrder[pageStart + row]] / 60L + "'" + this.prefs.overallTimes[this.prefs.overallTimeOrder[pageStart + row]] % 60L + "''";
                    if (pageStart + row != 0) {
                        displayText = (this.prefs.overallTimes[this.prefs.overallTimeOrder[pageStart + row]] - this.prefs.overallTimes[this.prefs.overallTimeOrder[0]]) < 60L ? labels[63] + " " + (this.prefs.overallTimes[this.prefs.overallTimeOrder[pageStart + row]] - this.prefs.overallTimes[this.prefs.overallTimeOrder[0]]) % 60L + "''" : labels[63] + " " + (this.prefs.overallTimes[this.prefs.overallTimeOrder[pageStart + row]] - this.prefs.overallTimes[this.prefs.overallTimeOrder[0]]) / 60L + "''" + (this.prefs.overallTimes[this.prefs.overallTimeOrder[pageStart + row]] - this.prefs.overallTimes[this.prefs.overallTimeOrder[0]]) % 60L + "''";
                    }
                    cellCursor = this.prefs.overallTimeOrder[pageStart + row];
                    break;
                case 23:
                    displayText = riders[byGreenPoints[pageStart + row]].greenPoints + labels[64];
                    cellCursor = byGreenPoints[pageStart + row];
                    break;
                case 24:
                    displayText = this.prefs.overallGreenPoints[this.prefs.overallGreenOrder[pageStart + row]] + labels[64];
                    cellCursor = this.prefs.overallGreenOrder[pageStart + row];
                    break;
                case 25:
                    displayText = riders[byMountainPoints[pageStart + row]].mountainPoints + labels[64];
                    cellCursor = byMountainPoints[pageStart + row];
                    break;
                case 26:
                    displayText = this.prefs.overallMountainPoints[this.prefs.overallMountainOrder[pageStart + row]] + labels[64];
                    cellCursor = this.prefs.overallMountainOrder[pageStart + row];
                    break;
            }
            // The value is right-aligned by its measured width, and the trailing space falls
            // outside the row.
            this.midlet.font[fontIndex].drawLeft(graphics, canvasWidth - padding - this.midlet.font[fontIndex].stringWidth(displayText), images[0].getHeight() + sectionGap * 2 + row * (1 + tableRowHeight) + 1 + (tableRowHeight - this.midlet.font[fontIndex].height) / 2 + leftRightArrowHeight, displayText + " ");
            if (screenState == 21 || screenState == 22) {
                graphics.setClip(canvasWidth - padding - this.midlet.font[fontIndex].stringWidth("0h00'00''") - jerseyWidth, images[0].getHeight() + sectionGap * 2 + row * (1 + tableRowHeight) + 1 + (tableRowHeight - jerseyHeight) / 2 + leftRightArrowHeight, jerseyWidth, jerseyHeight);
                graphics.drawImage(images[8], canvasWidth - padding - this.midlet.font[fontIndex].stringWidth("0h00'00''") - jerseyWidth * ((chosenSlot == 0 && this.prefs.timeLeader[cellCursor]) ? 1 : (chosenSlot == 0 && this.prefs.greenLeader[cellCursor]) ? 2 : (chosenSlot == 0 && this.prefs.mountainLeader[cellCursor]) ? 3 : (riders[cellCursor].badgeFrame % 10) + 1), images[0].getHeight() + sectionGap * 2 + row * (1 + tableRowHeight) + 1 + (tableRowHeight - jerseyHeight) / 2 + leftRightArrowHeight - ((chosenSlot == 0 && (this.prefs.timeLeader[cellCursor] || this.prefs.greenLeader[cellCursor] || this.prefs.mountainLeader[cellCursor])) ? 2 : riders[cellCursor].badgeFrame / 10) * jerseyHeight, Graphics.LEFT | Graphics.TOP);
            } else {
                graphics.setClip(canvasWidth - padding - this.midlet.font[fontIndex].stringWidth("000PTS") - jerseyWidth, images[0].getHeight() + sectionGap * 2 + row * (1 + tableRowHeight) + 1 + (tableRowHeight - jerseyHeight) / 2 + leftRightArrowHeight, jerseyWidth, jerseyHeight);
                graphics.drawImage(images[8], canvasWidth - padding - this.midlet.font[fontIndex].stringWidth("000PTS") - jerseyWidth * ((chosenSlot == 0 && this.prefs.timeLeader[cellCursor]) ? 1 : (chosenSlot == 0 && this.prefs.greenLeader[cellCursor]) ? 2 : (chosenSlot == 0 && this.prefs.mountainLeader[cellCursor]) ? 3 : (riders[cellCursor].badgeFrame % 10) + 1), images[0].getHeight() + sectionGap * 2 + row * (1 + tableRowHeight) + 1 + (tableRowHeight - jerseyHeight) / 2 + leftRightArrowHeight - ((chosenSlot == 0 && (this.prefs.timeLeader[cellCursor] || this.prefs.greenLeader[cellCursor] || this.prefs.mountainLeader[cellCursor])) ? 2 : riders[cellCursor].badgeFrame / 10) * jerseyHeight, Graphics.LEFT | Graphics.TOP);
            }
            if (cellCursor == this.prefs.playerRider[chosenSlot]) {
                graphics.setColor(0xff);
                graphics.setClip(0, 0, canvasWidth, screenHeight);
                graphics.drawRect(0, images[0].getHeight() + sectionGap * 2 + row * (1 + tableRowHeight) + 1 + leftRightArrowHeight, canvasWidth - 1, tableRowHeight - 1);
            }
        }
        graphics.setClip(0, 0, canvasWidth, screenHeight);
        graphics.setColor(0x979797);
        // Closing divider under the last row. It lies one pixel above the page buttons' y.
        graphics.drawLine(0, images[0].getHeight() + sectionGap * 2 + rowsPerPage * (1 + tableRowHeight) + leftRightArrowHeight, canvasWidth, images[0].getHeight() + sectionGap * 2 + rowsPerPage * (1 + tableRowHeight) + leftRightArrowHeight);
    }
    /**
     * Draws one page of a record table: a title bar, a header with two arrows and the table name,
     * then rows of rank, icon, name, badge and time. The table is picked by screenState - 32.
     */
    private void drawRecordList(Graphics g) {
        drawTitleBar(g, labels[106]);
        // Each row is tableRowHeight pixels tall plus a 1-pixel separator line. At most 5 rows fit on a
        // page, fewer when the screen is short.
        rowsPerPage = Math.min(5, (screenHeight - images[0].getHeight() - leftCommandHeight - sectionGap
                * 4 - leftRightArrowHeight - upDownArrowHeight)
                / (tableRowHeight + 1));
        // Both arrows come from images[1]. The left clip shows the sheet's first leftRightArrowWidth-wide
        // frame.
        g.setClip(padding, images[0].getHeight() + sectionGap, leftRightArrowWidth, leftRightArrowHeight);
        g.drawImage(images[1], padding, images[0].getHeight() + sectionGap, Graphics.LEFT | Graphics.TOP);
        g.setClip(canvasWidth - padding - leftRightArrowWidth, images[0].getHeight()
                + sectionGap, leftRightArrowWidth, leftRightArrowHeight);
        // Shifting the sheet left by one extra leftRightArrowWidth puts its second frame in the right-hand
        // clip.
        g.drawImage(images[1], canvasWidth - padding - leftRightArrowWidth * 2,
                images[0].getHeight() + sectionGap, Graphics.LEFT | Graphics.TOP);
        midlet.font[fontIndex].drawCentered(g, canvasWidth / 2, images[0].getHeight()
                + sectionGap + (leftRightArrowHeight - midlet.font[fontIndex].height) / 2, labels[84 + screenState - 32]);
        for (int i = 0; i < rowsPerPage; i++) {
            g.setClip(0, 0, canvasWidth, screenHeight);
            g.setColor(0x979797);
            g.drawLine(0, images[0].getHeight() + sectionGap * 2 + i * (1 + tableRowHeight)
                    + leftRightArrowHeight, canvasWidth, images[0].getHeight() + sectionGap * 2
                    + i * (1 + tableRowHeight) + leftRightArrowHeight);
            // Shading follows the absolute row number, so a record keeps its stripe colour when
            // the page moves.
            if ((pageStart + i) % 2 == 0) {
                g.setColor(0xdfdfdf);
            } else {
                g.setColor(0xffffff);
            }
            g.fillRect(0, images[0].getHeight() + sectionGap * 2 + i * (1 + tableRowHeight)
                    + 1 + leftRightArrowHeight, canvasWidth, tableRowHeight);
            midlet.font[fontIndex].drawLeft(g, padding, images[0].getHeight()
                    + sectionGap * 2 + i * (1 + tableRowHeight) + 1
                    + (tableRowHeight - midlet.font[fontIndex].height) / 2 + leftRightArrowHeight, pageStart + i + 1
                    + ".");
            // The icon column starts after the width of "5.", so icons line up whatever the rank
            // text is.
            g.setClip(padding + midlet.font[fontIndex].stringWidth("5."),
                    images[0].getHeight() + sectionGap * 2 + i * (1 + tableRowHeight) + 1
                            + (tableRowHeight - flagHeight) / 2 + leftRightArrowHeight, flagWidth,
                    flagHeight);
            // The sheet is shifted left by flagWidth times the scale entry, which selects that
            // frame of images[10].
            g.drawImage(
                    images[10],
                    padding
                            + midlet.font[fontIndex].stringWidth("5.")
                            - flagWidth
                            * UnitTable.flagFrame[prefs.recordRiders
                                    [screenState - 32][pageStart + i]],
                    images[0].getHeight() + sectionGap * 2 + i * (1 + tableRowHeight)
                            + 1 + (tableRowHeight - flagHeight) / 2 + leftRightArrowHeight, Graphics.LEFT | Graphics.TOP);
            displayText = prefs.recordNames[screenState - 32][pageStart + i];
            midlet.font[fontIndex].drawLeft(g, padding
                    + midlet.font[fontIndex].stringWidth("5.") + flagWidth,
                    images[0].getHeight() + sectionGap * 2 + i * (1 + tableRowHeight)
                            + 1 + (tableRowHeight - midlet.font[fontIndex].height) / 2
                            + leftRightArrowHeight, " " + displayText);
            String minutePad = "";
            String secondPad = "";
            // Stored times are whole seconds. Minutes and seconds get a leading zero below 10.
            if ((prefs.times[screenState - 32][pageStart + i] % 3600) / 60 < 10) {
                minutePad = "0";
            }
            if (prefs.times[screenState - 32][pageStart + i] % 60 < 10) {
                secondPad = "0";
            }
            // For example, 3725 s becomes "1h02'05''".
            displayText = prefs.times[screenState - 32][pageStart + i]
                    / 3600
                    + "h"
                    + minutePad
                    + (prefs.times[screenState - 32][pageStart + i] % 3600)
                    / 60 + "'" + secondPad
                    + prefs.times[screenState - 32][pageStart + i] % 60 + "''";
            cellCursor = prefs.recordRiders[screenState - 32][pageStart + i];

            midlet.font[fontIndex].drawLeft(g, canvasWidth - padding
                    - midlet.font[fontIndex].stringWidth(displayText), images[0].getHeight()
                    + sectionGap * 2 + i * (1 + tableRowHeight) + 1
                    + (tableRowHeight - midlet.font[fontIndex].height) / 2 + leftRightArrowHeight, displayText
                    + " ");
            g.setClip(canvasWidth - padding
                            - midlet.font[fontIndex].stringWidth("0h00'00''") - jerseyWidth,
                    images[0].getHeight() + sectionGap * 2 + i * (1 + tableRowHeight) + 1
                            + (tableRowHeight - jerseyHeight) / 2 + leftRightArrowHeight, jerseyWidth,
                    jerseyHeight);
            // The badge sheet is 10 cells wide: cellCursor 23 picks column 3 of row 2.
            g.drawImage(
                    images[8],
                    canvasWidth
                            - padding
                            - midlet.font[fontIndex].stringWidth("0h00'00''")
                            - jerseyWidth * (cellCursor % 10 + 1),
                    images[0].getHeight() + sectionGap * 2 + i * (1 + tableRowHeight) + 1
                            + (tableRowHeight - jerseyHeight) / 2 + leftRightArrowHeight
                            - jerseyHeight * (cellCursor / 10), Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, canvasWidth, screenHeight);
        g.setColor(0x979797);
        // Closes the last row with the same grey line that sits above every row.
        g.drawLine(0, images[0].getHeight() + sectionGap * 2 + rowsPerPage
                * (1 + tableRowHeight) + leftRightArrowHeight, canvasWidth, images[0].getHeight()
                + sectionGap * 2 + rowsPerPage * (1 + tableRowHeight) + leftRightArrowHeight);
    }




    /**
     * Only one view is painted. The detail menu wins over the submenu, which wins over the race.
     * If none is active, nothing is drawn.
     */
    private void drawRaceScreen(Graphics g) {
        if (inQuitConfirm) {
            activeItems = menuSmall;
            listTopY = detailMenuTopY;
            drawQuestionDialog(g, 41);
        } else if (inSubmenu) {
            activeItems = pauseMenuItems;
            listTopY = pauseMenuTopY;
            drawPauseMenu(g);
        } else if (animating) {
            // Race layers are painted back to front. Moving a call changes what covers what.
            drawBackground(g);
            drawSky(g);
            drawStripes(g);
            drawRoad(g);
            drawHud(g);
            drawProgress(g);
            drawDashboard(g);
        }
    }

    public final void drawBackground(Graphics g) {
        g.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawSky(Graphics g) {
        // The skyline sits on horizonY. A second copy is drawn on the side that scrolling has
        // uncovered.
        g.drawImage(images[1], scrollX, horizonY, Graphics.LEFT | Graphics.BOTTOM);
        if (scrollX < 0) {
            g.drawImage(images[1], scrollX + images[1].getWidth(), horizonY, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            g.drawImage(images[1], scrollX - images[1].getWidth(), horizonY, Graphics.LEFT | Graphics.BOTTOM);
        }
        // Everything below the horizon is filled with the palette's last band colour.
        g.setColor(bandColors[UnitTable.stageMode[levelState.stageIndex]][depthCount - 1]);
        g.fillRect(0, horizonY, canvasWidth, (screenHeight - horizonY));
    }




    public final void drawProgress(Graphics g) {
        g.setClip(0, 0, canvasWidth, screenHeight);
        g.drawImage(iconImages[4], 0, 0, Graphics.LEFT | Graphics.TOP);
        // Position markers on the stage profile; the player's marker is drawn in red
        if (UnitTable.stageMode[levelState.stageIndex] != 0) {
            // Maps race distance onto the profile width, which is levelProfile[level][0] pixels.
            // The product is taken in long. Width 100 and a 150000-unit stage put a rider at 75000
            // on column 50.
            this.cursorDistance = ((riders[raceOrder[9]].distance * UnitTable.levelProfile[levelState.stageIndex][0] * 1000L)
                    / UnitTable.stageLengths[levelState.stageIndex] / 1000L);
            // The clamp keeps the column within 0..width-1. This matters because profile heights
            // are read at index 2 + column.
            if (this.cursorDistance < 0) {
                this.cursorDistance = 0;
            } else if (this.cursorDistance >= UnitTable.levelProfile[levelState.stageIndex][0]) {
                this.cursorDistance = UnitTable.levelProfile[levelState.stageIndex][0] - 1;
            }
            g.setColor(0x000000);
            // The profile is centred horizontally. Each marker runs upward from the baseline by
            // that column's height.
            g.drawLine((canvasWidth - UnitTable.levelProfile[levelState.stageIndex][0])
                            / 2 + (int) cursorDistance,
                    bottomY - iconStripHeight, (canvasWidth - UnitTable.levelProfile[levelState.stageIndex][0])
                            / 2 + (int) cursorDistance,
                    (bottomY - iconStripHeight) - UnitTable.levelProfile[levelState.stageIndex][2 + (int) cursorDistance]);
            // The second black marker shows the rider at raceOrder[0]. When that rider is the
            // player it shows raceOrder[1] instead.
            if (raceOrder[0] == prefs.playerRider[chosenSlot]) {
                cursorDistance = riders[raceOrder[1]].distance;
            } else {
                cursorDistance = riders[raceOrder[0]].distance;
            }
            this.cursorDistance = ((this.cursorDistance * UnitTable.levelProfile[levelState.stageIndex][0] * 1000)
                    / UnitTable.stageLengths[levelState.stageIndex] / 1000);
            if (cursorDistance < 0) {
                cursorDistance = 0;
            } else if (cursorDistance >= UnitTable.levelProfile[levelState.stageIndex][0]) {
                cursorDistance = UnitTable.levelProfile[levelState.stageIndex][0] - 1;
            }
            g.setColor(0x000000);
            g.drawLine((canvasWidth - UnitTable.levelProfile[levelState.stageIndex][0])
                            / 2 + (int) cursorDistance,
                    bottomY - iconStripHeight, (canvasWidth - UnitTable.levelProfile[levelState.stageIndex][0])
                            / 2 + (int) cursorDistance,
                    (bottomY - iconStripHeight) - UnitTable.levelProfile[levelState.stageIndex][2 + (int) cursorDistance]);
        }
        // The player's marker is drawn last, in red, so it sits on top of the black ones, even
        // when no black markers are drawn.
        cursorDistance = riders[prefs.playerRider[chosenSlot]].distance;
        this.cursorDistance = ((this.cursorDistance * UnitTable.levelProfile[levelState.stageIndex][0] * 1000)
                / UnitTable.stageLengths[levelState.stageIndex] / 1000);
        if (cursorDistance < 0) {
            cursorDistance = 0;
        } else if (cursorDistance >= UnitTable.levelProfile[levelState.stageIndex][0]) {
            cursorDistance = UnitTable.levelProfile[levelState.stageIndex][0] - 1;
        }
        g.setColor(0xff0000);
        g.drawLine(
                (canvasWidth - UnitTable.levelProfile[levelState.stageIndex][0]) / 2
                        + (int) cursorDistance,
                bottomY - iconStripHeight,
                (canvasWidth - UnitTable.levelProfile[levelState.stageIndex][0]) / 2
                        + (int) cursorDistance,
                (bottomY - iconStripHeight)
                        - UnitTable.levelProfile[levelState.stageIndex][2 + (int) cursorDistance]);
        midlet.font[fontIndex].drawLeft(g, 2 + iconSize, bottomY
                        - iconSize - 1,
                " " + UnitTable.slopePercents[bandTerrains[0]] + "%");
        // Remaining distance divided by 1000 and truncated. It floors at 0 once the finish is
        // passed: 107500 left shows "107 km".
        midlet.font[fontIndex].drawRight(
                g,
                canvasWidth - 2,
                bottomY - iconSize - 1,
                " "
                        + Math.max(0L,
                        ((UnitTable.stageLengths[levelState.stageIndex] - riders[prefs.playerRider[chosenSlot]].distance) / 1000L))
                        + " km");
        // The HUD shows only minutes and seconds, because hours are dropped by the % 3600. For
        // example, 3725 s shows "02:05".
        minutesText = "" + riders[prefs.playerRider[chosenSlot]].elapsedTime % 3600
                / 60;
        secondsText = "" + riders[prefs.playerRider[chosenSlot]].elapsedTime % 60;
        if ((riders[prefs.playerRider[chosenSlot]].elapsedTime % 3600) / 60 < 10) {
            minutesText = "0" + minutesText;
        }
        if (riders[prefs.playerRider[chosenSlot]].elapsedTime % 60 < 10) {
            secondsText = "0" + secondsText;
        }
        midlet.font[fontIndex].drawCentered(g, canvasWidth / 2, bottomY - iconSize
                        - 1,
                " " + minutesText + ":" + secondsText);
        g.setClip(0, 0, canvasWidth, screenHeight);
    }




    public final void drawDashboard(Graphics g) {
        g.setClip(0, 0, canvasWidth, screenHeight);
        g.drawImage(images[2], 0, screenHeight - bottomMargin, Graphics.LEFT | Graphics.TOP);
        // Energy is scaled from 0..100 to the gauge width: energy 60 on a 50-pixel gauge fills 30.
        barFillWidth = riders[prefs.playerRider[chosenSlot]].energy * gaugeWidth
                / 100;
        g.setClip(gaugeStartX, screenHeight - bottomMargin + energyGaugeY,
                barFillWidth, gaugeHeight);
        // In the outer lanes (lane >= laneCount - 2) in mode 2, the fill cycles through rows 9, 10
        // and 11. Each row is held for about three frames: animFrame2 0 to 2 gives row 9, 3 to 5 gives
        // row 10, 6 to 8 gives row 11.
        if (riders[prefs.playerRider[chosenSlot]].lane >= laneCount - 2
                && modeState[0] == 2) {
            g.drawImage(images[12],
                    gaugeStartX,
                    screenHeight - bottomMargin + energyGaugeY
                            - gaugeHeight
                            * (9 + animFrame2 * 10 / 3 % 3), Graphics.LEFT | Graphics.TOP);
        } else {
            // The fill colour row follows the fill level. With a 50-pixel gauge, a fill of 30
            // gives 5 - 25/10 = row 3, and a full fill gives row 1. gaugeWidth must be at least 5,
            // or the step divides by zero.
            g.drawImage(images[12],
                    gaugeStartX,
                    screenHeight
                            - bottomMargin
                            + energyGaugeY
                            - gaugeHeight
                            * (5 - (barFillWidth - 5) / (gaugeWidth / 5)), Graphics.LEFT | Graphics.TOP);
        }
        // The outline frame (row 7) covers the full gauge and is drawn after the fill so it stays
        // on top.
        g.setClip(gaugeStartX, screenHeight - bottomMargin + energyGaugeY,
                gaugeWidth, gaugeHeight);
        g.drawImage(images[12], gaugeStartX, screenHeight - bottomMargin
                + energyGaugeY - gaugeHeight * 7, Graphics.LEFT | Graphics.TOP);
        midlet.font[fontIndex].drawLeft(g, gaugeStartX, screenHeight - bottomMargin
                        + energyGaugeY + 1 - midlet.font[fontIndex].height,
                labels[45]);
        // The second gauge's clip width is speed() as a share of the speed scale for the
        // rider's gear.
        g.setClip(
                gaugeStartX,
                screenHeight - bottomMargin + speedGaugeY,
                riders[prefs.playerRider[chosenSlot]].speed() * gaugeWidth
                        / UnitTable.speedScales[levelState.terrainAt(riders[prefs.playerRider[chosenSlot]].terrainSegment)],
                gaugeHeight);
        g.drawImage(images[12], gaugeStartX, screenHeight - bottomMargin + speedGaugeY, Graphics.LEFT | Graphics.TOP);
        g.setClip(gaugeStartX, screenHeight - bottomMargin + speedGaugeY, gaugeWidth,
                gaugeHeight);
        g.drawImage(images[12], gaugeStartX, screenHeight - bottomMargin + speedGaugeY
                - gaugeHeight * 6, Graphics.LEFT | Graphics.TOP);
        midlet.font[fontIndex].drawLeft(g, gaugeStartX, screenHeight - bottomMargin
                + speedGaugeY + 1 - midlet.font[fontIndex].height,
                labels[44]);
        midlet.font[fontIndex].drawRight(g, speedRightX, screenHeight - bottomMargin
                        + speedUnitY,
                labels[47]);
        // Digits come from images[18]. Digit d is shown by shifting the sheet by d+1 cell widths,
        // right-aligned against labels[47].
        g.setClip(speedRightX
                        - midlet.font[fontIndex].stringWidth(labels[47]) - digitWidth, screenHeight - bottomMargin + speedDigitsY,
                digitWidth, images[18].getHeight());
        g.drawImage(
                images[18],
                speedRightX
                        - midlet.font[fontIndex].stringWidth(labels[47]) - digitWidth
                        * (riders[prefs.playerRider[chosenSlot]].speed() % 10 + 1),
                screenHeight - bottomMargin + speedDigitsY, Graphics.LEFT | Graphics.TOP);
        // Tens and hundreds are drawn only above 9 and 99, so there are no leading zeros. Each
        // higher digit moves one cell left plus a 1-pixel gap: 127 draws 7, then 2, then 1.
        if (riders[prefs.playerRider[chosenSlot]].speed() > 9) {
            g.setClip(
                    speedRightX
                            - midlet.font[fontIndex].stringWidth(labels[47]) - digitWidth * 2 - 1,
                    screenHeight - bottomMargin + speedDigitsY, digitWidth,
                    images[18].getHeight());
            g.drawImage(
                    images[18],
                    speedRightX
                            - midlet.font[fontIndex].stringWidth(labels[47])
                            - digitWidth
                            * (riders[prefs.playerRider[chosenSlot]].speed() / 10 % 10 + 2)
                            - 1, screenHeight - bottomMargin + speedDigitsY, Graphics.LEFT | Graphics.TOP);
        }
        if (riders[prefs.playerRider[chosenSlot]].speed() > 99) {
            g.setClip(
                    speedRightX
                            - midlet.font[fontIndex].stringWidth(labels[47]) - digitWidth * 3 - 2,
                    screenHeight - bottomMargin + speedDigitsY, digitWidth,
                    images[18].getHeight());
            g.drawImage(
                    images[18],
                    speedRightX
                            - midlet.font[fontIndex].stringWidth(labels[47])
                            - digitWidth
                            * (riders[prefs.playerRider[chosenSlot]].speed() / 100 + 3)
                            - 2, screenHeight - bottomMargin + speedDigitsY, Graphics.LEFT | Graphics.TOP);
        }
        // Mode 3 swaps the bicycle for the lever meter.
        if (modeState[0] != 3) {
            drawBicycle(g);
        } else {
            drawMeter(g);
        }
    }




    /**
     * crankPhase is the animation phase, used to index per-phase offset tables of pedalSteps entries.
     * The first wheel and chain set uses phase crankPhase.
     */
    public final void drawBicycle(Graphics g) {
        g.setClip(riderX + pedalLeftX[crankPhase] + pedalRightX[crankPhase], screenHeight
                        - bottomMargin + riderY + pedalLeftY[crankPhase]
                        + pedalRightY[crankPhase], wheelWidth,
                wheelHeight);
        g.drawImage(images[16], riderX + pedalLeftX[crankPhase]
                        + pedalRightX[crankPhase] - wheelHubX, screenHeight
                        - bottomMargin + riderY + pedalLeftY[crankPhase]
                        + pedalRightY[crankPhase] - wheelHubY, Graphics.LEFT | Graphics.TOP);
        // 2 * crankPhase / pedalSteps is 0 in the first half of the cycle and 1 in the second, which
        // picks the chain sprite row.
        g.setClip(riderX + pedalLeftX[crankPhase], screenHeight - bottomMargin + riderY
                + pedalLeftY[crankPhase], chainWidths[crankPhase % (pedalSteps / 2)],
                chainHeights[crankPhase % (pedalSteps / 2)]);
        g.drawImage(
                images[16],
                riderX + pedalLeftX[crankPhase] - chainOffsetX[crankPhase % (pedalSteps / 2)],
                screenHeight - bottomMargin + riderY + pedalLeftY[crankPhase] - 2
                        * crankPhase / pedalSteps
                        * chainHeights[crankPhase % (pedalSteps / 2)], Graphics.LEFT | Graphics.TOP);
        g.setClip(riderX + pedalX, screenHeight - bottomMargin + riderY + pedalY,
                pedalSize, pedalSize);
        // The pedal cycles through 4 frames of images[16].
        g.drawImage(images[16], riderX + pedalX - pedalSize
                        * (crankPhase % 4), screenHeight - bottomMargin + riderY + pedalY
                        + pedalSize, Graphics.LEFT | Graphics.BOTTOM);
        g.setClip(riderX, screenHeight - bottomMargin + riderY, bikeSize,
                bikeSize);
        // ridingPosture picks the body frame: 0 comes from images[16], and every other state from
        // one of two frames of images[11].
        if (riders[prefs.playerRider[chosenSlot]].ridingPosture == 0) {
            g.drawImage(images[16], riderX - 4 * pedalSize,
                    screenHeight - bottomMargin + riderY + bikeSize, Graphics.LEFT | Graphics.BOTTOM);
        } else if (riders[prefs.playerRider[chosenSlot]].ridingPosture == 1) {
            g.drawImage(images[11], riderX, screenHeight
                            - bottomMargin + riderY + bikeSize,
                    Graphics.LEFT | Graphics.BOTTOM);
        } else {
            g.drawImage(images[11], riderX - bikeSize,
                    screenHeight - bottomMargin + riderY + bikeSize, Graphics.LEFT | Graphics.BOTTOM);
        }
        // This set uses the phase half a cycle ahead and the opposite chain row. With pedalSteps 8
        // and crankPhase 5, it uses phase 1 and row 0. Because it is drawn after the body, it overlaps
        // it.
        g.setClip(riderX + pedalLeftX[(crankPhase + pedalSteps / 2) % pedalSteps], screenHeight
                        - bottomMargin
                        + riderY
                        + pedalLeftY[(crankPhase + pedalSteps / 2) % pedalSteps],
                chainWidths[crankPhase % (pedalSteps / 2)],
                chainHeights[crankPhase % (pedalSteps / 2)]);
        g.drawImage(
                images[16],
                riderX
                        + pedalLeftX[(crankPhase + pedalSteps / 2) % pedalSteps]
                        - chainOffsetX[crankPhase % (pedalSteps / 2)],
                screenHeight
                        - bottomMargin
                        + riderY
                        + pedalLeftY[(crankPhase + pedalSteps / 2) % pedalSteps]
                        - (1 - 2 * crankPhase / pedalSteps)
                        * chainHeights[crankPhase % (pedalSteps / 2)], Graphics.LEFT | Graphics.TOP);
        g.setClip(riderX + pedalLeftX[(crankPhase + pedalSteps / 2) % pedalSteps]
                        + pedalRightX[(crankPhase + pedalSteps / 2) % pedalSteps],
                screenHeight
                        - bottomMargin
                        + riderY
                        + pedalLeftY[(crankPhase + pedalSteps / 2) % pedalSteps]
                        + pedalRightY[(crankPhase + pedalSteps / 2) % pedalSteps],
                wheelWidth, wheelHeight);
        g.drawImage(
                images[16],
                riderX
                        + pedalLeftX[(crankPhase + pedalSteps / 2) % pedalSteps]
                        + pedalRightX[(crankPhase + pedalSteps / 2) % pedalSteps]
                        - wheelHubX,
                screenHeight
                        - bottomMargin
                        + riderY
                        + pedalLeftY[(crankPhase + pedalSteps / 2) % pedalSteps]
                        + pedalRightY[(crankPhase + pedalSteps / 2) % pedalSteps]
                        - wheelHubY, Graphics.LEFT | Graphics.TOP);
        if (dragSlotActive) {
            // The clip is reset so the marker centred on the wheel is not cut to the wheel cell.
            g.setClip(0, 0, canvasWidth, screenHeight);
            g.drawImage(
                    images[19],
                    riderX
                            + pedalLeftX[(crankPhase + pedalSteps / 2) % pedalSteps]
                            + pedalRightX[(crankPhase + pedalSteps / 2) % pedalSteps]
                            + wheelWidth / 2
                            - images[19].getWidth() / 2,
                    screenHeight
                            - bottomMargin
                            + riderY
                            + pedalLeftY[(crankPhase + pedalSteps / 2) % pedalSteps]
                            + pedalRightY[(crankPhase + pedalSteps / 2) % pedalSteps]
                            + wheelHeight / 2
                            - images[19].getHeight() / 2, Graphics.LEFT | Graphics.TOP);
        }
    }




    /**
     * Lever frames are laid out columnCount/2 per row, so leverFrame / (columnCount/2) selects
     * the row. columnCount must be at least 2.
     */
    public final void drawMeter(Graphics g) {
        g.setClip(canvasWidth - leverOffset / 2 - leverWidth, screenHeight
                        - bottomMargin + (bottomMargin - gearHeight) / 2, leverWidth,
                gearHeight);
        g.drawImage(
                images[47],
                canvasWidth - leverOffset / 2 - leverWidth
                        * (1 + leverFrame % (columnCount / 2)), screenHeight
                        - bottomMargin + (bottomMargin - gearHeight) / 2 - leverFrame
                        / (columnCount / 2) * gearHeight, Graphics.LEFT | Graphics.TOP);
        g.setClip(canvasWidth - leverOffset / 2, screenHeight - bottomMargin
                + (bottomMargin - gearHeight) / 2, leverWidth, gearHeight);
        // Both branches pick column leverFrame % (columnCount/2) of images[48].
        if (leverFrame < columnCount / 2) {
            g.drawImage(images[48], canvasWidth - leverOffset
                            / 2
                            - leverWidth
                            * ((leverFrame + columnCount / 2) % (columnCount / 2)),
                    screenHeight - bottomMargin + (bottomMargin - gearHeight) / 2
                            - leverFrame / (columnCount / 2) * gearHeight, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(images[48], canvasWidth - leverOffset
                            / 2
                            - leverWidth
                            * (leverFrame - columnCount / 2), screenHeight - bottomMargin
                            + (bottomMargin - gearHeight) / 2 - leverFrame
                            / (columnCount / 2) * gearHeight, Graphics.LEFT | Graphics.TOP);
        }
    }




    /**
     * Bands are stacked from bandsBaseY by bandOffsets. Each band's height is looked up by the row
     * for its bandTerrains.
     */
    public final void drawStripes(Graphics g) {
        g.setClip(0, 0, canvasWidth, screenHeight);
        for (int i = 0; i < depthCount; i++) {
            // Bands in state 1 or 2 take altColors[1] instead of the level palette.
            if (modeState[i] == 2 || modeState[i] == 1) {
                g.setColor(altColors[1][i]);
            } else {
                g.setColor(bandColors[UnitTable.stageMode[levelState.stageIndex]][i]);
            }
            g.fillRect(0, bandsBaseY - bandOffsets[i] + 1, canvasWidth,
                    depthSizeTable[UnitTable.categories[bandTerrains[i]]][i]);
        }
    }

    /**
     * Draws background rows, borders, effects and riders in one back-to-front pass. Each list is
     * read by a cursor that only moves one way, so each must be sorted to match. borderYs and
     * effect rows are read from the end, so they must ascend. raceOrder is read from the start, so
     * rider rows must descend. An entry out of order stalls its cursor, and neither it nor
     * anything behind it is drawn this frame.
     */
    public final void drawRoad(Graphics g) {
        // The cursors restart every frame. Borders and effects are read from their last element
        // down, riders from their first element up.
        this.cellCursor = 0;
        this.borderIndex = this.borderYs.size() - 1;
        this.markerCursor = this.effects.size() - 1;
        this.borderType = 0;
        // Row 0's color also fills a 10-pixel strip below bandsBaseY.
        g.setColor(this.altColors[2][this.rowBands[0]]);
        // Clears any clip left by the previous frame's last sprite so the strip is not cut.
        g.setClip(0, 0, this.canvasWidth, this.screenHeight);
        g.fillRect(0, this.bandsBaseY, this.canvasWidth, 10);
        // Skips riders with sizeLevel -2 at the front of raceOrder; they are never drawn. This
        // loop has no bounds check, so raceOrder must hold at least one rider with another
        // sizeLevel.
        while (this.riders[this.raceOrder[this.cellCursor]].sizeLevel == -2) {
            this.cellCursor++;

        }
        // Road rows, farthest first
        for (int i = this.rowLeftX.length - 1; i >= 0; i--) {
            // Line
            g.setColor(this.altColors[2][this.rowBands[i]]);
            // The clip is reset for every row. The previous row's border, effect or rider left it
            // narrowed to one sprite, which would hide most of this line.
            g.setClip(0, 0, this.canvasWidth, this.screenHeight);
            // Row i is one pixel high at y = bandsBaseY - i. It spans rowWidths[i] pixels from
            // its left x in rowLeftX[i].
            g.drawLine(this.rowLeftX[i], this.bandsBaseY - i, this.rowLeftX[i] + this.rowWidths[i], this.bandsBaseY - i);
            g.setColor(this.roadEdgeColor);
            // Both ends are overdrawn in the color held in roadEdgeColor, each rowWidths[i] * 10 /
            // roadWidth pixels long. For example, width 120 and roadWidth 240 give 5 pixels. A roadWidth of
            // zero throws ArithmeticException.
            g.drawLine(this.rowLeftX[i], this.bandsBaseY - i, this.rowLeftX[i] + this.rowWidths[i] * 10 / this.roadWidth, this.bandsBaseY - i);
            g.drawLine(this.rowLeftX[i] + this.rowWidths[i] - this.rowWidths[i] * 10 / this.roadWidth, this.bandsBaseY - i, this.rowLeftX[i] + this.rowWidths[i], this.bandsBaseY - i);
            // At most one border pair is drawn per row. The bounds check also covers the case
            // where every border is used up and borderIndex is -1.
            if (this.borderIndex >= 0 && this.borderIndex < this.borderYs.size()) {
                // s records how far the border draw got, so the log shows where a failed cast or
                // index happened.
                String drawStep = "";
                try {
                    if (((Integer) this.borderYs.elementAt(this.borderIndex)).intValue() == i) {
                        this.borderType = ((Integer) this.borderTypes.elementAt(this.borderIndex)).intValue();
                        // Types 2 and 3 reuse the sprites of types 1 and 0. Only borderType 0 or 1
                        // then indexes the size arrays and images 5 to 8.
                        if (this.borderType == 2) {
                            this.borderType = 1;
                        }

                        if (this.borderType == 3) {
                            this.borderType = 0;
                        }

                        drawStep = "A";
                        g.setClip(((Integer) this.borderXs.elementAt(this.borderIndex * 2)).intValue(), this.bandsBaseY - ((Integer) this.borderYs.elementAt(this.borderIndex)).intValue() - this.borderHeights[this.borderType], this.borderWidths[this.borderType], this.borderHeights[this.borderType]);
                        // The left border uses image 6 + 2 * type, anchored RIGHT|BOTTOM at leftX
                        // + (shift + 1) * width. The clip then shows frame number shift counted
                        // from the strip's right end, so shift 0 shows the last frame.
                        g.drawImage(this.images[5 + 2 * this.borderType + 1], ((Integer) this.borderXs.elementAt(this.borderIndex * 2)).intValue() + (((Integer) this.borderBands.elementAt(this.borderIndex)).intValue() + 1) * this.borderWidths[this.borderType], this.bandsBaseY - ((Integer) this.borderYs.elementAt(this.borderIndex)).intValue(), Graphics.RIGHT | Graphics.BOTTOM);
                        drawStep = "B";
                        g.setClip(((Integer) this.borderXs.elementAt(this.borderIndex * 2 + 1)).intValue(), this.bandsBaseY - ((Integer) this.borderYs.elementAt(this.borderIndex)).intValue() - this.borderHeights[this.borderType], this.borderWidths[this.borderType], this.borderHeights[this.borderType]);
                        // The right border uses image 5 + 2 * type, with its left edge at rightX -
                        // shift * width. The clip then shows frame number shift counted from the
                        // strip's left end, so the two strips run in opposite directions.
                        g.drawImage(this.images[5 + 2 * this.borderType], ((Integer) this.borderXs.elementAt(this.borderIndex * 2 + 1)).intValue() - ((Integer) this.borderBands.elementAt(this.borderIndex)).intValue() * this.borderWidths[this.borderType], this.bandsBaseY - ((Integer) this.borderYs.elementAt(this.borderIndex)).intValue(), Graphics.LEFT | Graphics.BOTTOM);
                        drawStep = "C";
                        // The index advances only after both halves are drawn. On an exception it
                        // is not decremented, and the failure is logged rather than thrown.
                        this.borderIndex--;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("bordureToPaint = " + this.borderIndex + " nb p = " + this.borderYs.size() + "   s : " + drawStep);
                }
            }
            // Display effects
            while (this.markerCursor >= 0 && ((Marker) this.effects.elementAt(this.markerCursor)).row == i) {
                // Several effects may share a row; every effect whose row equals i is drawn here.
                this.currentEffect = (Marker) this.effects.elementAt(this.markerCursor);
                // Banner types are centered on the row at x = rowLeftX + rowWidths / 2 -
                // bannerWidths / 2. bannerOffsets lifts the sheet so that the band for this
                // sizeLevel falls inside the clip.
                if (this.currentEffect.type == 0 || this.currentEffect.type == 16 || this.currentEffect.type == 17 || this.currentEffect.type == 21 || this.currentEffect.type == 22) {
                    g.setClip(this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] / 2 - this.bannerWidths[this.currentEffect.sizeLevel] / 2, this.bandsBaseY - this.currentEffect.row - this.bannerHeights[this.currentEffect.sizeLevel], this.bannerWidths[this.currentEffect.sizeLevel], this.bannerHeights[this.currentEffect.sizeLevel]);
                    g.drawImage(this.images[17], this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] / 2 - this.bannerWidths[this.currentEffect.sizeLevel] / 2, this.bandsBaseY - this.currentEffect.row - this.bannerHeights[this.currentEffect.sizeLevel] - this.bannerOffsets[this.currentEffect.sizeLevel], Graphics.LEFT | Graphics.TOP);
                    // Labels exist only for sizeLevel 0 to 3. At 0 the text is chosen but not
                    // drawn, and above 1 it is lower-cased.
                    if (this.currentEffect.sizeLevel < 4) {
                        if (this.currentEffect.type == 16) {
                            // Type 16 appends the name stored for chosenSlot and "!". Type 17
                            // falls through to labels[49].
                            this.label = labels[50] + " " + this.prefs.playerNames[this.chosenSlot] + "!";
                        } else if (this.currentEffect.type == 0) {
                            this.label = labels[48];
                        } else if (this.currentEffect.type == 21) {
                            this.label = labels[51];
                        } else if (this.currentEffect.type == 22) {
                            this.label = labels[52];
                        } else {
                            this.label = labels[49];
                        }

                        if (this.currentEffect.sizeLevel > 1) {
                            this.label = this.label.toLowerCase();
                        }

                        if (this.currentEffect.sizeLevel > 0) {
                            // The text is anchored at the row's horizontal center, shifted down
                            // from the banner top by labelOffsets.
                            this.midlet.font[UnitTable.defaultFont].drawCentered(g, this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] / 2, this.bandsBaseY - this.currentEffect.row - this.bannerHeights[this.currentEffect.sizeLevel] + this.labelOffsets[this.currentEffect.sizeLevel], this.label);
                        }
                    }
                } else if (this.currentEffect.type == 1) {
                    // Side 0 puts the item left of the row, with its right edge distance pixels
                    // before rowLeftX. Side 1 puts it distance pixels past the row's right end. Any
                    // other side draws nothing.
                    if (this.currentEffect.side == 0) {
                        g.setClip(this.rowLeftX[this.currentEffect.row] - this.currentEffect.distance - this.treeWidths[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.treeHeights[this.currentEffect.sizeLevel], this.treeWidths[this.currentEffect.sizeLevel], this.treeHeights[this.currentEffect.sizeLevel]);
                        // In every item branch, image top = clip top - item offset, so each
                        // offsets array selects which vertical band of the sheet shows for that
                        // sizeLevel.
                        g.drawImage(this.images[20], this.rowLeftX[this.currentEffect.row] - this.currentEffect.distance - this.treeWidths[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.treeOffsets[this.currentEffect.sizeLevel] - this.treeHeights[this.currentEffect.sizeLevel], Graphics.LEFT | Graphics.TOP);
                    }

                    if (this.currentEffect.side == 1) {
                        g.setClip(this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.treeHeights[this.currentEffect.sizeLevel], this.treeWidths[this.currentEffect.sizeLevel], this.treeHeights[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[20], this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.treeOffsets[this.currentEffect.sizeLevel] - this.treeHeights[this.currentEffect.sizeLevel], Graphics.LEFT | Graphics.TOP);
                    }
                } else if (this.currentEffect.type == 3) {
                    if (this.currentEffect.side == 0) {
                        g.setClip(this.rowLeftX[this.currentEffect.row] - this.currentEffect.distance - this.baleWidths[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.baleHeights[this.currentEffect.sizeLevel], this.baleWidths[this.currentEffect.sizeLevel], this.baleHeights[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[21], this.rowLeftX[this.currentEffect.row] - this.currentEffect.distance - this.baleWidths[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.baleOffsets[this.currentEffect.sizeLevel] - this.baleHeights[this.currentEffect.sizeLevel], Graphics.LEFT | Graphics.TOP);
                    }

                    if (this.currentEffect.side == 1) {
                        g.setClip(this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.baleHeights[this.currentEffect.sizeLevel], this.baleWidths[this.currentEffect.sizeLevel], this.baleHeights[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[21], this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.baleOffsets[this.currentEffect.sizeLevel] - this.baleHeights[this.currentEffect.sizeLevel], Graphics.LEFT | Graphics.TOP);
                    }
                } else if (this.currentEffect.type == 6) {
                    if (this.currentEffect.side == 0) {
                        g.setClip(this.rowLeftX[this.currentEffect.row] - this.currentEffect.distance - this.tuftWidths[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.tuftHeights[this.currentEffect.sizeLevel], this.tuftWidths[this.currentEffect.sizeLevel], this.tuftHeights[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[24], this.rowLeftX[this.currentEffect.row] - this.currentEffect.distance - this.tuftWidths[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.tuftOffsets[this.currentEffect.sizeLevel] - this.tuftHeights[this.currentEffect.sizeLevel], Graphics.LEFT | Graphics.TOP);
                    }

                    if (this.currentEffect.side == 1) {
                        g.setClip(this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.tuftHeights[this.currentEffect.sizeLevel], this.tuftWidths[this.currentEffect.sizeLevel], this.tuftHeights[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[24], this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.tuftOffsets[this.currentEffect.sizeLevel] - this.tuftHeights[this.currentEffect.sizeLevel], Graphics.LEFT | Graphics.TOP);
                    }
                } else if (this.currentEffect.type == 7) {
                    // Type 7 is placed inside the row instead: distance pixels in from the left
                    // edge for side 0, or from the right edge for side 1.
                    if (this.currentEffect.side == 0) {
                        g.setClip(this.rowLeftX[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.roadStainHeights[this.currentEffect.sizeLevel], this.roadStainWidths[this.currentEffect.sizeLevel], this.roadStainHeights[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[25], this.rowLeftX[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.roadStainOffsets[this.currentEffect.sizeLevel] - this.roadStainHeights[this.currentEffect.sizeLevel], Graphics.LEFT | Graphics.TOP);
                    }

                    if (this.currentEffect.side == 1) {
                        g.setClip(this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] - this.currentEffect.distance - this.roadStainWidths[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.roadStainHeights[this.currentEffect.sizeLevel], this.roadStainWidths[this.currentEffect.sizeLevel], this.roadStainHeights[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[25], this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] - this.currentEffect.distance - this.roadStainWidths[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.roadStainOffsets[this.currentEffect.sizeLevel] - this.roadStainHeights[this.currentEffect.sizeLevel], Graphics.LEFT | Graphics.TOP);
                    }
                } else if (this.currentEffect.type == 9 || this.currentEffect.type == 10 || this.currentEffect.type == 11 || this.currentEffect.type == 12 || this.currentEffect.type == 13 || this.currentEffect.type == 14 || this.currentEffect.type == 15) {
                    // Types 9 to 15 each own a pair of images: 26 + 2 * (type - 9) for side 0 and
                    // the next index for side 1. For example, type 12 uses images 32 and 33.
                    if (this.currentEffect.side == 0) {
                        g.setClip(this.rowLeftX[this.currentEffect.row] - this.currentEffect.distance - this.supporterWidths[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.supporterHeights[this.currentEffect.sizeLevel], this.supporterWidths[this.currentEffect.sizeLevel], this.supporterHeights[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[26 + 2 * (this.currentEffect.type - 9)], this.rowLeftX[this.currentEffect.row] - this.currentEffect.distance - this.supporterWidths[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.supporterOffsets[this.currentEffect.sizeLevel] - this.supporterHeights[this.currentEffect.sizeLevel], Graphics.LEFT | Graphics.TOP);
                    }

                    if (this.currentEffect.side == 1) {
                        g.setClip(this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.supporterHeights[this.currentEffect.sizeLevel], this.supporterWidths[this.currentEffect.sizeLevel], this.supporterHeights[this.currentEffect.sizeLevel]);
                        // The side-1 image is anchored by its right edge, which sits at the clip's
                        // right edge.
                        g.drawImage(this.images[27 + 2 * (this.currentEffect.type - 9)], this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] + this.currentEffect.distance + this.supporterWidths[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.supporterOffsets[this.currentEffect.sizeLevel] - this.supporterHeights[this.currentEffect.sizeLevel], Graphics.RIGHT | Graphics.TOP);
                    }
                } else if (this.currentEffect.type == 8) {
                    if (this.currentEffect.side == 0) {
                        g.setClip(this.rowLeftX[this.currentEffect.row] - this.currentEffect.distance - this.fireWidths[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.fireHeights[this.currentEffect.sizeLevel], this.fireWidths[this.currentEffect.sizeLevel], this.fireHeights[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[49], this.rowLeftX[this.currentEffect.row] - this.currentEffect.distance - this.fireWidths[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.fireOffsets[this.currentEffect.sizeLevel] - this.fireHeights[this.currentEffect.sizeLevel], Graphics.LEFT | Graphics.TOP);
                    }

                    if (this.currentEffect.side == 1) {
                        g.setClip(this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.fireHeights[this.currentEffect.sizeLevel], this.fireWidths[this.currentEffect.sizeLevel], this.fireHeights[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[49], this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.fireOffsets[this.currentEffect.sizeLevel] - this.fireHeights[this.currentEffect.sizeLevel], Graphics.LEFT | Graphics.TOP);
                    }
                } else if (this.currentEffect.type == 18) {
                    if (this.currentEffect.side == 0) {
                        g.setClip(this.rowLeftX[this.currentEffect.row] - this.currentEffect.distance - this.lightWidths[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.lightHeights[this.currentEffect.sizeLevel], this.lightWidths[this.currentEffect.sizeLevel], this.lightHeights[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[53], this.rowLeftX[this.currentEffect.row] - this.currentEffect.distance - this.lightWidths[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.lightOffsets[this.currentEffect.sizeLevel] - this.lightHeights[this.currentEffect.sizeLevel], Graphics.LEFT | Graphics.TOP);
                    }

                    if (this.currentEffect.side == 1) {
                        g.setClip(this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.lightHeights[this.currentEffect.sizeLevel], this.lightWidths[this.currentEffect.sizeLevel], this.lightHeights[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[53], this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.lightOffsets[this.currentEffect.sizeLevel] - this.lightHeights[this.currentEffect.sizeLevel], Graphics.LEFT | Graphics.TOP);
                    }
                } else if (this.currentEffect.type == 19) {
                    if (this.currentEffect.side == 0) {
                        g.setClip(this.rowLeftX[this.currentEffect.row] - this.currentEffect.distance - this.roadSignWidths[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.roadSignHeights[this.currentEffect.sizeLevel], this.roadSignWidths[this.currentEffect.sizeLevel], this.roadSignHeights[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[54], this.rowLeftX[this.currentEffect.row] - this.currentEffect.distance - this.roadSignWidths[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.roadSignOffsets[this.currentEffect.sizeLevel] - this.roadSignHeights[this.currentEffect.sizeLevel], Graphics.LEFT | Graphics.TOP);
                    }

                    if (this.currentEffect.side == 1) {
                        g.setClip(this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.roadSignHeights[this.currentEffect.sizeLevel], this.roadSignWidths[this.currentEffect.sizeLevel], this.roadSignHeights[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[54], this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.roadSignOffsets[this.currentEffect.sizeLevel] - this.roadSignHeights[this.currentEffect.sizeLevel], Graphics.LEFT | Graphics.TOP);
                    }
                } else if (this.currentEffect.type == 20) {
                    if (this.currentEffect.side == 0) {
                        g.setClip(this.rowLeftX[this.currentEffect.row] - this.currentEffect.distance - this.cowWidths[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.cowHeights[this.currentEffect.sizeLevel], this.cowWidths[this.currentEffect.sizeLevel], this.cowHeights[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[41], this.rowLeftX[this.currentEffect.row] - this.currentEffect.distance - this.cowWidths[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.cowOffsets[this.currentEffect.sizeLevel] - this.cowHeights[this.currentEffect.sizeLevel], Graphics.LEFT | Graphics.TOP);
                    }

                    if (this.currentEffect.side == 1) {
                        g.setClip(this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.cowHeights[this.currentEffect.sizeLevel], this.cowWidths[this.currentEffect.sizeLevel], this.cowHeights[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[41], this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.cowOffsets[this.currentEffect.sizeLevel] - this.cowHeights[this.currentEffect.sizeLevel], Graphics.LEFT | Graphics.TOP);
                    }
                } else if (this.currentEffect.type == 5) {
                    // Type 5 ignores side and is always placed past the row's right end.
                    g.setClip(this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.feedZoneHeights[this.currentEffect.sizeLevel], this.feedZoneWidths[this.currentEffect.sizeLevel], this.feedZoneHeights[this.currentEffect.sizeLevel]);
                    g.drawImage(this.images[43], this.rowLeftX[this.currentEffect.row] + this.rowWidths[this.currentEffect.row] + this.feedZoneWidths[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.feedZoneOffsets[this.currentEffect.sizeLevel] - this.feedZoneHeights[this.currentEffect.sizeLevel], Graphics.RIGHT | Graphics.TOP);
                }
                // The cursor moves even when the type matches no branch, so unknown types draw
                // nothing and the loop still ends.
                this.markerCursor--;
            }
            // Riders on this row
            while (this.cellCursor < this.riderCount && this.riders[this.raceOrder[this.cellCursor]].row == i && this.riders[this.raceOrder[this.cellCursor]].sizeLevel > -1) {
                // A rider with sizeLevel -1 ends this loop for the rest of the pass, so such
                // riders must follow all visible ones in raceOrder. In stage mode 0 only the rider
                // in prefs.playerRider[chosenSlot] is drawn. The cursor still moves past the
                // other riders so the row order holds.
                if ((UnitTable.stageMode[this.levelState.stageIndex] == 0 && this.raceOrder[this.cellCursor] == this.prefs.playerRider[this.chosenSlot]) || UnitTable.stageMode[this.levelState.stageIndex] != 0) {
                    g.setClip(this.rowLeftX[this.riders[this.raceOrder[this.cellCursor]].row] + this.riders[this.raceOrder[this.cellCursor]].xPos, this.bandsBaseY - this.riderHeights[this.riders[this.raceOrder[this.cellCursor]].sizeLevel] - this.riders[this.raceOrder[this.cellCursor]].row, this.riderWidths[this.riders[this.raceOrder[this.cellCursor]].sizeLevel], this.riderHeights[this.riders[this.raceOrder[this.cellCursor]].sizeLevel]);
                    // Image left = clip left - frame * riderWidths, so frame selects the horizontal
                    // cell of the rider sheet at this sizeLevel.
                    g.drawImage(this.images[3], this.rowLeftX[this.riders[this.raceOrder[this.cellCursor]].row] + this.riders[this.raceOrder[this.cellCursor]].xPos + -this.riders[this.raceOrder[this.cellCursor]].getFrame() * this.riderWidths[this.riders[this.raceOrder[this.cellCursor]].sizeLevel], this.bandsBaseY - this.riderSheetBottoms[this.riders[this.raceOrder[this.cellCursor]].sizeLevel] - this.riders[this.raceOrder[this.cellCursor]].row, Graphics.LEFT | Graphics.TOP);
                    // drawJersey receives the top-left corner of the rider's clip box and its
                    // sizeLevel.
                    this.drawJersey(g, this.raceOrder[this.cellCursor], this.rowLeftX[this.riders[this.raceOrder[this.cellCursor]].row] + this.riders[this.raceOrder[this.cellCursor]].xPos, this.bandsBaseY - this.riderHeights[this.riders[this.raceOrder[this.cellCursor]].sizeLevel] - this.riders[this.raceOrder[this.cellCursor]].row, this.riders[this.raceOrder[this.cellCursor]].sizeLevel);
                }

                this.cellCursor++;

            }

        }
        // Riders left after the row pass
        if (UnitTable.stageMode[this.levelState.stageIndex] != 0) {
            // This handles riders left after the row pass, and is skipped entirely in stage mode
            // 0. Those with sizeLevel -1 are drawn at size 0 from row 0's left x, with row used
            // only as a vertical lift. Other leftovers are not drawn.
            for (int cell = this.cellCursor; cell < this.riderCount; cell++) {
                if (this.riders[this.raceOrder[cell]].sizeLevel == -1) {
                    g.setClip(this.rowLeftX[0] + this.riders[this.raceOrder[cell]].xPos, this.bandsBaseY - this.riderHeights[0] - this.riders[this.raceOrder[cell]].row, this.riderWidths[0], this.riderHeights[0]);
                    g.drawImage(this.images[3], this.rowLeftX[0] + this.riders[this.raceOrder[cell]].xPos + -this.riders[this.raceOrder[cell]].getFrame() * this.riderWidths[0], this.bandsBaseY - this.riderHeights[0] - this.riders[this.raceOrder[cell]].row, Graphics.LEFT | Graphics.TOP);
                    this.drawJersey(g, this.raceOrder[cell], this.rowLeftX[0] + this.riders[this.raceOrder[cell]].xPos, this.bandsBaseY - this.riderHeights[0] - this.riders[this.raceOrder[cell]].row, 0);
                }
            }
        }
    }

  public final void drawHud(Graphics graphics)
  {
    // stripeBlink alternates: after the banner is drawn it is cleared, so the next frame takes
    // the else branch and sets it again. While the rider holds the last frame of action 5 or 6,
    // the banner shows every other frame.
    if (stripeBlink && (bandTerrains[0] == 6 || bandTerrains[0] == 5) && riders[prefs.playerRider[chosenSlot]].getFrame() >= riders[prefs.playerRider[chosenSlot]].frameCounts[bandTerrains[0]] - 1)
    {
      graphics.setClip(0, 0, canvasWidth, screenHeight);
      graphics.drawImage(images[55], 0, bottomY, Graphics.LEFT | Graphics.TOP);
      graphics.drawImage(images[56], canvasWidth, bottomY, Graphics.RIGHT | Graphics.TOP);
      stripeBlink = false;
    }
    else
    {
      stripeBlink = true;
    }
    if (riders[prefs.playerRider[chosenSlot]].elapsedTime < 10L)
    {
      // The clip exposes one markerWidth-wide frame, and the strip is shifted left by animFrame2 /
      // 4 frames, so the frame advances every 4 ticks. For example, animFrame2 = 9 shows frame 2.
      graphics.setClip(rowLeftX[riders[prefs.playerRider[chosenSlot]].row] + riders[prefs.playerRider[chosenSlot]].xPos + (riderWidths[0] - markerWidth) / 2, bandsBaseY - riderHeights[riders[prefs.playerRider[chosenSlot]].sizeLevel] - riders[prefs.playerRider[chosenSlot]].row - markerRowHeight, markerWidth, markerRowHeight);

      graphics.drawImage(images[50], rowLeftX[riders[prefs.playerRider[chosenSlot]].row] + riders[prefs.playerRider[chosenSlot]].xPos + (riderWidths[0] - markerWidth) / 2 - animFrame2 / 4 * markerWidth, bandsBaseY - riderHeights[riders[prefs.playerRider[chosenSlot]].sizeLevel] - riders[prefs.playerRider[chosenSlot]].row - markerRowHeight, Graphics.LEFT | Graphics.TOP);
    }

    if (modeState[0] == 2)
    {
      if (riders[prefs.playerRider[chosenSlot]].lane >= laneCount - 2) {
        graphics.setClip(canvasWidth - feedSignWidth, screenHeight - bottomMargin - feedIconFrameHeight - riderHeights[0], feedSignWidth, feedIconFrameHeight);

        // feedIconFrameHeight * (1 + animFrame2 % 3) steps through rows 1 to 3 of the sheet, one per
        // tick. The clip is one row high.
        graphics.drawImage(images[42], canvasWidth - feedSignWidth, screenHeight - bottomMargin - feedIconFrameHeight * (1 + animFrame2 % 3) - riderHeights[0], Graphics.LEFT | Graphics.TOP);
      }

      // (canvasWidth - slotWidth * laneCount) / 2 is the margin that centres the lanes. For
      // example, width 176 with 5 slots of 30 gives 13.
      graphics.setClip(canvasWidth - (canvasWidth - slotWidth * laneCount) / 2 - images[59].getWidth(), screenHeight - bottomMargin - laneArrowHeight, slotWidth * 2, laneArrowHeight * 2);

      // The image's right edge sits on the lanes' right edge.
      graphics.drawImage(images[59], canvasWidth - (canvasWidth - slotWidth * laneCount) / 2, screenHeight - bottomMargin - laneArrowHeight * (animFrame2 / 4 + 1), Graphics.RIGHT | Graphics.TOP);
    }

    if (!laneEventMet) {
      // activeEvent chooses which slot-wide windows of images[23] are exposed. Each setClip opens
      // one window onto the same image.
      switch (activeEvent) {
      case 0:
        graphics.setClip((canvasWidth - slotWidth * laneCount) / 2 + slotWidth, screenHeight - bottomMargin - laneArrowHeight, slotWidth, laneArrowHeight);

        graphics.drawImage(images[23], (canvasWidth - slotWidth * laneCount) / 2, screenHeight - bottomMargin - laneArrowHeight * (animFrame2 / 4 + 1), Graphics.LEFT | Graphics.TOP);

        graphics.setClip((canvasWidth - slotWidth * laneCount) / 2, screenHeight - bottomMargin - laneArrowHeight, slotWidth, laneArrowHeight);

        graphics.drawImage(images[23], (canvasWidth - slotWidth * laneCount) / 2, screenHeight - bottomMargin - laneArrowHeight * (animFrame2 / 4 + 1), Graphics.LEFT | Graphics.TOP);

        break;
      case 1:
        graphics.setClip((canvasWidth - slotWidth * laneCount) / 2, screenHeight - bottomMargin - laneArrowHeight, slotWidth, laneArrowHeight);

        graphics.drawImage(images[23], (canvasWidth - slotWidth * laneCount) / 2, screenHeight - bottomMargin - laneArrowHeight * (animFrame2 / 4 + 1), Graphics.LEFT | Graphics.TOP);

        break;
      case 2:
        graphics.setClip(canvasWidth - (canvasWidth - slotWidth * laneCount) / 2 - slotWidth * 2, screenHeight - bottomMargin - laneArrowHeight, slotWidth, laneArrowHeight);

        graphics.drawImage(images[23], canvasWidth - (canvasWidth - slotWidth * laneCount) / 2 - slotWidth * 4, screenHeight - bottomMargin - laneArrowHeight * (animFrame2 / 4 + 1), Graphics.LEFT | Graphics.TOP);
      case 3:
        graphics.setClip(canvasWidth - (canvasWidth - slotWidth * laneCount) / 2 - slotWidth, screenHeight - bottomMargin - laneArrowHeight, slotWidth, laneArrowHeight);

        graphics.drawImage(images[23], canvasWidth - (canvasWidth - slotWidth * laneCount) / 2 - slotWidth * 4, screenHeight - bottomMargin - laneArrowHeight * (animFrame2 / 4 + 1), Graphics.LEFT | Graphics.TOP);
      }
    }

    // The full-screen clip is restored so that clips left by the sprites above do not cut off the
    // panel.
    graphics.setClip(0, 0, canvasWidth, screenHeight);

    graphics.setColor(0);
    graphics.fillRect(canvasWidth - panelWidth, bottomY + iconSize, panelWidth, gaugeHeight);

    // The gap is a third of the panel width left after the icon and the score text. For example,
    // panel 60, icon 12 and text 18 give a gap of 10. The score string is rebuilt for each use, so
    // all three lines measure the same text.
    midlet.font[fontIndex].drawRight(graphics, canvasWidth - (panelWidth - rankIconWidth - midlet.font[fontIndex].stringWidth("" + riders[prefs.playerRider[chosenSlot]].rank)) / 3, bottomY + iconSize + (gaugeHeight - midlet.font[fontIndex].height) / 2, "" + riders[prefs.playerRider[chosenSlot]].rank);

    graphics.setClip(canvasWidth - panelWidth + (panelWidth - rankIconWidth - midlet.font[fontIndex].stringWidth("" + riders[prefs.playerRider[chosenSlot]].rank)) / 3, bottomY + iconSize + (gaugeHeight - rankArrowHeight) / 2, rankIconWidth, rankArrowHeight);

    // rankTrend picks the row of images[44], which is rankArrowHeight tall per row.
    graphics.drawImage(images[44], canvasWidth - panelWidth + (panelWidth - rankIconWidth - midlet.font[fontIndex].stringWidth("" + riders[prefs.playerRider[chosenSlot]].rank)) / 3, bottomY + iconSize + (gaugeHeight - rankArrowHeight) / 2 - rankTrend * rankArrowHeight, Graphics.LEFT | Graphics.TOP);

    if (activeEvent != -1) {
      graphics.setClip((canvasWidth - indicatorSize) / 2, bottomY + 1, indicatorSize, indicatorSize);

      // activeEvent picks the column of images[13]. -1 means nothing is shown.
      graphics.drawImage(images[13], (canvasWidth - indicatorSize) / 2 - indicatorSize * activeEvent, bottomY + 1, Graphics.LEFT | Graphics.TOP);
    }
    if (riders[prefs.playerRider[chosenSlot]].elapsedTime <= 1000L)
    {
      graphics.setClip(canvasWidth / 2 - images[46].getWidth() / 8, screenHeight / 3, images[46].getWidth() / 4, images[46].getHeight() / 3);

      // The clip shows one cell of a 4-column by 3-row sheet. The column is the whole seconds
      // since countdownStartTime, and the row cycles every 333 ms. For example, 1700 ms shows column 1,
      // row 2.
      graphics.drawImage(images[46], canvasWidth / 2 - images[46].getWidth() / 8 - (int)((System.currentTimeMillis() - countdownStartTime) / 1000L) * (images[46].getWidth() / 4), screenHeight / 3 - (int)((System.currentTimeMillis() - countdownStartTime) / 333L % 3L) * (images[46].getHeight() / 3), Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Only parts 0 to 3 draw; any higher part draws nothing. For part 0 on an active rider, the
   * strip shifts riderWidths[0] * (frame - 4). For example, frame 6 gives two cell widths.
   */
  public final void drawJersey(Graphics graphics, int riderIndex, int x, int y, int sizeLevel)
  {
    if (sizeLevel < 4)
    {
      int frameShift;

      if (sizeLevel == 0)
      {
        if (riders[riderIndex].ridingPosture != 0 && riders[riderIndex].ridingPosture != -1 && riders[riderIndex].ridingPosture != 2)
          frameShift = riderWidths[0] * (riders[riderIndex].getFrame() - 4);
        else
          frameShift = 0;
      }
      else if (sizeLevel == 1)
      {
        if (riders[riderIndex].ridingPosture == 0 || riders[riderIndex].ridingPosture == -1 || riders[riderIndex].ridingPosture == 2)
          frameShift = 0;
        else
          frameShift = riderWidths[1];
      }
      else
      {
        frameShift = jerseySheetX[sizeLevel];
      }

      jerseyFrameShift = frameShift;

      graphics.setClip(x, y + jerseyOffsetY[sizeLevel], riderWidths[sizeLevel], jerseyClipHeights[sizeLevel]);

      // In slot 0, the first, second and third marks use rows 0, 1 and 2 of images[14], and the
      // first flag that is set wins. Other riders take their row from riderIndex, and riders from
      // index 10 use images[45] starting again at row 0.
      if ((chosenSlot == 0) && (prefs.timeLeader[riderIndex])) {
        graphics.drawImage(images[14], x - jerseyFrameShift, y + jerseyOffsetY[sizeLevel] - jerseySheetY[sizeLevel], Graphics.LEFT | Graphics.TOP);
      }
      else if ((chosenSlot == 0) && (prefs.greenLeader[riderIndex])) {
        graphics.drawImage(images[14], x - jerseyFrameShift, y + jerseyOffsetY[sizeLevel] - jerseySheetY[sizeLevel] - jerseyRowHeight, Graphics.LEFT | Graphics.TOP);
      }
      else if ((chosenSlot == 0) && (prefs.mountainLeader[riderIndex])) {
        graphics.drawImage(images[14], x - jerseyFrameShift, y + jerseyOffsetY[sizeLevel] - jerseySheetY[sizeLevel] - 2 * jerseyRowHeight, Graphics.LEFT | Graphics.TOP);
      }
      else if (riderIndex >= 10) {
        graphics.drawImage(images[45], x - jerseyFrameShift, y + jerseyOffsetY[sizeLevel] - jerseySheetY[sizeLevel] - (riderIndex - 10) * jerseyRowHeight, Graphics.LEFT | Graphics.TOP);
      }
      else
        graphics.drawImage(images[22], x - jerseyFrameShift, y + jerseyOffsetY[sizeLevel] - jerseySheetY[sizeLevel] - riderIndex * jerseyRowHeight, Graphics.LEFT | Graphics.TOP);
    }
  }

  public final void addBorder(int x, int row, int length, int band, int kind)
  {
    // borderXs receives two entries per call, the start less the border width and the end. Call n
    // therefore sits at indices 2n and 2n+1, while the other vectors hold one entry per call.
    borderXs.addElement(new Integer(x - borderWidths[kind]));
    borderXs.addElement(new Integer(x + length));
    borderYs.addElement(new Integer(row));
    borderBands.addElement(new Integer(band));
    borderTypes.addElement(new Integer(kind));
  }

  public final void addEffect(int effectType, int row, int edgeDistance, int side)
  {
    // A new effect starts in the last band, depthCount - 1.
    effects.addElement(new Marker(effectType, row, edgeDistance, depthCount - 1, side));
  }

  public final void updateEffects()
  {
    for (int t = 0; t < effects.size(); t++) {
      currentEffect = ((Marker)effects.elementAt(t));
      // Effects scroll left by roadScrollStep on each call. Once past -depthSteps[0], an effect
      // is removed and its one-shot flag cleared, so that event can fire again.
      currentEffect.row -= roadScrollStep;
      if (currentEffect.row < -depthSteps[0])
      {
        if (currentEffect.type == 16) cheerBannerShown = false;
        if (currentEffect.type == 18) lightShown = false;
        if (currentEffect.type == 21) sprintBannerShown = false;
        if (currentEffect.type == 22) climbBannerShown = false;
        effects.removeElement(currentEffect);
        t--;
      }
      else if (currentEffect.row >= 0) {
        // The band becomes the first k with x below bandOffsets[k], and setting k to depthCount
        // ends the loop. If x is beyond every offset, the band stays unchanged.
        for (int k = 0; k < depthCount; k++) {
          if (currentEffect.row < bandOffsets[k]) {
            currentEffect.sizeLevel = k;
            k = depthCount;
          }
        }
      }
      else {
        currentEffect.sizeLevel = 0;
      }
    }
  }

  private void drawQuestionDialog(Graphics graphics, int labelIndex)
  {
    // savedFontIndex holds fontIndex so the menu font applies only to this draw and is restored
    // afterwards.
    savedFontIndex = fontIndex;
    fontIndex = UnitTable.menuFont;
    drawTextBlock(graphics, labels[labelIndex], (screenHeight - menuRowHeight * 2) / 2 - menuRowHeight * 2);

    drawCenteredList(graphics, iconImages[1], menuSmall, 0, cursor, listHighlightStyle);

    fontIndex = savedFontIndex;
  }

  private void drawPauseMenu(Graphics graphics)
  {
    savedFontIndex = fontIndex;
    fontIndex = UnitTable.menuFont;
    // The Sound row (value 0 is labels[3], Yes) follows the setting, which Options may change.
    settingsValues[1] = boolToInt(!prefs.soundEnabled);

    drawSettingsTable(graphics, iconImages[1], pauseMenuItems, 0, cursor, settingsValueLabels, settingsCounts, settingsValues, listHighlightStyle);

    fontIndex = savedFontIndex;
  }

  private void handleStageChoiceKey(int key)
  {
    if ((key == Canvas.KEY_NUM4) || (gameAction == Canvas.LEFT)) {
      // Stages wrap within 0..20 in both directions.
      if (chosenIndices[chosenSlot] == 0) { chosenIndices[chosenSlot] = 20; }
      else {
        chosenIndices[chosenSlot] -= 1;
      }
      buildStageProfile();
    }
    else if ((key == Canvas.KEY_NUM6) || (gameAction == Canvas.RIGHT)) {
      if (chosenIndices[chosenSlot] == 20) { chosenIndices[chosenSlot] = 0; }
      else {
        chosenIndices[chosenSlot] += 1;
      }
      buildStageProfile();
    }
    else if (((key == Canvas.KEY_NUM5) || (gameAction == Canvas.FIRE)) && (
      (chosenSlot == 1) || (chosenIndices[0] == prefs.stagesRun)))
    {
      if ((chosenSlot == 0) && (chosenIndices[0] == 0) && (!prefs.seasonInProgress)) startNewTour();
      else if (chosenSlot == 1) { createRiders(); }
      startGame();
    }

    // Stats are reapplied after every key, including keys that matched nothing.
    lineUpRiders();
  }

  private void handleRiderChoiceKey(int key)
  {
    if ((key == Canvas.KEY_NUM5) || (gameAction == Canvas.FIRE)) {
      setScreen(27);
      return;
    }

    // Position on a 7 x 3 grid; cell 20 is not selectable.
    if ((key == Canvas.KEY_NUM6) || (gameAction == Canvas.RIGHT)) {
      // Moves stop at the grid edges instead of wrapping.
      if (prefs.gridPosition[chosenSlot] % 7 < 6) {
        prefs.gridPosition[chosenSlot] += 1;
      }
    }
    else if ((key == Canvas.KEY_NUM4) || (gameAction == Canvas.LEFT)) {
      if (prefs.gridPosition[chosenSlot] % 7 > 0) {
        prefs.gridPosition[chosenSlot] -= 1;
      }
    }
    else if ((key == Canvas.KEY_NUM2) || (gameAction == Canvas.UP)) {
      if (prefs.gridPosition[chosenSlot] / 7 > 0) {
        prefs.gridPosition[chosenSlot] -= 7;
      }
    }
    else if (((key == Canvas.KEY_NUM8) || (gameAction == Canvas.DOWN)) && 
      (prefs.gridPosition[chosenSlot] / 7 < 2)) {
      prefs.gridPosition[chosenSlot] += 7;
    }

    if (prefs.gridPosition[chosenSlot] == 20) {
      prefs.gridPosition[chosenSlot]--;
    }
  }

  private void handleTutorialKey(int key)
  {
    if ((key == Canvas.KEY_NUM5) || (gameAction == Canvas.FIRE))
    {
      // Presses only count up until tutorialPage is 4. The next press moves on to screen 9.
      if (tutorialPage == 4) setScreen(9);
      else
        tutorialPage += 1;
    }
  }

  public final void startNewTour()
  {
    createRiders();
    TDFMidlet.instance.pref.seasonInProgress = true;
  }

  private void startGame()
  {
    levelState = new Level(chosenIndices[chosenSlot] + 1);
    initArrays();
    setUpRace();
    raceLoading = true;
    loadTileSet(1, 14);
    raceLoading = false;
    crankPhase = 4;
    buildStageProfile();
    startAnimation();
  }

  private void handleRecordListKey(int key)
  {
    if ((key == Canvas.KEY_NUM2) || (gameAction == Canvas.UP) || (key == Canvas.KEY_NUM8) || (gameAction == Canvas.DOWN))
      return;

    if (((key == Canvas.KEY_NUM4) || (gameAction == Canvas.LEFT)) || 
      ((key == Canvas.KEY_NUM6) || (gameAction == Canvas.RIGHT)))
    {
      if ((key == Canvas.KEY_NUM4) || (gameAction == Canvas.LEFT)) {
        // Left and right cycle screenState through 32..34 with wraparound, and each move returns
        // to the first page.
        screenState = (screenState == 32 ? 34 : screenState - 1);
      }
      else {
        screenState = (screenState == 34 ? 32 : screenState + 1);
      }

      pageStart = 0;
    }
  }

  private void handleResultTableKey(int key)
  {
    if ((key == Canvas.KEY_NUM2) || (gameAction == Canvas.UP)) {
      if (pageStart > 0) pageStart -= 1;
    }
    else if ((key == Canvas.KEY_NUM8) || (gameAction == Canvas.DOWN)) {
      // The cap keeps the last page full. With fewer riders than rowsPerPage the cap is negative,
      // so down does nothing.
      if (pageStart < riders.length - rowsPerPage) pageStart += 1;
    }
    else if ((key == Canvas.KEY_NUM4) || (gameAction == Canvas.LEFT)) {
      if (chosenSlot == 0) {
        // Steps of 2 keep the parity: the odd screens 21/23/25 and the even screens 22/24/26 each
        // wrap within their own set. Paging only happens in slot 0.
        if (screenState == 21) screenState = 25; else
          screenState = (screenState == 22 ? 26 : screenState - 2);
        pageStart = 0;
      }
    }
    else if ((key == Canvas.KEY_NUM6) || (gameAction == Canvas.RIGHT)) {
      if (chosenSlot == 0) {
        if (screenState == 25) screenState = 21; else
          screenState = (screenState == 26 ? 22 : screenState + 2);
        pageStart = 0;
      }
    }
    else if ((key == Canvas.KEY_NUM5) || (gameAction == Canvas.FIRE)) {
      int next;
      if (chosenSlot != 0) {
        next = 30;
      }
      else if (!finished) {
        next = 27;
      }
      else if (screenState % 2 != 0) {
        next = 22;
      }
      else {
        if (prefs.stagesRun == 21)
          saveTourRecord();
        next = 30;
      }
      setScreen(next);
    }
  }

  private void handleRaceKey(int key)
  {
    if (inQuitConfirm) {
      handleQuitRaceKey(key);
    }
    else if (inSubmenu) {
      handlePauseMenuKey(key);
    } else
      handleRidingKey(key);
  }

  private void handleQuitRaceKey(int key)
  {
    if ((key == Canvas.KEY_NUM2) || (gameAction == Canvas.UP)) {
      // There are two items, so up and down both toggle.
      cursor = ((cursor + 1) % 2);
    }
    else if ((key == Canvas.KEY_NUM8) || (gameAction == Canvas.DOWN)) {
      cursor = ((cursor + 1) % 2);
    }
    else if ((key == Canvas.KEY_NUM5) || (gameAction == Canvas.FIRE)) {
      if (cursor == 1) {
        loadTileSet(0, 6);
        inSubmenu = false;
      }
      inQuitConfirm = false;
    }
  }

  private void handlePauseMenuKey(int key)
  {
    if ((Canvas.FIRE == gameAction) || (key == Canvas.KEY_NUM5)) {
      switch (cursor) {
      case 0:
        inSubmenu = false;
        break;
      // Item 2 falls through, so items 1 and 2 both reset the cursor to 0.
      case 2:
        inQuitConfirm = true;
      case 1:
        cursor = 0;
      }
    }
    else if ((key == Canvas.KEY_NUM6) || (gameAction == Canvas.RIGHT)) {
      // A setting whose count is 0 keeps its value. Item 1 also flips sound on every left or right
      // press and stops the music when sound goes off.
      if (settingsCounts[cursor] > 0)
        settingsValues[cursor] = ((settingsValues[cursor] + 1) % settingsCounts[cursor]);
      if (cursor == 1) {
        TDFMidlet.instance.pref.soundEnabled = !TDFMidlet.instance.pref.soundEnabled;
        if (!midlet.pref.soundEnabled) stopMusic();
      }
    }
    else if ((key == Canvas.KEY_NUM4) || (gameAction == Canvas.LEFT)) {
      if (settingsCounts[cursor] > 0) {
        settingsValues[cursor] -= 1;
        if (settingsValues[cursor] < 0) settingsValues[cursor] = (settingsCounts[cursor] - 1);
      }
      if (cursor == 1) {
        TDFMidlet.instance.pref.soundEnabled = !TDFMidlet.instance.pref.soundEnabled;
        if (!midlet.pref.soundEnabled) stopMusic();
      }
    }
    else if ((key == Canvas.KEY_NUM2) || (gameAction == Canvas.UP)) {
      cursor -= 1;
      if (cursor < 0) cursor = (pauseMenuItems.length - 1);
    }
    else if ((key == Canvas.KEY_NUM8) || (gameAction == Canvas.DOWN)) {
      cursor = ((cursor + 1) % pauseMenuItems.length);
    }
  }

  private void handleRidingKey(int key)
  {
    // Star and pound are ignored during play.
    if (key == KEY_STAR) return;
    if (key == KEY_POUND) return;
    if ((key == Canvas.KEY_NUM5) || (gameAction == Canvas.FIRE)) {
      if (modeState[0] != 3) {
        pedalForward();
        // crankPhase wraps within 0..pedalSteps - 1: select moves it forward and down moves it back.
        if (crankPhase == pedalSteps - 1) crankPhase = 0; else
          crankPhase += 1;
      }
    }
    else if ((key == Canvas.KEY_NUM6) || (gameAction == Canvas.RIGHT))
      moveLaneRight();
    else if ((key == Canvas.KEY_NUM4) || (gameAction == Canvas.LEFT))
      moveLaneLeft();
    else if (key == Canvas.KEY_NUM1) {
      // Key 3 arms leverSide from the middle or last column. Key 1 pays out only while it is armed,
      // from the first or last column, and disarms it. Both add energyStep * 3 energy.
      if ((leverSide == 1) && ((leverFrame == 0) || (leverFrame == columnCount - 1))) {
        leverSide = 0;
        addEnergy(prefs.playerRider[chosenSlot], energyStep * 3);
      }
    }
    else if (key == Canvas.KEY_NUM3) {
      if ((leverFrame == columnCount / 2) || (leverFrame == columnCount - 1)) {
        leverSide = 1;
        addEnergy(prefs.playerRider[chosenSlot], energyStep * 3);
      }
    }
    else if ((key != Canvas.KEY_NUM2) && (gameAction != Canvas.UP)) {
      if (((key == Canvas.KEY_NUM8) || (gameAction == Canvas.DOWN)) && 
        (modeState[0] != 3)) {
        crankPhase = (crankPhase == 0 ? pedalSteps : crankPhase) - 1;
        pedalBackward();
      }
    }
  }

  private void drawLanguageMenu(Graphics graphics)
  {
    drawTitleBar(graphics, languageTitles[TDFPref.language]);

    fontIndex = UnitTable.menuFont;

    drawTextBlock(graphics, languagePrompts[TDFPref.language], textTopY);

    drawCenteredList(graphics, iconImages[1], languageMenuItems, textTopY + menuRowHeight + 2 * padding, cursor, listHighlightStyle);
  }

  private void handleKeyLanguage(int key)
  {
    if ((key == Canvas.KEY_NUM5) || (gameAction == Canvas.FIRE)) {
      // Strings are reloaded only when the language actually changes. If returnToOptions is set, screen 10
      // opens with its cursor on item 1.
      if (TDFPref.language != cursor) {
        TDFPref.language = cursor;
        loadLanguageStrings(TDFPref.language);
      }
      if (returnToOptions) { setScreen(10); cursor = 1; } else {
        advanceScreen();
      }
      return;
    }

    // Up and down wrap, and any other key returns without a refresh.
    if ((key == Canvas.KEY_NUM2) || (gameAction == Canvas.UP)) { cursor -= 1; if (cursor < 0) cursor = (languageMenuItems.length - 1); }
    else if ((key == Canvas.KEY_NUM8) || (gameAction == Canvas.DOWN)) {
      cursor = ((cursor + 1) % languageMenuItems.length);
    }
    else
      return;
    refreshScreen();
  }

  private void drawSoundQuestion(Graphics graphics)
  {
    drawTitleBar(graphics, labels[53]);

    fontIndex = UnitTable.menuFont;

    drawTextBlock(graphics, labels[soundQuestionIndex], textTopY);

    drawCenteredList(graphics, iconImages[1], menuSmall, textTopY + menuRowHeight + 2 * padding, cursor, listHighlightStyle);
  }
	
	
	private void handleSoundQuestionKey(int key) {  
		if (key == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
			// Fire: set sound preference and start music
			midlet.pref.soundEnabled = this.cursor == 1;
			if (midlet.pref.soundEnabled) {
				this.playMusic(0);
			} else {
				this.stopMusic();
			}
			// The next screen depends on returnToOptions: 10 when set, otherwise 6.
			if (this.returnToOptions) {
				this.setScreen(10);
			} else {
				this.setScreen(6);
			}
		} else if ((key == Canvas.KEY_NUM2 || gameAction == Canvas.UP) || (key == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN)) {
			this.cursor = (this.cursor + 1) % 2;
		}    
	}  

	//////////////////////////////////////////////////////////////////////////
	// Sound / music helpers
	//////////////////////////////////////////////////////////////////////////

	public final void playMusic(int tune) {
		if (TDFMidlet.instance.pref.soundEnabled) {
			try {

				// Only one player exists at a time; the previous one is released first.
				this.stopMusic();

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (tune == 0) {
				this.midiStream = getClass().getResourceAsStream("/midi/sound1.mid");
			} else if (tune == 1) {
				this.midiStream = getClass().getResourceAsStream("/midi/sound2.mid");
			} else {
				this.midiStream = getClass().getResourceAsStream("/midi/sound3.mid");
			}

			// If the resource cannot be opened, midiPlayer stays null. The next step then throws,
			// and that is only printed, so no music plays.
			try {
				this.midiPlayer = Manager.createPlayer(this.midiStream, "audio/midi");
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// -1 loops forever (menu music); 1 plays once.
				this.midiPlayer.setLoopCount(tune == 0 ? -1 : 1);
				this.midiPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	} 

	public final void stopMusic() {
		try {
			if (this.midiPlayer != null) {
				this.midiPlayer.stop();
				try {
					this.midiPlayer.deallocate();
					this.midiPlayer.close();
					this.midiStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The reference is dropped even when deallocate or close fails.
				this.midiPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Marks that the menu music should be restarted later. */
	public final void setMusicPending() {
		this.inSubmenu = true;
	}

	/** Restarts the menu music if it is pending and the current screen allows it. */
	public final void playPendingMusic() {
		// Restarts only outside screens 0-5 and 14. The pending flag is not cleared here.
		if (this.inSubmenu && this.screenState != 14 
				&& this.screenState != 0 
				&& this.screenState != 1 
				&& this.screenState != 3 
				&& this.screenState != 4 
				&& this.screenState != 2 
				&& this.screenState != 5)
			this.playMusic(0);
	}

	//////////////////////////////////////////////////////////////////////////
	// Drawing helpers
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Fills the screen with the given colour and draws the image centred on it.
	 */
	private void drawSplashImage(Graphics g2D, int aColor, Image image) {
		g2D.setClip(0, 0, getWidth(), getHeight());
		g2D.setColor(aColor);
		g2D.fillRect(0, 0, getWidth(), getHeight());
		g2D.drawImage(image, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
	}

	/** Draws a single source rect into the canvas at (dx, dy) using the given clip offset. */
	private static final void drawClippedImage(Graphics g, Image image, int[] frame, int dx, int dy) {
		g.setClip(dx, dy, frame[2], frame[3]);
		// The whole sheet is drawn, shifted so that source point (frame[0], frame[1]) lands on
		// (dx, dy). The clip set just before shows only the frame[2] x frame[3] rect.
		g.drawImage(image, dx - frame[0], dy - frame[1], Graphics.LEFT | Graphics.TOP);
	}

	/** Returns 1 if true, 0 if false. */
	private static int boolToInt(boolean val) {
		return val ? 1 : 0;
	}

	/** Returns the max pixel width of any label in the given index array. */
	private int measureMaxWidth(int[] labelIds) {
		int w = 0;
		for (int i = 0; i < labelIds.length; i++) {
			w = Math.max(w, midlet.font[this.fontIndex].stringWidth(labels[labelIds[i]]));
		}
		return w;
	}

	private int measureTableTextWidth(int[] labelIds, int[] valueLabelIds, int[] valueCounts) {
		int w = 0;
		// valueLabelIds is a flat list of value label ids, and each row consumes valueCounts[row] of them in
		// order. itemIdx must advance the same way here and in drawSettingsTable, or rows read
		// each other's values.
		for (int row = 0, itemIdx = 0; row < valueCounts.length; row++) {
			if (valueCounts[row] > 0) {
				for (int col = 0; col < valueCounts[row]; col++) {
					if (labelIds == null) {
						w = Math.max(w, midlet.font[this.fontIndex].stringWidth(labels[valueLabelIds[col + itemIdx]]) + spriteRects[12][2] + spriteRects[13][2] + midlet.font[this.fontIndex].spacing * 2);
					} else {
						w = Math.max(w, midlet.font[this.fontIndex].stringWidth(labels[labelIds[row]]) 
								+ midlet.font[this.fontIndex].stringWidth(labels[valueLabelIds[col + itemIdx]]) 
								+ spriteRects[12][2] + spriteRects[13][2] + midlet.font[this.fontIndex].spacing * 3 
								+ midlet.font[this.fontIndex].gap 
								+ midlet.font[this.fontIndex].charWidth(':'));
					}
				}
				itemIdx = itemIdx + valueCounts[row];
				continue;
			}
			if (labelIds != null) {
				w = Math.max(w, midlet.font[this.fontIndex].stringWidth(labels[labelIds[row]]));
			}
		}
		return w;
	}

	private int computeListWidth(int[] labelIds) {
		int w = measureMaxWidth(labelIds);
		// The text width is capped to the screen minus both side margins before rounding up to
		// tiles.
		w = Math.min(getWidth() - 2 * sideMargin, w);
		int tiles = 0;
		if (spriteRects[2][2] != 0) {
			// Ceiling division into whole tiles. Example: w = 70, tile 16 gives 4 + 1 = 5 tiles,
			// i.e. 80 px plus both corner widths. With a zero tile width, only the corners count.
			tiles = w / spriteRects[2][2] + boolToInt(w % spriteRects[2][2] != 0);
		}
		return tiles * spriteRects[2][2]
				+ spriteRects[4][2] + spriteRects[5][2];
	}

	private int computeTableWidth(int[] labelIds, int[] valueLabelIds, int[] valueCounts) {
		int w = measureTableTextWidth(labelIds, valueLabelIds, valueCounts);
		w = Math.min(this.canvasWidth - (sideMargin << 1), w);
		int tiles = 0;
		if (spriteRects[2][2] != 0) {
			tiles = w / spriteRects[2][2] + boolToInt(w % spriteRects[2][2] != 0);
		}
		return tiles * spriteRects[2][2]
				+ spriteRects[4][2] + spriteRects[5][2];
	}

	private static int countNonZero(int[] arr) {
		int c = 0;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] != 0) c++;
		}
		return c;
	}

	/** Draws a centred panel of label rows, some of them with a value between two icons. */
	private void drawSettingsTable(Graphics g, Image image, int[] labelIds, int y, int selectedRow, int[] valueLabelIds, int[] valueCounts, int[] selectedValues, int highlightStyle) {
		this.textLineCount = 0;
		this.contentWidth = 0;
		// Rows with values take two lines and plain rows take one. Example: 5 labels, 2 with
		// values gives 2*2 + 3 = 7 lines.
		this.textLineCount = (countNonZero(valueCounts) << 1) + (labelIds.length - countNonZero(valueCounts));
		this.contentWidth = Math.max(computeListWidth(labelIds), computeTableWidth(null, valueLabelIds, valueCounts));
		this.bottomY2 = y + this.bottomBarHeight + TDFCanvas.menuRowHeight * this.textLineCount + spriteRects[4][3] + spriteRects[5][3];
		boolean valueOnOwnLine;
		if (bottomY2 > screenHeight) {
			if (bottomY2 - y <= screenHeight) {
				valueOnOwnLine = true;
				// The shift binds looser than the minus, so this is (screenHeight - panelHeight) /
				// 2. It replaces y outright, centring the panel with the given top ignored.
				// Example: screen 200, panel 160 gives y = 20.
				y = screenHeight - (bottomY2 - y) >> 1;
			} else {
				// Too tall for two-line rows: label and value share one line.
				valueOnOwnLine = false;
				this.textLineCount = labelIds.length;
				this.contentWidth = computeTableWidth(labelIds, valueLabelIds, valueCounts);
				// Adds half of a negative overflow, moving the panel up. bottomY2 still holds the
				// two-line height here.
				y += screenHeight - bottomY2 >> 1;
			}
		} else {
			// Center vertically within the screen.
			valueOnOwnLine = true;
			y += screenHeight - bottomY2 >> 1;
		}
		g.setClip(0, 0, this.getWidth(), this.getHeight());

		// Horizontally center the content.
		drawPanelFrame(g, image, this.canvasWidth - this.contentWidth >> 1, y, this.contentWidth, this.textLineCount);

		// Draw each row: plain label, or label with its value.
		int itemIdx = 0;
		// Vertically centres text in the row below the top frame edge. Example: row 20, line 14
		// gives an offset of 3 + top height.
		int textY = y + (menuRowHeight - midlet.font[this.fontIndex].height >> 1) + spriteRects[4][3];
		// height is the top of the current row's highlight. It starts one row above and is
		// advanced before each use. For a two-line row it lands on the value line, so the
		// selection bar sits under the value, not the label.
		int highlightY = y + spriteRects[4][3] - TDFCanvas.menuRowHeight;
		for (int row = 0; row < labelIds.length; row++) {
			int x;
			highlightY = highlightY + TDFCanvas.menuRowHeight;
			if (valueCounts[row] > 0 && valueOnOwnLine) {
				highlightY = highlightY + TDFCanvas.menuRowHeight;
			}

			// A single-row panel never shows a selection.
			if (row == selectedRow && labelIds.length != 1) {
				switch (highlightStyle) {
				case 0:
					g.setClip(0, 0, this.getWidth(), this.getHeight());
					g.setColor(this.accentColor);
					g.fillRect((this.canvasWidth - this.contentWidth >> 1) + spriteRects[4][2], highlightY, this.contentWidth - spriteRects[4][2] - spriteRects[5][2], TDFCanvas.menuRowHeight);
					break;
				case 1: 
					TDFCanvas.drawClippedImage(g, this.iconImages[1], spriteRects[15], (this.getWidth() - this.contentWidth) / 2, highlightY);
					int tileX = 0;
					for (int tileCount = (this.contentWidth - spriteRects[15][2] - spriteRects[16][2]) / spriteRects[2][2], tile = 0; tile < tileCount; tile++) {
						TDFCanvas.drawClippedImage(g, this.iconImages[1], spriteRects[17], (this.getWidth() - this.contentWidth) / 2 + spriteRects[4][2] + tileX, highlightY);
						tileX = tileX + spriteRects[14][2];
					}
					TDFCanvas.drawClippedImage(g, this.iconImages[1], spriteRects[16], tileX + (this.getWidth() - this.contentWidth) / 2 + spriteRects[4][2], highlightY);
					break;
				}
			}
			if (valueCounts != null && valueCounts[row] > 0) {
				if (!valueOnOwnLine) {
					// Centres "label:" + value + both arrow icons on one line. selectedValues[row] picks the
					// current value within this row's group of valueCounts[row] entries in valueLabelIds.
					x = this.canvasWidth - (midlet.font[this.fontIndex].stringWidth(labels[labelIds[row]] + labels[valueLabelIds[itemIdx + selectedValues[row]]]) 
							+ midlet.font[this.fontIndex].gap 
							+ midlet.font[this.fontIndex].charWidth(':') 
							+ spriteRects[12][2] + spriteRects[13][2] + midlet.font[this.fontIndex].spacing * 3) >> 1;
					midlet.font[this.fontIndex].drawLeft(g, x, textY, labels[labelIds[row]] + ":");
					x = x + (midlet.font[this.fontIndex].stringWidth(labels[labelIds[row]]) + midlet.font[this.fontIndex].gap + midlet.font[this.fontIndex].charWidth(':') + midlet.font[this.fontIndex].spacing);
					TDFCanvas.drawClippedImage(g, image, spriteRects[12], x, textY + (midlet.font[this.fontIndex].height >> 1) - (spriteRects[12][3] >> 1));
					x = x + (spriteRects[12][2] + midlet.font[this.fontIndex].spacing);
					midlet.font[this.fontIndex].drawLeft(g, x, textY, labels[valueLabelIds[itemIdx + selectedValues[row]]]);
					x += midlet.font[this.fontIndex].stringWidth(labels[valueLabelIds[itemIdx + selectedValues[row]]]) + midlet.font[this.fontIndex].spacing;
					TDFCanvas.drawClippedImage(g, image, spriteRects[13], x, textY + (midlet.font[this.fontIndex].height >> 1) - (spriteRects[12][3] >> 1));
					itemIdx += valueCounts[row];
				} else {
					x = this.canvasWidth - (midlet.font[this.fontIndex].stringWidth(labels[valueLabelIds[itemIdx + selectedValues[row]]]) + spriteRects[12][2] + spriteRects[13][2] + midlet.font[this.fontIndex].spacing * 2) >> 1;
					midlet.font[this.fontIndex].drawCentered(g, this.canvasWidth >> 1, textY, labels[labelIds[row]] + ":");
					// The value goes on its own line below the label. The normal advance at the
					// end of the loop then moves past it.
					textY = textY + TDFCanvas.menuRowHeight;
					TDFCanvas.drawClippedImage(g, image, spriteRects[12], x, textY + (midlet.font[this.fontIndex].height >> 1) - (spriteRects[12][3] >> 1));
					x = x + (spriteRects[12][2] + midlet.font[this.fontIndex].spacing);
					midlet.font[this.fontIndex].drawLeft(g, x, textY, labels[valueLabelIds[itemIdx + selectedValues[row]]]);
					x += midlet.font[this.fontIndex].stringWidth(labels[valueLabelIds[itemIdx + selectedValues[row]]]) + midlet.font[this.fontIndex].spacing;
					TDFCanvas.drawClippedImage(g, image, spriteRects[13], x, textY + (midlet.font[this.fontIndex].height >> 1) - (spriteRects[12][3] >> 1));
					itemIdx += valueCounts[row];
				}
			} else {
				midlet.font[this.fontIndex].drawCentered(g, this.canvasWidth >> 1, textY, labels[labelIds[row]]);
			}
			textY += TDFCanvas.menuRowHeight;
		}
		// Reset clip to the play area.
		g.setClip(0, 0, this.canvasWidth, this.screenHeight);
	}

	private static void drawPanelFrame(Graphics g, Image image, int dx, int dy, int width, int rowCount) {
		// height is a row count; this is the total pixel height including top and bottom edges.
		int frameHeight = rowCount * (TDFCanvas.menuRowHeight) + spriteRects[4][3] + spriteRects[6][3];
		// Number of whole tiles between the left and right corners.
		int tileCount = (width - spriteRects[4][2] - spriteRects[5][2]) / spriteRects[2][2];
		int lastFillX = width - spriteRects[1][2] - spriteRects[14][2];
		for (int y = 0; y < rowCount; y++) {
			for (int x = 0; x < tileCount; x++) {
				drawClippedImage(g, image, spriteRects[14],
					dx + spriteRects[4][2] + x * spriteRects[14][2],
					dy + spriteRects[4][3] + y * spriteRects[14][3]);
			}
			drawClippedImage(g, image, spriteRects[14],
				dx + lastFillX,
				dy + spriteRects[4][3] + y * spriteRects[14][3]);
		}

		for (int y = 0; y < rowCount; y++) {
			drawClippedImage(g, image, spriteRects[0], dx, dy + spriteRects[4][3] + y * spriteRects[0][3]);
			drawClippedImage(g, image, spriteRects[1],
				dx + width - spriteRects[1][2],
				dy + spriteRects[5][3] + y * spriteRects[1][3]);
		}

		for (int x = 0; x < tileCount; x++) {
			drawClippedImage(g, image, spriteRects[2], dx + spriteRects[4][2] + x * spriteRects[2][2], dy);
			drawClippedImage(g, image, spriteRects[3], dx + spriteRects[4][2] + x * spriteRects[3][2], dy + frameHeight - spriteRects[3][3]);
		}

		drawClippedImage(g, image, spriteRects[2], dx + width - spriteRects[1][2] - spriteRects[3][2], dy);
		drawClippedImage(g, image, spriteRects[3], dx + width - spriteRects[1][2] - spriteRects[3][2], dy + frameHeight - spriteRects[3][3]);
		drawClippedImage(g, image, spriteRects[4], dx, dy);
		drawClippedImage(g, image, spriteRects[5], dx + width - spriteRects[5][2], dy);
		drawClippedImage(g, image, spriteRects[6], dx, dy + frameHeight - spriteRects[6][3]);
		drawClippedImage(g, image, spriteRects[7], dx + width - spriteRects[7][2], dy + frameHeight - spriteRects[7][3]);
	}

	/** Renders a centered vertical list of labels with the selected row highlighted. */
	private void drawCenteredList(Graphics g, Image image, int[] labelIds, int y, int selectedRow, int highlightStyle) {
		this.contentWidth = computeListWidth(labelIds);
		// Adds half of the space left below the panel. Integer division rounds toward zero.
		y = y + (this.getHeight() - (y + this.bottomBarHeight + TDFCanvas.menuRowHeight * labelIds.length + spriteRects[4][3] + spriteRects[5][3])) / 2;
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		drawPanelFrame(g, image, (this.getWidth() - this.contentWidth) / 2, y, this.contentWidth, labelIds.length);
		for (int row = 0; row < labelIds.length; row++) {

			if (row == selectedRow) {
				switch (highlightStyle) {
				case 0:
					g.setClip(0, 0, this.getWidth(), this.getHeight());
					g.setColor(this.accentColor);
					g.fillRect((this.getWidth() - this.contentWidth) / 2 + spriteRects[4][2], y + TDFCanvas.menuRowHeight * row + spriteRects[4][3]
							, this.contentWidth - spriteRects[4][2] - spriteRects[5][2], TDFCanvas.menuRowHeight);
					g.setColor(this.colorBorder);
					g.drawLine((this.getWidth() - this.contentWidth) / 2 + spriteRects[4][2], y + TDFCanvas.menuRowHeight * row + spriteRects[4][3]
							, (this.getWidth() - this.contentWidth) / 2 + spriteRects[4][2] + this.contentWidth - (spriteRects[4][2] + spriteRects[5][2]) - 1, y + TDFCanvas.menuRowHeight * row + spriteRects[4][3]);
					g.drawLine((this.getWidth() - this.contentWidth) / 2 + spriteRects[4][2], y + TDFCanvas.menuRowHeight * row + spriteRects[4][3] + TDFCanvas.menuRowHeight
							, (this.getWidth() - this.contentWidth) / 2 + spriteRects[4][2] + this.contentWidth - (spriteRects[4][2] + spriteRects[5][2]) - 1, y + TDFCanvas.menuRowHeight * row + spriteRects[4][3] + TDFCanvas.menuRowHeight);
					break;
				case 1: // highlight bar built from sprite tiles
					TDFCanvas.drawClippedImage(g, this.iconImages[1], spriteRects[15], (this.getWidth() - this.contentWidth) / 2, y + TDFCanvas.menuRowHeight * row + spriteRects[4][3]);
					int tileX = 0;
					for (; tileX + spriteRects[17][2] < this.contentWidth - spriteRects[5][2]; tileX = tileX + spriteRects[17][2]) {
						TDFCanvas.drawClippedImage(g, this.iconImages[1], spriteRects[17], tileX + (this.getWidth() - this.contentWidth) / 2 + spriteRects[4][2], y + TDFCanvas.menuRowHeight * row + spriteRects[4][3]);
					}
					TDFCanvas.drawClippedImage(g, this.iconImages[1], spriteRects[16], tileX + (this.getWidth() - this.contentWidth) / 2 + spriteRects[4][2], y + TDFCanvas.menuRowHeight * row + spriteRects[4][3]);
					break;
				}
			}
			midlet.font[this.fontIndex].drawCentered(g, this.getWidth() / 2, y + TDFCanvas.menuRowHeight * row + (TDFCanvas.menuRowHeight - midlet.font[this.fontIndex].height) / 2 + spriteRects[4][3], labels[labelIds[row]]);
		}
	}

	/** Draws wrapped, centred text; see {@link #drawWrappedText}. */
	private int drawTextBlock(Graphics g, String text, int y) {
		return drawWrappedText(g, text, y);
	}

	private int drawWrappedText(Graphics g, String str, int y) {
		this.textLineCount = midlet.font[this.fontIndex].lineCount(this.getWidth(), str);
		midlet.font[this.fontIndex].drawWrapped(g, this.getWidth() >> 1, y + this.padding, this.getWidth(), 1, this.textLineCount, str, true);
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		// Example: 3 lines of 12 px plus padding 3 on each side gives 42.
		return midlet.font[this.fontIndex].height * this.textLineCount + 2 * this.padding;
	}

	private void drawHorizontalBar(Graphics g, int x, int y, int barWidth) {
		g.setClip(x, y, this.softKeyBarWidth / 3, this.softKeyBarHeight);
		g.drawImage(this.iconImages[3], x, y, Graphics.LEFT | Graphics.TOP);
		// Each middle window is one third of softKeyBarWidth wide. The image is drawn one third to the
		// left, so the window shows the image's middle third. The first and last windows show its
		// left and right thirds.
		for (int i = 1; (i + 1) * softKeyBarWidth / 3 < barWidth; i++) {
			g.setClip(x + i * softKeyBarWidth / 3, y, this.softKeyBarWidth / 3, this.softKeyBarHeight);
			g.drawImage(this.iconImages[3], x + (i - 1) * softKeyBarWidth / 3, y, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(x + barWidth - this.softKeyBarWidth / 3, y, this.softKeyBarWidth / 3, this.softKeyBarHeight);
		// RIGHT anchoring puts the image's last third under the final clip window.
		g.drawImage(this.iconImages[3], x + barWidth, y, Graphics.RIGHT | Graphics.TOP);
	}

	/** Prepares the scroll state for showing a wrapped label in a box of the given height. */
	private void startScroll(int boxHeight, int labelIndex) {
		this.lastIndex = midlet.font[UnitTable.defaultFont].lineCount(this.getWidth() - 2 * this.textMargin, labels[labelIndex]);
		this.scrollBoxHeight = boxHeight;
		// lines is treated as a pixel height here. Example: (100 - 1) / 12 px per line gives 8
		// lines.
		this.visibleLines = (this.scrollBoxHeight - 1) / (midlet.font[UnitTable.defaultFont].height);
		this.currentIndex = 1;
		this.scrollEnd = this.visibleLines;
	}

	/** Draws the visible lines of a wrapped label, with a scroll bar when it does not fit. */
	private void drawScrollableItem(Graphics g, int boxHeight, int labelIndex, int firstLine, int lastLine, int pageLines, int totalLines) {
		this.bottomY2 = boxHeight;
		midlet.font[this.fontIndex].drawWrapped(g, this.textMargin, this.images[0].getHeight() + this.textTopGap + this.padding, this.getWidth() - 2 * this.textMargin, firstLine, lastLine, labels[labelIndex], false);
		// A scroll bar is drawn only when there is more than one scroll position.
		if (totalLines > pageLines) {
			g.setClip(0, 0, this.getWidth(), this.getHeight());
			g.setColor(this.colorBorder);
			g.drawLine(this.getWidth() - spriteRects[10][2] / 2 - 2, this.images[0].getHeight() + this.textTopGap + this.padding, this.getWidth() - spriteRects[10][2] / 2 - 2, this.images[0].getHeight() + this.textTopGap - this.padding + this.bottomY2 - 1);
			g.setColor(this.colorBorder);
			// The thumb position is an integer percentage of the track (box minus both arrows and
			// padding). Example: track 100, firstLine 3, range 10 gives 2*100/10 = 20 %, so 20 px
			// down with a height of 10.
			g.fillRect(this.getWidth() - spriteRects[10][2] / 2 - 3, this.images[0].getHeight() + this.textTopGap + this.padding + spriteRects[10][3] + (this.bottomY2 - 2 * spriteRects[10][3] - 2 * this.padding) * ((firstLine - 1) * 100 / (totalLines - pageLines + 1)) / 100, 3, Math.max(1, (this.bottomY2 - 2 * spriteRects[10][3] - 2 * this.padding) / (totalLines - pageLines + 1)));
			TDFCanvas.drawClippedImage(g, this.iconImages[1], spriteRects[10], this.getWidth() - spriteRects[10][2] - 1, this.images[0].getHeight() + this.textTopGap + this.padding);
			TDFCanvas.drawClippedImage(g, this.iconImages[1], spriteRects[11], this.getWidth() - spriteRects[11][2] - 1, this.images[0].getHeight() + this.textTopGap - this.padding + this.bottomY2 - spriteRects[11][3]);
		}
		g.setClip(0, 0, this.getWidth(), this.getHeight());
	}

	/** Draws the title bar with right-aligned title text and the tiled bottom bar. */
	private void drawTitleBar(Graphics g, String title) {
		// fontIndex is static, so this switch changes the font for every drawing helper. It is
		// always left at UnitTable.fontTitle afterwards, whatever it was before.
		this.fontIndex = UnitTable.fontTitle;
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		g.drawImage(this.images[0], this.getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
		// Title text in the title font, right-aligned.
		TDFMidlet.instance.font[this.fontIndex].drawRight(g, this.canvasWidth - TDFMidlet.instance.font[this.fontIndex].spacing, this.titleBarY, title);
		// Tile the bottom bar image along the bottom edge.
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		// bottomBarTileWidth must be positive, or this loop never ends. Example: width 240, step 40 draws
		// 7 tiles, i = 0..6.
		for (int i = 0; (i - 1) * this.bottomBarTileWidth < this.canvasWidth; i++) {
			g.drawImage(this.images[3], i * this.bottomBarTileWidth, this.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
		}
		// Back to the small font for the rest of the draw cycle.
		this.fontIndex = UnitTable.defaultFont;
	}

	//////////////////////////////////////////
	// Key-hold timing
	//////////////////////////////////////////

	/**
	 * Starts timing a hold of the first key, unless one is already running
	 * or a drag scroll is active.
	 */
	public final void startUpHold() {
		if (!this.dragScrollActive && !this.holdingUp) {
			this.holdingUp = true;
			this.holdStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * Starts timing a hold of the second key, with the same guard as
	 * {@link #startUpHold}.
	 */
	public final void startDownHold() {
		if (!this.dragScrollActive && !this.downHeld) {
			this.downHeld = true;
			// Both holds share holdStartTime. Starting this one while the other runs restarts the
			// shared timer.
			this.holdStartTime = System.currentTimeMillis();
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// Language strings loading
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Loads all language strings from the resource file into labels[].
	 * Each line in the text resource is trimmed of CR/LF and assigned to its index.
	 */
	public final void loadLanguageStrings(int index) {
		InputStreamReader reader = null;
		try {
			char ch = ' ';
			/*
			 * Open the per-locale resource and stream it line by line.
			 * The index selects one of the known suffixes:
			 * EN / FR / DE / ES / IT.
			 */
			reader = new InputStreamReader(this.getClass().getResourceAsStream(langPath + langFolders[index] + ".txt"));
			// Reads labels.length lines, each ended by LF or the end of the file, with CR dropped.
			// Lines past the end of the file are left empty.
			for (int lineIdx = 0; lineIdx < labels.length; lineIdx++) {
				String line = "";
				ch = ' ';
				/*
				 *  Accumulate characters until a newline (LF) or the end of the file is hit.
				 * CR characters are ignored (they appear on Windows line endings).
				 */
				while (ch != '\n' && ch != (char) -1) {
					ch = (char) reader.read();
					if (ch != '\r' && ch != '\n' && ch != (char) -1) {
						line = line + ch;
					}
				}
				labels[lineIdx] = line;
			}

		} catch (IOException exc) {} finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException exc) {}
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// Game data loading
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Runs the setup steps for the chosen level; some of them only when
	 * its rider list is not empty.
	 */
	public final void updateRace() {
		try {
			this.scrollSky();
			this.updateMovement();
			this.updateRiders();
			// The wave, weight and effect steps run only when the chosen level has riders. Any
			// exception stops the remaining steps and is only printed.
			if (riders[prefs.playerRider[chosenSlot]].speed() > 0) {
				this.layoutRoad();
				this.countRoadRows();
				this.updateEffects();
			}
			this.updateUnitPositions();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Stores the chosen level, its rank and its best time in column 5 of the
	 * current slot, then saves the preferences.
	 */
	public final void saveTourRecord() {
		// Table difficulty[0] is overwritten in column 5 only, and all three values come from the
		// same chosen level.
		this.prefs.recordRiders[this.prefs.difficulty[0]][5] = prefs.playerRider[chosenSlot];
		this.prefs.recordPlaces[this.prefs.difficulty[0]][5] = riders[prefs.playerRider[chosenSlot]].rank;
		// The cast to int keeps only the integer part.
		this.prefs.times[this.prefs.difficulty[0]][5] = (int)prefs.overallTimes[prefs.playerRider[chosenSlot]];
		this.prefs.recordNames[this.prefs.difficulty[0]][5] = prefs.playerNames[0];
		// The candidate in column 5 moves up among the five shown records; the Tour is over.
		this.sortRecordsByTime();
		this.prefs.seasonInProgress = false;
		this.savePrefs();
	}

public	final void scoreStage() {
		if (this.chosenSlot == 0) {
			this.prefs.stagesRun++;
		}
		for (int i = 1; i < this.riders.length; i++) {
			if (!this.riders[this.raceOrder[i]].finished) {
				// Extrapolates an unfinished rider's time to the full stage length. For example,
				// 600 s at 80000 of 100000 gives 750 s. The distance must be nonzero, or the long
				// division throws. The leader at index 0 is never rescaled.
				this.riders[this.raceOrder[i]].elapsedTime = (this.riders[this.raceOrder[i]].elapsedTime * UnitTable.stageLengths[this.levelState.stageIndex]) / this.riders[this.raceOrder[i]].distance;
				// Clamps so that a rider behind in raceOrder is never credited a faster time than
				// the rider just ahead.
				if (this.riders[this.raceOrder[i]].elapsedTime < this.riders[this.raceOrder[i - 1]].elapsedTime) {
					this.riders[this.raceOrder[i]].elapsedTime = this.riders[this.raceOrder[i - 1]].elapsedTime;
				}
			}
		}
		if (UnitTable.stageMode[this.levelState.stageIndex] == 0) {
		for (int j = 0; j < this.riders.length; j++) {
			if (j != this.prefs.playerRider[this.chosenSlot]) {
				// nextInt() % 5 lies in -4..4, so in mode 0 every non-player time moves by up to 4
				// s either way. This happens before the sort, so it can reorder close finishes.
				this.riders[j].elapsedTime += this.random.nextInt() % 5;
				}
			}
		}
		this.rankUnitsByTime();
		if (this.chosenSlot == 0) {
			for (int k = 0; k < this.riders.length; k++) {
				this.prefs.overallTimes[k] += this.riders[k].elapsedTime;
			}
			// bonusTable rows hold the number of paid places in [0], followed by the points per
			// place.
			for (int place = 0; place < UnitTable.bonusTable[UnitTable.stageMode[this.levelState.stageIndex]][0]; place++) {
				this.riders[this.raceOrder[place]].greenPoints += UnitTable.bonusTable[UnitTable.stageMode[this.levelState.stageIndex]][place + 1];
				this.prefs.overallGreenPoints[this.raceOrder[place]] += UnitTable.bonusTable[UnitTable.stageMode[this.levelState.stageIndex]][place + 1];
			}
			this.sortByGreenPoints();
			this.sortByMountainPoints();
			// The first stage copies the stage orders straight into the general orders. Later
			// stages re-sort the accumulated totals.
			if (this.prefs.stagesRun > 1) {
				this.sortOverallByTime();
				this.sortOverallByGreenPoints();
				this.sortOverallByMountainPoints();
			}
			 else {
				for (int pos = 0; pos < this.riderCount; pos++) {
					this.prefs.overallTimeOrder[pos] = this.raceOrder[pos];
					this.prefs.overallGreenOrder[pos] = this.byGreenPoints[pos];
					this.prefs.overallMountainOrder[pos] = this.byMountainPoints[pos];
				}
			}
			// All jersey flags are cleared first, so each holds for exactly one rider after
			// reassignment.
			for (int rider = 0; rider < this.riders.length; rider++) {
				this.prefs.mountainLeader[rider] = false;
				this.prefs.greenLeader[rider] = false;
				this.prefs.timeLeader[rider] = false;
			}
			for (int generalPos = 0; generalPos < this.riderCount; generalPos++) {
				this.prefs.generalRank[this.prefs.overallTimeOrder[generalPos]] = generalPos + 1;
			}
			this.prefs.timeLeader[this.prefs.overallTimeOrder[0]] = true;
			// The green flag skips the general leader and passes to the next rider. The mountain
			// flag below goes to the first of the top three not already flagged, so mountainOrder
			// needs at least three entries.
			if (this.prefs.timeLeader[this.prefs.overallGreenOrder[0]]) {
				this.prefs.greenLeader[this.prefs.overallGreenOrder[1]] = true;
			}
			 else {
				this.prefs.greenLeader[this.prefs.overallGreenOrder[0]] = true;
			}
			if (this.prefs.timeLeader[this.prefs.overallMountainOrder[0]] || this.prefs.greenLeader[this.prefs.overallMountainOrder[0]]) {
				if (this.prefs.timeLeader[this.prefs.overallMountainOrder[1]] || this.prefs.greenLeader[this.prefs.overallMountainOrder[1]]) {
					this.prefs.mountainLeader[this.prefs.overallMountainOrder[2]] = true;
				}
				 else {
					this.prefs.mountainLeader[this.prefs.overallMountainOrder[1]] = true;
				}
			}
			 else {
				this.prefs.mountainLeader[this.prefs.overallMountainOrder[0]] = true;
			}
		}
		System.out.println("\nClassement Etape");
		for (int stagePos = 0; stagePos < this.riders.length; stagePos++) {
			// Seconds are shown as minutes'seconds without zero padding. For example, 754 prints
			// 12'34.
			System.out.println(stagePos + ". " + UnitTable.riderNames[this.raceOrder[stagePos]] + " : " + this.riders[this.raceOrder[stagePos]].elapsedTime / 60 + "'" + this.riders[this.raceOrder[stagePos]].elapsedTime % 60);
		}
		System.out.println("\nClassement General");
		for (int overallPos = 0; overallPos < this.riders.length; overallPos++) {
			if (this.chosenSlot == 0) {
				System.out.println(overallPos + ". " + UnitTable.riderNames[this.prefs.overallTimeOrder[overallPos]] + " : " + this.prefs.overallTimes[this.prefs.overallTimeOrder[overallPos]] / 60 + "'" + this.prefs.overallTimes[this.prefs.overallTimeOrder[overallPos]] % 60);
			}
		}
		System.out.println("\nClassement Vert Etape");
		for (int greenPos = 0; greenPos < this.riders.length; greenPos++) {
			System.out.println(greenPos + ". " + UnitTable.riderNames[this.byGreenPoints[greenPos]] + " : " + this.riders[this.byGreenPoints[greenPos]].greenPoints);
		}
		System.out.println("\nClassement Vert General");
		for (int overallGreenPos = 0; overallGreenPos < this.riders.length; overallGreenPos++) {
			if (this.chosenSlot == 0) {
				System.out.println(overallGreenPos + ". " + UnitTable.riderNames[this.prefs.overallGreenOrder[overallGreenPos]] + " : " + this.prefs.overallGreenPoints[this.prefs.overallGreenOrder[overallGreenPos]]);
			}
		}
		System.out.println("\nClassement APois Etape");
		for (int mountainPos = 0; mountainPos < this.riders.length; mountainPos++) {
			System.out.println(mountainPos + ". " + UnitTable.riderNames[this.byMountainPoints[mountainPos]] + " : " + this.riders[this.byMountainPoints[mountainPos]].mountainPoints);
		}
		System.out.println("\nClassement APois General");
		for (int overallMountainPos = 0; overallMountainPos < this.riders.length; overallMountainPos++) {
			if (this.chosenSlot == 0) {
				System.out.println(overallMountainPos + ". " + UnitTable.riderNames[this.prefs.overallMountainOrder[overallMountainPos]] + " : " + this.prefs.overallMountainPoints[this.prefs.overallMountainOrder[overallMountainPos]]);
			}
		}
}

public	final void updateRiders() {
		this.stageDone = false;
		for (int i = 0; i < this.riderCount; i++) {
			if ((this.riders[this.raceOrder[i]].distance < UnitTable.stageLengths[this.levelState.stageIndex])) {
				this.zoneIndex = this.levelState.terrainAt(this.riders[this.raceOrder[i]].terrainSegment);
				if (this.raceOrder[i] != this.prefs.playerRider[this.chosenSlot]) {
					// An AI rider only rolls for attacks and sprints when its target speed exactly
					// equals the zone speed. Otherwise it is nudged one step toward it.
					if (this.riders[this.raceOrder[i]].targetSpeed > this.riders[this.raceOrder[i]].zoneSpeeds[this.zoneIndex]) {
						this.lowerPace(this.raceOrder[i], 1);
					}
					 else if (this.riders[this.raceOrder[i]].targetSpeed < this.riders[this.raceOrder[i]].zoneSpeeds[this.zoneIndex]) {
						this.raisePace(this.raceOrder[i], 1);
					}
					 else {
						// Within 20000 units of the end, the attack chance rises from 1 in 30 to 1
						// in 10, with a fixed boost of 3.
						if ((UnitTable.stageLengths[this.levelState.stageIndex] - this.riders[this.raceOrder[i]].distance) < 200 * 100) {
							if (this.riders[this.raceOrder[i]].attacking) {
								if ((this.random.nextInt()) % 15 == 0) {
									this.riders[this.raceOrder[i]].attacking = false;
								}
								else {
									this.raisePace(this.raceOrder[i], 1);
								}
							}
							 else if ((this.random.nextInt()) % 10 == 0) {
								this.raisePace(this.raceOrder[i], 3);
								this.riders[this.raceOrder[i]].attacking = true;
							}
						}
						 else {
							if (this.riders[this.raceOrder[i]].attacking) {
								if ((this.random.nextInt()) % 15 == 0) {
									this.riders[this.raceOrder[i]].attacking = false;
								}
								else {
									this.raisePace(this.raceOrder[i], 1);
								}
							}
							 else if ((this.random.nextInt()) % 30 == 0) {
								// Math.abs of % 3 plus 1 gives a boost of 1..3.
								this.raisePace(this.raceOrder[i], Math.abs((this.random.nextInt()) % 3) + 1);
								this.riders[this.raceOrder[i]].attacking = true;
							}
							if (this.riders[this.raceOrder[i]].easingOff) {
								if ((this.random.nextInt()) % 10 == 0) {
									this.riders[this.raceOrder[i]].easingOff = false;
								}
								else {
									this.lowerPace(this.raceOrder[i], 1);
								}
							}
							 else if ((this.random.nextInt()) % 50 == 0) {
								this.lowerPace(this.raceOrder[i], Math.abs((this.random.nextInt()) % 3) + 1);
								this.riders[this.raceOrder[i]].easingOff = true;
							}
						}
						// The rider last in raceOrder gets an extra step each tick. The test uses
						// riders.length, not riderCount.
						if (i == this.riders.length - 1) {
							this.raisePace(this.raceOrder[i], 1);
						}
					}
				}
				 else {
					if (this.riders[this.raceOrder[i]].targetSpeed > this.riders[this.raceOrder[i]].zoneSpeeds[this.zoneIndex]) {
						this.lowerPace(this.prefs.playerRider[this.chosenSlot], 1);
					}
					 else if (this.riders[this.raceOrder[i]].targetSpeed < this.riders[this.raceOrder[i]].zoneSpeeds[this.zoneIndex]) {
						this.raisePace(this.prefs.playerRider[this.chosenSlot], 1);
					}
					this.updateEffort(this.prefs.playerRider[this.chosenSlot]);
					// Fires only when activeEvent is -1, so a checkpoint never overlaps a sprint,
					// climb or finish event. The animation's start minus 7 becomes the phase.
					if (((this.riders[this.prefs.playerRider[this.chosenSlot]].checkpoint < this.levelState.checkpoints.size()) && (this.riders[this.prefs.playerRider[this.chosenSlot]].distance > ((Animation)(this.levelState.checkpoints.elementAt(this.riders[this.prefs.playerRider[this.chosenSlot]].checkpoint))).threshold)) && this.activeEvent == -1) {
						this.activeEvent = ((Animation)(this.levelState.checkpoints.elementAt(this.riders[this.prefs.playerRider[this.chosenSlot]].checkpoint))).start - 7;
						this.eventCountdown = 200;
						System.out.println("TMP_cpt_time_indication V : " + this.eventCountdown);
						this.riders[this.prefs.playerRider[this.chosenSlot]].checkpoint++;
						this.laneEventMet = false;
						// Phases below 4 regroup the field. Below 2 they go into lanes 0 and 1,
						// otherwise into the last two lanes.
						if (this.activeEvent < 4) {
							for (int k = 0; k < this.riders.length; k++) {
								if (k != this.prefs.playerRider[this.chosenSlot]) {
									if (this.activeEvent < 2) {
										this.riders[k].lane = Math.abs((this.random.nextInt()) % 2);
									}
									 else {
										this.riders[k].lane = (this.laneCount - 2) + Math.abs((this.random.nextInt()) % 2);
									}
								}
							}
						}
					}
					// The pass check comes before the arming branch, so phase 4 is armed 500 units
					// before feedZoneStart*100. feedZoneDone is set once the player passes it, and the
					// !feedZoneDone test keeps it from re-arming.
					if (this.activeEvent == 4 && riders[this.prefs.playerRider[this.chosenSlot]].distance > UnitTable.feedZoneStart[this.levelState.stageIndex]*100){
						this.feedZoneDone=true;
						this.eventCountdown = 0;
						this.activeEvent = -1;
						System.out.println("TMP_cpt_time_indication R : " + this.eventCountdown);						
					}
					 else if (this.riders[this.prefs.playerRider[this.chosenSlot]].distance > (UnitTable.feedZoneStart[this.levelState.stageIndex]*100) - 500 && !this.feedZoneDone && this.activeEvent == -1) {
						this.activeEvent = 4;
						this.eventCountdown = 200;
						System.out.println("TMP_cpt_time_indication R : " + this.eventCountdown);
						playMusic(2);	
					}
					// A sprint is armed 2000 units before the point and paid out on passing.
					// Points go to whoever currently holds raceOrder[0..], so sprintBonus.length
					// must not exceed the field size.
					if ((this.sprintIndex < UnitTable.sprintTable[this.levelState.stageIndex][0]) && this.activeEvent == 5 && (this.riders[this.prefs.playerRider[this.chosenSlot]].distance > UnitTable.sprintTable[this.levelState.stageIndex][this.sprintIndex + 1] * 100)) {
						this.eventCountdown = 0;
						System.out.println("TMP_cpt_time_indication S : " + this.eventCountdown);
						for (int k = 0; k < UnitTable.sprintBonus.length; k++) {
							this.riders[this.raceOrder[k]].greenPoints += UnitTable.sprintBonus[k];
							if (this.chosenSlot == 0) {
								this.prefs.overallGreenPoints[this.raceOrder[k]] += UnitTable.sprintBonus[k];
							}
							if (this.raceOrder[k] == this.prefs.playerRider[this.chosenSlot]) {
								playMusic(1);	
							}
						}
						this.sprintIndex++;
					}
					 else if ((this.sprintIndex < UnitTable.sprintTable[this.levelState.stageIndex][0]) && this.riders[this.prefs.playerRider[this.chosenSlot]].distance > (UnitTable.sprintTable[this.levelState.stageIndex][this.sprintIndex + 1] * 100) - 2000 && this.activeEvent == -1) {
						this.activeEvent = 5;
						this.eventCountdown = 200;
						System.out.println("TMP_cpt_time_indication S : " + this.eventCountdown);
					}
					// climbTable rows hold a count, then (position, category) pairs. The category
					// is 1-based, so it indexes mountainTable at category - 1.
					if ((this.climbIndex < UnitTable.climbTable[this.levelState.stageIndex][0]) && activeEvent == 8
							&& this.riders[this.prefs.playerRider[this.chosenSlot]].distance > UnitTable.climbTable[this.levelState.stageIndex][(2 * this.climbIndex) + 1] * 100) {
									System.out.println("Passage du sommet "+this.climbIndex+" de catégorie "+UnitTable.climbTable[this.levelState.stageIndex][(2 * this.climbIndex) + 2]);
								this.eventCountdown = 0;
								for (int k = 0; k < UnitTable.mountainTable[(UnitTable.climbTable[this.levelState.stageIndex][(2 * this.climbIndex) + 2]) - 1][0]; k++) {
											System.out.println("TDFUnits.PTS_MAILLOT_POIS_CATEGORIE[TDFUnits.ETAPES_COLS["+this.levelState.stageIndex+"]["+(2 * this.climbIndex+2)+"]-1]["+k+"+1]");
										this.riders[this.raceOrder[k]].mountainPoints += UnitTable.mountainTable[(UnitTable.climbTable[this.levelState.stageIndex][(2 * this.climbIndex) + 2]) - 1][k + 1];
									if (this.chosenSlot == 0) {
												this.prefs.overallMountainPoints[this.raceOrder[k]] += UnitTable.mountainTable[(UnitTable.climbTable[this.levelState.stageIndex][(2 * this.climbIndex) + 2]) - 1][k + 1];
										}
									if (this.raceOrder[k] == this.prefs.playerRider[this.chosenSlot]) {
										playMusic(1);	
										}
										}
								this.climbIndex++;
								}
					else if ((this.climbIndex < UnitTable.climbTable[this.levelState.stageIndex][0]) && this.riders[this.prefs.playerRider[this.chosenSlot]].distance > (UnitTable.climbTable[this.levelState.stageIndex][(2 * this.climbIndex) + 1] * 100) - 2000 && this.activeEvent == -1) {
								this.activeEvent = 8;
								this.eventCountdown = 200;
								System.out.println("TMP_cpt_time_indication M : " + this.eventCountdown);
						}
					if (this.riders[this.prefs.playerRider[this.chosenSlot]].ridingPosture == -1) {
								if (this.riders[this.prefs.playerRider[this.chosenSlot]].speed() > 0) {
									this.riders[this.prefs.playerRider[this.chosenSlot]].accelerate();
							}
						}
						// Game over when the second-to-last rider has finished and the player's
						// time exceeds it by more than 30 s.
						if(this.riders[this.raceOrder[this.riders.length-2]].finished && this.riders[this.prefs.playerRider[this.chosenSlot]].elapsedTime-this.riders[this.raceOrder[this.riders.length-2]].elapsedTime>30){
						System.out.println("gameover");
						this.animating = false;							
						this.loadTileSet(0, 29);
						}													
					}
				switch (this.zoneIndex) {
					case 0: 
					case 1: 
						if (this.riders[this.raceOrder[i]].isFresh() || this.riders[this.raceOrder[i]].isTired()) {
							this.riders[this.raceOrder[i]].accelerate();
						}
						break;
					case 4: 
						if (this.riders[this.raceOrder[i]].isFresh() || this.riders[this.raceOrder[i]].isTired()) {
							this.riders[this.raceOrder[i]].accelerate();
						}
						break;
					case 2: 
					case 3: 
						if (!this.riders[this.raceOrder[i]].isFresh()) {
							this.riders[this.raceOrder[i]].coast();
						}
						break;
					case 5: 
					case 6: 
						if (this.riders[this.raceOrder[i]].speed() > this.riders[this.raceOrder[i]].zoneSpeeds[this.zoneIndex]) {
							if (this.riders[this.raceOrder[i]].isFresh() || this.riders[this.raceOrder[i]].isTired()) {
								this.riders[this.raceOrder[i]].accelerate();
							}
						}
						 else this.riders[this.raceOrder[i]].slowDown();
						break;
				}
				// The leader has nobody to draft, and mode 0 stages skip drafting entirely.
				if (i > 0 && UnitTable.stageMode[this.levelState.stageIndex] != 0) {
					this.applySlipstream(i);
				}
				if (this.riders[this.raceOrder[i]].ridingPosture != -1) {
					this.riders[this.raceOrder[i]].tick();
				}
				// Every active rider shares one clock in whole seconds. Times only diverge once a
				// rider is done and stops being updated here.
				this.riders[this.raceOrder[i]].elapsedTime = this.elapsedMillis / 1000;
				// While the leader has not reached distance 0, the clock keeps restarting, so
				// timing starts when the leader crosses the line.
				if (this.riders[this.raceOrder[0]].distance < 0) {
					this.startMillis = System.currentTimeMillis();
				}
			}
			 else {
				this.riders[this.raceOrder[i]].finished = true;
				// Finished riders slow down beyond 1500 units past the end and stop beyond 2000.
				// The stage ends only when the player passes 1500.
				if (this.riders[this.raceOrder[i]].distance > (UnitTable.stageLengths[this.levelState.stageIndex] + 2000)) {
					this.riders[this.raceOrder[i]].stopRider();
				}
				 else if (this.riders[this.raceOrder[i]].distance > (UnitTable.stageLengths[this.levelState.stageIndex] + 1500)) {
					this.riders[this.raceOrder[i]].slowDown();
				}
				if (this.riders[this.raceOrder[i]].ridingPosture != -1) {
					this.riders[this.raceOrder[i]].tick();
				}
				if (this.riders[this.prefs.playerRider[this.chosenSlot]].distance > ((UnitTable.stageLengths[this.levelState.stageIndex] + 1500))) {
				System.out.println("étape terminée");
	this.animating = false;				
	this.stageDone = true;
				}
			}
			while (this.riders[this.raceOrder[i]].distance > this.levelState.terrainEnd(this.riders[this.raceOrder[i]].terrainSegment)) {
				// A while rather than an if, so a rider that crossed several checkpoint boundaries
				// in one tick ends up in the correct segment.
				this.riders[this.raceOrder[i]].terrainSegment++;
			}
		}
		// Lane changes run after every rider has moved. Index 0 never calls moveRiderBehind,
		// because that method reads position - 1.
		for (int j = 0; j < this.riderCount; j++) {
			if (this.raceOrder[j] != this.prefs.playerRider[this.chosenSlot]) {
				if (this.riders[this.raceOrder[j]].boxedIn) {
					this.moveRiderAside(j);
				}
				 else if (j > 0) {
					if (Math.abs((this.random.nextInt()) % 20) == 0) {
						this.moveRiderBehind(j);
					}
				}
			}
		}
		// stageDone may be set inside the loop, but rankings are printed only once, after all
		// riders are updated.
		if (this.stageDone) {
			this.scoreStage();
			this.savePrefs();
			this.finished = true;
			this.loadTileSet(0, 21);
		}
	}

	// Lets the rider at the given rank draft behind any rider ahead in the same lane.
public	final void applySlipstream(int position) {
		// The flags are cleared for each rider checked, but the method returns at the first
		// same-lane rider within reach.
		for (int ahead = 0; ahead < position; ahead++) {
			this.riders[this.raceOrder[position]].boxedIn = false;
			this.riders[this.raceOrder[position]].drafting = false;
			if (this.riders[this.raceOrder[ahead]].lane == this.riders[this.raceOrder[position]].lane) {
				// Within own speed plus 20 units of a rider ahead in the same lane counts as
				// drafting. A faster follower has its target speed capped to the leader's.
				if (this.riders[this.raceOrder[position]].distance + this.riders[this.raceOrder[position]].speed() + 20L >= this.riders[this.raceOrder[ahead]].distance) {
					this.riders[this.raceOrder[position]].drafting = true;
					if (this.riders[this.raceOrder[position]].speed() > this.riders[this.raceOrder[ahead]].speed()) {
						this.riders[this.raceOrder[position]].speedStep = (this.riders[this.raceOrder[ahead]].speed() - this.riders[this.raceOrder[position]].targetSpeed) / 25;
						this.riders[this.raceOrder[position]].targetSpeed = this.riders[this.raceOrder[ahead]].speed();
						// A capped rider is marked boxedIn 1 time in 10, or always when more than 5
						// faster. Boxed-in riders are moved aside in updateRiders.
						if (Math.abs(this.random.nextInt() % 10) == 0 || this.riders[this.raceOrder[position]].speed() > this.riders[this.raceOrder[ahead]].speed() + 5) {
							this.riders[this.raceOrder[position]].boxedIn = true;
						}
						this.riders[this.raceOrder[position]].drafting = true;
					}
					return;
				}
				// Only the player, within 40 units but not 20, arms phase 6 with a short eventCountdown
				// of 5.
				if (this.activeEvent == -1 && this.raceOrder[position] == this.prefs.playerRider[this.chosenSlot]
						&& this.riders[this.raceOrder[position]].distance + this.riders[this.raceOrder[position]].speed() + 40L >= this.riders[this.raceOrder[ahead]].distance) {
					this.activeEvent = 6;
					this.eventCountdown = 5;
				}
			}
		}
	}

public	final void moveLaneLeft() {
		if (this.riders[this.prefs.playerRider[this.chosenSlot]].lane > 0) {
			if (UnitTable.stageMode[this.levelState.stageIndex] != 0) {
				for (int i = 0; i < this.riders.length; i++) {
					// In mode 0 stages, lanes are never blocked. Otherwise any rider within 20
					// units in the target lane blocks the move.
					if (this.riders[i].lane == this.riders[this.prefs.playerRider[this.chosenSlot]].lane - 1 && Math.abs(this.riders[i].distance - this.riders[this.prefs.playerRider[this.chosenSlot]].distance) <= 20L) {
						return;
					}
				}
			}
			this.riders[this.prefs.playerRider[this.chosenSlot]].lane--;
		}
	}

public	final void moveLaneRight() {
		if (this.riders[this.prefs.playerRider[this.chosenSlot]].lane < this.laneCount - 1) {
			if (UnitTable.stageMode[this.levelState.stageIndex] != 0) {
				for (int i = 0; i < this.riders.length; i++) {
					if (this.riders[i].lane == this.riders[this.prefs.playerRider[this.chosenSlot]].lane + 1 && Math.abs(this.riders[i].distance - this.riders[this.prefs.playerRider[this.chosenSlot]].distance) <= 20L) {
						return;
					}
				}
			}
			this.riders[this.prefs.playerRider[this.chosenSlot]].lane++;
		}
	}

/**
 * position is an index into raceOrder. An adjacent lane counts as taken if any other rider in it
 * is within 20 units.
 */
public	final void moveRiderAside(int position) {
		this.nextLaneFree = true;
		this.previousLaneFree = true;
		for (int other = 0; other < this.riders.length; other++) {
			if (other != position && Math.abs(this.riders[this.raceOrder[other]].distance - this.riders[this.raceOrder[position]].distance) <= 20L) {
				if (this.riders[this.raceOrder[other]].lane == this.riders[this.raceOrder[position]].lane - 1) {
					this.previousLaneFree = false;
				}
				if (this.riders[this.raceOrder[other]].lane == this.riders[this.raceOrder[position]].lane + 1) {
					this.nextLaneFree = false;
				}
			}
		}
		Rider rider;
		int newLane;
		// Lanes up to laneCount / 2 prefer moving up and fall back to down, while higher lanes
		// prefer down. With 5 lanes, lanes 0 to 2 prefer up.
		if (this.riders[this.raceOrder[position]].lane <= this.laneCount / 2) {
			if (!this.nextLaneFree || this.riders[this.raceOrder[position]].lane >= this.laneCount - 1) {
				if (!this.previousLaneFree || this.riders[this.raceOrder[position]].lane <= 0) {
					return;
				}
				rider = this.riders[this.raceOrder[position]];
				newLane = rider.lane - 1;
			}
			 else {
				rider = this.riders[this.raceOrder[position]];
				newLane = rider.lane + 1;
			}
		}
		 else if (this.previousLaneFree && this.riders[this.raceOrder[position]].lane > 0) {
			rider = this.riders[this.raceOrder[position]];
			newLane = rider.lane - 1;
		}
		 else {
			if (!this.nextLaneFree || this.riders[this.raceOrder[position]].lane >= this.laneCount - 1) {
				return;
			}
			rider = this.riders[this.raceOrder[position]];
			newLane = rider.lane + 1;
		}
		rider.lane = newLane;
	}

/**
 * Shifts the rider one lane toward the lane of the rider just ahead, if that lane is free. Riders
 * already level with that lane stay put, and position must be at least 1.
 */
public	final void moveRiderBehind(int position) {
		this.nextLaneFree = true;
		this.previousLaneFree = true;
		for (int other = 0; other < this.riders.length; other++) {
			if (other != position && Math.abs(this.riders[this.raceOrder[other]].distance - this.riders[this.raceOrder[position]].distance) <= 20L) {
				if (this.riders[this.raceOrder[other]].lane == this.riders[this.raceOrder[position]].lane - 1) {
					this.previousLaneFree = false;
				}
				if (this.riders[this.raceOrder[other]].lane == this.riders[this.raceOrder[position]].lane + 1) {
					this.nextLaneFree = false;
				}
			}
		}
		Rider rider;
		int newLane;
		if (this.riders[this.raceOrder[position]].lane < this.riders[this.raceOrder[position - 1]].lane) {
			if (!this.nextLaneFree) {
				return;
			}
			rider = this.riders[this.raceOrder[position]];
			newLane = rider.lane + 1;
		}
		 else {
			if (this.riders[this.raceOrder[position]].lane <= this.riders[this.raceOrder[position - 1]].lane || !this.previousLaneFree) {
				return;
			}
			rider = this.riders[this.raceOrder[position]];
			newLane = rider.lane - 1;
		}
		rider.lane = newLane;
	}

   // Places every rider relative to the player's rider and eases its lane position toward the target.
   public final void updateUnitPositions() {
        // Any exception here ends the whole update for this call without a trace. Riders after the
        // failing one keep their old positions, and the ranking, difficulty and animation counter
        // below are skipped for that call.
        try {
            for (int i = 0; i < riderCount; i++) {

                if (i != prefs.playerRider[chosenSlot]) {
                    // -2 stays for riders outside every band and outside the trailing window
                    // below.
                    riders[i].sizeLevel = -2;
                    // Offset is the distance ahead of the player's rider. Only riders from 0 up to
                    // depthDistances[lastSlot - 1] ahead get a band. With lastSlot at 0 that index is
                    // -1, and the throw ends this call's update.
                    riders[i].offset = (int) (riders[i].distance - riders[prefs.playerRider[chosenSlot]].distance);

                    if ((riders[i].offset >= 0) && (riders[i].offset < depthDistances[lastSlot - 1])) {

                        for (int band = 0; band < depthCount; band++) {

                            if (riders[i].offset < depthDistances[band]) {

                                riders[i].sizeLevel = band;

                                if (band == 0) {
                                    // Band 0 maps offsets 0..depthDistances[0] onto slots
                                    // 0..bandOffsets[0]. Offset 50 of 100 with bandOffsets[0] of 6
                                    // gives slot 3.
                                    riders[i].row = (riders[i].offset * bandOffsets[band])
                                            / depthDistances[band];
                                } else {
                                    // Linear interpolation between the previous band's end slot
                                    // and this band's end slot. Example: depthDistances {100, 300},
                                    // bandOffsets {4, 10}, depthSteps[1] = 200 and offset 200
                                    // give slot 4 + (100 * 6) / 200 = 7.
                                    riders[i].row = bandOffsets[band - 1]
                                            + ((riders[i].offset - depthDistances[(band - 1)])
                                                    * (bandOffsets[band] - bandOffsets[(band - 1)]))
                                                            / depthSteps[band];
                                }

                                // xPos -1 means not yet placed, so the rider snaps straight to its
                                // lane instead of sliding in.
                                if (riders[i].xPos == -1) {
                                    // Lanes are centred in the row. A column of 100, cells of 20
                                    // and 3 lanes leave a left margin of 20, so lane 2 sits at 60.
                                    riders[i].xPos = (rowWidths[riders[i].row]
                                            - (riderWidths[riders[i].sizeLevel] * laneCount)) / 2
                                                    + (riderWidths[riders[i].sizeLevel] * riders[i].lane);
                                } else {
                                    targetPos = (rowWidths[riders[i].row]
                                            - (riderWidths[riders[i].sizeLevel] * laneCount)) / 2
                                                    + (riderWidths[riders[i].sizeLevel] * riders[i].lane);

                                    if ((targetPos - riders[i].xPos) > 0) {

                                        // Steps jerseyWidth / moveDivisor per call, and the check
                                        // below stops the step from passing the target. With a
                                        // cell narrower than moveDivisor the step is 0 and the
                                        // rider stays put.
                                        riders[i].xPos += riderWidths[riders[i].sizeLevel] / moveDivisor;

                                        if ((targetPos - riders[i].xPos) < 0) {
                                            riders[i].xPos = targetPos;
                                        }
                                    } else if ((targetPos - riders[i].xPos) < 0) {

                                        riders[i].xPos -= riderWidths[riders[i].sizeLevel] / moveDivisor;

                                        if ((targetPos - riders[i].xPos) > 0) {
                                            riders[i].xPos = targetPos;
                                        }
                                    }

                                    // Keeps the rider's right edge inside its row.
                                    if (riders[i].xPos > (rowWidths[riders[i].row]
                                            - riderWidths[riders[i].sizeLevel])) {
                                        riders[i].xPos = rowWidths[riders[i].row]
                                                - riderWidths[riders[i].sizeLevel];
                                    }
                                }

                                // stop at the first band that holds this rider
                                band = depthCount;
                            }

                        }

                    } else if ((riders[i].offset < 0)
                            && ((-riders[i].offset) < (depthSteps[0] * 2))) {

                        // State -1 marks riders behind the player by less than two band-0 segment
                        // lengths. Anyone farther keeps -2.
                        riders[i].sizeLevel = -1;
                        // Riders just behind get a negative slot. Their lane is therefore computed
                        // from row 0's width and cell size rather than by indexing with the slot.
                        riders[i].row = (riders[i].offset * bandOffsets[0]) / depthDistances[0];

                        if (riders[i].xPos == -1) {
                            riders[i].xPos = ((rowWidths[0] - (riderWidths[0] * laneCount)) / 2)
                                    + (riderWidths[0] * riders[i].lane);
                        } else {
                            targetPos = ((rowWidths[0]
                                    - (riderWidths[0] * laneCount)) / 2) + (riderWidths[0] * riders[i].lane);

                            if ((targetPos - riders[i].xPos) > 0) {

                                riders[i].xPos += riderWidths[0] / moveDivisor;

                                if ((targetPos - riders[i].xPos) < 0) {
                                    riders[i].xPos = targetPos;
                                }

                            } else if ((targetPos - riders[i].xPos) < 0) {
                                riders[i].xPos -= riderWidths[0] / moveDivisor;

                                if ((targetPos - riders[i].xPos) > 0) {
                                    riders[i].xPos = targetPos;
                                }

                            }
                        }

                    }

                } else if (riders[prefs.playerRider[chosenSlot]].xPos == -1) {
                    // The player's rider always uses row 0's width and cell size.
                    riders[prefs.playerRider[chosenSlot]].xPos
                            = ((rowWidths[0] - (riderWidths[0] * laneCount)) / 2)
                            + (riderWidths[0] * riders[prefs.playerRider[chosenSlot]].lane);
                } else {
                    targetPos
                            = ((rowWidths[0] - (riderWidths[0] * laneCount)) / 2)
                            + (riderWidths[0] * riders[prefs.playerRider[chosenSlot]].lane);

                    if ((targetPos - riders[prefs.playerRider[chosenSlot]].xPos) > 0) {

                        riders[prefs.playerRider[chosenSlot]].xPos
                                += (riderWidths[0] / moveDivisor);

                        if ((targetPos - riders[prefs.playerRider[chosenSlot]].xPos) < 0) {
                            riders[prefs.playerRider[chosenSlot]].xPos = targetPos;
                        }

                    } else if ((targetPos - riders[prefs.playerRider[chosenSlot]].xPos) < 0) {

                        riders[prefs.playerRider[chosenSlot]].xPos
                                -= (riderWidths[0] / moveDivisor);

                        if ((targetPos - riders[prefs.playerRider[chosenSlot]].xPos) > 0) {
                            riders[prefs.playerRider[chosenSlot]].xPos = targetPos;
                        }

                    }
                }

            }

            // Ranking stops once the player's rider has finished, so the final order stays fixed.
            if (!riders[prefs.playerRider[chosenSlot]].finished) {
                rankUnitsByDistance();
            }

            // rankTrend becomes 1 when the rank number rose since the previous call and 0 when it fell.
            // It stays unchanged when the rank is equal.
            if (lastTarget < riders[prefs.playerRider[chosenSlot]].rank) {
                rankTrend = 1;
            } else if (lastTarget > riders[prefs.playerRider[chosenSlot]].rank) {
                rankTrend = 0;
            }

            lastTarget = riders[prefs.playerRider[chosenSlot]].rank;

            if (animFrame2 > 0) {
                animFrame2--;
            } else {
                // Counts down and wraps, so one cycle lasts markerFrameCount * 4 calls; markerFrameCount 3
                // gives values 11 down to 0.
                animFrame2 = (markerFrameCount * 4) - 1;
            }
        } catch (Exception e) {
        }
    }

    // Lays out the visible road bands and triggers scripted or random events ahead of the player.
    public final void layoutRoad() {

        for (int i = 0; i < depthCount; i++) {

            // Band i looks depthDistances[i] ahead of the player. Its cursor only ever moves forward,
            // so a drop in the player's distance leaves it on the later segment.
            while ((riders[prefs.playerRider[chosenSlot]].distance + depthDistances[i])
                    > levelState.bendEnd(bendCursors[i])) {
                bendCursors[i]++;
            }

            bandBendActions[i] = levelState.actionOf(bendCursors[i]);
        }

        // Cooldown resets only when band 0's action matches the current phase: 7 with phase 0, 8
        // with 1, 9 with 2, 10 with 3.
        if ((bandBendActions[0] == 8) && (activeEvent == 1)) {
            eventCountdown = 0;
        } else if ((bandBendActions[0] == 7) && (activeEvent == 0)) {
            eventCountdown = 0;
        } else if ((bandBendActions[0] == 10) && (activeEvent == 3)) {
            eventCountdown = 0;
        } else if ((bandBendActions[0] == 9) && (activeEvent == 2)) {
            eventCountdown = 0;
        }

        for (int i = 0; i < depthCount; i++) {

            while ((riders[prefs.playerRider[chosenSlot]].distance + depthDistances[i])
                    > levelState.terrainEnd(terrainCursors[i])) {
                terrainCursors[i]++;
            }

            bandTerrains[i] = levelState.terrainAt(terrainCursors[i]);
            modeState[i] = levelState.modeOf(terrainCursors[i]);
        }

        totalSlots = 0;
        bandOffsets = new int[depthCount];

        for (int i = 0; i < depthCount; i++) {

            // When band 0 is category 2, bands of category 0 take no slots and get offset 0. The
            // placement loop below skips exactly these bands, so placedCount ends equal to
            // totalSlots. Example: heights 3, 4, 2 give offsets 3, 7, 9 and totalSlots 9.
            if ((UnitTable.categories[bandTerrains[0]] == 2)
                    && (UnitTable.categories[bandTerrains[i]] == 0)) {
                bandOffsets[i] = 0;
            } else {
                totalSlots += depthSizeTable[UnitTable.categories[bandTerrains[i]]][i];
                bandOffsets[i] = totalSlots;
            }
        }

        if ((bandTerrains[0] == 3) || (bandTerrains[0] == 2)) {
            availableHeight = (2 * screenHeight) / 3;
        } else if ((bandTerrains[0] == 0) || (bandTerrains[0] == 1)) {
            availableHeight = (3 * screenHeight) / 5;
        } else {
            availableHeight = screenHeight / 2;
        }

        // This uses roadScrollStep from the previous call, because it is recomputed only further
        // down.
        if (scrollOffset > 0) {
            scrollOffset -= roadScrollStep;
        } else {
            scrollOffset += borderSpacing;
        }

        borderXs.removeAllElements();
        borderYs.removeAllElements();
        borderBands.removeAllElements();
        borderTypes.removeAllElements();
        // At least 1 for a non-negative distance; 44 gives 44 / 15 + 1 = 3 + 1 = 4.
        roadScrollStep = riders[prefs.playerRider[chosenSlot]].speed() / 15 + 1;
        // Reallocated on every call at totalSlots and filled from index 0 by the placement loop.
        rowLeftX = new int[totalSlots];
        rowWidths = new int[totalSlots];
        rowBands = new int[totalSlots];
        unitSpacings = new int[totalSlots];
        placedCount = 0;
        nextX = startX;
        nextY = roadWidth;
        lastSlot = 0;

        for (int bandIndex = 0; bandIndex < depthCount; bandIndex++) {

            for (int unitIndex = 0;
                    unitIndex < depthSizeTable[UnitTable.categories[bandTerrains[bandIndex]]][bandIndex];
                    unitIndex++) {

                // Same skip rule as the bandOffsets loop above. Changing one without the other
                // lets placedCount run past the arrays sized by totalSlots.
                if ((UnitTable.categories[bandTerrains[0]] != 2)
                        || (UnitTable.categories[bandTerrains[bandIndex]] != 0)) {

                    // Ends as one past the last band that placed a unit. updateUnitPositions uses
                    // it to bound which riders get a band.
                    lastSlot = bandIndex + 1;
                    unitSpacings[placedCount] = rowInsets[UnitTable.categories[bandTerrains[bandIndex]]];

                    // The direction is divided by the band height before multiplying, so per-unit
                    // drift is truncated. Direction 7 over height 3 drifts 2 per unit, and any
                    // direction smaller than the height drifts 0.
                    unitXTemp = nextX + (unitIndex * unitSpacings[placedCount]) + ((UnitTable.directions[bandBendActions[bandIndex]] / depthSizeTable[UnitTable.categories[bandTerrains[bandIndex]]][bandIndex])
                            * unitIndex);
                    rowLeftX[placedCount] = unitXTemp;
                    // Each unit sits 2 * spacing above the previous one, since nextY falls by that
                    // amount after each unit.
                    rowWidths[placedCount] = nextY - (2 * unitSpacings[placedCount]);
                    rowBands[placedCount] = bandIndex;

                    // Only every borderSpacing-th slot gets a sprite, phase-shifted by
                    // scrollOffset. With borderSpacing 4 and scrollOffset 2, slots 2, 6 and 10
                    // get one. Java's % keeps the sign of the left side, but a zero remainder
                    // still matches. A borderSpacing of 0 throws here.
                    if (((-scrollOffset) + (placedCount)) % borderSpacing == 0) {
                        addBorder(rowLeftX[placedCount], placedCount, rowWidths[placedCount], bandIndex, modeState[bandIndex]);
                    }

                    nextY -= (2 * unitSpacings[placedCount]);
                    placedCount++;
                }
            }

            // The last band has no successor, so bandBendActions[bandIndex + 1] is read only for
            // earlier bands. If a band placed no unit, unitXTemp still holds the previous band's
            // value.
            if (bandIndex < (depthCount - 1)) {

                // The next band starts 0, 1 or 2 unit sizes to the right of the last unit,
                // depending on the turn directions of this band and the next.
                if (UnitTable.directions[bandBendActions[bandIndex + 1]] < 0) {

                    if (UnitTable.directions[bandBendActions[bandIndex]] < 0) {
                        nextX = unitXTemp;
                    } else if (UnitTable.directions[bandBendActions[bandIndex]] == 0) {
                        nextX = unitXTemp;
                    } else if (UnitTable.directions[bandBendActions[bandIndex]] > 0) {
                        nextX = unitXTemp + rowInsets[UnitTable.categories[bandTerrains[bandIndex]]];
                    }
                } else if (UnitTable.directions[bandBendActions[bandIndex + 1]] > 0) {

                    if (UnitTable.directions[bandBendActions[bandIndex]] < 0) {
                        nextX = unitXTemp;
                    } else if (UnitTable.directions[bandBendActions[bandIndex]] > 0) {
                        nextX = unitXTemp + (2 * rowInsets[UnitTable.categories[bandTerrains[bandIndex]]]);
                    } else {
                        nextX = unitXTemp;
                    }
                } else {

                    if (UnitTable.directions[bandBendActions[bandIndex]] < 0) {
                        nextX = unitXTemp;
                    } else if (UnitTable.directions[bandBendActions[bandIndex]] > 0) {
                        nextX = unitXTemp + (2 * rowInsets[UnitTable.categories[bandTerrains[bandIndex]]]);
                    } else {
                        nextX = unitXTemp + rowInsets[UnitTable.categories[bandTerrains[bandIndex]]];
                    }
                }
            }

        }

        // scripted events come first; random spawns only when none of them fires
        if (((riders[prefs.playerRider[chosenSlot]].distance + depthDistances[depthCount - 2]) < 0)
                && ((riders[prefs.playerRider[chosenSlot]].distance + depthDistances[depthCount - 1]) > 0)
                && (!startBannerShown)) {
            // Fires once, when distance 0 falls inside the farthest band's window between the last
            // two depthDistances. This needs depthCount of at least 2.
            addEffect(0, bandOffsets[depthCount - 1], 0, 0);
            startBannerShown = true;
            playMusic(2);
        } else if (((riders[prefs.playerRider[chosenSlot]].distance + depthDistances[depthCount - 2]) < UnitTable.stageLengths[levelState.stageIndex])
                && ((riders[prefs.playerRider[chosenSlot]].distance + depthDistances[depthCount - 1]) > UnitTable.stageLengths[levelState.stageIndex])
                && (!finishBannerShown)) {
            addEffect(17, bandOffsets[depthCount - 1], 0, 0);
            finishBannerShown = true;
            playMusic(2);
        } else if ((sprintIndex < UnitTable.sprintTable[levelState.stageIndex][0])
                && ((riders[prefs.playerRider[chosenSlot]].distance + depthDistances[depthCount - 2]) < (UnitTable.sprintTable[levelState.stageIndex][(sprintIndex + 1)] * 100))
                && ((riders[prefs.playerRider[chosenSlot]].distance + depthDistances[depthCount - 1]) > (UnitTable.sprintTable[levelState.stageIndex][(sprintIndex + 1)] * 100))
                && (!sprintBannerShown)) {
            // UnitTable.sprintTable[stage][0] is the count, and the positions follow from index 1 in units
            // of 100 distance.
            addEffect(21, bandOffsets[depthCount - 1], 0, 0);
            sprintBannerShown = true;
        } else if ((climbIndex < UnitTable.climbTable[levelState.stageIndex][0])
                && ((riders[prefs.playerRider[chosenSlot]].distance + depthDistances[depthCount - 2]) < (UnitTable.climbTable[levelState.stageIndex][(2 * climbIndex) + 1] * 100))
                && ((riders[prefs.playerRider[chosenSlot]].distance + depthDistances[depthCount - 1]) > (UnitTable.climbTable[levelState.stageIndex][(2 * climbIndex) + 1] * 100))
                && (!climbBannerShown)) {
            // UnitTable.climbTable is read in pairs: the position for entry n sits at index 2n + 1, again in
            // units of 100.
            addEffect(22, bandOffsets[depthCount - 1], 0, 0);
            climbBannerShown = true;
        } else if ((modeState[depthCount - 1] == 0) || (modeState[depthCount - 1] == 3)) {

            // nextInt() % 30 lies in -29..29, and negative rolls match no branch, so about half
            // the calls spawn nothing. Mode 3 excludes effect 1 on rolls 0 and 1.
            randomRoll = random.nextInt() % 30;
            if ((randomRoll == 0) && (modeState[depthCount - 1] != 3)) {
                addEffect(1, bandOffsets[depthCount - 1], Math.abs(random.nextInt() % 30), 0);
            } else if ((randomRoll == 1)
                    && (modeState[depthCount - 1] != 3)) {
                addEffect(1, bandOffsets[depthCount - 1], Math.abs(random.nextInt() % 30), 1);
            } else if (randomRoll == 2) {
                addEffect(3, bandOffsets[depthCount - 1], Math.abs(random.nextInt() % 30), 0);
            } else if (randomRoll == 3) {
                addEffect(3, bandOffsets[depthCount - 1], Math.abs(random.nextInt() % 30), 1);
            } else if (randomRoll == 4) {
                addEffect(6, bandOffsets[depthCount - 1], Math.abs(random.nextInt() % 30), 0);
            } else if (randomRoll == 5) {
                addEffect(6, bandOffsets[depthCount - 1], Math.abs(random.nextInt() % 30), 1);
            } else if ((randomRoll == 6) || (randomRoll == 7)) {
                addEffect(7, bandOffsets[depthCount - 1], Math.abs(random.nextInt() % 30), 0);
            } else if ((randomRoll == 8) || (randomRoll == 9)) {
                addEffect(7, bandOffsets[depthCount - 1], Math.abs(random.nextInt() % 30), 1);
            } else if ((levelState.terrainAt(riders[prefs.playerRider[chosenSlot]].terrainSegment) == 3)
                    || (levelState.terrainAt(riders[prefs.playerRider[chosenSlot]].terrainSegment) == 2)) {
                // When the player's kind is 2 or 3, this branch takes every roll from 10 up, even
                // the ones that spawn nothing.
                if (randomRoll > 27) {
                    // Math.abs is applied after %, so the result stays below randomRange; a
                    // randomRange of 0 throws. Effect ids run from 9 to 8 + randomRange.
                    addEffect(9 + (Math.abs(random.nextInt() % randomRange)), bandOffsets[depthCount - 1], Math.abs(random.nextInt() % 5), 0);
                } else if (randomRoll > 25) {
                    addEffect(9 + (Math.abs(random.nextInt() % randomRange)), bandOffsets[depthCount - 1], Math.abs(random.nextInt() % 5), 1);
                }
            } else if ((levelState.terrainAt(riders[prefs.playerRider[chosenSlot]].terrainSegment) == 0)
                    || (levelState.terrainAt(riders[prefs.playerRider[chosenSlot]].terrainSegment) == 1)) {
                if ((randomRoll == 10) && (!cheerBannerShown)) {
                    addEffect(16, bandOffsets[depthCount - 1], 0, 0);
                    cheerBannerShown = true;
                }
            } else if (randomRoll == 11) {
                // Reached only when the player's kind is none of 0 to 3, because the two kind
                // branches above take every remaining roll.
                addEffect(20, bandOffsets[depthCount - 1], Math.abs(random.nextInt() % 30) + 20, 0);
            } else if (randomRoll == 12) {
                addEffect(20, bandOffsets[depthCount - 1], Math.abs(random.nextInt() % 30) + 20, 1);
            }

        } else if (modeState[depthCount - 1] == 1) {

            // The range is -99..99. Negative rolls and unlisted values spawn nothing.
            randomRoll = random.nextInt() % 100;

            if (randomRoll > 90) {
                addEffect(9 + (Math.abs(random.nextInt() % randomRange)),
                        bandOffsets[depthCount - 1], Math.abs(random.nextInt() % 5), 0);
            } else if (randomRoll > 80) {
                addEffect(9 + (Math.abs(random.nextInt() % randomRange)),
                        bandOffsets[depthCount - 1], Math.abs(random.nextInt() % 5), 1);
            } else if (randomRoll == 0) {
                addEffect(8, bandOffsets[depthCount - 1], 30, 0);
            } else if (randomRoll == 1) {
                addEffect(8, bandOffsets[depthCount - 1], 30, 1);
            } else if ((randomRoll == 3) && (!lightShown)) {
                addEffect(18, bandOffsets[depthCount - 1], 10, 1);
                lightShown = true;
            } else if (randomRoll == 6) {
                addEffect(19, bandOffsets[depthCount - 1], 10, 0);
            }
        } else if (modeState[depthCount - 1] == 2) {

            randomRoll = random.nextInt() % 100;

            if (randomRoll > 90) {
                addEffect(9 + (Math.abs(random.nextInt() % randomRange)),
                        bandOffsets[depthCount - 1], Math.abs(random.nextInt() % 5), 0);
            } else if (randomRoll > 60) {
                addEffect(5, bandOffsets[depthCount - 1], Math.abs(random.nextInt() % 5), 1);
            } else if (randomRoll == 0) {
                addEffect(8, bandOffsets[depthCount - 1], 30, 0);
            } else if (randomRoll == 1) {
                addEffect(8, bandOffsets[depthCount - 1], 30, 1);
            } else if ((randomRoll == 3) && (!lightShown)) {
                addEffect(18, bandOffsets[depthCount - 1], 10, 1);
                lightShown = true;
            } else if (randomRoll == 6) {
                addEffect(19, bandOffsets[depthCount - 1], 10, 0);
            } else if (randomRoll == 7) {
                addEffect(19, bandOffsets[depthCount - 1], 10, 1);
            }
        }

    }

	public final void updateMovement() {
		// In mode 3, the cursor column moves within the half of the columns chosen by leverSide.
		if (modeState[0] == 3) {
                if (leverSide == 0) {
                    if (leverFrame >= columnCount / 2) {
                        leverFrame = leverFrame == columnCount - 1 ? 0
                                : ((leverFrame == columnCount - 2) ? leverFrame + 1 : leverFrame);
                    } else {
                        leverFrame++;
                    }
                } else {
                    if (leverFrame >= columnCount - 1) {
                        leverFrame = leverFrame == columnCount / 2 - 1 ? 0
                                : ((leverFrame == columnCount / 2 - 2) ? leverFrame
                                        + 1 : leverFrame);
                    } else {
                        leverFrame ++;
                    }
                }
            }
		// Lane events only run once the eventCountdown has counted down to 0. activeEvent values outside
		// 0 to 3 do nothing.
		if (eventCountdown == 0) {
			if (activeEvent >= 0 && activeEvent < 4) {

				// a lane change is blocked at the edges of the road
				switch (activeEvent) {

				case 0:
					// A rider already at or beyond the side of the road the event pushes toward is
					// not penalized.
					if (riders[prefs.playerRider[chosenSlot]].lane <= 1) {
						laneEventMet = true;
					}
					break;
				case 1:
					if (riders[prefs.playerRider[chosenSlot]].lane == 0) {
						laneEventMet = true;
					}
					break;
				case 2:
					if (riders[prefs.playerRider[chosenSlot]].lane >= laneCount - 2) {
						laneEventMet = true;
					}
					break;
				case 3:
					if (riders[prefs.playerRider[chosenSlot]].lane == laneCount - 1) {
						laneEventMet = true;
					}
					break;
				}

				// The penalty and the forced lane shift only apply while laneEventMet is
				// false. The switch above can only set it to true, never clear it.
				if (!laneEventMet) {
					// The penalty is 15 * 25 = 375, that is 15 steps of the 25-unit energy scale
					// used by addEnergy and spendEnergy.
					riders[prefs.playerRider[chosenSlot]].energy = riders[prefs.playerRider[chosenSlot]].energy - 15 * 25;

					switch (activeEvent) {
						case 0:
						case 1:
						if (riders[prefs.playerRider[chosenSlot]].lane < laneCount - 1) {
							riders[prefs.playerRider[chosenSlot]].lane++;
						}
						break;
					case 2:
					case 3:
						if (riders[prefs.playerRider[chosenSlot]].lane > 0) {
							riders[prefs.playerRider[chosenSlot]].lane--;
						}
						break;
					}

					// Lanes are centred in the first column. With rowWidths[0] = 240,
					// riderWidths[0] = 30 and laneCount = 6, the margin is (240 - 180) / 2 = 30, so
					// lane 2 sits at x = 90.
					riders[prefs.playerRider[chosenSlot]].xPos = (rowWidths[0] - riderWidths[0]
							* laneCount)
							/ 2 + riderWidths[0] * riders[prefs.playerRider[chosenSlot]].lane;
				}

			}
			// The event is consumed once the eventCountdown has run out, whether or not a penalty was
			// applied.
			activeEvent = -1;
		} else {
			eventCountdown--;
		}

	}

	public final void scrollSky() {
		if (riders[prefs.playerRider[chosenSlot]].speed() > 0) {
			if (bandBendActions[bandBendActions.length - 1] == 4) {
				scrollX++;
			} else if (bandBendActions[bandBendActions.length - 1] == 5
					|| bandBendActions[bandBendActions.length - 1] == 7
					|| bandBendActions[bandBendActions.length - 1] == 6
					|| bandBendActions[bandBendActions.length - 1] == 8) {
				scrollX += 2;
			} else if (bandBendActions[bandBendActions.length - 1] == 1) {
				scrollX--;
			} else if (bandBendActions[bandBendActions.length - 1] == 2
					|| bandBendActions[bandBendActions.length - 1] == 9
					|| bandBendActions[bandBendActions.length - 1] == 3
					|| bandBendActions[bandBendActions.length - 1] == 10) {
				scrollX -= 2;
			}
			// Java's % keeps the sign of the dividend, so scrollX stays within (-width, width).
			// For example, -177 with width 176 becomes -1.
			scrollX = scrollX % images[1].getWidth();
		}

	}

	public final void countRoadRows() {
		totalWeight = 0;
		for (int i = 0; i < depthCount; i++) {

			// Bands whose kind is 0 are left out when the first entry's kind is 2. depthSizeTable is
			// indexed [kind][band].
			if (!(UnitTable.categories[bandTerrains[0]] == 2 && UnitTable.categories[bandTerrains[i]] == 0)) {
				totalWeight += depthSizeTable[UnitTable.categories[bandTerrains[i]]][i];
			}
		}

	}

	public final void initArrays() {
		bandBendActions = new int[depthSteps.length];
		bandTerrains = new int[depthSteps.length];
		bendCursors = new int[depthSteps.length];
		terrainCursors = new int[depthSteps.length];
		modeState = new int[depthSteps.length];
		borderXs = new Vector();
		borderYs = new Vector();
		borderBands = new Vector();
		borderTypes = new Vector();
		effects = new Vector();
		// Every bandTerrains entry is 0 from here on, so the band loop below reads the same kind for
		// every band.
		for (int i = 0; i < bandTerrains.length; i++) {
			bandTerrains[i] = 0;
			bandBendActions[i] = 0;
		}

		availableHeight = screenHeight - bottomMargin - bottomBarHeight;
		horizonY = availableHeight;

		totalSlots = 0;
		bandOffsets = new int[depthCount];
		// bandOffsets holds the running total of counted band heights, and excluded bands get 0.
		// Heights 3, 4 and 5 give offsets 3, 7 and 12, with totalSlots = 12.
		for (int i = 0; i < depthCount; i++) {
			if (!(UnitTable.categories[bandTerrains[0]] == 2 && UnitTable.categories[bandTerrains[i]] == 0)) {
				totalSlots += depthSizeTable[UnitTable.categories[bandTerrains[i]]][i];
				bandOffsets[i] = totalSlots;
			} else {
				bandOffsets[i] = 0;
			}

		}

		// totalSlots sizes the per-slot arrays, so the band loop above has to run first.
		rowLeftX = new int[totalSlots];

		rowWidths = new int[totalSlots];

		rowBands = new int[totalSlots];
		crankPhase = pedalSteps / 2;
		dragQuadrant = 0;
		lastDragQuadrant = 3;
		startBannerShown = false;
		finishBannerShown = false;

		sprintBannerShown = false;

		climbBannerShown = false;

		cheerBannerShown = false;

		rankTrend = 1;

		resetStageEvents();
	}

	/**
	 * With chosenSlot 0, an ongoing season keeps the stored standings and orders. A new season
	 * resets them to the identity order with zero total times. Any other slot only rebuilds the
	 * local arrays.
	 */
	public final void createRiders() {
		if (prefs.seasonInProgress && chosenSlot == 0) {
			riders = new Rider[riderCount];
			raceOrder = new int[riderCount];
			byGreenPoints = new int[riderCount];
			byMountainPoints = new int[riderCount];

			for (int i = 0; i < riderCount; i++) {
				riders[i] = new Rider(i);
			}
			// The handicaps stack. Difficulty 1 lowers stats 1 to 3 by one. Difficulty 2 lowers
			// stats 1 to 3 by two and stat 0 by one.
			if (prefs.difficulty[chosenSlot] > 0) {

				riders[prefs.playerRider[chosenSlot]].zoneSpeeds[1]--;
				riders[prefs.playerRider[chosenSlot]].zoneSpeeds[2]--;
				riders[prefs.playerRider[chosenSlot]].zoneSpeeds[3]--;
			}
			if (prefs.difficulty[chosenSlot] > 1) {
				riders[prefs.playerRider[chosenSlot]].zoneSpeeds[0]--;
				riders[prefs.playerRider[chosenSlot]].zoneSpeeds[1]--;
				riders[prefs.playerRider[chosenSlot]].zoneSpeeds[2]--;
				riders[prefs.playerRider[chosenSlot]].zoneSpeeds[3]--;
			}
			return;
		} else if (chosenSlot == 0) {

			riders = new Rider[riderCount];
			raceOrder = new int[riderCount];
			prefs.overallTimeOrder = new int[riderCount];

			byGreenPoints = new int[riderCount];
			prefs.overallGreenOrder = new int[riderCount];

			byMountainPoints = new int[riderCount];
			prefs.overallMountainOrder = new int[riderCount];

			prefs.playerRider[chosenSlot] = prefs.gridPosition[chosenSlot];

			prefs.overallTimes = new long[riderCount];

			prefs.timeLeader= new boolean[riderCount];

			prefs.greenLeader= new boolean[riderCount];

			prefs.mountainLeader= new boolean[riderCount];

			prefs.overallGreenPoints = new int[riderCount];
			prefs.overallMountainPoints = new int[riderCount];
			prefs.generalRank = new int[riderCount];

			for (int i = 0; i < riderCount; i++) {
				riders[i] = new Rider(i);

				prefs.overallTimes[i] = 0;

				prefs.overallTimeOrder[i] = i;
				prefs.overallMountainOrder[i] = i;
				prefs.overallGreenOrder[i] = i;

			}
			if (prefs.difficulty[chosenSlot] > 0) {
				riders[prefs.playerRider[chosenSlot]].zoneSpeeds[1]--;
				riders[prefs.playerRider[chosenSlot]].zoneSpeeds[2]--;
				riders[prefs.playerRider[chosenSlot]].zoneSpeeds[3]--;
			}
			if (prefs.difficulty[chosenSlot] > 1) {
				riders[prefs.playerRider[chosenSlot]].zoneSpeeds[0]--;
				riders[prefs.playerRider[chosenSlot]].zoneSpeeds[1]--;
				riders[prefs.playerRider[chosenSlot]].zoneSpeeds[2]--;
				riders[prefs.playerRider[chosenSlot]].zoneSpeeds[3]--;
			}
			return;
		}

		prefs.playerRider[chosenSlot] = prefs.gridPosition[chosenSlot];

		riders = new Rider[riderCount];
		raceOrder = new int[riderCount];

		byGreenPoints = new int[riderCount];

		byMountainPoints = new int[riderCount];

		for (int i = 0; i < riderCount; i++) {
			riders[i] = new Rider(i);
		}

		if (prefs.difficulty[chosenSlot] > 0) {
			riders[prefs.playerRider[chosenSlot]].zoneSpeeds[1]--;
			riders[prefs.playerRider[chosenSlot]].zoneSpeeds[2]--;
			riders[prefs.playerRider[chosenSlot]].zoneSpeeds[3]--;
		}
		if (prefs.difficulty[chosenSlot] > 1) {
			riders[prefs.playerRider[chosenSlot]].zoneSpeeds[0]--;
			riders[prefs.playerRider[chosenSlot]].zoneSpeeds[1]--;
			riders[prefs.playerRider[chosenSlot]].zoneSpeeds[2]--;
			riders[prefs.playerRider[chosenSlot]].zoneSpeeds[3]--;
		}

	}

	public final void lineUpRiders() {

		for (int i = 0; i < riderCount; i++) {

			if (chosenSlot == 0) {
				raceOrder[i] = prefs.overallTimeOrder[i];
				byGreenPoints[i] = prefs.overallGreenOrder[i];
				byMountainPoints[i] = prefs.overallMountainOrder[i];
			} else {
				raceOrder[i] = i;
			}

			// Riders are placed seven to a row, and the lane repeats every 7 positions in
			// raceOrder.
			riders[raceOrder[i]].lane = i % 7;
			riders[raceOrder[i]].xPos = -1;

			// Each row of seven starts 2000 behind a depthDistances entry, with rows taken from
			// depthDistances[2] down to depthDistances[0]. Positions from 21 on keep their current
			// distance.
			if (i >= 0 && i < 7) {
				riders[raceOrder[i]].distance = depthDistances[2] - 2000;
			}
			if (i >= 7 && i < 14) {
				riders[raceOrder[i]].distance = depthDistances[1] - 2000;
			}
			if (i >= 14 && i < 21) {
				riders[raceOrder[i]].distance = depthDistances[0] - 2000;
			}

			riders[i].targetSpeed = riders[i].zoneSpeeds[0];

			riders[i].elapsedTime = 0l;
			riders[i].finished = false;
			riders[i].energy = 0;
			riders[i].stamina = 100;

			riders[i].effort = 0;

			riders[i].startPos = i % 5;

			System.out.println("i : pos " + riders[i].startPos);
			riders[i].level = levelState;
			riders[i].attacking = false;

			riders[i].exhausted = false;

			riders[i].ticks = 0;

			riders[i].terrainSegment = 0;
			riders[i].ticks = 0;
			riders[i].lastUpdateDistance = 0;
			riders[i].bonus = 0;
			// Stats are reloaded from baseStats for the rider's type before the computer-rider
			// bonuses are added.
			for (int stat = 0; stat < riders[i].zoneSpeeds.length; stat++) {
				riders[i].zoneSpeeds[stat] = UnitTable.baseStats[riders[i].riderType][stat];
			}

			// computer riders get a bonus that depends on the stage profile
			if (i != prefs.playerRider[chosenSlot]) {

				if (UnitTable.stageMode[levelState.stageIndex] == 1) {
					if (riders[i].riderType == 2) {
						riders[i].zoneSpeeds[0] += 3;
					} else if (riders[i].riderType == 1) {
						riders[i].zoneSpeeds[0] += 2;
						riders[i].zoneSpeeds[1] += 1;
						riders[i].zoneSpeeds[4] += 1;

					}
				} else if (UnitTable.stageMode[levelState.stageIndex] == 0) {
					if (riders[i].riderType == 2) {
						riders[i].zoneSpeeds[0] += 1;
					} else if (riders[i].riderType == 1) {
						riders[i].zoneSpeeds[0] += 2;
						riders[i].zoneSpeeds[1] += 2;
						riders[i].zoneSpeeds[2] += 2;

					}
				} else if (UnitTable.stageMode[levelState.stageIndex] == 3) {
					if (riders[i].riderType == 0) {
						riders[i].zoneSpeeds[3] += 2;
						riders[i].zoneSpeeds[2] += 2;
						riders[i].zoneSpeeds[1] += 1;
					}
				} else if (UnitTable.stageMode[levelState.stageIndex] == 2) {
					if (riders[i].riderType == 0) {
						riders[i].zoneSpeeds[3] += 2;
						riders[i].zoneSpeeds[2] += 1;
					}

					if (riders[i].riderType == 2) {
						riders[i].zoneSpeeds[0] += 1;
						riders[i].zoneSpeeds[1] += 1;
						riders[i].zoneSpeeds[2] += 1;
						riders[i].zoneSpeeds[3] += 1;
					}
				}
			}
			riders[i].mountainPoints = 0;
			riders[i].greenPoints = 0;

		}

		// This takes the player's rank as it stands before any ranking pass runs on the new order.
		lastTarget = riders[prefs.playerRider[chosenSlot]].rank;
	}

	public final void resetStageEvents() {

		feedZoneDone = false;
		laneEventMet = true;
		sprintIndex = 0;
		climbIndex = 0;
	}

	public final void startAnimation() {
		animating = true;
		for (int i = 0; i < riderCount; i++) {
			riders[i].start();
		}
		countdownStartTime = System.currentTimeMillis();
	}

	public final void rankUnitsByDistance() {
		int gap = raceOrder.length;
		// This is a bubble sort by descending distance. Because the comparison is strict, equal
		// distances keep their order.
		while (gap > 1) {
			for (int i = 0; i < gap - 1; i++) {
				if (riders[raceOrder[i]].distance < riders[raceOrder[i + 1]].distance) {
					int temp = raceOrder[i];
					raceOrder[i] = raceOrder[i + 1];
					raceOrder[i + 1] = temp;
				}
			}
			gap--;
		}
		for (int i = 0; i < riderCount; i++) {
			// Finished riders keep the rank they already had.
			if (!riders[raceOrder[i]].finished) {
				riders[raceOrder[i]].rank = i + 1;
			}
		}
	}

	public final void rankUnitsByTime() {

		int gap = raceOrder.length;
		while (gap > 1) {
			for (int i = 0; i < gap - 1; i++) {
				// Earlier finish times go first. On equal times, the rider with the greater
				// distance goes first.
				if (riders[raceOrder[i]].elapsedTime > riders[raceOrder[i + 1]].elapsedTime
						|| (riders[raceOrder[i]].elapsedTime == riders[raceOrder[i + 1]].elapsedTime && riders[raceOrder[i]].distance < riders[raceOrder[i + 1]].distance)) {
					int temp = raceOrder[i];
					raceOrder[i] = raceOrder[i + 1];
					raceOrder[i + 1] = temp;
				}
			}
			gap--;
		}

		for (int i = 0; i < riderCount; i++) {
			riders[raceOrder[i]].rank = i + 1;
		}
	}

	public final void sortOverallByTime() {
		int gap = prefs.overallTimeOrder.length;
		while (gap > 1) {
			for (int i = 0; i < gap - 1; i++) {
				if (prefs.overallTimes[prefs.overallTimeOrder[i]] > prefs.overallTimes[prefs.overallTimeOrder[i + 1]]) {
					int temp = prefs.overallTimeOrder[i];
					prefs.overallTimeOrder[i] = prefs.overallTimeOrder[i + 1];
					prefs.overallTimeOrder[i + 1] = temp;
				}
			}
			gap--;
		}
	}

	public final void sortRecordsByTime() {
		// Only the first six entries of each difficulty row are sorted.
		int gap = TDFPref.RECORDS;
		while (gap > 1) {
			for (int i = 0; i < gap - 1; i++) {
				System.out.println(prefs.times[prefs.difficulty[0]][i] + ">" + prefs.times[prefs.difficulty[0]][i + 1]);
				if (prefs.times[prefs.difficulty[0]][i] > prefs.times[prefs.difficulty[0]][i + 1]) {
					// Times, recordRiders and recordNames are swapped together so the three rows
					// stay aligned by index.
					int temp = prefs.times[prefs.difficulty[0]][i];
					prefs.times[prefs.difficulty[0]][i] = prefs.times[prefs.difficulty[0]][i + 1];
					prefs.times[prefs.difficulty[0]][i + 1] = temp;

					temp = prefs.recordRiders[prefs.difficulty[0]][i];
					prefs.recordRiders[prefs.difficulty[0]][i] = prefs.recordRiders[prefs.difficulty[0]][i + 1];
					prefs.recordRiders[prefs.difficulty[0]][i + 1] = temp;

					String nameTemp = prefs.recordNames[prefs.difficulty[0]][i];
					prefs.recordNames[prefs.difficulty[0]][i] = prefs.recordNames[prefs.difficulty[0]][i + 1];
					prefs.recordNames[prefs.difficulty[0]][i + 1] = nameTemp;
				}
			}
			gap--;
		}
	}

	public final void sortByGreenPoints() {
		int gap = byGreenPoints.length;
		while (gap > 1) {
			for (int i = 0; i < gap - 1; i++) {
				if (riders[byGreenPoints[i]].greenPoints < riders[byGreenPoints[i + 1]].greenPoints) {
					int temp = byGreenPoints[i];
					byGreenPoints[i] = byGreenPoints[i + 1];
					byGreenPoints[i + 1] = temp;
				}
			}
			gap--;
		}
	}

	public final void sortOverallByGreenPoints() {
		int gap = prefs.overallGreenOrder.length;
		while (gap > 1) {
			for (int i = 0; i < gap - 1; i++) {
				if (prefs.overallGreenPoints[prefs.overallGreenOrder[i]] < prefs.overallGreenPoints[prefs.overallGreenOrder[i + 1]]) {
					int temp = prefs.overallGreenOrder[i];
					prefs.overallGreenOrder[i] = prefs.overallGreenOrder[i + 1];
					prefs.overallGreenOrder[i + 1] = temp;
				}
			}
			gap--;
		}
	}

	public final void sortByMountainPoints() {
		int gap = byMountainPoints.length;
		while (gap > 1) {
			for (int i = 0; i < gap - 1; i++) {
				if (riders[byMountainPoints[i]].mountainPoints < riders[byMountainPoints[i + 1]].mountainPoints) {
					int temp = byMountainPoints[i];
					byMountainPoints[i] = byMountainPoints[i + 1];
					byMountainPoints[i + 1] = temp;
				}
			}
			gap--;
		}
	}

	public final void sortOverallByMountainPoints() {
		int gap = prefs.overallMountainOrder.length;
		while (gap > 1) {
			for (int i = 0; i < gap - 1; i++) {
				if (prefs.overallMountainPoints[prefs.overallMountainOrder[i]] < prefs.overallMountainPoints[prefs.overallMountainOrder[i + 1]]) {
					int temp = prefs.overallMountainOrder[i];
					prefs.overallMountainOrder[i] = prefs.overallMountainOrder[i + 1];
					prefs.overallMountainOrder[i + 1] = temp;
				}
			}
			gap--;
		}
	}

	public final void updateEffort(int rider) {
		// the effort level follows how far the speed is above the rider's pace
		if (riders[rider].speed() > riders[rider].targetSpeed
				+ UnitTable.effortMargin[levelState.terrainAt(riders[rider].terrainSegment)]
				+ UnitTable.hardEffortMargin[levelState.terrainAt(riders[rider].terrainSegment)]) {
			riders[rider].effort = 3;
			if (((riders[rider].distance - riders[rider].lastUpdateDistance) > 1000)) {
				riders[rider].fatigue(levelState.stageIndex);
				riders[rider].lastUpdateDistance = riders[rider].distance;
			}
		} else if (riders[rider].speed() > riders[rider].targetSpeed
				+ UnitTable.effortMargin[levelState.terrainAt(riders[rider].terrainSegment)]) {
			riders[rider].effort = 2;
			if (((riders[rider].distance - riders[rider].lastUpdateDistance) > 1000)) {
				riders[rider].fatigue(levelState.stageIndex);
				riders[rider].lastUpdateDistance = riders[rider].distance;
			}
		} else if (riders[rider].speed() > riders[rider].targetSpeed) {
			riders[rider].effort = 1;
			if (((riders[rider].distance - riders[rider].lastUpdateDistance) > 1000)) {
				riders[rider].fatigue(levelState.stageIndex);
				riders[rider].lastUpdateDistance = riders[rider].distance;
			}
		} else {
			riders[rider].effort = 0;
			if (((riders[rider].distance - riders[rider].lastUpdateDistance) > 1000)) {
				riders[rider].recover();
				riders[rider].lastUpdateDistance = riders[rider].distance;
			}
		}

		// A rider with no stamina who is still near top speed drains fastest. Otherwise, with
		// speed above zero, the drain is 2 after 30 s without input and 1 after 20 s.
		if (riders[rider].stamina == 0 && riders[rider].speed() > riders[rider].zoneSpeeds[bandTerrains[0]] - 4) {
			spendEnergy(rider, energyStep * 3);
		} else if (nowMillis - lastInputTime > 30000 && riders[rider].speed() > 0) {
			spendEnergy(rider, 2);
		} else if (nowMillis - lastInputTime > 20000 && riders[rider].speed() > 0) {
			spendEnergy(rider, 1);
		}

		// This drain is applied to the player's rider on every call, whatever i is.
		if (riders[prefs.playerRider[chosenSlot]].energy > 0) {

			spendEnergy(prefs.playerRider[chosenSlot],
					UnitTable.energyDrain[bandTerrains[0]]);

		}

		// In mode 2, reaching either of the last two lanes ends the round and refills stamina.
		if (riders[rider].lane >= laneCount - 2 && modeState[0] == 2) {
			riders[rider].stamina = 100;
			feedZoneDone = true;
		}
	}

	public final void raisePace(int rider, int amount) {
		// A pace change is refused if it would take speed beyond the terrain's limits.
		if (riders[rider].speed() + amount <= UnitTable.maxSpeed[levelState.terrainAt(riders[rider].terrainSegment)]) {
			riders[rider].targetSpeed += amount;
		}
	}

	public final void lowerPace(int rider, int amount) {
		if (riders[rider].speed() - amount >= UnitTable.minSpeed[levelState.terrainAt(riders[rider].terrainSegment)]) {
			riders[rider].targetSpeed -= amount;
		}
	}

	public final void addEnergy(int rider, int amount) {
		// Energy counts against the terrain's maximum speed in steps of 25. With pace 20, energy
		// 50 and amount 25, the check is 20 + 75/25 = 23 against maxSpeed.
		if (riders[rider].targetSpeed + (amount + riders[rider].energy) / 25 <= UnitTable.maxSpeed[levelState.terrainAt(riders[rider].terrainSegment)]) {
			riders[rider].energy += amount;
		}
	}

	public final void spendEnergy(int rider, int amount) {
		// The spend is refused when it would bring pace plus energy/25 below zero. With pace 2 and
		// energy 0, spending 75 gives 2 + (-3) = -1 and is skipped, while spending 50 gives 0 and
		// goes through. Integer division truncates toward zero, so a remainder of up to 24 below a
		// step is not counted.
		if (riders[rider].targetSpeed + (riders[rider].energy - amount) / 25 > -1) {
			riders[rider].energy -= amount;
		}

	}

    /**
     * Landscape shows only the rotate message. While images load, the progress bar is drawn.
     * Otherwise the current screen is drawn, with the soft keys on top.
     */
    public void paint(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (getHeight() < getWidth())
        {
            midlet.font[UnitTable.fontSecondary].drawCentered(g, getWidth() / 2, getHeight() / 2, rotateMessage);
            return;
        }
        if (screenState == 0 || loadProgress < loadTotal)
        {
            drawProgressBar(g);
            return;
        }
        switch (screenState)
        {
            case 1:  drawSplashOne(g); break;
            case 2:  drawSplashTwo(g); break;
            case 3:  drawSplashThree(g); break;
            case 4:  drawLanguageMenu(g); break;
            case 5:  drawSoundQuestion(g); break;
            case 6:  drawMainMenu(g); break;
            case 7:  drawQuitConfirm(g); break;
            case 8:  drawAboutPage(g); break;
            case 9:  drawHelpPage(g); break;
            case 10: drawOptionsMenu(g); break;
            case 12: drawTourInProgress(g); break;
            case 13: drawPlayerSetup(g); break;
            case 14: drawRaceScreen(g); break;
            case 15: drawRulesPage(g); break;
            case 16: drawEraseConfirm(g); break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26: drawResultTable(g); break;
            case 27: drawStageChoice(g); break;
            case 28: drawRiderChoice(g); break;
            case 29: drawGameOver(g); break;
            case 30: drawWinnerMessage(g); break;
            case 31: drawTutorial(g); break;
            case 32:
            case 33:
            case 34: drawRecordList(g); break;
        }
        drawSoftKeys(g);
    }

    /**
     * One tick about every 50 ms while running is set. The midlet must call
     * animationThread.start(), because nothing in the canvas does.
     */
    public void run()
    {
        while (running)
        {
            try
            {
                long lastMillis = nowMillis;
                nowMillis = System.currentTimeMillis();
                animFrame++;
                // Splash timeout: splashTimeLeft starts at splashDuration (2000 ms). FIRE on 3 sets it to -1.
                if (screenState >= 1 && screenState <= 3)
                {
                    splashTimeLeft -= 50;
                    if (splashTimeLeft <= 0) advanceScreen();
                }
                // An arrow held on 8, 9 or 15 repeats after 500 ms, within the same limits as the
                // key handlers.
                if (holdingUp && currentIndex > 1 && nowMillis - holdStartTime > 500)
                {
                    currentIndex--;
                    scrollEnd--;
                }
                if (downHeld && scrollEnd < lastIndex && nowMillis - holdStartTime > 500)
                {
                    currentIndex++;
                    scrollEnd++;
                }
                if (touchScrollUp || touchScrollDown || pressedThumb) updateScroll();
                // elapsedMillis is the race clock; updateRiders keeps moving startMillis up to now
                // until the leader crosses the line, and the clock stands still in the pause menu.
                if (screenState == 14 && animating && !inSubmenu && !inQuitConfirm)
                {
                    elapsedMillis = nowMillis - startMillis;
                    updateRace();
                }
                else
                {
                    startMillis += nowMillis - lastMillis;
                }
                repaint();
                serviceRepaints();
                Thread.sleep(50);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The constructor calls this once. It loads the texts, the boot images and the soft-key
     * commands, then sets the sizes that no other code assigns, and shows the first splash.
     */
    private void initGame()
    {
        loadLanguageStrings(TDFPref.language);
        chosenIndices = new int[TDFPref.SLOTS];
        iconImages = loadImages(bootImageNames, false);
        loadProgress = loadTotal;
        softKeyBarWidth = iconImages[3].getWidth();
        // Text commands show labels[10], [11] and [12]: "Back", "OK" and "Exit". The pause command
        // is an order-1 icon, which is the whole of signes.png.
        keyBack = addSoftKeyCommand(10, 0);
        keyNext = addSoftKeyCommand(11, 0);
        keyExit = addSoftKeyCommand(12, 0);
        keyPause = addSoftKeyCommand(0, 1);
        // The help page leads to the rules (labels[27]) and the rules to the tutorial (labels[95]),
        // whose last page returns to the help page.
        keyRules = addSoftKeyCommand(27, 0);
        keyTutorial = addSoftKeyCommand(95, 0);
        // Layout values that no other code sets, fitted to the placeholder art.
        sectionGap = padding;
        tableRowHeight = jerseyHeight + 2;
        leverOffset = canvasWidth - riderX;
        riderY = (bottomMargin - bikeSize) / 2;
        pedalX = 10 - pedalSize / 2;
        pedalY = 24 - pedalSize / 2;
        wheelWidth = 12;
        wheelHeight = 12;
        wheelHubX = 0;
        wheelHubY = 0;
        energyGaugeY = energyGaugeOffset;
        speedGaugeY = speedGaugeOffset;
        speedRightX = gaugeStartX + gaugeWidth;
        speedDigitsY = hudPadding;
        moveDivisor = 4;
        advanceScreen();
    }

    /**
     * Loads one name list. The bar counts to names.length + 1, and the caller sets the last step
     * (loadProgress = loadTotal). With mirror set, an empty name after a loaded image gets that
     * image mirrored. In the race list this fills images 1, 6, 8, 27-39 (odd), 48 and 56.
     */
    private Image[] loadImages(String[] names, boolean mirror)
    {
        Image[] set = new Image[names.length];
        loadTotal = names.length + 1;
        loadProgress = 0;
        for (int i = 0; i < names.length; i++)
        {
            try
            {
                if (names[i].length() > 0)
                    set[i] = Image.createImage("/images/" + names[i]);
                else if (mirror && set[i - 1] != null)
                    set[i] = Image.createImage(set[i - 1], 0, 0, set[i - 1].getWidth(), set[i - 1].getHeight(), Sprite.TRANS_MIRROR);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            loadProgress++;
            repaint();
            serviceRepaints();
        }
        return set;
    }

    /**
     * Loads image set 0 (menus) or 1 (race) into images, then opens screen. The first call also
     * swaps the boot icons for the menu icons.
     */
    private void loadTileSet(int set, int screen)
    {
        if (iconImages.length < menuImageNames.length)
        {
            iconImages = loadImages(menuImageNames, false);
            iconStripHeight = iconImages[2].getHeight();
        }
        images = loadImages(imageSetNames[set], set == 1);
        if (set == 0)
        {
            leftRightArrowWidth = images[1].getWidth() / 4;
            leftRightArrowHeight = images[1].getHeight();
            upDownArrowWidth = images[2].getWidth() / 4;
            upDownArrowHeight = images[2].getHeight();
            bottomBarTileWidth = images[3].getWidth();
            tileWidth = images[6].getWidth();
            panelTitleHeight = images[7].getHeight();
            cellPitch = images[11].getWidth();
            tutorialFrameWidth = images[14].getWidth() / 3;
            tutorialFrameHeight = images[14].getHeight();
            layoutPositions();
        }
        else
        {
            markerFrameCount = Math.max(1, images[50].getWidth() / markerWidth);
            laneArrowHeight = images[23].getHeight() / markerFrameCount;
            feedSignWidth = images[42].getWidth();
            rankArrowHeight = images[44].getHeight() / 2;
            speedUnitY = speedDigitsY + images[18].getHeight() - midlet.font[fontIndex].height;
        }
        setScreen(screen);
        loadProgress = loadTotal;
        if (set == 0)
        {
            setMusicPending();
            playPendingMusic();
        }
        else
        {
            stopMusic();
        }
    }

    /**
     * Boot order only: 1 -> 2 -> 3 -> 4 -> 5. A splash whose image is missing is skipped, and
     * reaching 4 loads the menu images.
     */
    private void advanceScreen()
    {
        int next = screenState + 1;
        while (next < 4 && iconImages[next == 3 ? 4 : next] == null)
        {
            next++;
        }
        if (next == 4)
            loadTileSet(0, 4);
        else
            setScreen(next);
    }

    private void setScreen(int n)
    {
        if (n == 27) backScreen = (screenState == 28) ? 28 : 6;
        screenState = n;
        cursor = 0;
        pageStart = 0;
        splashTimeLeft = splashDuration;
        // The touch code hit-tests these list screens with activeItems and listTopY.
        if (n == 4)
        {
            // The language and sound questions open on the choice kept in the prefs.
            cursor = TDFPref.language;
            activeItems = languageMenuItems;
            listTopY = languageMenuTop;
        }
        else if (n == 5 || n == 7 || n == 16)
        {
            if (n == 5 && prefs.soundEnabled) cursor = 1;
            activeItems = menuSmall;
            listTopY = (n == 16) ? eraseMenuTop : smallMenuTop;
        }
        else if (n == 6)
        {
            activeItems = gameMenuItems;
            listTopY = gameMenuTop;
        }
        else if (n == 10)
        {
            returnToOptions = true;    // screens 4 and 5 now return to the options
            activeItems = optionsMenuItems;
            listTopY = optionsMenuTop;
        }
        else if (n == 12)
        {
            activeItems = resumeMenuItems;
            listTopY = resumeMenuTop;
        }
        else if (n == 8 || n == 9 || n == 15)
        {
            startScroll(screenHeight - images[0].getHeight() - Math.max(images[3].getHeight(), softKeyBarHeight), n == 8 ? 25 : (n == 9 ? 23 : 24));
        }
        else if (n == 13)
        {
            selectedColumn = 0;
        }
        else if (n == 28)
        {
            StringBuffer name = new StringBuffer();
            for (int i = 0; i < TDFPref.NAME_LENGTH; i++)
            {
                name.append(alphabet[prefs.nameLetters[chosenSlot][i]]);
            }
            prefs.playerNames[chosenSlot] = name.toString().trim();
        }
        else if (n == 27)
        {
            // Slot 0 may only start the season's next stage. Each key on 27 runs
            // lineUpRiders, which needs riders and a Level before FIRE creates the real one.
            if (chosenSlot == 0) chosenIndices[0] = Math.min(prefs.stagesRun, 20);
            if (riders == null) createRiders();
            if (levelState == null) levelState = new Level(chosenIndices[chosenSlot] + 1);
            buildStageProfile();
        }
        else if (n == 31)
        {
            tutorialPage = 0;
        }
        resetCommandSlots();
        if (n == 6)
            setCommandSlot((short) 0, keyExit);
        else if (n == 14)
            setCommandSlot((short) 0, keyPause);
        else if (n == 8 || n == 9 || n == 10 || n == 12 || n == 13 || n == 15 || n == 27 || n == 28 || n >= 32)
            setCommandSlot((short) 0, keyBack);
        if (n == 13 || (n >= 21 && n <= 31 && n != 14))
            setCommandSlot((short) 2, keyNext);
        else if (n == 9)
            setCommandSlot((short) 2, keyRules);
        else if (n == 15)
            setCommandSlot((short) 2, keyTutorial);
        updateSoftKeyHeights();
    }

    /**
     * Called only by handleKeyLanguage after the cursor moves. run() repaints anyway, so an
     * immediate repaint is all that is needed.
     */
    private void refreshScreen()
    {
        repaint();
    }

    /**
     * Runs a soft key. index is a commandVector position, or -1 for an empty slot, which matches
     * no command.
     */
    private void handleSoftKey(int commandIndex)
    {
        if (commandIndex == keyPause)
        {
            inSubmenu = true;
            cursor = 0;
        }
        else if (commandIndex == keyExit)
        {
            setScreen(7);
        }
        else if (commandIndex == keyBack)
        {
            if (screenState == 28)
                setScreen(13);
            else if (screenState == 27)
                setScreen(backScreen);
            else
                setScreen(6);
        }
        else if (commandIndex == keyRules)
        {
            setScreen(15);
        }
        else if (commandIndex == keyTutorial)
        {
            setScreen(31);
        }
        else if (commandIndex == keyNext)
        {
            if (screenState == 30) finished = false;   // the stage's result screens are left
            if (screenState == 30 && chosenSlot == 0 && prefs.stagesRun < 21)
                setScreen(27);
            else if (screenState == 29 || screenState == 30)
                setScreen(6);
            else
                keyPressed(KEY_NUM5);
        }
    }

    /**
     * Per-race state, set up before each race. animating stays false until startAnimation. The
     * riders are put on the grid here as well as after startGame, so a tick that the run thread
     * makes between startAnimation and handleStageChoiceKey's lineUpRiders acts on a placed field,
     * not on where the last stage ended.
     */
    private void setUpRace()
    {
        activeEvent = -1;
        eventCountdown = 0;
        finished = false;
        animating = false;
        inSubmenu = false;
        inQuitConfirm = false;
        leverSide = 0;
        leverFrame = 0;
        lineUpRiders();
    }

    /**
     * Builds the stage profile picture iconImages[4]. It is bottomY tall: the profile columns of
     * UnitTable.levelProfile stand on the line bottomY - iconStripHeight, and the icon strip
     * icones.png sits under that line. Screen 27 clips the strip off, and the race HUD
     * draws the rider markers over the columns.
     */
    private void buildStageProfile()
    {
        int[] profile = UnitTable.levelProfile[chosenIndices[chosenSlot]];
        iconImages[4] = Image.createImage(canvasWidth, bottomY);
        Graphics g = iconImages[4].getGraphics();
        g.drawImage(iconImages[5], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(highlightColor);
        for (int col = 0; col < profile[0]; col++)
        {
            g.drawLine((canvasWidth - profile[0]) / 2 + col, bottomY - iconStripHeight, (canvasWidth - profile[0]) / 2 + col, bottomY - iconStripHeight - profile[2 + col]);
        }
        g.drawImage(iconImages[2], 0, bottomY - iconStripHeight, Graphics.TOP | Graphics.LEFT);
    }

    private void savePrefs()
    {
        prefs.save();
    }
}
