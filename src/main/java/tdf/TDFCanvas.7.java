package tdf;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.UnitTable;
import unnamed.Level;
import unnamed.Marker;
import unnamed.Rider;

/**
 * Game canvas. paintBoard redraws the whole board on each call, painting rows from the highest
 * index down to row 0 so that nearer rows cover farther ones.
 */
public class TDFCanvas extends Canvas implements Runnable {
    public int state = 0;
    public int subState = 0;
    public int timer = 0;
    public int counter = 0;
    public boolean active;
    public int selection;
    private TDFMidlet midlet;
    public int step = 0;
    public int index;
    public int offset = 0;
    public int position = 0;
    public int speed = 5;
    public int percent = 75;
    private String[][] menuLabels;
    private Image[] images;
    public int canvasWidth;
    public int screenHeight;
    public int[][] altColors;
    public int cellSize;
    public int cellTotal;
    public int[] cellHeights;
    public int[] markerHeights;
    public int[] itemHeightsA;
    public int[] borderHeights;
    public int[] itemHeightsB;
    public int[] itemHeightsC;
    public int[] itemHeightsD;
    public int[] itemHeightsE;
    public int[] itemHeightsF;
    public int[] itemHeightsG;
    public int[] itemHeightsH;
    public int[] itemHeightsI;
    public int[] itemHeightsJ;
    public int baseY;
    public int[] itemWidthsA;
    public int[] markerWidths;
    public int[] borderWidths;
    public int[] itemWidthsB;
    public int[] itemWidthsC;
    public int[] cellWidths;
    public int[] itemWidthsD;
    public int[] itemWidthsE;
    public int[] itemWidthsF;
    public int[] itemWidthsG;
    public int[] itemWidthsH;
    public int[] itemWidthsI;
    public int[] itemWidthsJ;
    public int[] itemOffsetsA;
    public int[] markerOffsets;
    public int[] itemOffsetsB;
    public int[] itemOffsetsC;
    public int[] cellOffsets;
    public int[] itemOffsetsD;
    public int[] itemOffsetsE;
    public int[] itemOffsetsF;
    public int[] itemOffsetsG;
    public int[] itemOffsetsH;
    public int[] itemOffsetsI;
    public int[] labelOffsets;
    public int[] itemOffsetsJ;
    public int bandsBaseY;
    public Level levelState;
    public Rider[] riders;
    /**
     * Indices into riders, in the order paintBoard reads them: entries with sizeLevel -2 first,
     * then visible riders by row from highest to lowest, then those with sizeLevel -1.
     */
    public int[] cellOrder;
    public int borderIndex;
    /**
     * Holds two entries per border: index 2k is the left x of border k and 2k+1 is its right x.
     */
    public Vector borderXs;
    public Vector borderRows;
    public Vector borderShifts;
    public Vector borderTypes;
    public Vector effects;
    public int[] bulletX;
    public int[] bulletY;
    public int[] columnWidths;
    public int cellCursor;
    public String label;
    public int chosenSlot;
    public Marker currentEffect;
    public int markerCursor;
    public int borderType;
    public TDFPref prefs;

    /**
     * Shared text table. paintBoard reads entries 48 to 52 for effect banners.
     */
    public static String[] labels = new String[110];

    /**
     * Draws background rows, borders, effects and riders in one back-to-front pass. Each list is
     * read by a cursor that only moves one way, so each must be sorted to match. borderRows and
     * effect rows are read from the end, so they must ascend. cellOrder is read from the start, so
     * rider rows must descend. An entry out of order stalls its cursor, and neither it nor
     * anything behind it is drawn this frame.
     */
    public final void paintBoard(Graphics g) {
        // The cursors restart every frame. Borders and effects are read from their last element
        // down, riders from their first element up.
        this.cellCursor = 0;
        this.borderIndex = this.borderRows.size() - 1;
        this.markerCursor = this.effects.size() - 1;
        this.borderType = 0;
        // Row 0's color also fills a 10-pixel strip below bandsBaseY.
        g.setColor(this.altColors[2][this.bulletX[0]]);
        // Clears any clip left by the previous frame's last sprite so the strip is not cut.
        g.setClip(0, 0, this.canvasWidth, this.screenHeight);
        g.fillRect(0, this.bandsBaseY, this.canvasWidth, 10);
        // Skips riders with sizeLevel -2 at the front of cellOrder; they are never drawn. This
        // loop has no bounds check, so cellOrder must hold at least one rider with another
        // sizeLevel.
        while (this.riders[this.cellOrder[this.cellCursor]].sizeLevel == -2) {
            this.cellCursor++;

        }
        // Dessin des cellules du fond
        for (int i = this.bulletY.length - 1; i >= 0; i--) {
            // Line
            g.setColor(this.altColors[2][this.bulletX[i]]);
            // The clip is reset for every row. The previous row's border, effect or rider left it
            // narrowed to one sprite, which would hide most of this line.
            g.setClip(0, 0, this.canvasWidth, this.screenHeight);
            // Row i is one pixel high at y = bandsBaseY - i. It spans columnWidths[i] pixels from
            // its left x in bulletY[i].
            g.drawLine(this.bulletY[i], this.bandsBaseY - i, this.bulletY[i] + this.columnWidths[i], this.bandsBaseY - i);
            g.setColor(this.cellSize);
            // Both ends are overdrawn in the color held in cellSize, each columnWidths[i] * 10 /
            // baseY pixels long. For example, width 120 and baseY 240 give 5 pixels. A baseY of
            // zero throws ArithmeticException.
            g.drawLine(this.bulletY[i], this.bandsBaseY - i, this.bulletY[i] + this.columnWidths[i] * 10 / this.baseY, this.bandsBaseY - i);
            g.drawLine(this.bulletY[i] + this.columnWidths[i] - this.columnWidths[i] * 10 / this.baseY, this.bandsBaseY - i, this.bulletY[i] + this.columnWidths[i], this.bandsBaseY - i);
            // At most one border pair is drawn per row. The bounds check also covers the case
            // where every border is used up and borderIndex is -1.
            if (this.borderIndex >= 0 && this.borderIndex < this.borderRows.size()) {
                // s records how far the border draw got, so the log shows where a failed cast or
                // index happened.
                String s = "";
                try {
                    if (((Integer) this.borderRows.elementAt(this.borderIndex)).intValue() == i) {
                        this.borderType = ((Integer) this.borderTypes.elementAt(this.borderIndex)).intValue();
                        // Types 2 and 3 reuse the sprites of types 1 and 0. Only borderType 0 or 1
                        // then indexes the size arrays and images 5 to 8.
                        if (this.borderType == 2) {
                            this.borderType = 1;
                        }

                        if (this.borderType == 3) {
                            this.borderType = 0;
                        }

                        s = "A";
                        g.setClip(((Integer) this.borderXs.elementAt(this.borderIndex * 2)).intValue(), this.bandsBaseY - ((Integer) this.borderRows.elementAt(this.borderIndex)).intValue() - this.borderHeights[this.borderType], this.borderWidths[this.borderType], this.borderHeights[this.borderType]);
                        // The left border uses image 6 + 2 * type, anchored RIGHT|BOTTOM at leftX
                        // + (shift + 1) * width. The clip then shows frame number shift counted
                        // from the strip's right end, so shift 0 shows the last frame.
                        g.drawImage(this.images[5 + 2 * this.borderType + 1], ((Integer) this.borderXs.elementAt(this.borderIndex * 2)).intValue() + (((Integer) this.borderShifts.elementAt(this.borderIndex)).intValue() + 1) * this.borderWidths[this.borderType], this.bandsBaseY - ((Integer) this.borderRows.elementAt(this.borderIndex)).intValue(), 8 | 32);
                        s = "B";
                        g.setClip(((Integer) this.borderXs.elementAt(this.borderIndex * 2 + 1)).intValue(), this.bandsBaseY - ((Integer) this.borderRows.elementAt(this.borderIndex)).intValue() - this.borderHeights[this.borderType], this.borderWidths[this.borderType], this.borderHeights[this.borderType]);
                        // The right border uses image 5 + 2 * type, with its left edge at rightX -
                        // shift * width. The clip then shows frame number shift counted from the
                        // strip's left end, so the two strips run in opposite directions.
                        g.drawImage(this.images[5 + 2 * this.borderType], ((Integer) this.borderXs.elementAt(this.borderIndex * 2 + 1)).intValue() - ((Integer) this.borderShifts.elementAt(this.borderIndex)).intValue() * this.borderWidths[this.borderType], this.bandsBaseY - ((Integer) this.borderRows.elementAt(this.borderIndex)).intValue(), 4 | 32);
                        s = "C";
                        // The index advances only after both halves are drawn. On an exception it
                        // is not decremented, and the failure is logged rather than thrown.
                        this.borderIndex--;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("bordureToPaint = " + this.borderIndex + " nb p = " + this.borderRows.size() + "   s : " + s);
                }
            }
            // Display effects
            while (this.markerCursor >= 0 && ((Marker) this.effects.elementAt(this.markerCursor)).row == i) {
                // Several effects may share a row; every effect whose row equals i is drawn here.
                this.currentEffect = (Marker) this.effects.elementAt(this.markerCursor);
                // Banner types are centered on the row at x = bulletY + columnWidths / 2 -
                // markerWidths / 2. markerOffsets lifts the sheet so that the band for this
                // sizeLevel falls inside the clip.
                if (this.currentEffect.type == 0 || this.currentEffect.type == 16 || this.currentEffect.type == 17 || this.currentEffect.type == 21 || this.currentEffect.type == 22) {
                    g.setClip(this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] / 2 - this.markerWidths[this.currentEffect.sizeLevel] / 2, this.bandsBaseY - this.currentEffect.row - this.markerHeights[this.currentEffect.sizeLevel], this.markerWidths[this.currentEffect.sizeLevel], this.markerHeights[this.currentEffect.sizeLevel]);
                    g.drawImage(this.images[17], this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] / 2 - this.markerWidths[this.currentEffect.sizeLevel] / 2, this.bandsBaseY - this.currentEffect.row - this.markerHeights[this.currentEffect.sizeLevel] - this.markerOffsets[this.currentEffect.sizeLevel], 20);
                    // Labels exist only for sizeLevel 0 to 3. At 0 the text is chosen but not
                    // drawn, and above 1 it is lower-cased.
                    if (this.currentEffect.sizeLevel < 4) {
                        if (this.currentEffect.type == 16) {
                            // Type 16 appends the name stored for chosenSlot and "!". Type 17
                            // falls through to labels[49].
                            this.label = labels[50] + " " + this.prefs.names[this.chosenSlot] + "!";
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
                            this.midlet.font[UnitTable.fontIndex].drawString(g, this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] / 2, this.bandsBaseY - this.currentEffect.row - this.markerHeights[this.currentEffect.sizeLevel] + this.labelOffsets[this.currentEffect.sizeLevel], this.label);
                        }
                    }
                } else if (this.currentEffect.type == 1) {
                    // Side 0 puts the item left of the row, with its right edge distance pixels
                    // before bulletY. Side 1 puts it distance pixels past the row's right end. Any
                    // other side draws nothing.
                    if (this.currentEffect.side == 0) {
                        g.setClip(this.bulletY[this.currentEffect.row] - this.currentEffect.distance - this.itemWidthsA[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.itemHeightsA[this.currentEffect.sizeLevel], this.itemWidthsA[this.currentEffect.sizeLevel], this.itemHeightsA[this.currentEffect.sizeLevel]);
                        // In every item branch, image top = clip top - item offset, so each
                        // offsets array selects which vertical band of the sheet shows for that
                        // sizeLevel.
                        g.drawImage(this.images[20], this.bulletY[this.currentEffect.row] - this.currentEffect.distance - this.itemWidthsA[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.itemOffsetsA[this.currentEffect.sizeLevel] - this.itemHeightsA[this.currentEffect.sizeLevel], 4 | 16);
                    }

                    if (this.currentEffect.side == 1) {
                        g.setClip(this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.itemHeightsA[this.currentEffect.sizeLevel], this.itemWidthsA[this.currentEffect.sizeLevel], this.itemHeightsA[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[20], this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.itemOffsetsA[this.currentEffect.sizeLevel] - this.itemHeightsA[this.currentEffect.sizeLevel], 4 | 16);
                    }
                } else if (this.currentEffect.type == 3) {
                    if (this.currentEffect.side == 0) {
                        g.setClip(this.bulletY[this.currentEffect.row] - this.currentEffect.distance - this.itemWidthsB[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.itemHeightsB[this.currentEffect.sizeLevel], this.itemWidthsB[this.currentEffect.sizeLevel], this.itemHeightsB[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[21], this.bulletY[this.currentEffect.row] - this.currentEffect.distance - this.itemWidthsB[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.itemOffsetsC[this.currentEffect.sizeLevel] - this.itemHeightsB[this.currentEffect.sizeLevel], 4 | 16);
                    }

                    if (this.currentEffect.side == 1) {
                        g.setClip(this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.itemHeightsB[this.currentEffect.sizeLevel], this.itemWidthsB[this.currentEffect.sizeLevel], this.itemHeightsB[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[21], this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.itemOffsetsC[this.currentEffect.sizeLevel] - this.itemHeightsB[this.currentEffect.sizeLevel], 4 | 16);
                    }
                } else if (this.currentEffect.type == 6) {
                    if (this.currentEffect.side == 0) {
                        g.setClip(this.bulletY[this.currentEffect.row] - this.currentEffect.distance - this.itemWidthsH[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.itemHeightsH[this.currentEffect.sizeLevel], this.itemWidthsH[this.currentEffect.sizeLevel], this.itemHeightsH[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[24], this.bulletY[this.currentEffect.row] - this.currentEffect.distance - this.itemWidthsH[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.itemOffsetsI[this.currentEffect.sizeLevel] - this.itemHeightsH[this.currentEffect.sizeLevel], 4 | 16);
                    }

                    if (this.currentEffect.side == 1) {
                        g.setClip(this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.itemHeightsH[this.currentEffect.sizeLevel], this.itemWidthsH[this.currentEffect.sizeLevel], this.itemHeightsH[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[24], this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.itemOffsetsI[this.currentEffect.sizeLevel] - this.itemHeightsH[this.currentEffect.sizeLevel], 4 | 16);
                    }
                } else if (this.currentEffect.type == 7) {
                    // Type 7 is placed inside the row instead: distance pixels in from the left
                    // edge for side 0, or from the right edge for side 1.
                    if (this.currentEffect.side == 0) {
                        g.setClip(this.bulletY[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.itemHeightsI[this.currentEffect.sizeLevel], this.itemWidthsI[this.currentEffect.sizeLevel], this.itemHeightsI[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[25], this.bulletY[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.itemOffsetsH[this.currentEffect.sizeLevel] - this.itemHeightsI[this.currentEffect.sizeLevel], 4 | 16);
                    }

                    if (this.currentEffect.side == 1) {
                        g.setClip(this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] - this.currentEffect.distance - this.itemWidthsI[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.itemHeightsI[this.currentEffect.sizeLevel], this.itemWidthsI[this.currentEffect.sizeLevel], this.itemHeightsI[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[25], this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] - this.currentEffect.distance - this.itemWidthsI[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.itemOffsetsH[this.currentEffect.sizeLevel] - this.itemHeightsI[this.currentEffect.sizeLevel], 4 | 16);
                    }
                } else if (this.currentEffect.type == 9 || this.currentEffect.type == 10 || this.currentEffect.type == 11 || this.currentEffect.type == 12 || this.currentEffect.type == 13 || this.currentEffect.type == 14 || this.currentEffect.type == 15) {
                    // Types 9 to 15 each own a pair of images: 26 + 2 * (type - 9) for side 0 and
                    // the next index for side 1. For example, type 12 uses images 32 and 33.
                    if (this.currentEffect.side == 0) {
                        g.setClip(this.bulletY[this.currentEffect.row] - this.currentEffect.distance - this.itemWidthsG[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.itemHeightsG[this.currentEffect.sizeLevel], this.itemWidthsG[this.currentEffect.sizeLevel], this.itemHeightsG[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[26 + 2 * (this.currentEffect.type - 9)], this.bulletY[this.currentEffect.row] - this.currentEffect.distance - this.itemWidthsG[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.itemOffsetsG[this.currentEffect.sizeLevel] - this.itemHeightsG[this.currentEffect.sizeLevel], 4 | 16);
                    }

                    if (this.currentEffect.side == 1) {
                        g.setClip(this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.itemHeightsG[this.currentEffect.sizeLevel], this.itemWidthsG[this.currentEffect.sizeLevel], this.itemHeightsG[this.currentEffect.sizeLevel]);
                        // The side-1 image is anchored by its right edge, which sits at the clip's
                        // right edge.
                        g.drawImage(this.images[27 + 2 * (this.currentEffect.type - 9)], this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] + this.currentEffect.distance + this.itemWidthsG[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.itemOffsetsG[this.currentEffect.sizeLevel] - this.itemHeightsG[this.currentEffect.sizeLevel], 8 | 16);
                    }
                } else if (this.currentEffect.type == 8) {
                    if (this.currentEffect.side == 0) {
                        g.setClip(this.bulletY[this.currentEffect.row] - this.currentEffect.distance - this.itemWidthsC[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.itemHeightsC[this.currentEffect.sizeLevel], this.itemWidthsC[this.currentEffect.sizeLevel], this.itemHeightsC[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[49], this.bulletY[this.currentEffect.row] - this.currentEffect.distance - this.itemWidthsC[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.itemOffsetsB[this.currentEffect.sizeLevel] - this.itemHeightsC[this.currentEffect.sizeLevel], 4 | 16);
                    }

                    if (this.currentEffect.side == 1) {
                        g.setClip(this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.itemHeightsC[this.currentEffect.sizeLevel], this.itemWidthsC[this.currentEffect.sizeLevel], this.itemHeightsC[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[49], this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.itemOffsetsB[this.currentEffect.sizeLevel] - this.itemHeightsC[this.currentEffect.sizeLevel], 4 | 16);
                    }
                } else if (this.currentEffect.type == 18) {
                    if (this.currentEffect.side == 0) {
                        g.setClip(this.bulletY[this.currentEffect.row] - this.currentEffect.distance - this.itemWidthsD[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.itemHeightsD[this.currentEffect.sizeLevel], this.itemWidthsD[this.currentEffect.sizeLevel], this.itemHeightsD[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[53], this.bulletY[this.currentEffect.row] - this.currentEffect.distance - this.itemWidthsD[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.itemOffsetsD[this.currentEffect.sizeLevel] - this.itemHeightsD[this.currentEffect.sizeLevel], 4 | 16);
                    }

                    if (this.currentEffect.side == 1) {
                        g.setClip(this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.itemHeightsD[this.currentEffect.sizeLevel], this.itemWidthsD[this.currentEffect.sizeLevel], this.itemHeightsD[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[53], this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.itemOffsetsD[this.currentEffect.sizeLevel] - this.itemHeightsD[this.currentEffect.sizeLevel], 4 | 16);
                    }
                } else if (this.currentEffect.type == 19) {
                    if (this.currentEffect.side == 0) {
                        g.setClip(this.bulletY[this.currentEffect.row] - this.currentEffect.distance - this.itemWidthsE[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.itemHeightsE[this.currentEffect.sizeLevel], this.itemWidthsE[this.currentEffect.sizeLevel], this.itemHeightsE[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[54], this.bulletY[this.currentEffect.row] - this.currentEffect.distance - this.itemWidthsE[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.itemOffsetsE[this.currentEffect.sizeLevel] - this.itemHeightsE[this.currentEffect.sizeLevel], 4 | 16);
                    }

                    if (this.currentEffect.side == 1) {
                        g.setClip(this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.itemHeightsE[this.currentEffect.sizeLevel], this.itemWidthsE[this.currentEffect.sizeLevel], this.itemHeightsE[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[54], this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.itemOffsetsE[this.currentEffect.sizeLevel] - this.itemHeightsE[this.currentEffect.sizeLevel], 4 | 16);
                    }
                } else if (this.currentEffect.type == 20) {
                    if (this.currentEffect.side == 0) {
                        g.setClip(this.bulletY[this.currentEffect.row] - this.currentEffect.distance - this.itemWidthsJ[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.itemHeightsJ[this.currentEffect.sizeLevel], this.itemWidthsJ[this.currentEffect.sizeLevel], this.itemHeightsJ[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[41], this.bulletY[this.currentEffect.row] - this.currentEffect.distance - this.itemWidthsJ[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.itemOffsetsJ[this.currentEffect.sizeLevel] - this.itemHeightsJ[this.currentEffect.sizeLevel], 4 | 16);
                    }

                    if (this.currentEffect.side == 1) {
                        g.setClip(this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.itemHeightsJ[this.currentEffect.sizeLevel], this.itemWidthsJ[this.currentEffect.sizeLevel], this.itemHeightsJ[this.currentEffect.sizeLevel]);
                        g.drawImage(this.images[41], this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.itemOffsetsJ[this.currentEffect.sizeLevel] - this.itemHeightsJ[this.currentEffect.sizeLevel], 4 | 16);
                    }
                } else if (this.currentEffect.type == 5) {
                    // Type 5 ignores side and is always placed past the row's right end.
                    g.setClip(this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] + this.currentEffect.distance, this.bandsBaseY - this.currentEffect.row - this.itemHeightsF[this.currentEffect.sizeLevel], this.itemWidthsF[this.currentEffect.sizeLevel], this.itemHeightsF[this.currentEffect.sizeLevel]);
                    g.drawImage(this.images[43], this.bulletY[this.currentEffect.row] + this.columnWidths[this.currentEffect.row] + this.itemWidthsF[this.currentEffect.sizeLevel], this.bandsBaseY - this.currentEffect.row - this.itemOffsetsF[this.currentEffect.sizeLevel] - this.itemHeightsF[this.currentEffect.sizeLevel], 8 | 16);
                }
                // The cursor moves even when the type matches no branch, so unknown types draw
                // nothing and the loop still ends.
                this.markerCursor--;
            }
            // Draw cells in normal state
            while (this.cellCursor < this.cellTotal && this.riders[this.cellOrder[this.cellCursor]].row == i && this.riders[this.cellOrder[this.cellCursor]].sizeLevel > -1) {
                // A rider with sizeLevel -1 ends this loop for the rest of the pass, so such
                // riders must follow all visible ones in cellOrder. In stage mode 0 only the rider
                // in prefs.selectedRiders[chosenSlot] is drawn. The cursor still moves past the
                // other riders so the row order holds.
                if ((UnitTable.stageModes[this.levelState.stage] == 0 && this.cellOrder[this.cellCursor] == this.prefs.selectedRiders[this.chosenSlot]) || UnitTable.stageModes[this.levelState.stage] != 0) {
                    g.setClip(this.bulletY[this.riders[this.cellOrder[this.cellCursor]].row] + this.riders[this.cellOrder[this.cellCursor]].x, this.bandsBaseY - this.cellHeights[this.riders[this.cellOrder[this.cellCursor]].sizeLevel] - this.riders[this.cellOrder[this.cellCursor]].row, this.cellWidths[this.riders[this.cellOrder[this.cellCursor]].sizeLevel], this.cellHeights[this.riders[this.cellOrder[this.cellCursor]].sizeLevel]);
                    // Image left = clip left - frame * cellWidths, so frame selects the horizontal
                    // cell of the rider sheet at this sizeLevel.
                    g.drawImage(this.images[3], this.bulletY[this.riders[this.cellOrder[this.cellCursor]].row] + this.riders[this.cellOrder[this.cellCursor]].x + -this.riders[this.cellOrder[this.cellCursor]].frame * this.cellWidths[this.riders[this.cellOrder[this.cellCursor]].sizeLevel], this.bandsBaseY - this.cellOffsets[this.riders[this.cellOrder[this.cellCursor]].sizeLevel] - this.riders[this.cellOrder[this.cellCursor]].row, 4 | 16);
                    // drawSlot receives the top-left corner of the rider's clip box and its
                    // sizeLevel.
                    this.drawSlot(g, this.cellOrder[this.cellCursor], this.bulletY[this.riders[this.cellOrder[this.cellCursor]].row] + this.riders[this.cellOrder[this.cellCursor]].x, this.bandsBaseY - this.cellHeights[this.riders[this.cellOrder[this.cellCursor]].sizeLevel] - this.riders[this.cellOrder[this.cellCursor]].row, this.riders[this.cellOrder[this.cellCursor]].sizeLevel);
                }

                this.cellCursor++;

            }

        }
        // Draw cells in dead mode
        if (UnitTable.stageModes[this.levelState.stage] != 0) {
            // This handles riders left after the row pass, and is skipped entirely in stage mode
            // 0. Those with sizeLevel -1 are drawn at size 0 from row 0's left x, with row used
            // only as a vertical lift. Other leftovers are not drawn.
            for (int cell = this.cellCursor; cell < this.cellTotal; cell++) {
                if (this.riders[this.cellOrder[cell]].sizeLevel == -1) {
                    g.setClip(this.bulletY[0] + this.riders[this.cellOrder[cell]].x, this.bandsBaseY - this.cellHeights[0] - this.riders[this.cellOrder[cell]].row, this.cellWidths[0], this.cellHeights[0]);
                    g.drawImage(this.images[3], this.bulletY[0] + this.riders[this.cellOrder[cell]].x + -this.riders[this.cellOrder[cell]].frame * this.cellWidths[0], this.bandsBaseY - this.cellHeights[0] - this.riders[this.cellOrder[cell]].row, 4 | 16);
                    this.drawSlot(g, this.cellOrder[cell], this.bulletY[0] + this.riders[this.cellOrder[cell]].x, this.bandsBaseY - this.cellHeights[0] - this.riders[this.cellOrder[cell]].row, 0);
                }
            }
        }
    }
}
