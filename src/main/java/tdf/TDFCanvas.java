package tdf;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import unnamed.UnitTable;
import unnamed.Level;
import unnamed.Marker;
import unnamed.Rider;

/**
 * Full-screen game canvas, also the Runnable behind animationThread. It keeps the menu cursors,
 * the soft-key command list and the per-depth layout tables used for drawing.
 */
public class TDFCanvas extends Canvas implements Runnable
{
    public String                url                       = "";
    public boolean               muted                     = false;

    private int                  buttonWidth;
    private int                  titleY;
    private int                  titleBaseY;
    private int                  menuItemWidth;
    private int                  bottomItemHeight;
    private int                  topItemHeight;
    private int                  cursorListMenu;
    private int                  cursorSubMenu;
    private int                  listTopY;
    private int                  cursorMainMenu;
    private int                  menuScrollY;
    private int                  menuItemCount;
    private int                  menuItemHeight;

    public int                   bottomBarHeight           = 0;
    public int                   elapsedTicks              = 0;
    public int                   cursorRow                 = 0;
    public int                   counter                   = 0;
    public int                   dragStartX                = 0;
    public int                   dragStartY                = 0;
    private int                  fixedItems                = 0;

    public boolean               paused;
    public boolean               dialogOpen;
    public boolean               pressedThumb;
    public boolean               active;
    public int                   focusIndex2;

    private TDFMidlet            midlet;
    public String                rotateMessage             = "SWITCH TO PORTRAIT";
    private int                  pendingMusic              = 0;
    private Vector               commandVector;
    public int                   scrollOffset2             = 0;

    private int  keyBack, keySelect, keyCancel, keyLeft, keyFinish, keyAlt, keyDelete, keyHelp, keyPause, keyNext, keyPrev;

    public int                   cursorIndex;
    private int                  leftCommandIndex          = -1;
    private int                  bottomItemIndex           = -1;

    /**
     * Colours are packed 0xRRGGBB ints, the form Graphics.setColor takes. 16777215 is 0xFFFFFF,
     * white.
     */
    public int                   textColor                 = 16777215;
    public int                   shadowColor               = 0;
    public int                   highlightColor            = 16762368;
    public int                   backgroundColor           = 16777215;
    public int                   colorHint                 = 16777215;
    public int                   accentColor               = 9839616;
    public int                   colorBorder               = 0;
    public int                   borderWidth               = 5;
    public int                   rowHeight2                = 30;
    public int                   columnWidth               = 75;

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
    public static int            defaultLevel              = TDFCanvas.spriteRects[0][3];

    private int                  padding                   = 3;
    private int                  textMargin                = 5;
    private boolean              dirty                     = false;
    public int                   currentStage              = 1;
    public int                   nextX, nextY, nextPhase;
    public int                   selectedSlot;

    private int                  cursorSettingsMenu        = 0;
    private int                  cursorRecordMenu          = 0;
    private int                  cursorGameMenu            = 0;
    private int                  cursorOptionsMenu         = 0;
    private int                  cursorHelpMenu            = 0;
    private int                  cursorLanguageMenu        = 0;

    private int[]                activeItems;
    private int                  menuSmall[]               = { 4, 3 };
    private int                  altOrder[]                = { 3, 4 };
    private int                  languageIndex             = 2;
    private int                  mainMenuItems[]           = { 5, 6, 7, 8, 9 };

    /**
     * These names, languageCodes and langFolders hold five entries each, in matching order. A
     * language added to one must go into all three at the same index.
     */
    public static final String[] languageNames             = { "Your language ?",
                                                               "Votre langue ?", "Ihre sprache ?", "\u00bf Tu idioma ?",
                                                               "Tua lingua ?" };

    public static final String[] languageCodes             = { "language",
                                                               "langue", "sprache", "idioma", "lingua" };

    private int                  gameMenuItems[]           = { 13, 14, 15, 16, 17, 18 };
    /**
     * The same list as gameMenuItems, with 42 inserted before 18. The constructor switches to it
     * when the URL property is set.
     */
    private int                  altGameMenuItems[]        = { 13, 14, 15, 16, 17, 42, 18 };
    private int                  menuAbout[]               = { 38, 39 };

    private int                  titleIndex;
    private int[]                settingsMenuItems;
    private int[]                sideOrder;
    private int[]                settingsFlags;
    private int[]                settingsValues;
    private int                  selectedOffset;
    private int[]                listMenuItems;
    private int                  optionsTitleIndex;
    private int                  textIndex;
    /**
     * Static, so every canvas shares the same font choice. It indexes midlet.font.
     */
    public static int            fontIndex                 = UnitTable.defaultFont;
    public int                   animTick;

    private String[]             tileNamesAlt;
    private String[]             menuImageNames;
    private Image[]              iconImages;
    private String[][]           localizedNames;
    private Image[]              gameImages;
    private int                  loadProgress;
    private int                  loadTotal;

    private long                 elapsedMillis;
    private long                 lastTickTime;
    private long                 lastTickTime2;
    private long                 elapsedMillis2;
    private long                 nowMillis;
    private boolean              inSubmenu;
    private boolean              inDetailMenu;

    public Thread                animationThread;
    public boolean               running;
    private int                  tickCounter;
    public int                   cursorX;
    public int                   focusIndex;
    private int                  gameAction;
    public int                   canvasWidth;
    public int                   screenHeight;
    public boolean               keyLocked;
    public boolean               repaintNeeded;
    public long                  graphValue;

    public int[][]               altColors;
    public int[][]               bandColors;
    public int                   cellSize;
    public int                   cellTotal;
    public int[]                 pageOffsets;
    public int[]                 bandSpacing;
    public int[]                 slotValues;
    public int                   speedGaugeX;
    public int[]                 countdownDigits;
    public int                   countdownIndex;
    public int                   countdownDelay;
    public int[][]               depthSizeTable;
    public int                   depthCount;
    public int[]                 roadsideWidths;
    public int                   roadsideHeight;
    public int                   roadsideGap;
    public int[]                 crowdWidths;
    public int                   crowdHeight;
    public int[]                 treeHeights;
    public int                   treeWidth;
    public int[]                 edgePositions;
    public int[]                 lampHeights;
    public int[]                 lampWidths;
    public int                   lampSpacing;
    public int[]                 bannerHeights;
    public int                   bannerWidth;
    public int                   bannerGap;
    public int                   bottomMargin;
    public int                   sideMargin;
    public int                   topMargin;
    public int[]                 cornerSizes;
    public int[]                 signHeights;
    public int                   signBaseY;
    public int[]                 signWidths;
    public int[]                 panelHeights;
    public int[]                 markerWidths;
    public int[]                 stripeWidths;
    public int[]                 spectatorWidths;
    public int                   baseY;
    public int                   gridColumns;
    public int                   gridRows;
    public int                   jerseyCount;
    public int                   teamCount;
    public int                   laneCount;
    public int[]                 depthSteps;
    public int[]                 depthDistances;
    public int                   frameCount;
    public int[]                 fireHeights;
    public int[]                 roadWidths;
    public int                   speedMax;
    public int[]                 edgeOffsets;
    public int[]                 bootHeights;
    public int[]                 bootWidths;
    public int                   bikeHeight;
    public int                   bikeOffsetY;
    public int                   bikeOffsetX;
    public int[]                 bushWidths;
    public int[]                 bushHeights;
    public int                   rowGap;
    public int                   iconWidth;
    public int                   iconHeight;
    public int                   arrowX;
    public int[]                 puddleWidths;
    public int                   arrowY;
    public int[]                 arrowWidths;
    public int[]                 puddleHeights;
    public int[]                 frameHeights;
    public int[]                 frameWidths;
    public int                   digitWidth;
    public int[]                 handlebarWidths;
    public int                   maxPercent;
    public int                   barHeight;
    public int                   barGap;
    public int                   barWidth;
    public int[]                 laneOffsets;
    public int[]                 crowdOffsets;
    public int                   gaugeX;
    public int                   gaugeY;
    public int[]                 lampOffsets;
    public int[]                 treeOffsets;
    public int[]                 signOffsets;
    public int[]                 laneOffsetsRight;
    public int[]                 bannerOffsets;
    public int[]                 bushOffsets;
    public int[]                 panelOffsets;
    public int[]                 stripeOffsets;
    public int[]                 markerOffsets;
    public int[]                 slopeSteps;
    public int[]                 spectatorOffsets;
    public int                   pedalFrames;
    public int                   pedalSteps;
    public int                   pedalSpeed;
    public int[]                 pedalLeftX;
    public int[]                 pedalLeftY;
    public int[]                 pedalRightX;
    public int[]                 pedalRightY;
    public int[]                 climbProfile;
    public int                   legWidth;
    public int                   legHeight;
    public int[]                 legOffsetsX;
    public int[]                 legOffsetsY;
    public int                   pedalSize;
    public int                   bikeSize;
    public int                   shadowOffset;
    public int                   hudWidth;
    public int                   hudPadding;
    public int                   hudLineHeight;
    public int[]                 rotationX;
    public int[]                 rotationY;
    public int                   iconSpacing;
    public int                   flagWidth;
    public int                   flagHeight;
    public int                   flagGap;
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
    public int                   barHeight3;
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

    public Level                 level;
    public boolean               levelLoaded;
    public Rider[]               riders;
    public int[]                 riderPositions;
    public int[]                 riderSpeeds;
    public int[]                 riderLanes;
    public boolean               gameOver;
    public boolean               raceStarted;
    public boolean               raceFinished;
    public boolean               leftPressed;
    public boolean               rightPressed;
    public boolean               firePressed;
    public boolean               upPressed;
    public int                   selectedRider;
    public int[]                 teamScores;
    public int[]                 teamTimes;
    public int[]                 riderRanks;
    public int[]                 riderScores;
    public int[]                 stageResults;
    public Vector                obstacles;
    public Vector                decorations;
    public Vector                effects;
    public Vector                messages;
    public Vector                bonuses;
    public int[]                 bonusX;
    public int[]                 bonusY;
    public int[]                 bonusTypes;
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
    public Marker                marker;
    public int                   markerCursor;
    public boolean               dragSlotActive;
    public int                   pageFlag;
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

    /**
     * The order matters here: full-screen mode is set before the size is read, and startX and
     * bandsBaseY are computed last from that final size.
     */
    public TDFCanvas(TDFMidlet midlet)
    {
        int[] modulo2 = { 30, 31, 13 };
        int[] burrowOffsets = { 3, 3, 0 };
        titleIndex = 55;
        settingsMenuItems = new int[] { 38, 20, 87 };
        sideOrder = altOrder;
        settingsFlags = new int[] { 0, 2, 0 };
        settingsValues = new int[] { 0, 0, 0 };
        selectedOffset = 0;
        listMenuItems = new int[] { 20, 21 };
        optionsTitleIndex = 16;
        textIndex = 29;
        tileNamesAlt = new String[] { "signes.png", "", "exl.png", "skz.png", "" };
        menuImageNames = new String[] { "signes.png", "menu.png", "icones.png", "skz.png", "", "fondmap.png" };
        String[] tutorialImages = { "tuto_01.png", "tuto_02.png", "tuto_03.png", "tuto_04.png", "tuto_05.png" };

        // Empty strings act as placeholders. Deleting one shifts every later name to a new
        // position.
        this.localizedNames = new String[][] {
                {"bandeau.png","arrowsh.png","arrowsv.png","bas.png","curseur_player.png","diff.png","fondpanel.png","fondtitre.png","jersey.png","jerseybig.png","miniflag.png","panellettre.png","gameover.png","leteam.png",
                 "tuto_01.png","tuto_02.png","tuto_03.png","tuto_04.png","tuto_05.png"
                },
                {"ciel.png","","interface.png","coureur.png","icones.png","plots.png","","lampadaire.png","","","","borderline.png","vitesse.png","sign.png","maillots3.png","","pedalier.png","banniereLite.png","speedFont.png","rondpedale.png","arbre.png","botte.png","maillots.png",
                 "fleche_colonne.png","touf.png","tache_route.png","sup1.png","","sup2.png","","sup3.png","","sup4.png","","sup5.png","","sup6.png","","sup7.png","","","vache.png","ravi_up.png","ravi.png","flechepos.png","maillots2.png","321.png","pedal_montagne.png","","incendie.png","player.png","","","feu.png","panneau.png","stri.png","","","","fleche_ravi.png"
                }
        };

        this.loadProgress = 0;
        // One more than the five tileNamesAlt entries, so 6.
        this.loadTotal = tileNamesAlt.length + 1;

        this.elapsedMillis = System.currentTimeMillis();
        this.lastTickTime = System.currentTimeMillis();
        this.lastTickTime2 = elapsedMillis;
        this.elapsedMillis2 = 0L;
        this.nowMillis = elapsedMillis;
        this.inSubmenu = true;
        this.inDetailMenu = false;
        this.running = true;
        this.tickCounter = 0;
        this.cursorX = 2000;
        this.focusIndex = cursorX;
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

        this.cellSize = 16777215;
        this.cellTotal = 20;
        int[] shakeOffsets = { -3, 3 };
        this.pageOffsets = new int[] { 0, 0, 46, 62 };
        this.bandSpacing = new int[] { 5, 5, 4, 4 };
        this.slotValues = new int[] { 0, 16, 18, 22 };
        this.speedGaugeX = 72;
        this.countdownDigits = new int[] { 3, 2, 1 };
        this.countdownIndex = 1;
        this.countdownDelay = 30;
        // Seven columns per row, matching depthCount. Most per-depth tables below also have seven
        // entries, so adding a depth means extending each of them.
        this.depthSizeTable = new int[][] { { 16, 9, 8, 6, 4, 2, 2 }, { 24, 14, 12, 8, 6, 4, 2 }, { 47, 29, 23, 16, 12, 8, 4 } };
        this.depthCount = 7;
        this.roadsideWidths = new int[] { 76, 68, 56, 42, 29, 23, 15 };
        this.roadsideHeight = 63;
        this.roadsideGap = 15;
        this.crowdWidths = new int[] { 0, 135, 102, 68, 49, 33, 23 };
        this.crowdHeight = 31;
        this.treeHeights = new int[] { 124, 107, 88, 76, 63, 50, 35 };
        this.treeWidth = 19;
        this.edgePositions = new int[] { 35, 152, 152, 35 };
        this.lampHeights = new int[] { 91, 78, 61, 47, 38, 28, 21 };
        this.lampWidths = new int[] { 31, 25, 21, 17, 14, 10, 7 };
        this.lampSpacing = 18;
        this.bannerHeights = new int[] { 124, 107, 88, 76, 63, 50, 35 };
        this.bannerWidth = 13;
        this.bannerGap = 14;
        this.bottomMargin = 82;
        this.sideMargin = 10;
        this.topMargin = 30;
        this.cornerSizes = new int[] { 14, 14, 12, 8 };
        this.signHeights = new int[] { 69, 57, 52, 46, 32, 26, 21 };
        this.signBaseY = 68;
        this.signWidths = new int[] { 55, 50, 44, 38, 32, 24, 16 };
        this.panelHeights = new int[] { 69, 57, 52, 46, 32, 26, 21 };
        this.markerWidths = new int[] { 11, 9, 9, 7, 6, 5, 4 };
        this.stripeWidths = new int[] { 4, 3, 3, 2, 2, 2, 2 };
        this.spectatorWidths = new int[] { 52, 44, 37, 28, 21, 15, 11 };
        this.baseY = 308;
        this.gridColumns = 7;
        this.gridRows = 6;
        this.jerseyCount = 7;
        this.teamCount = 8;
        this.laneCount = 4;
        this.depthSteps = new int[] { 40, 40, 40, 60, 70, 80, 100 };
        // Running totals of depthSteps: 40, 40+40=80, 80+40=120, and so on to 330+100=430.
        // Changing one step means changing every later distance as well.
        this.depthDistances = new int[] { 40, 80, 120, 180, 250, 330, 430 };
        this.frameCount = 8;
        this.fireHeights = new int[] { 107, 92, 76, 66, 54, 44, 30 };
        this.roadWidths = new int[] { 0, 215, 161, 109, 77, 53, 31 };
        this.speedMax = 127;
        this.edgeOffsets = new int[] { 7, 34, 34, 7 };
        this.bootHeights = new int[] { 112, 96, 76, 59, 48, 36, 27 };
        this.bootWidths = new int[] { 14, 12, 10, 8, 6, 5, 4 };
        this.bikeHeight = 51;
        this.bikeOffsetY = 30;
        this.bikeOffsetX = 34;
        this.bushWidths = new int[] { 34, 23, 16, 13, 9, 6, 4 };
        this.bushHeights = new int[] { 25, 21, 18, 15, 12, 10, 7 };
        this.rowGap = 14;
        this.iconWidth = 11;
        this.iconHeight = 15;
        this.arrowX = 34;
        this.puddleWidths = new int[] { 36, 31, 26, 24, 18, 13, 8 };
        this.arrowY = 38;
        this.arrowWidths = new int[] { 44, 40, 34, 31, 25, 20, 14 };
        this.puddleHeights = new int[] { 36, 31, 26, 24, 18, 13, 8 };
        this.frameHeights = new int[] { 38, 31, 30, 25, 21, 16, 12 };
        this.frameWidths = new int[] { 30, 23, 18, 13, 9, 7, 5 };
        this.digitWidth = 17;
        this.handlebarWidths = new int[] { 89, 76, 63, 47, 35, 25, 18 };
        this.maxPercent = 100;
        this.barHeight = 9;
        this.barGap = 9;
        this.barWidth = 132;
        this.laneOffsets = new int[] { 0, 124, 231, 320, 395, 458, 508 };
        // Running totals of crowdWidths. Its first width is 0, so the first two offsets are both
        // 0, then 135 and 135+102=237.
        this.crowdOffsets = new int[] { 0, 0, 135, 237, 305, 354, 387 };
        this.gaugeX = 31;
        this.gaugeY = 58;
        // Running totals of lampWidths, without the last width: 0, 31, 31+25=56, 56+21=77, and so
        // on. A change to lampWidths must be carried into these.
        this.lampOffsets = new int[] { 0, 31, 56, 77, 94, 108, 118 };
        // Running totals of lampHeights, not treeHeights: 0, 91, 91+78=169, 169+61=230.
        this.treeOffsets = new int[] { 0, 91, 169, 230, 277, 315, 343 };
        this.signOffsets = new int[] { 76, 144, 200, 243, 272, 295, 310 };
        this.laneOffsetsRight = new int[] { 0, 124, 231, 320, 395, 458, 508 };
        // Running totals of signHeights: 0, 69, 69+57=126. panelOffsets below holds the same
        // values, matching panelHeights.
        this.bannerOffsets = new int[] { 0, 69, 126, 178, 224, 256, 282 };
        // Running totals of signWidths: 0, 55, 55+50=105.
        this.bushOffsets = new int[] { 0, 55, 105, 149, 187, 219, 243 };
        this.panelOffsets = new int[] { 0, 69, 126, 178, 224, 256, 282 };
        // Running totals of stripeWidths: 0, 4, 4+3=7.
        this.stripeOffsets = new int[] { 0, 4, 7, 10, 12, 14, 16 };
        // Running totals of markerWidths: 0, 11, 11+9=20.
        this.markerOffsets = new int[] { 0, 11, 20, 29, 36, 42, 47 };
        this.slopeSteps = new int[] { 22, 8, 1, -3 };
        // Running totals of spectatorWidths: 0, 52, 52+44=96.
        this.spectatorOffsets = new int[] { 0, 52, 96, 133, 161, 182, 197 };
        this.pedalFrames = 8;
        this.pedalSteps = 16;
        this.pedalSpeed = 5;
        // The pedal position tables have 16 entries each, one per pedalSteps.
        this.pedalLeftX = new int[] { 20, 20, 20, 21, 21, 20, 20, 21, 20, 10, -2, -9, -12, -9, -1, 11 };
        this.pedalLeftY = new int[] { -9, -9, -1, 10, 21, 21, 21, 23, 23, 22, 20, 22, 21, 11, 0, -8 };
        this.pedalRightX = new int[] { -9, 4, 16, 22, 26, 22, 15, 3, -9, -13, -12, -14, -13, -14, -14, -13 };
        this.pedalRightY = new int[] { -2, -2, -2, -2, 2, 18, 28, 34, 36, 35, 29, 18, 3, -2, -2, -2 };
        this.climbProfile = new int[] { 0, 12, 32, 65, 104, 146, 185, 217 };
        this.legWidth = 32;
        this.legHeight = 65;
        this.legOffsetsX = new int[] { 6, 19, 31, 37, 41, 37, 30, 18, 6, 2, 3, 1, 2, 0, 1, 2 };
        this.legOffsetsY = new int[] { 2, 2, 2, 2, 2, 6, 22, 32, 38, 40, 39, 33, 5, 7, 2, 2, 2 };
        this.pedalSize = 37;
        this.bikeSize = 51;
        this.shadowOffset = 7;
        this.hudWidth = 164;
        this.hudPadding = 7;
        this.hudLineHeight = 16;
        this.rotationX = new int[] { 42, 40, 32, 22, 12, 22, 32, 40 };
        this.rotationY = new int[] { 12, 20, 33, 39, 42, 39, 32, 21 };
        this.iconSpacing = 7;
        this.flagWidth = 29;
        this.flagHeight = 16;
        this.flagGap = 5;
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
        this.barHeight3 = 21;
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
        this.levelLoaded = false;
        this.gameOver = false;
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

        String URL;
        // The value of this property is itself the name of a second property. Only when both are
        // non-empty does the canvas set muted and switch to the longer game menu.
        if ((URL = midlet.getAppProperty("EXL_MG_FIELD")) != null && !URL.equals(""))
        {
            url = midlet.getAppProperty(URL);
            if (url != null && !url.equals(""))
            {
                muted = true;
                gameMenuItems = altGameMenuItems;
            }
        }

        // The thread is only created here; nothing in this constructor starts it.
        animationThread = new Thread(this);

        // Centres a layout that is baseY (308) wide. On a 240-pixel screen, (240 - 308) / 2 = -34,
        // so the layout overhangs both edges equally.
        startX = (canvasWidth - baseY) / 2;
        // On a 320-pixel screen: 320 - 82 - 3 = 235.
        bandsBaseY = screenHeight - bottomMargin - 3;
    }

    /**
     * The platform calls this when the canvas leaves the screen; showNotify is its counterpart
     * when it returns.
     */
    public void hideNotify()
    {
        setMusicPending();
    }

    public void showNotify()
    {
        playPendingMusic();
    }

    // Values from 1000 up encode an icon: 1000 * order + command
    public final int addCommand(int command, int order)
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
                bottomItemIndex = index;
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
        bottomItemIndex = -1;
    }

    /**
     * Paints the right soft key, then the left, each as either a text bar or an icon, and finally
     * restores the full clip.
     */
    private void drawSoftKeys(Graphics g)
    {
        if (bottomItemIndex != -1)
        {
            // cursorIndex is reused here as scratch and is overwritten on every paint.
            cursorIndex = ((Integer) commandVector.elementAt(bottomItemIndex)).intValue();

            if (cursorIndex < 1000)
            {
                // The bar width is the label width plus 2 * padding + 2, but never less than 60. A
                // 40-pixel label gives 48, so 60 is used; a 70-pixel label gives 78. The bar is
                // right-aligned.
                drawHorizontalBar(g, getWidth() - (Math.max(60, (midlet.font[fontIndex].stringWidth(labels[cursorIndex]) + (2 * padding) + 2))), getHeight() - barHeight3, Math.max(60, (midlet.font[fontIndex].stringWidth(labels[cursorIndex]) + (2 * padding) + 2)));
                // x is the bar's midpoint; y centres the font height within the height of
                // iconImages[3].
                midlet.font[fontIndex].drawString(g, getWidth() - (Math.max(60, (midlet.font[fontIndex].stringWidth(labels[cursorIndex]) + (2 * padding) + 2)) / 2), getHeight() - (iconImages[3].getHeight()) + ((iconImages[3].getHeight() - midlet.font[fontIndex].height) / 2), labels[cursorIndex]);
            }
            else
            {
                // Recovers the order from the stored value: 2005 / 1000 - 1 = 1. The command part
                // plays no role in drawing.
                cursorIndex = (cursorIndex / 1000) - 1;
                // Only this box at the bottom-right corner gets painted. Shifting the image left
                // by cursorIndex times its width moves a different part of it into the box.
                g.setClip(getWidth() - (iconImages[0].getWidth() / 1), getHeight() - iconImages[0].getHeight(), iconImages[0].getWidth() / 1, iconImages[0].getHeight());
                g.drawImage(iconImages[0], getWidth() - (iconImages[0].getWidth() / 1) - ((iconImages[0].getWidth() / 1) * (cursorIndex)), getHeight() - iconImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }

        if (leftCommandIndex != -1)
        {
            cursorIndex = ((Integer) commandVector.elementAt(leftCommandIndex)).intValue();
            if (cursorIndex < 1000)
            {
                drawHorizontalBar(g, 0, getHeight() - barHeight3, Math.max(60, (midlet.font[fontIndex].stringWidth(labels[cursorIndex]) + (2 * padding) + 2)));
                // This label sits padding pixels above the bottom edge, rather than being centred
                // in an icon's height.
                midlet.font[fontIndex].drawString(g, Math.max(60, midlet.font[fontIndex].stringWidth(labels[cursorIndex]) + (2 * padding) + 2) / 2, getHeight() - (midlet.font[fontIndex].height + padding), labels[cursorIndex]);
            }
            else
            {
                cursorIndex = (cursorIndex / 1000) - 1;
                g.setClip(0, getHeight() - iconImages[0].getHeight(), iconImages[0].getWidth() / 1, iconImages[0].getHeight());
                g.drawImage(iconImages[0], 0 - (iconImages[0].getWidth() / 1) * cursorIndex, getHeight() - iconImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }

        // Both icon branches narrow the clip. Without this reset, later drawing would be cut to
        // the icon box.
        g.setClip(0, 0, getWidth(), getHeight());
    }
}
