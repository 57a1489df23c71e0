package tdf;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.UnitTable;
import unnamed.Level;
import unnamed.Rider;

/**
 * Canvas that paints the record table, the menus and the race screen. Most sprites come from
 * sheets: the clip is set to one cell and the whole sheet is drawn shifted so that the wanted
 * frame lands inside it.
 */
public class TDFCanvas extends Canvas implements Runnable {


    public Level levelState;

    public static int fontIndex = UnitTable.defaultFontIndex;

    /**
     * The paint code reads fixed indices up to 106 (44, 45, 47, 84 and up, 106), so the table must
     * stay at least that long.
     */
    public static String[] labels = new String[110];

    public int chosenSlot;

    public Rider[] riders;
    public int[] cellOrder;
    private Image[] iconImages;
    private Image[] images;
    private int[] activeItems;
    private int[] settingsMenuItems;
    private int[] menuSmall = {4, 3};


    public int canvasWidth;
    public int screenHeight;


    private int padding = 3;


    public long cursorDistance;

    public int[][] altColors;

    public int bandCount;
    public int bottomY;
    public int markerHeight;
    public int[] bandOffsets;
    public int initialHeight;
    public int[][] bandColors;
    public int[][] bandHeights;
    public int[] levelSizes;
    public int roadY;

    public int midX;
    public int iconSize;
    private int iconY;
    private int iconY2;
    private int listTopY;
    private int bottomItemHeight;

    public int timeRightX;
    // Bottom speedometer panel (dashboard + bicycle)
    public int bottomMargin;
    public int gaugeX;
    public int timeY;
    public int timeLabelY;

    public int gaugeStartX;


    public int gaugeHeight;
    public int gaugeWidth;
    public int digitWidth;
    public int gearHeight;
    public int leverWidth;
    public int leverOffset;
    public int[] spokeOffsetX;
    public int[] spokeOffsetY;
    public int[] chainOffsetX;
    public int wheelWidth;
    public int wheelHeight;
    public int wheelHubX;
    public int wheelHubY;
    public int row2Y;
    public int barFillWidth;
    public int pedalSize;
    public int bikeSize;
    public int riderX;
    public int pedalX;
    public int riderY;
    public int pedalY;
    public int gaugeOffsetY;
    public int rowY2;
    public int[] slotOffsetX;
    public int[] slotOffsetY;
    public int[] chainWidths;
    public int[] chainHeights;
    public int areaHeight;

    public int animFrame2;
    public int scrollX;
    public int[] modeState;
    public int bandsBaseY;

    public boolean dragSlotActive;

    public boolean animating;


    public int elapsedTicks = 0;
    public int frameCounter = 0;
    public int menuIndex = 0;

    private int screenState = 0;
    public int cursorIndex;
    public int selectedIndex = 0;
    public int itemCount;
    public int textColor = 0xffffff;
    public int highlightColor = 0xffc600;
    public int frameDelay = 75;
    public int cursorRow = 0;
    public int bottomBarHeight = 0;


    public TDFPref prefs;
    public String displayText;
    public String minutesText;
    public String secondsText;
    public int[] playerType;

    private TDFMidlet midlet;

    public int rowsPerPage;
    public int pageStart;


    public int shadowColor = 0;
    public int iconWidth;
    public int iconHeight;
    public int arrowGap;
    public int barHeight2;
    public int footerHeight2;
    public int cellHeight2;
    public int extraRows;
    public int cellWidth;
    public int cellCursor;
    public int laneCount;
    public int columnCount;
    public int cursorColumn;

    public boolean paused;


    private boolean inSubmenu;
    private boolean inDetailMenu;
    /**
     * Draws one page of a record table: a title bar, a header with two arrows and the table name,
     * then rows of rank, icon, name, badge and time. The table is picked by screenState - 32.
     */
    private void drawRecordList(Graphics g) {
        drawTitleBar(g, labels[106]);
        // Each row is extraRows pixels tall plus a 1-pixel separator line. At most 5 rows fit on a
        // page, fewer when the screen is short.
        rowsPerPage = Math.min(5, (screenHeight - images[0].getHeight() - bottomItemHeight - row2Y
                * 4 - barHeight2 - footerHeight2)
                / (extraRows + 1));
        // Both arrows come from images[1]. The left clip shows the sheet's first arrowGap-wide
        // frame.
        g.setClip(padding, images[0].getHeight() + row2Y, arrowGap, barHeight2);
        g.drawImage(images[1], padding, images[0].getHeight() + row2Y, 20);
        g.setClip(canvasWidth - padding - arrowGap, images[0].getHeight()
                + row2Y, arrowGap, barHeight2);
        // Shifting the sheet left by one extra arrowGap puts its second frame in the right-hand
        // clip.
        g.drawImage(images[1], canvasWidth - padding - arrowGap * 2,
                images[0].getHeight() + row2Y, 20);
        midlet.font[fontIndex].drawCentered(g, canvasWidth / 2, images[0].getHeight()
                + row2Y + (barHeight2 - midlet.font[fontIndex].ascent) / 2, labels[84 + screenState - 32]);
        for (int i = 0; i < rowsPerPage; i++) {
            g.setClip(0, 0, canvasWidth, screenHeight);
            g.setColor(0x979797);
            g.drawLine(0, images[0].getHeight() + row2Y * 2 + i * (1 + extraRows)
                    + barHeight2, canvasWidth, images[0].getHeight() + row2Y * 2
                    + i * (1 + extraRows) + barHeight2);
            // Shading follows the absolute row number, so a record keeps its stripe colour when
            // the page moves.
            if ((pageStart + i) % 2 == 0) {
                g.setColor(0xdfdfdf);
            } else {
                g.setColor(0xffffff);
            }
            g.fillRect(0, images[0].getHeight() + row2Y * 2 + i * (1 + extraRows)
                    + 1 + barHeight2, canvasWidth, extraRows);
            midlet.font[fontIndex].drawLeft(g, padding, images[0].getHeight()
                    + row2Y * 2 + i * (1 + extraRows) + 1
                    + (extraRows - midlet.font[fontIndex].ascent) / 2 + barHeight2, pageStart + i + 1
                    + ".");
            // The icon column starts after the width of "5.", so icons line up whatever the rank
            // text is.
            g.setClip(padding + midlet.font[fontIndex].measure("5."),
                    images[0].getHeight() + row2Y * 2 + i * (1 + extraRows) + 1
                            + (extraRows - iconHeight) / 2 + barHeight2, iconWidth,
                    iconHeight);
            // The sheet is shifted left by iconWidth times the scale entry, which selects that
            // frame of images[10].
            g.drawImage(
                    images[10],
                    padding
                            + midlet.font[fontIndex].measure("5.")
                            - iconWidth
                            * UnitTable.iconScales[prefs.unitIndex
                                    [screenState - 32][pageStart + i]],
                    images[0].getHeight() + row2Y * 2 + i * (1 + extraRows)
                            + 1 + (extraRows - iconHeight) / 2 + barHeight2, 20);
            displayText = prefs.riderNames[screenState - 32][pageStart + i];
            midlet.font[fontIndex].drawLeft(g, padding
                    + midlet.font[fontIndex].measure("5.") + iconWidth,
                    images[0].getHeight() + row2Y * 2 + i * (1 + extraRows)
                            + 1 + (extraRows - midlet.font[fontIndex].ascent) / 2
                            + barHeight2, " " + displayText);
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
            cellCursor = prefs.unitIndex[screenState - 32][pageStart + i];

            midlet.font[fontIndex].drawLeft(g, canvasWidth - padding
                    - midlet.font[fontIndex].measure(displayText), images[0].getHeight()
                    + row2Y * 2 + i * (1 + extraRows) + 1
                    + (extraRows - midlet.font[fontIndex].ascent) / 2 + barHeight2, displayText
                    + " ");
            g.setClip(canvasWidth - padding
                            - midlet.font[fontIndex].measure("0h00'00''") - cellWidth,
                    images[0].getHeight() + row2Y * 2 + i * (1 + extraRows) + 1
                            + (extraRows - cellHeight2) / 2 + barHeight2, cellWidth,
                    cellHeight2);
            // The badge sheet is 10 cells wide: cellCursor 23 picks column 3 of row 2.
            g.drawImage(
                    images[8],
                    canvasWidth
                            - padding
                            - midlet.font[fontIndex].measure("0h00'00''")
                            - cellWidth * (cellCursor % 10 + 1),
                    images[0].getHeight() + row2Y * 2 + i * (1 + extraRows) + 1
                            + (extraRows - cellHeight2) / 2 + barHeight2
                            - cellHeight2 * (cellCursor / 10), 20);
        }
        g.setClip(0, 0, canvasWidth, screenHeight);
        g.setColor(0x979797);
        // Closes the last row with the same grey line that sits above every row.
        g.drawLine(0, images[0].getHeight() + row2Y * 2 + rowsPerPage
                * (1 + extraRows) + barHeight2, canvasWidth, images[0].getHeight()
                + row2Y * 2 + rowsPerPage * (1 + extraRows) + barHeight2);
    }




    /**
     * Only one view is painted. The detail menu wins over the submenu, which wins over the race.
     * If none is active, nothing is drawn.
     */
    private void drawScreen(Graphics g) {
        if (inDetailMenu) {
            activeItems = menuSmall;
            listTopY = iconY2;
            drawTitle(g, 41);
        } else if (inSubmenu) {
            activeItems = settingsMenuItems;
            listTopY = iconY;
            drawOptions(g);
        } else if (animating) {
            // Race layers are painted back to front. Moving a call changes what covers what.
            drawBackground(g);
            drawSky(g);
            drawStripes(g);
            paintBoard(g);
            drawHud(g);
            drawProgress(g);
            drawDashboard(g);
        }
    }

    public final void drawBackground(Graphics g) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(images[0], 0, 0, 20);
    }

    public final void drawSky(Graphics g) {
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the skyline sits on initialHeight. A
        // second copy is drawn on the side that scrolling has uncovered.
        g.drawImage(images[1], scrollX, initialHeight, 36);
        if (scrollX < 0) {
            g.drawImage(images[1], scrollX + images[1].getWidth(), initialHeight, 36);
        } else {
            g.drawImage(images[1], scrollX - images[1].getWidth(), initialHeight, 36);
        }
        // Everything below the horizon is filled with the palette's last band colour.
        g.setColor(bandColors[UnitTable.paletteIndex[levelState.selectedLevel]][bandCount - 1]);
        g.fillRect(0, initialHeight, canvasWidth, (screenHeight - initialHeight));
    }




    public final void drawProgress(Graphics g) {
        g.setClip(0, 0, canvasWidth, screenHeight);
        g.drawImage(iconImages[4], 0, 0, 20);
        // Position markers on the stage profile; the player's marker is drawn in red
        if (UnitTable.paletteIndex[levelState.selectedLevel] != 0) {
            // Maps race distance onto the profile width, which is levelProfile[level][0] pixels.
            // The product is taken in long. Width 100 and a 150000-unit stage put a rider at 75000
            // on column 50.
            this.cursorDistance = ((riders[cellOrder[9]].distance * UnitTable.levelProfile[levelState.selectedLevel][0] * 1000L)
                    / UnitTable.levelDistance[levelState.selectedLevel] / 1000L);
            // The clamp keeps the column within 0..width-1. This matters because profile heights
            // are read at index 2 + column.
            if (this.cursorDistance < 0) {
                this.cursorDistance = 0;
            } else if (this.cursorDistance >= UnitTable.levelProfile[levelState.selectedLevel][0]) {
                this.cursorDistance = UnitTable.levelProfile[levelState.selectedLevel][0] - 1;
            }
            g.setColor(0x000000);
            // The profile is centred horizontally. Each marker runs upward from the baseline by
            // that column's height.
            g.drawLine((canvasWidth - UnitTable.levelProfile[levelState.selectedLevel][0])
                            / 2 + (int) cursorDistance,
                    bottomY - markerHeight, (canvasWidth - UnitTable.levelProfile[levelState.selectedLevel][0])
                            / 2 + (int) cursorDistance,
                    (bottomY - markerHeight) - UnitTable.levelProfile[levelState.selectedLevel][2 + (int) cursorDistance]);
            // The second black marker shows the rider at cellOrder[0]. When that rider is the
            // player it shows cellOrder[1] instead.
            if (cellOrder[0] == prefs.riderOrder[chosenSlot]) {
                cursorDistance = riders[cellOrder[1]].distance;
            } else {
                cursorDistance = riders[cellOrder[0]].distance;
            }
            this.cursorDistance = ((this.cursorDistance * UnitTable.levelProfile[levelState.selectedLevel][0] * 1000)
                    / UnitTable.levelDistance[levelState.selectedLevel] / 1000);
            if (cursorDistance < 0) {
                cursorDistance = 0;
            } else if (cursorDistance >= UnitTable.levelProfile[levelState.selectedLevel][0]) {
                cursorDistance = UnitTable.levelProfile[levelState.selectedLevel][0] - 1;
            }
            g.setColor(0x000000);
            g.drawLine((canvasWidth - UnitTable.levelProfile[levelState.selectedLevel][0])
                            / 2 + (int) cursorDistance,
                    bottomY - markerHeight, (canvasWidth - UnitTable.levelProfile[levelState.selectedLevel][0])
                            / 2 + (int) cursorDistance,
                    (bottomY - markerHeight) - UnitTable.levelProfile[levelState.selectedLevel][2 + (int) cursorDistance]);
        }
        // The player's marker is drawn last, in red, so it sits on top of the black ones, even
        // when no black markers are drawn.
        cursorDistance = riders[prefs.riderOrder[chosenSlot]].distance;
        this.cursorDistance = ((this.cursorDistance * UnitTable.levelProfile[levelState.selectedLevel][0] * 1000)
                / UnitTable.levelDistance[levelState.selectedLevel] / 1000);
        if (cursorDistance < 0) {
            cursorDistance = 0;
        } else if (cursorDistance >= UnitTable.levelProfile[levelState.selectedLevel][0]) {
            cursorDistance = UnitTable.levelProfile[levelState.selectedLevel][0] - 1;
        }
        g.setColor(0xff0000);
        g.drawLine(
                (canvasWidth - UnitTable.levelProfile[levelState.selectedLevel][0]) / 2
                        + (int) cursorDistance,
                bottomY - markerHeight,
                (canvasWidth - UnitTable.levelProfile[levelState.selectedLevel][0]) / 2
                        + (int) cursorDistance,
                (bottomY - markerHeight)
                        - UnitTable.levelProfile[levelState.selectedLevel][2 + (int) cursorDistance]);
        midlet.font[fontIndex].drawLeft(g, 2 + iconSize, bottomY
                        - iconSize - 1,
                " " + UnitTable.percentLabels[playerType[0]] + "%");
        // Remaining distance divided by 1000 and truncated. It floors at 0 once the finish is
        // passed: 107500 left shows "107 km".
        midlet.font[fontIndex].drawRight(
                g,
                canvasWidth - 2,
                bottomY - iconSize - 1,
                " "
                        + Math.max(0L,
                        ((UnitTable.levelDistance[levelState.selectedLevel] - riders[prefs.riderOrder[chosenSlot]].distance) / 1000L))
                        + " km");
        // The HUD shows only minutes and seconds, because hours are dropped by the % 3600. For
        // example, 3725 s shows "02:05".
        minutesText = "" + riders[prefs.riderOrder[chosenSlot]].elapsedTime % 3600
                / 60;
        secondsText = "" + riders[prefs.riderOrder[chosenSlot]].elapsedTime % 60;
        if ((riders[prefs.riderOrder[chosenSlot]].elapsedTime % 3600) / 60 < 10) {
            minutesText = "0" + minutesText;
        }
        if (riders[prefs.riderOrder[chosenSlot]].elapsedTime % 60 < 10) {
            secondsText = "0" + secondsText;
        }
        midlet.font[fontIndex].drawCentered(g, canvasWidth / 2, bottomY - iconSize
                        - 1,
                " " + minutesText + ":" + secondsText);
        g.setClip(0, 0, canvasWidth, screenHeight);
    }




    public final void drawDashboard(Graphics g) {
        g.setClip(0, 0, canvasWidth, screenHeight);
        g.drawImage(images[2], 0, screenHeight - bottomMargin, 20);
        // Energy is scaled from 0..100 to the gauge width: energy 60 on a 50-pixel gauge fills 30.
        barFillWidth = riders[prefs.riderOrder[chosenSlot]].energy * gaugeWidth
                / 100;
        g.setClip(gaugeStartX, screenHeight - bottomMargin + gaugeOffsetY,
                barFillWidth, gaugeHeight);
        // Near the back (place >= laneCount - 2) in mode 2, the fill cycles through rows 9, 10 and
        // 11. Each row is held for about three frames: animFrame2 0 to 2 gives row 9, 3 to 5 gives
        // row 10, 6 to 8 gives row 11.
        if (riders[prefs.riderOrder[chosenSlot]].place >= laneCount - 2
                && modeState[0] == 2) {
            g.drawImage(images[12],
                    gaugeStartX,
                    screenHeight - bottomMargin + gaugeOffsetY
                            - gaugeHeight
                            * (9 + animFrame2 * 10 / 3 % 3), 20);
        } else {
            // The fill colour row follows the fill level. With a 50-pixel gauge, a fill of 30
            // gives 5 - 25/10 = row 3, and a full fill gives row 1. gaugeWidth must be at least 5,
            // or the step divides by zero.
            g.drawImage(images[12],
                    gaugeStartX,
                    screenHeight
                            - bottomMargin
                            + gaugeOffsetY
                            - gaugeHeight
                            * (5 - (barFillWidth - 5) / (gaugeWidth / 5)), 20);
        }
        // The outline frame (row 7) covers the full gauge and is drawn after the fill so it stays
        // on top.
        g.setClip(gaugeStartX, screenHeight - bottomMargin + gaugeOffsetY,
                gaugeWidth, gaugeHeight);
        g.drawImage(images[12], gaugeStartX, screenHeight - bottomMargin
                + gaugeOffsetY - gaugeHeight * 7, 20);
        midlet.font[fontIndex].drawLeft(g, gaugeStartX, screenHeight - bottomMargin
                        + gaugeOffsetY + 1 - midlet.font[fontIndex].ascent,
                labels[45]);
        // The second gauge's clip width is getDistance() as a share of the speed scale for the
        // rider's gear.
        g.setClip(
                gaugeStartX,
                screenHeight - bottomMargin + rowY2,
                riders[prefs.riderOrder[chosenSlot]].getDistance() * gaugeWidth
                        / UnitTable.speedScales[levelState.indexOf(riders[prefs.riderOrder[chosenSlot]].gearIndex)],
                gaugeHeight);
        g.drawImage(images[12], gaugeX, screenHeight - bottomMargin + rowY2, 20);
        g.setClip(gaugeStartX, screenHeight - bottomMargin + rowY2, gaugeWidth,
                gaugeHeight);
        g.drawImage(images[12], gaugeStartX, screenHeight - bottomMargin + rowY2
                - gaugeHeight * 6, 20);
        midlet.font[fontIndex].drawLeft(g, gaugeStartX, screenHeight - bottomMargin
                + rowY2 + 1 - midlet.font[fontIndex].ascent,
                labels[44]);
        midlet.font[fontIndex].drawRight(g, timeRightX, screenHeight - bottomMargin
                        + timeLabelY,
                labels[47]);
        // Digits come from images[18]. Digit d is shown by shifting the sheet by d+1 cell widths,
        // right-aligned against labels[47].
        g.setClip(timeRightX
                        - midlet.font[fontIndex].measure(labels[47]) - digitWidth, screenHeight - bottomMargin + timeY,
                digitWidth, images[18].getHeight());
        g.drawImage(
                images[18],
                timeRightX
                        - midlet.font[fontIndex].measure(labels[47]) - digitWidth
                        * (riders[prefs.riderOrder[chosenSlot]].getDistance() % 10 + 1),
                screenHeight - bottomMargin + timeY, 20);
        // Tens and hundreds are drawn only above 9 and 99, so there are no leading zeros. Each
        // higher digit moves one cell left plus a 1-pixel gap: 127 draws 7, then 2, then 1.
        if (riders[prefs.riderOrder[chosenSlot]].getDistance() > 9) {
            g.setClip(
                    timeRightX
                            - midlet.font[fontIndex].measure(labels[47]) - digitWidth * 2 - 1,
                    screenHeight - bottomMargin + timeY, digitWidth,
                    images[18].getHeight());
            g.drawImage(
                    images[18],
                    timeRightX
                            - midlet.font[fontIndex].measure(labels[47])
                            - digitWidth
                            * (riders[prefs.riderOrder[chosenSlot]].getDistance() / 10 % 10 + 2)
                            - 1, screenHeight - bottomMargin + timeY, 20);
        }
        if (riders[prefs.riderOrder[chosenSlot]].getDistance() > 99) {
            g.setClip(
                    timeRightX
                            - midlet.font[fontIndex].measure(labels[47]) - digitWidth * 3 - 2,
                    screenHeight - bottomMargin + timeY, digitWidth,
                    images[18].getHeight());
            g.drawImage(
                    images[18],
                    timeRightX
                            - midlet.font[fontIndex].measure(labels[47])
                            - digitWidth
                            * (riders[prefs.riderOrder[chosenSlot]].getDistance() / 100 + 3)
                            - 2, screenHeight - bottomMargin + timeY, 20);
        }
        // Mode 3 swaps the bicycle for the lever meter.
        if (modeState[0] != 3) {
            drawBicycle(g);
        } else {
            drawMeter(g);
        }
    }




    /**
     * midX is the animation phase, used to index per-phase offset tables of areaHeight entries.
     * The first wheel and chain set uses phase midX.
     */
    public final void drawBicycle(Graphics g) {
        g.setClip(riderX + slotOffsetX[midX] + spokeOffsetX[midX], screenHeight
                        - bottomMargin + riderY + slotOffsetY[midX]
                        + spokeOffsetY[midX], wheelWidth,
                wheelHeight);
        g.drawImage(images[16], riderX + slotOffsetX[midX]
                        + spokeOffsetX[midX] - wheelHubX, screenHeight
                        - bottomMargin + riderY + slotOffsetY[midX]
                        + spokeOffsetY[midX] - wheelHubY, 20);
        // 2 * midX / areaHeight is 0 in the first half of the cycle and 1 in the second, which
        // picks the chain sprite row.
        g.setClip(riderX + slotOffsetX[midX], screenHeight - bottomMargin + riderY
                + slotOffsetY[midX], chainWidths[midX % (areaHeight / 2)],
                chainHeights[midX % (areaHeight / 2)]);
        g.drawImage(
                images[16],
                riderX + slotOffsetX[midX] - chainOffsetX[midX % (areaHeight / 2)],
                screenHeight - bottomMargin + riderY + slotOffsetY[midX] - 2
                        * midX / areaHeight
                        * chainHeights[midX % (areaHeight / 2)], 20);
        g.setClip(riderX + pedalX, screenHeight - bottomMargin + riderY + pedalY,
                pedalSize, pedalSize);
        // The pedal cycles through 4 frames of images[16].
        g.drawImage(images[16], riderX + pedalX - pedalSize
                        * (midX % 4), screenHeight - bottomMargin + riderY + pedalY
                        + pedalSize, 36);
        g.setClip(riderX, screenHeight - bottomMargin + riderY, bikeSize,
                bikeSize);
        // Rider mode picks the body frame: mode 0 comes from images[16], and every other mode from
        // one of two frames of images[11].
        if (riders[prefs.riderOrder[chosenSlot]].mode == 0) {
            g.drawImage(images[16], riderX - 4 * pedalSize,
                    screenHeight - bottomMargin + riderY + bikeSize, 36);
        } else if (riders[prefs.riderOrder[chosenSlot]].mode == 1) {
            g.drawImage(images[11], riderX, screenHeight
                            - bottomMargin + riderY + bikeSize,
                    36);
        } else {
            g.drawImage(images[11], riderX - bikeSize,
                    screenHeight - bottomMargin + riderY + bikeSize, 36);
        }
        // This set uses the phase half a cycle ahead and the opposite chain row. With areaHeight 8
        // and midX 5, it uses phase 1 and row 0. Because it is drawn after the body, it overlaps
        // it.
        g.setClip(riderX + slotOffsetX[(midX + areaHeight / 2) % areaHeight], screenHeight
                        - bottomMargin
                        + riderY
                        + slotOffsetY[(midX + areaHeight / 2) % areaHeight],
                chainWidths[midX % (areaHeight / 2)],
                chainHeights[midX % (areaHeight / 2)]);
        g.drawImage(
                images[16],
                riderX
                        + slotOffsetX[(midX + areaHeight / 2) % areaHeight]
                        - chainOffsetX[midX % (areaHeight / 2)],
                screenHeight
                        - bottomMargin
                        + riderY
                        + slotOffsetY[(midX + areaHeight / 2) % areaHeight]
                        - (1 - 2 * midX / areaHeight)
                        * chainHeights[midX % (areaHeight / 2)], 20);
        g.setClip(riderX + slotOffsetX[(midX + areaHeight / 2) % areaHeight]
                        + spokeOffsetX[(midX + areaHeight / 2) % areaHeight],
                screenHeight
                        - bottomMargin
                        + riderY
                        + slotOffsetY[(midX + areaHeight / 2) % areaHeight]
                        + spokeOffsetY[(midX + areaHeight / 2) % areaHeight],
                wheelWidth, wheelHeight);
        g.drawImage(
                images[16],
                riderX
                        + slotOffsetX[(midX + areaHeight / 2) % areaHeight]
                        + spokeOffsetX[(midX + areaHeight / 2) % areaHeight]
                        - wheelHubX,
                screenHeight
                        - bottomMargin
                        + riderY
                        + slotOffsetY[(midX + areaHeight / 2) % areaHeight]
                        + spokeOffsetY[(midX + areaHeight / 2) % areaHeight]
                        - wheelHubY, 20);
        if (dragSlotActive) {
            // The clip is reset so the marker centred on the wheel is not cut to the wheel cell.
            g.setClip(0, 0, canvasWidth, screenHeight);
            g.drawImage(
                    images[19],
                    riderX
                            + slotOffsetX[(midX + areaHeight / 2) % areaHeight]
                            + spokeOffsetX[(midX + areaHeight / 2) % areaHeight]
                            + wheelWidth / 2
                            - images[19].getWidth() / 2,
                    screenHeight
                            - bottomMargin
                            + riderY
                            + slotOffsetY[(midX + areaHeight / 2) % areaHeight]
                            + spokeOffsetY[(midX + areaHeight / 2) % areaHeight]
                            + wheelHeight / 2
                            - images[19].getHeight() / 2, 20);
        }
    }




    /**
     * Lever frames are laid out columnCount/2 per row, so cursorColumn / (columnCount/2) selects
     * the row. columnCount must be at least 2.
     */
    public final void drawMeter(Graphics g) {
        g.setClip(canvasWidth - leverOffset / 2 - leverWidth, screenHeight
                        - bottomMargin + (bottomMargin - gearHeight) / 2, leverWidth,
                gearHeight);
        g.drawImage(
                images[47],
                canvasWidth - leverOffset / 2 - leverWidth
                        * (1 + cursorColumn % (columnCount / 2)), screenHeight
                        - bottomMargin + (bottomMargin - gearHeight) / 2 - cursorColumn
                        / (columnCount / 2) * gearHeight, 20);
        g.setClip(canvasWidth - leverOffset / 2, screenHeight - bottomMargin
                + (bottomMargin - gearHeight) / 2, leverWidth, gearHeight);
        // Both branches pick column cursorColumn % (columnCount/2) of images[48].
        if (cursorColumn < columnCount / 2) {
            g.drawImage(images[48], canvasWidth - leverOffset
                            / 2
                            - leverWidth
                            * ((cursorColumn + columnCount / 2) % (columnCount / 2)),
                    screenHeight - bottomMargin + (bottomMargin - gearHeight) / 2
                            - cursorColumn / (columnCount / 2) * gearHeight, 20);
        } else {
            g.drawImage(images[48], canvasWidth - leverOffset
                            / 2
                            - leverWidth
                            * (cursorColumn - columnCount / 2), screenHeight - bottomMargin
                            + (bottomMargin - gearHeight) / 2 - cursorColumn
                            / (columnCount / 2) * gearHeight, 20);
        }
    }




    /**
     * Bands are stacked from bandsBaseY by bandOffsets. Each band's height is looked up by the row
     * for its playerType.
     */
    public final void drawStripes(Graphics g) {
        g.setClip(0, 0, canvasWidth, screenHeight);
        for (int i = 0; i < bandCount; i++) {
            // Bands in state 1 or 2 take altColors[1] instead of the level palette.
            if (modeState[i] == 2 || modeState[i] == 1) {
                g.setColor(altColors[1][i]);
            } else {
                g.setColor(bandColors[UnitTable.paletteIndex[levelState.selectedLevel]][i]);
            }
            g.fillRect(0, bandsBaseY - bandOffsets[i] + 1, canvasWidth,
                    bandHeights[UnitTable.bandRows[playerType[i]]][i]);
        }
    }




}
