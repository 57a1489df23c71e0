package tdf;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.UnitTable;

public class TDFCanvas extends Canvas implements Runnable {

    public int elapsedTicks = 0;
    public int cursorRow = 0;
    public int dragStartX = 0;
    public int focusIndex2 = 0;
    public String url = "";
    public boolean muted = false;

    private int cursorSettingsMenu;

    private int cursorListMenu;

    private int cursorSubMenu;

    private int cursorRecordMenu;

    private int cursorGameMenu;

    private int cursorMainMenu;

    private int iconY;

    private int iconY2;

    private int bottomItemHeight;

    private int topItemHeight;

    public boolean paused;

    public boolean dialogOpen;

    public boolean pressedThumb;

    public int cameraSpeed;

    private TDFMidlet midlet;
    public String orientationHint = "SWITCH TO PORTRAIT";
    private Vector commandVector;
    public int bottomBarHeight = 0;
    public int cursorIndex;
    private int leftCommandIndex = -1;
    private int bottomItemIndex = -1;
    /**
     * Colours are 0xRRGGBB written in decimal, so 16777215 is 0xFFFFFF.
     */
    public int textColor = 16777215;
    public int shadowColor = 0;
    public int highlightColor = 16762368;
    public int backgroundColor = 16777215;
    public int colorHint = 16777215;
    public int accentColor = 9839616;
    public int colorBorder = 0;
    public int rowHeight2 = 5;
    public int borderWidth = 30;
    public int columnWidth = 75;
    public static int defaultLevel = TDFCanvas.layoutMetrics[0][3];
    private int padding = 3;
    public int cursorFrame = 1;
    public int bonusTimer;
    public int bottomY2;
    public int columnCount2;
    private int lastIndex = 0;
    private int firstIndex = 0;
    private int currentIndex = 0;
    private int scrollEnd = 0;
    private int scrollTotalLines = 0;
    private int cursor = 0;
    private int[] menuSmall = {4, 3};
    private int[] gameMenuItems = {13, 14, 15, 16, 17, 18};
    private int[] menuAbout = {38, 39};
    private int titleIndex;
    private int selectedOffset;
    private int[] listMenuItems;
    private int optionsTitleIndex;
    private int textIndex;
    public static int fontIndex = UnitTable.defaultFont;
    public int animTick;
    private Image[] iconImages;
    private Image[] images;
    private int loadProgress;
    private int loadTotal;
    public int focusIndex;
    private int gameAction;
    public int canvasWidth;
    public int screenHeight;
    public int gaugeHeight;
    public int keyHeld;
    public int selectedSlot;
    public int pageCount;
    public int cellSize2;
    public int barHeight2;
    public int footerHeight2;
    public int rowHeight;
    public int barHeight3;
    public int arrowGap;
    public int buttonWidth;
    public int cellPitch;
    public int[] chosenIndices;
    public int chosenSlot;
    public int selectedColumn;
    public char[] charTable;
    public int infoY;

    public boolean showPortraitHint;
    public TDFPref prefs;
    /**
     * Indexes used here run up to 107, within the 110 slots.
     */
    public static String[] labels = new String[110];
    
    /**
     * Drags the list scrollbar. Thumb top is images[0] height + padding + layoutMetrics[10][3] +
     * track * percent / 100, where track = scrollTotalLines - 2*layoutMetrics[10][3] - 2*padding
     * and percent = (currentIndex-1)*100 / (lastIndex-firstIndex+1). Thumb height is track /
     * itemCount, at least 1. Example: track 200, 20 items, currentIndex 6 gives percent 25, thumb
     * top offset 50 and height 10. lastIndex must be at least firstIndex or the divisions fail.
     */
    private void updateScroll() {
        if (!dialogOpen) {
            // paused steps up one line per call and ends once cursorRow is below the thumb top.
            // dialogOpen steps down one line per call and ends once cursorRow is above the thumb
            // bottom. pressedThumb moves the whole way in one call.
            if (paused) {
                // currentIndex and scrollEnd always move together, so the visible window keeps its
                // size. currentIndex never drops below 1 and scrollEnd never passes lastIndex.
                if (currentIndex - 1 > 0) {
                    --currentIndex;
                    --scrollEnd;
                }
                if (cursorRow > images[0].getHeight()+padding+layoutMetrics[10][3] + ((scrollTotalLines-2*layoutMetrics[10][3]-2*padding) * (((currentIndex-1)*100/(lastIndex-firstIndex+1)))/100))
                    paused = false;
            } else if (pressedThumb) {
                // First pull the thumb up until its top is at or above cursorRow, then push it
                // down until its bottom reaches cursorRow. The break stops both loops at the list
                // ends, even if the thumb cannot reach the point.
                while (cursorRow < images[0].getHeight()+padding+layoutMetrics[10][3] + ((scrollTotalLines-2*layoutMetrics[10][3]-2*padding) * (((currentIndex-1)*100/(lastIndex-firstIndex+1)))/100)) {
                    System.out.println("1");
                    if (currentIndex - 1 <= 0) {
                        System.out.println("WTF?");
                        break;
                    }
                    --currentIndex;
                    --scrollEnd;
                }
                while (cursorRow > images[0].getHeight() + padding + layoutMetrics[10][3] + (scrollTotalLines-2*layoutMetrics[10][3]-2*padding) * ((currentIndex-1)*100/(lastIndex-firstIndex+1))/100 + Math.max(1,(scrollTotalLines-2*layoutMetrics[10][3]-2*padding)/(lastIndex-firstIndex+1))) {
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
            if (cursorRow < images[0].getHeight() + padding + layoutMetrics[10][3] + (scrollTotalLines-2*layoutMetrics[10][3]-2*padding) * ((currentIndex-1)*100/(lastIndex-firstIndex+1))/100 + Math.max(1,(scrollTotalLines-2*layoutMetrics[10][3]-2*padding)/(lastIndex-firstIndex+1))) {
                dialogOpen = false;
                return;
            }
            if (scrollEnd+1 <= lastIndex) {
                ++currentIndex;
                ++scrollEnd;
            }
            System.out.println(currentIndex +"");
        }
    }

    public final void highlightCurrent() {
        this.dragStartX = this.elapsedTicks;
        this.focusIndex2 = this.cursorRow;
        // Records the tick and row where the action started, then passes cellSize2 for the chosen
        // slot.
        this.addEnergy(prefs.slotValues[chosenSlot], cellSize2);
    }

    public final void highlightNext() {
        this.dragStartX = this.elapsedTicks;
        this.focusIndex2 = this.cursorRow;
        // Passes four times cellSize2, unlike highlightCurrent.
        this.spendEnergy(prefs.slotValues[chosenSlot], 4 * cellSize2);
    }

    /**
     * Each menu is centred in the space left under its header: top offset + layoutMetrics[4][3] +
     * free / 2 + 2. Example: header 40, margin 5, bottom bar 20, screen 320, row height 20, six
     * items gives free = 320-40-20-10-120 = 130, so the cursor starts at 40+5+65+2 = 112. Needs
     * images, iconImages and listMenuItems loaded.
     */
    private void layoutPositions() {
        this.cursorGameMenu = images[0].getHeight() + layoutMetrics[4][3] + (screenHeight - images[0].getHeight() - bottomBarHeight - layoutMetrics[4][3]*2 - defaultLevel * gameMenuItems.length)/2 + 2;
        this.cursorSettingsMenu = images[0].getHeight() + layoutMetrics[4][3] + (screenHeight - images[0].getHeight() - bottomBarHeight - layoutMetrics[4][3]*2 - defaultLevel * listMenuItems.length)/2 + 2;
        this.cursorSubMenu = columnWidth + defaultLevel + padding*2 + layoutMetrics[4][3] + (screenHeight - columnWidth - (defaultLevel + padding*2) - bottomBarHeight - layoutMetrics[4][3]*2 - defaultLevel * menuSmall.length - 1)/2 + 2;
        this.cursorRecordMenu = columnWidth + defaultLevel + padding*2 + layoutMetrics[4][3] + (screenHeight - columnWidth - (defaultLevel + padding*2) - bottomBarHeight - layoutMetrics[4][3]*2 - defaultLevel * menuAbout.length - 1)/2 + 2;
        // The main menu is sized for a fixed five rows, not the length of gameMenuItems.
        this.cursorMainMenu = columnWidth + defaultLevel + padding*2 + layoutMetrics[4][3] + (screenHeight - columnWidth - (defaultLevel + padding*2) - bottomBarHeight - layoutMetrics[4][3]*2 - defaultLevel * 5)/2 + 2;
        this.cursorListMenu = columnWidth + defaultLevel*2 + padding*2 + layoutMetrics[4][3] + (screenHeight - columnWidth - (defaultLevel*2 + padding*2) - bottomBarHeight - layoutMetrics[4][3]*2 - defaultLevel * menuSmall.length - 1)/2 + 2;
        this.iconY = (screenHeight - (defaultLevel * 4) - iconImages[3].getHeight()) / 2 + padding;
        this.iconY2 = (screenHeight - (defaultLevel * 2) - iconImages[3].getHeight()) / 2 + padding;
    }

    /**
     * commandVector holds Integers. Values below 1000 get barHeight3 and others get the height of
     * iconImages[0]. Index -1 means no such command. cursorIndex is overwritten as a side effect.
     */
    private void updateItemHeights() {
        if (bottomItemIndex != -1) {
            this.cursorIndex = (Integer) this.commandVector.elementAt( bottomItemIndex );
            this.topItemHeight = this.cursorIndex < 1000 ? this.barHeight3 : this.iconImages[0].getHeight();
        }
        if (leftCommandIndex != -1) { 
            this.cursorIndex = (Integer) this.commandVector.elementAt( this.leftCommandIndex );
            this.bottomItemHeight = this.cursorIndex < 1000 ? this.barHeight3 : this.iconImages[0].getHeight();
        }
    }

    private void drawProgressBar(Graphics graphics) {
        // Reset the clip first; otherwise the full-screen fill could be cut to a clip left by an
        // earlier screen.
        graphics.setClip( 0, 0, this.getWidth(), this.getHeight() );
        graphics.setColor( this.textColor );
        graphics.fillRect( 0, 0, this.getWidth(), this.getHeight() );
        if (showPortraitHint)
	        midlet.font[UnitTable.loadingFont].drawCentered(graphics, this.getWidth()/2, this.getHeight()/2-15, UnitTable.loadingTexts[chosenIndices[chosenSlot]]);
	    else
	    	midlet.font[UnitTable.loadingFont].drawCentered(graphics, this.getWidth()/2, this.getHeight()/2-15, labels[0]);
        // drawRect with height 6 covers 7 rows and width+1 columns, so the clip is one pixel
        // larger than the rect.
        graphics.setClip( this.borderWidth, this.getHeight() / 2 + midlet.font[fontIndex].lineHeight, this.getWidth() - 2*this.borderWidth + 1, 7 );
        graphics.setColor(this.shadowColor);
        graphics.drawRect(this.borderWidth, this.getHeight() / 2 + midlet.font[fontIndex].lineHeight, this.getWidth() - 2*this.borderWidth, 6 );
        graphics.setColor(this.highlightColor);
        graphics.fillRect(this.borderWidth + 1, this.getHeight() / 2 + midlet.font[fontIndex].lineHeight + 1, this.getWidth() - (2*this.borderWidth + 1), 5 );
        graphics.setColor(this.shadowColor);
        // Multiply before dividing so small progress does not truncate to 0. Example: width 240,
        // border 30 gives an inner width of 177, and 3 of 10 loaded fills 53 pixels. loadTotal
        // must not be zero.
        graphics.fillRect(this.borderWidth + 2, this.getHeight() / 2 + midlet.font[fontIndex].lineHeight + 2, (this.getWidth() - (2*this.borderWidth + 3)) * this.loadProgress / this.loadTotal, 3);
    }

    private void handleStarKey(int key) {
        if(key == Canvas.KEY_STAR) {
            return;
        }
        if(key == Canvas.KEY_POUND) {
            return;
        }
    }

    private void drawSelectorFour(Graphics graphics) {
        this.drawBackground(graphics, colorHint, iconImages[4]);
    }

    private void handleOkKey(int key) {
        if((key == Canvas.KEY_NUM5) || (this.gameAction == Canvas.FIRE)) {
            this.advanceScreen();
        }
    }

    private void drawSelectorTwo(Graphics graphics) {
        this.drawBackground(graphics, colorHint, iconImages[2]);
    }

    private void handleSelectKey(int key) {
        if((key == Canvas.KEY_NUM5) || (this.gameAction == Canvas.FIRE)) {
            this.advanceScreen();
        }
    }

    private void drawSelectorOne(Graphics graphics) {
        this.drawBackground(graphics, backgroundColor, iconImages[1]);
    }

    private void handleBackKey(int key) {
        if((key == Canvas.KEY_NUM5) || (gameAction == Canvas.FIRE)) {
            this.focusIndex = -1;
        }
    }

    private void drawMainMenu(Graphics graphics) {
        
        drawTitleBar(graphics, labels[54]);
        // fontIndex is static and shared by all screens. It is set after the title bar, so
        // drawTitleBar uses the previous font.
        fontIndex = UnitTable.menuFont;
        this.drawCenteredList(graphics, iconImages[1], gameMenuItems, images[0].getHeight(), cursor, cursorFrame);
        
    }

    private void handleMainMenuKey(int key) {
    	int shift = 0;
        if (cursor >= 5)
            shift = boolToInt(!muted);
        if((key == Canvas.KEY_NUM5) || (this.gameAction == Canvas.FIRE)) {
            // Rows from 5 on are shifted by boolToInt(!muted). The same cursor row can then reach
            // case 5 (open url) or case 6 (screen 8), depending on muted.
            switch(cursor+shift) {
            case 0:
                chosenSlot = 0;
                // Slot 0 resumes through screen 12 only when a saved game exists; otherwise it
                // goes to screen 13 as a new game does.
                if (midlet.pref.savedGame)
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
        // 50 and 56 are the character codes of '2' and '8', the same values as KEY_NUM2 and
        // KEY_NUM8.
        if (key == 50 || this.gameAction == Canvas.UP) {
            if (--this.cursor < 0) this.cursor = gameMenuItems.length-1;
            return;
        }
        if(key != 56 && this.gameAction != Canvas.DOWN) {
            return;
        }
        // Pre-increment then modulo wraps the last row back to 0, so cursor stays within
        // 0..length-1.
        this.cursor = ++this.cursor % gameMenuItems.length;
    }
    
    private void drawSmallMenu(Graphics graphics) {
        drawTitleBar(graphics, labels[titleIndex]);
        fontIndex = UnitTable.menuFont;
        this.drawTextBlock(graphics, labels[19], columnWidth);
        this.drawCenteredList(graphics, iconImages[1], menuSmall, columnWidth + defaultLevel + padding*2, cursor, cursorFrame);
    }

    private void handleSmallMenuKey(int key) {
        if((key == Canvas.KEY_NUM5) || (this.gameAction == Canvas.FIRE)){
        	// Only row 1 quits; every other row opens screen 6.
        	if (cursor == 1) {
            	TDFMidlet.quitApp();
            } else {
            	setScreen( 6 );
            }
            return;
        }
        if (key == 50 || this.gameAction == Canvas.UP) {
            if (--this.cursor < 0) this.cursor = menuSmall.length-1;
            return;
        }
        if(key != 56 && this.gameAction != Canvas.DOWN) {
            return;
        }
        this.cursor = ++this.cursor % menuSmall.length;
    }

    private void drawScoreList(Graphics graphics) {
        drawTitleBar(graphics, labels[18]);
        this.drawScrollableItem(graphics, scrollTotalLines, 25, currentIndex, scrollEnd, firstIndex, lastIndex);
    }

    /**
     * The scroll limits match updateScroll. The hold is started even when the list is already at
     * an end.
     */
    private void handleListKey(int key) {
        if (key == 50 || this.gameAction == Canvas.UP) {
            if (currentIndex-1 > 0){
                --currentIndex;
                --scrollEnd;
            }
            this.startLeftHold();
            return;
        }
        if(key == 56 || this.gameAction == Canvas.DOWN) {
            if (scrollEnd+1 <= lastIndex) {
                ++currentIndex;
                ++scrollEnd;
            }
            this.startRightHold();
            return;
        }
    }

    private void drawHighScores(Graphics graphics) {
        drawTitleBar(graphics, labels[27]);
        this.drawScrollableItem(graphics, scrollTotalLines, 24, currentIndex, scrollEnd, firstIndex, lastIndex);
    }

    private void drawTopScores(Graphics graphics) {
        drawTitleBar(graphics, labels[17]);
        this.drawScrollableItem(graphics, scrollTotalLines, 23, currentIndex, scrollEnd, firstIndex, lastIndex);
    }

    private void handleScrollKey(int key) {
        if (key == 50 || this.gameAction == Canvas.UP) {
            if (currentIndex-1 > 0){
                --currentIndex;
                --scrollEnd;
            }
        	this.startLeftHold();
            return;
        }
        if(key == 56 || this.gameAction == Canvas.DOWN) {
            if (scrollEnd+1 <= lastIndex) {
                ++currentIndex;
                ++scrollEnd;
            }
        	this.startRightHold();
            return;
        }
    }

    private void handleScrollKeyAlt(int key) {
        if (key == 50 || this.gameAction == Canvas.UP) {
            if (currentIndex-1 > 0){
                --currentIndex;
                --scrollEnd;
            }
        	this.startLeftHold();
            return;
        }
        if(key == 56 || this.gameAction == Canvas.DOWN) {
            if (scrollEnd+1 <= lastIndex) {
                ++currentIndex;
                ++scrollEnd;
            }
        	this.startRightHold();
            return;
        }
    }

    private void drawOptionsMenu(Graphics graphics) {
        
        drawTitleBar(graphics, labels[optionsTitleIndex]);
        fontIndex = UnitTable.menuFont;
        this.drawCenteredList(graphics, iconImages[1], listMenuItems, images[0].getHeight(), cursor, cursorFrame);
        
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
        if (key == 50 || this.gameAction == Canvas.UP) {
            if (--this.cursor < 0) this.cursor = listMenuItems.length-1;
            return;
        }
        if(key != 56 && this.gameAction != Canvas.DOWN) {
            return;
        }
        this.cursor = ++this.cursor % listMenuItems.length;
    }

    private void drawTextPage(Graphics graphics) {
        drawTitleBar(graphics, "");
        this.drawTextBlock(graphics, labels[textIndex], columnWidth);
        // Measured after drawTextBlock with the shared static fontIndex. This method does not set
        // it, so it uses whatever font the last screen chose.
        columnCount2 = midlet.font[fontIndex].lineCount(getWidth(), labels[textIndex]);
        // The list starts below the wrapped text, one defaultLevel per text line.
        this.drawCenteredList(graphics, iconImages[1], menuSmall, columnWidth + defaultLevel*columnCount2 + 2*padding, cursor, cursorFrame);
        
    }

    private void handleAboutKey(int key) {
        if((key == Canvas.KEY_NUM5) || (this.gameAction == Canvas.FIRE)) {
            if (cursor == 0)
                setScreen( 6 );
            else
                setScreen( 10 );
            return;
        }
        if (key == 50 || this.gameAction == Canvas.UP) {
            if (--this.cursor < 0) this.cursor = menuSmall.length-1;
            return;
        }
        if(key != 56 && this.gameAction != Canvas.DOWN) {
            return;
        }
        this.cursor = ++this.cursor % menuSmall.length;
    }

    private void drawAboutMenu2(Graphics graphics) {
        
        drawTitleBar(graphics, labels[107]);
        fontIndex = UnitTable.menuFont;
        this.drawCenteredList(graphics, iconImages[1], menuAbout, columnWidth + defaultLevel + padding*2, cursor, cursorFrame);
        
    }

    private void handleMenuKey(int key) {
        if(key == KEY_STAR) {
                return;
        }
        if(key == KEY_POUND) {
            return;
        }
        if((key == Canvas.KEY_NUM5) || (this.gameAction == Canvas.FIRE)) {
            // Row 0 calls resetStage before opening screen 22. Any other row clears savedGame
            // before starting screen 13.
            if (cursor == 0) {
            	resetStage();
                setScreen( 22 );
            } else {
                midlet.pref.savedGame = false;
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
        if(key != 50 && this.gameAction != Canvas.UP) {
            if(key != 56 && this.gameAction != Canvas.DOWN) {
                return;
            }
            this.cursor = cursor==0 ? 1 : 0;
        }
        else {
            this.cursor = cursor==0 ? 1 : 0;
        }
    }

    private void drawStatsScreen(Graphics graphics) {
        drawTitleBar(graphics, labels[81]);
        fontIndex = UnitTable.menuFont;
        // infoY splits the height left over by the header, the letter row, the difficulty bar, the
        // two labels and the paddings into three equal gaps.
        infoY = (screenHeight - images[0].getHeight() - images[3].getHeight() - 2 * midlet.font[fontIndex].lineHeight - barHeight2 - 2 * footerHeight2 - 4 * padding - images[11].getHeight()) / 3;
        midlet.font[fontIndex].drawCentered(graphics, this.canvasWidth/2, images[0].getHeight() + infoY, labels[82] + ":");
        graphics.setClip( 0, 0, canvasWidth, screenHeight );
        for (int i = 0; i < 5; ++i) {
            graphics.setClip( 0, 0, canvasWidth, screenHeight );
            // The five letter cells are centred as one block 5*cellPitch + 4*padding wide.
            // Example: canvas 240, pitch 20, padding 3 gives a block of 112 starting at x = 64,
            // with cell i at 64 + 23*i.
            graphics.drawImage( images[11], (this.canvasWidth - (this.cellPitch * 5 + this.padding * 4))/2 + i * (this.cellPitch + this.padding),
            images[0].getHeight() + infoY + padding*2 + midlet.font[fontIndex].lineHeight + footerHeight2, Graphics.LEFT | Graphics.TOP);
            midlet.font[fontIndex].drawString(graphics, (this.canvasWidth - (this.cellPitch * 5 + this.padding * 4))/2 + i * (this.cellPitch + this.padding) + (this.cellPitch - midlet.font[fontIndex].stringWidth(""+charTable[prefs.nameLetters[chosenSlot][i]]))/2, 
            images[0].getHeight() + infoY + padding*2 + midlet.font[fontIndex].lineHeight + footerHeight2 + (this.rowHeight - midlet.font[fontIndex].lineHeight)/2, ""+charTable[prefs.nameLetters[chosenSlot][i]]);
        }
        graphics.setClip( (this.canvasWidth - (this.cellPitch * 5 + this.padding * 4))/2 + this.selectedColumn * (this.cellPitch + this.padding)  + (this.cellPitch - this.buttonWidth)/2, 
        images[0].getHeight() + infoY + padding + midlet.font[fontIndex].lineHeight, buttonWidth, footerHeight2 );
        graphics.drawImage( images[2], (this.canvasWidth - (this.cellPitch * 5 + this.padding * 4))/2 + this.selectedColumn * (this.cellPitch + this.padding) + (this.cellPitch - this.buttonWidth)/2, 
        images[0].getHeight() + infoY + padding + midlet.font[fontIndex].lineHeight, Graphics.LEFT | Graphics.TOP );
        graphics.setClip( (this.canvasWidth - (this.cellPitch * 5 + this.padding * 4))/2 + this.selectedColumn * (this.cellPitch + this.padding)  + (this.cellPitch - this.buttonWidth)/2, 
        images[0].getHeight() + infoY + padding*3 + midlet.font[fontIndex].lineHeight + footerHeight2 + images[11].getHeight(), buttonWidth, footerHeight2 );
        // The clip is buttonWidth wide, and drawing images[2] buttonWidth further left shows its
        // second frame below the selected column. The first frame shows above it.
        graphics.drawImage( images[2], (this.canvasWidth - (this.cellPitch * 5 + this.padding * 4))/2 + this.selectedColumn * (this.cellPitch + this.padding) + (this.cellPitch - this.buttonWidth)/2 - this.buttonWidth, 
        images[0].getHeight() + infoY + padding*3 + midlet.font[fontIndex].lineHeight + footerHeight2 + images[11].getHeight(), Graphics.LEFT | Graphics.TOP );
        midlet.font[fontIndex].drawCentered(graphics, canvasWidth/2, images[0].getHeight() + infoY*2 + midlet.font[fontIndex].lineHeight + footerHeight2*2 + padding*3 + images[11].getHeight(), labels[83] + ":");
        midlet.font[fontIndex].drawCentered(graphics, canvasWidth/2, images[0].getHeight() + infoY*2 + midlet.font[fontIndex].lineHeight + footerHeight2*2 + padding*4 + images[11].getHeight() + (barHeight2 + midlet.font[fontIndex].lineHeight)/2 - 2, labels[84+prefs.difficulty[chosenSlot]]);
        // The arrows are placed around the width of labels[85], not the shown label, so they stay
        // put while difficulty changes.
        graphics.setClip( canvasWidth/2 - midlet.font[fontIndex].stringWidth(" "+labels[85]+"  ")/2 - padding - this.arrowGap, 
        images[0].getHeight()  + images[11].getHeight() + infoY*2 + midlet.font[fontIndex].lineHeight*2 + footerHeight2*2 + padding*4, this.arrowGap, barHeight2 );
        // Difficulty runs 0..2 and picks labels[84+difficulty]. At the range end an arrow is drawn
        // shifted by 3*arrowGap so the clip shows a different frame of images[1].
        graphics.drawImage( images[1], (prefs.difficulty[chosenSlot]!=0?canvasWidth/2 - midlet.font[fontIndex].stringWidth(" "+labels[85]+"  ")/2 - padding - this.arrowGap:canvasWidth/2 - midlet.font[fontIndex].stringWidth(" "+labels[85]+"  ")/2 - padding - this.arrowGap*3), 
        images[0].getHeight()  + images[11].getHeight() + infoY*2 + midlet.font[fontIndex].lineHeight*2 + footerHeight2*2 + padding*4, Graphics.LEFT | Graphics.TOP );
        graphics.setClip( canvasWidth/2 + midlet.font[fontIndex].stringWidth(" "+labels[85]+"  ")/2 + padding, 
        images[0].getHeight()  + images[11].getHeight() + infoY*2 + midlet.font[fontIndex].lineHeight*2 + footerHeight2*2 + padding*4, this.arrowGap, barHeight2 );
        graphics.drawImage( images[1], (prefs.difficulty[chosenSlot]!=2?canvasWidth/2 + midlet.font[fontIndex].stringWidth(" "+labels[85]+"  ")/2 + padding - this.arrowGap:canvasWidth/2 + midlet.font[fontIndex].stringWidth(" "+labels[85]+"  ")/2 + padding - this.arrowGap*3), 
        images[0].getHeight()  + images[11].getHeight() + infoY*2 + midlet.font[fontIndex].lineHeight*2 + footerHeight2*2 + padding*4, Graphics.LEFT | Graphics.TOP );
    }

    private void handleStatsKey(int key) {
        if((key == Canvas.KEY_NUM5) || (this.gameAction == Canvas.FIRE)) {
            // stage is reset to 0 before screen 28 opens.
            prefs.stage = 0;
            setScreen( 28 );
        }
    }

}
