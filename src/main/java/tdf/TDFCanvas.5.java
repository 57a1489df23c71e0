package tdf;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.UnitTable;
import unnamed.Rider;

public class TDFCanvas extends Canvas implements Runnable {

    public static String[] labels = new String[110];
    public int row2Y;
    public int barHeight2;
    public int footerHeight2;
    private int bottomItemHeight;
    public int cellHeight2;
    public int arrowGap;
    public int buttonWidth;
    public int canvasWidth;
    public int screenHeight;
    public TDFPref prefs;
    public int counter = 0;
    public int[] cellOrder;
    public int[] byCredit;
    public int[] byRank;
    public int bottomBarHeight = 0;
    public int menuIndex = 0;
    public int highlightColor = 16762368;
    public int backgroundColor = 16777215;
    public int colorHint = 16777215;
    public int scrollOffset2 = 0;
    public int focusIndex2 = 0;
    public boolean paused;
    private TDFMidlet midlet;
    private int screenState = 0;
    public int columnWidth = 75;
    public int[][] bandColors;
    public int cameraSpeed;
    private int padding = 3;
    public static int fontIndex = UnitTable.defaultFont;
    public Rider[] riders;
    private Image[] images;
    public Thread animationThread;
    public int focusIndex;
    public long lastTime;
    public Vector borderSides;
    public int cellCursor;
    public int pageStart;
    public int rowsPerPage;
    public int extraRows;
    public int cellWidth;
    public int iconHeight;
    public int iconWidth;
    public int chosenSlot;
    public String displayText;

    private void drawList(Graphics graphics) {
        drawTitleBar(graphics, labels[56]);
        // Rows that fit between the header image, the title bar, the footer buttons and four row2Y
        // gaps; each row is extraRows tall plus a 1-pixel divider. For example, 320 - 40 - 20 -
        // 4*4 - 24 - 20 = 200, and 200 / (19 + 1) gives 10 rows.
        rowsPerPage = (screenHeight - images[0].getHeight() - bottomItemHeight - row2Y * 4 - barHeight2 - footerHeight2) / (extraRows + 1);
        // Side arrows are drawn only for slot 0. images[1] holds two arrowGap-wide frames side by
        // side, and each clip shows exactly one of them.
        if (chosenSlot == 0) {
            graphics.setClip(padding, images[0].getHeight() + row2Y, arrowGap, barHeight2);
            graphics.drawImage(images[1], padding, images[0].getHeight() + row2Y, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(canvasWidth - padding - arrowGap, images[0].getHeight() + row2Y, arrowGap, barHeight2);
            // Shifting the image left by two arrowGap widths places its second frame inside the
            // right-hand clip.
            graphics.drawImage(images[1], canvasWidth - padding - arrowGap * 2, images[0].getHeight() + row2Y, Graphics.LEFT | Graphics.TOP);
        }
        // Page buttons sit one divider pixel below the last row, so this y must follow any change
        // to the row pitch.
        graphics.setClip(canvasWidth / 2 - padding - buttonWidth, images[0].getHeight() + barHeight2 + row2Y * 3 + rowsPerPage * (1 + extraRows) + 1, buttonWidth, footerHeight2);
        // On the first page the left button shows the frame three buttonWidths in, not the one one
        // buttonWidth in.
        graphics.drawImage(images[2], pageStart == 0 ? (canvasWidth / 2) - padding - buttonWidth * 3 : (canvasWidth / 2) - padding - buttonWidth, images[0].getHeight() + barHeight2 + row2Y * 3 + rowsPerPage * (1 + extraRows) + 1, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(canvasWidth / 2 + padding, images[0].getHeight() + barHeight2 + row2Y * 3 + rowsPerPage * (1 + extraRows) + 1, buttonWidth, footerHeight2);
        // 20 - rowsPerPage is the last pageStart that still fits the 20-entry list, and there the
        // right button switches frames the same way.
        graphics.drawImage(images[2], pageStart == 20 - rowsPerPage ? (canvasWidth / 2) + padding - buttonWidth * 3 : (canvasWidth / 2) + padding - buttonWidth, images[0].getHeight() + barHeight2 + row2Y * 3 + rowsPerPage * (1 + extraRows) + 1, Graphics.LEFT | Graphics.TOP);
        // screenStates 21 to 26 map to title labels 57 to 62.
        this.midlet.font[fontIndex].drawCentered(graphics, canvasWidth / 2, images[0].getHeight() + row2Y + (barHeight2 - this.midlet.font[fontIndex].height) / 2, labels[57 + screenState - 21]);
        // Full clip is restored here because the previous clip was only one button wide.
        graphics.setClip(0, 0, canvasWidth, screenHeight);
        graphics.setColor(0x979797);
        graphics.drawLine(0, images[0].getHeight() + row2Y * 2 + barHeight2, canvasWidth, images[0].getHeight() + row2Y * 2 + barHeight2);
        graphics.setColor(0xDFDFDF);
        // Row 0 gets a grey background and always shows entry 0, the leader, whatever pageStart
        // is. The loop below draws the other rows from pageStart + 1 onward on white.
        graphics.fillRect(0, images[0].getHeight() + row2Y * 2 + 1 + barHeight2, canvasWidth, extraRows);
        this.midlet.font[fontIndex].drawString(graphics, padding, images[0].getHeight() + row2Y * 2 + 1 + (extraRows - this.midlet.font[fontIndex].height) / 2 + barHeight2, "1.");
        // "20." reserves the width of the widest rank label, so icons and names line up in every
        // row.
        graphics.setClip(padding + this.midlet.font[fontIndex].stringWidth("20."), images[0].getHeight() + row2Y * 2 + 1 + (extraRows - iconHeight) / 2 + barHeight2, iconWidth, iconHeight);
        // States 21, 23 and 25 read per-rider stage values through the canvas orders, and 22, 24
        // and 26 read overall values from prefs. Any other state leaves displayText and cellCursor
        // as the last call set them.
        switch (screenState) {
            case 21:
                // images[10] is an icon strip: shifting it left by iconWidth times the rider's
                // frame number brings that frame under the clip.
                graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - iconWidth * UnitTable.iconFrame[cellOrder[0]], images[0].getHeight() + row2Y * 2 + 1 + (extraRows - iconHeight) / 2 + barHeight2, Graphics.LEFT | Graphics.TOP);
                displayText = riders[cellOrder[0]].name;
                break;
            case 22:
                graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - iconWidth * UnitTable.iconFrame[this.prefs.overallTimeOrder[0]], images[0].getHeight() + row2Y * 2 + 1 + (extraRows - iconHeight) / 2 + barHeight2, Graphics.LEFT | Graphics.TOP);
                displayText = riders[this.prefs.overallTimeOrder[0]].name;
                break;
            case 23:
                graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - iconWidth * UnitTable.iconFrame[byCredit[0]], images[0].getHeight() + row2Y * 2 + 1 + (extraRows - iconHeight) / 2 + barHeight2, Graphics.LEFT | Graphics.TOP);
                displayText = riders[byCredit[0]].name;
                break;
            case 24:
                graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - iconWidth * UnitTable.iconFrame[this.prefs.overallCreditOrder[0]], images[0].getHeight() + row2Y * 2 + 1 + (extraRows - iconHeight) / 2 + barHeight2, Graphics.LEFT | Graphics.TOP);
                displayText = riders[this.prefs.overallCreditOrder[0]].name;
                break;
            case 25:
                graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - iconWidth * UnitTable.iconFrame[byRank[0]], images[0].getHeight() + row2Y * 2 + 1 + (extraRows - iconHeight) / 2 + barHeight2, Graphics.LEFT | Graphics.TOP);
                displayText = riders[byRank[0]].name;
                break;
            case 26:
                graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - iconWidth * UnitTable.iconFrame[this.prefs.overallRankOrder[0]], images[0].getHeight() + row2Y * 2 + 1 + (extraRows - iconHeight) / 2 + barHeight2, Graphics.LEFT | Graphics.TOP);
                displayText = riders[this.prefs.overallRankOrder[0]].name;
                break;
        }
        this.midlet.font[fontIndex].drawString(graphics, padding + this.midlet.font[fontIndex].stringWidth("20.") + iconWidth, images[0].getHeight() + row2Y * 2 + 1 + (extraRows - this.midlet.font[fontIndex].height) / 2 + barHeight2, " " + displayText);
        switch (screenState) {
            case 21:
                // Stage time is in seconds and has no hour part. For example, 3725 becomes
                // "62'5''".
                displayText = riders[cellOrder[0]].time / 60L + "'" + riders[this.cellOrder[0]].time % 60L + "''";
                // cellCursor carries the rider index to the badge and player-outline steps below,
                // so it has to be set before them.
                cellCursor = cellOrder[0];
                break;
            case 22:
                // The hour part appears only from 3600 seconds up. For example, 3725 becomes
                // "1h2'5''" and 125 becomes "2'5''".
                displayText = (this.prefs.overallTimes[this.prefs.overallTimeOrder[0]] / 3600L > 0L ? this.prefs.overallTimes[this.prefs.overallTimeOrder[0]] / 3600L + "h" : "") + (this.prefs.overallTimes[this.prefs.overallTimeOrder[0]] % 3600L / 60L) + "'" + (this.prefs.overallTimes[this.prefs.overallTimeOrder[0]] % 60L) + "''";
                cellCursor = this.prefs.overallTimeOrder[0];
                break;
            case 23:
                displayText = riders[byCredit[0]].credit + labels[64];
                cellCursor = byCredit[0];
                break;
            case 24:
                displayText = this.prefs.overallCredits[this.prefs.overallCreditOrder[0]] + labels[64];
                cellCursor = this.prefs.overallCreditOrder[0];
                break;
            case 25:
                displayText = riders[byRank[0]].rankPoints + labels[64];
                cellCursor = byRank[0];
                break;
            case 26:
                displayText = this.prefs.overallRankPoints[this.prefs.overallRankOrder[0]] + labels[64];
                cellCursor = this.prefs.overallRankOrder[0];
                break;
        }
        this.midlet.font[fontIndex].drawString(graphics, canvasWidth - padding - this.midlet.font[fontIndex].stringWidth(displayText), images[0].getHeight() + row2Y * 2 + 1 + (extraRows - this.midlet.font[fontIndex].height) / 2 + barHeight2, displayText + " ");
        // badge sprite: leaders of the player's slot use fixed frames in row 2, others their own frame
        if (screenState == 21 || screenState == 22) {
            // Time screens reserve "0h00'00''" for the value and point screens "000PTS", so the
            // badge column stays fixed whatever the value's width.
            graphics.setClip(canvasWidth - padding - this.midlet.font[fontIndex].stringWidth("0h00'00''") - cellWidth, images[0].getHeight() + row2Y * 2 + 1 + (extraRows - cellHeight2) / 2 + barHeight2, cellWidth, cellHeight2);
            // A time leader takes column 1 before a credit leader (2) or a rank leader (3).
            // Otherwise badgeFrame encodes row*10 + column-1, so badgeFrame 13 selects row 1,
            // column 4.
            graphics.drawImage(images[8], canvasWidth - padding - this.midlet.font[fontIndex].stringWidth("0h00'00''") - cellWidth * ((chosenSlot == 0 && this.prefs.timeLeader[cellCursor]) ? 1 : (chosenSlot == 0 && this.prefs.creditLeader[cellCursor]) ? 2 : (chosenSlot == 0 && this.prefs.rankLeader[cellCursor]) ? 3 : (riders[cellCursor].badgeFrame % 10) + 1), images[0].getHeight() + row2Y * 2 + 1 + (extraRows - cellHeight2) / 2 + barHeight2 - ((chosenSlot == 0 && (this.prefs.timeLeader[cellCursor] || this.prefs.creditLeader[cellCursor] || this.prefs.rankLeader[cellCursor])) ? 2 : riders[cellCursor].badgeFrame / 10) * cellHeight2, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.setClip(canvasWidth - padding - this.midlet.font[fontIndex].stringWidth("000PTS") - cellWidth, images[0].getHeight() + row2Y * 2 + 1 + (extraRows - cellHeight2) / 2 + barHeight2, cellWidth, cellHeight2);
            graphics.drawImage(images[8], canvasWidth - padding - this.midlet.font[fontIndex].stringWidth("000PTS") - cellWidth * ((chosenSlot == 0 && this.prefs.timeLeader[cellCursor]) ? 1 : (chosenSlot == 0 && this.prefs.creditLeader[cellCursor]) ? 2 : (chosenSlot == 0 && this.prefs.rankLeader[cellCursor]) ? 3 : (riders[cellCursor].badgeFrame % 10) + 1), images[0].getHeight() + row2Y * 2 + 1 + (extraRows - cellHeight2) / 2 + barHeight2 - ((chosenSlot == 0 && (this.prefs.timeLeader[cellCursor] || this.prefs.creditLeader[cellCursor] || this.prefs.rankLeader[cellCursor])) ? 2 : riders[cellCursor].badgeFrame / 10) * cellHeight2, Graphics.LEFT | Graphics.TOP);
        }
        // The player's rider gets a blue outline. The clip is reset first because it still covers
        // only the badge cell.
        if (cellCursor == this.prefs.playerRider[chosenSlot]) {
            graphics.setColor(0xff);
            graphics.setClip(0, 0, canvasWidth, screenHeight);
            // Width and height are reduced by 1 because drawRect covers one pixel more than its
            // arguments on each axis.
            graphics.drawRect(0, images[0].getHeight() + row2Y * 2 + 1 + barHeight2, canvasWidth - 1, extraRows - 1);
        }
        // Row ii shows entry pageStart + ii, so pageStart may go up to 20 - rowsPerPage and every
        // order array needs at least 20 entries.
        for (int ii = 1; ii < rowsPerPage; ++ii) {
            graphics.setClip(0, 0, canvasWidth, screenHeight);
            graphics.setColor(0x979797);
            // Each row's divider line sits directly above its 1-pixel-lower fill, matching the
            // extraRows + 1 pitch used for rowsPerPage.
            graphics.drawLine(0, images[0].getHeight() + row2Y * 2 + ii * (1 + extraRows) + barHeight2, canvasWidth, images[0].getHeight() + row2Y * 2 + ii * (1 + extraRows) + barHeight2);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, images[0].getHeight() + row2Y * 2 + ii * (1 + extraRows) + 1 + barHeight2, canvasWidth, extraRows);
            // Rank numbers count from 1, hence the + 1.
            this.midlet.font[fontIndex].drawString(graphics, padding, images[0].getHeight() + row2Y * 2 + ii * (1 + extraRows) + 1 + (extraRows - this.midlet.font[fontIndex].height) / 2 + barHeight2, (pageStart + ii + 1) + ".");
            graphics.setClip(padding + this.midlet.font[fontIndex].stringWidth("20."), images[0].getHeight() + row2Y * 2 + ii * (1 + extraRows) + 1 + (extraRows - iconHeight) / 2 + barHeight2, iconWidth, iconHeight);
            switch (screenState) {
                case 21:
                    graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - iconWidth * UnitTable.iconFrame[cellOrder[pageStart + ii]], images[0].getHeight() + row2Y * 2 + ii * (1 + extraRows) + 1 + (extraRows - iconHeight) / 2 + barHeight2, Graphics.LEFT | Graphics.TOP);
                    displayText = riders[cellOrder[pageStart + ii]].name;
                    break;
                case 22:
                    graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - iconWidth * UnitTable.iconFrame[this.prefs.overallTimeOrder[pageStart + ii]], images[0].getHeight() + row2Y * 2 + ii * (1 + extraRows) + 1 + (extraRows - iconHeight) / 2 + barHeight2, Graphics.LEFT | Graphics.TOP);
                    displayText = riders[this.prefs.overallTimeOrder[pageStart + ii]].name;
                    break;
                case 23:
                    graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - iconWidth * UnitTable.iconFrame[byCredit[pageStart + ii]], images[0].getHeight() + row2Y * 2 + ii * (1 + extraRows) + 1 + (extraRows - iconHeight) / 2 + barHeight2, Graphics.LEFT | Graphics.TOP);
                    displayText = riders[byCredit[pageStart + ii]].name;
                    break;
                case 24:
                    graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - iconWidth * UnitTable.iconFrame[this.prefs.overallCreditOrder[pageStart + ii]], images[0].getHeight() + row2Y * 2 + ii * (1 + extraRows) + 1 + (extraRows - iconHeight) / 2 + barHeight2, Graphics.LEFT | Graphics.TOP);
                    displayText = riders[this.prefs.overallCreditOrder[pageStart + ii]].name;
                    break;
                case 25:
                    graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - iconWidth * UnitTable.iconFrame[byRank[pageStart + ii]], images[0].getHeight() + row2Y * 2 + ii * (1 + extraRows) + 1 + (extraRows - iconHeight) / 2 + barHeight2, Graphics.LEFT | Graphics.TOP);
                    displayText = riders[byRank[pageStart + ii]].name;
                    break;
                case 26:
                    graphics.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("20.") - iconWidth * UnitTable.iconFrame[this.prefs.overallRankOrder[pageStart + ii]], images[0].getHeight() + row2Y * 2 + ii * (1 + extraRows) + 1 + (extraRows - iconHeight) / 2 + barHeight2, Graphics.LEFT | Graphics.TOP);
                    displayText = riders[this.prefs.overallRankOrder[pageStart + ii]].name;
                    break;
            }
            this.midlet.font[fontIndex].drawString(graphics, padding + this.midlet.font[fontIndex].stringWidth("20.") + iconWidth, images[0].getHeight() + row2Y * 2 + ii * (1 + extraRows) + 1 + (extraRows - this.midlet.font[fontIndex].height) / 2 + barHeight2, " " + displayText);
            switch (screenState) {
                case 21:
                    displayText = riders[cellOrder[pageStart + ii]].time / 60L + "'" + riders[cellOrder[pageStart + ii]].time % 60L + "''";
                    // rows after the leader show the gap to the leader
                    if (pageStart + ii != 0) {
                        displayText = riders[cellOrder[pageStart + ii]].time - riders[cellOrder[0]].time >= 60L ? labels[63] + " " + (riders[cellOrder[pageStart + ii]].time - riders[cellOrder[0]].time) / 60L + "''" + (riders[cellOrder[pageStart + ii]].time - riders[cellOrder[0]].time) % 60L + "'" : labels[63] + " " + (riders[cellOrder[pageStart + ii]].time - riders[cellOrder[0]].time) % 60L + "''";
                    }
                    cellCursor = cellOrder[pageStart + ii];
                    break;
                case 22:
                    displayText = this.prefs.overallTimes[this.prefs.overallTimeOrder[pageStart + ii]] / 60L + "'" + this.prefs.overallTimes[this.prefs.overallTimeOrder[pageStart + ii]] % 60L + "''";
                    if (pageStart + ii != 0) {
                        displayText = (this.prefs.overallTimes[this.prefs.overallTimeOrder[pageStart + ii]] - this.prefs.overallTimes[this.prefs.overallTimeOrder[0]]) < 60L ? labels[63] + " " + (this.prefs.overallTimes[this.prefs.overallTimeOrder[pageStart + ii]] - this.prefs.overallTimes[this.prefs.overallTimeOrder[0]]) % 60L + "''" : labels[63] + " " + (this.prefs.overallTimes[this.prefs.overallTimeOrder[pageStart + ii]] - this.prefs.overallTimes[this.prefs.overallTimeOrder[0]]) / 60L + "''" + (this.prefs.overallTimes[this.prefs.overallTimeOrder[pageStart + ii]] - this.prefs.overallTimes[this.prefs.overallTimeOrder[0]]) % 60L + "''";
                    }
                    cellCursor = this.prefs.overallTimeOrder[pageStart + ii];
                    break;
                case 23:
                    displayText = riders[byCredit[pageStart + ii]].credit + labels[64];
                    cellCursor = byCredit[pageStart + ii];
                    break;
                case 24:
                    displayText = this.prefs.overallCredits[this.prefs.overallCreditOrder[pageStart + ii]] + labels[64];
                    cellCursor = this.prefs.overallCreditOrder[pageStart + ii];
                    break;
                case 25:
                    displayText = riders[byRank[pageStart + ii]].rankPoints + labels[64];
                    cellCursor = byRank[pageStart + ii];
                    break;
                case 26:
                    displayText = this.prefs.overallRankPoints[this.prefs.overallRankOrder[pageStart + ii]] + labels[64];
                    cellCursor = this.prefs.overallRankOrder[pageStart + ii];
                    break;
            }
            // The value is right-aligned by its measured width, and the trailing space falls
            // outside the row.
            this.midlet.font[fontIndex].drawString(graphics, canvasWidth - padding - this.midlet.font[fontIndex].stringWidth(displayText), images[0].getHeight() + row2Y * 2 + ii * (1 + extraRows) + 1 + (extraRows - this.midlet.font[fontIndex].height) / 2 + barHeight2, displayText + " ");
            if (screenState == 21 || screenState == 22) {
                graphics.setClip(canvasWidth - padding - this.midlet.font[fontIndex].stringWidth("0h00'00''") - cellWidth, images[0].getHeight() + row2Y * 2 + ii * (1 + extraRows) + 1 + (extraRows - cellHeight2) / 2 + barHeight2, cellWidth, cellHeight2);
                graphics.drawImage(images[8], canvasWidth - padding - this.midlet.font[fontIndex].stringWidth("0h00'00''") - cellWidth * ((chosenSlot == 0 && this.prefs.timeLeader[cellCursor]) ? 1 : (chosenSlot == 0 && this.prefs.creditLeader[cellCursor]) ? 2 : (chosenSlot == 0 && this.prefs.rankLeader[cellCursor]) ? 3 : (riders[cellCursor].badgeFrame % 10) + 1), images[0].getHeight() + row2Y * 2 + ii * (1 + extraRows) + 1 + (extraRows - cellHeight2) / 2 + barHeight2 - ((chosenSlot == 0 && (this.prefs.timeLeader[cellCursor] || this.prefs.creditLeader[cellCursor] || this.prefs.rankLeader[cellCursor])) ? 2 : riders[cellCursor].badgeFrame / 10) * cellHeight2, Graphics.LEFT | Graphics.TOP);
            } else {
                graphics.setClip(canvasWidth - padding - this.midlet.font[fontIndex].stringWidth("000PTS") - cellWidth, images[0].getHeight() + row2Y * 2 + ii * (1 + extraRows) + 1 + (extraRows - cellHeight2) / 2 + barHeight2, cellWidth, cellHeight2);
                graphics.drawImage(images[8], canvasWidth - padding - this.midlet.font[fontIndex].stringWidth("000PTS") - cellWidth * ((chosenSlot == 0 && this.prefs.timeLeader[cellCursor]) ? 1 : (chosenSlot == 0 && this.prefs.creditLeader[cellCursor]) ? 2 : (chosenSlot == 0 && this.prefs.rankLeader[cellCursor]) ? 3 : (riders[cellCursor].badgeFrame % 10) + 1), images[0].getHeight() + row2Y * 2 + ii * (1 + extraRows) + 1 + (extraRows - cellHeight2) / 2 + barHeight2 - ((chosenSlot == 0 && (this.prefs.timeLeader[cellCursor] || this.prefs.creditLeader[cellCursor] || this.prefs.rankLeader[cellCursor])) ? 2 : riders[cellCursor].badgeFrame / 10) * cellHeight2, Graphics.LEFT | Graphics.TOP);
            }
            if (cellCursor == this.prefs.playerRider[chosenSlot]) {
                graphics.setColor(0xff);
                graphics.setClip(0, 0, canvasWidth, screenHeight);
                graphics.drawRect(0, images[0].getHeight() + row2Y * 2 + ii * (1 + extraRows) + 1 + barHeight2, canvasWidth - 1, extraRows - 1);
            }
        }
        graphics.setClip(0, 0, canvasWidth, screenHeight);
        graphics.setColor(0x979797);
        // Closing divider under the last row. It lies one pixel above the page buttons' y.
        graphics.drawLine(0, images[0].getHeight() + row2Y * 2 + rowsPerPage * (1 + extraRows) + barHeight2, canvasWidth, images[0].getHeight() + row2Y * 2 + rowsPerPage * (1 + extraRows) + barHeight2);
    }

}
