package tdf;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.UnitTable;
import unnamed.Rider;

public class TDFCanvas extends Canvas
    implements Runnable
{

	public int cursorRow = 0;
	public int focusIndex = 0;
	public boolean dialogOpen;
	public boolean phaseOpen;
	private TDFMidlet midlet;
	public int canvasType;
	private int padding = 3;
	private boolean active = false;
	public int countVal;
	public static final String languageCodes[] = {
			"language",
			"langue",
			"sprache",
			"idioma",
			"lingua"
			};
	public static int fontIndex = UnitTable.fontNormal;
	public int stripX;
	private Image iconImages[];
	private String localizedNames[][];
	private Image images[];
	public int stripY;
	public int canvasWidth;
	public int screenHeight;
	public int cellTotal;
	public int bottomY;
	public int row2Y;
	public int barHeight;
	public int iconHeight;
	public int cellGap;
	public int barHeight2;
	public int bottomPanelHeight;
	public int cellHeight2;
	public int stripHeight;
	public int spacerHeight;
	public int sideHeight;
	public int titleBaseY;
	public int progressWidth;
	public int iconWidth;
	public int cellSpacing;
	public int arrowGap;
	public int cellWidth;
	public int stripWidth;
	public int tileWidth;
	public Rider riders[];
	public int[] cellOrder;
	public int chosenIndices[];
	public int chosenSlot;
	public int infoY;
	public int blinkCount;
	public int animFrame;
	public TDFPref prefs;
	public static String labels[] = new String[110];

	// Stage grid with the selected stage highlighted and its details in the panel below
	private void paintBoard2(Graphics graphic)
	{
		drawTitleBar(graphic, labels[72]);
		graphic.setClip(0, 0, getWidth(), getHeight());
		// The highlight is centred on the chosen stage's cell: column stage%7, row stage/7 of the
		// 7-wide grid. It is drawn before the cells so they paint over it.
		graphic.drawImage(images[4], ((canvasWidth-cellWidth*7-cellSpacing*6)/2)+(prefs.stages[chosenSlot]%7)*(cellWidth+cellSpacing)-(images[4].getWidth()-cellWidth)/2, (images[0].getHeight()+(screenHeight-cellHeight2*3-2*cellGap-spacerHeight-bottomPanelHeight-images[3].getHeight()-images[0].getHeight())/3+(prefs.stages[chosenSlot]/7)*(cellHeight2+cellGap)-((images[4].getHeight()-cellHeight2)/2)), Graphics.TOP|Graphics.LEFT);
		for(int j1 = 0; j1 < cellTotal; j1++) {
			// The grid is centred horizontally. Its top sits one third of the spare vertical
			// height below the title image, and the same third is left again between grid and
			// panel.
			graphic.setClip(((canvasWidth-cellWidth*7-cellSpacing*6)/2)+(j1%7)*(cellWidth+cellSpacing),images[0].getHeight()+(screenHeight-cellHeight2*3-2*cellGap-spacerHeight-bottomPanelHeight-images[3].getHeight()-images[0].getHeight())/3+(j1/7)*(cellHeight2+cellGap),cellWidth,cellHeight2);
            // images[8] is a sheet ten frames wide, not seven: frame j1 is column j1%10, row
            // j1/10. For example, cell 12 shows sheet column 2, row 1.
            graphic.drawImage(images[8], ((canvasWidth-cellWidth*7-cellSpacing*6)/2)+(j1%7)*(cellWidth+cellSpacing)-cellWidth*(j1%10), images[0].getHeight()+(screenHeight-cellHeight2*3-2*cellGap-spacerHeight-bottomPanelHeight-images[3].getHeight()-images[0].getHeight())/3+(j1/7)*(cellHeight2+cellGap)-cellHeight2*(j1/10), Graphics.TOP|Graphics.LEFT);
        }

		// The loop leaves the last cell's clip set, so it is widened again before drawing the
		// panel.
		graphic.setClip(0, 0, getWidth(), getHeight());
		// The loop keeps going while the previous tile still starts inside the canvas, so the
		// right edge is always covered. For example, a width of 176 with 40-pixel tiles draws
		// tiles at 0 through 200.
		for(int k1 = 0; (k1 - 1) * tileWidth < canvasWidth; k1++)
			graphic.drawImage(images[6], k1 * tileWidth, images[0].getHeight() + (screenHeight-cellHeight2*3-2*cellGap-spacerHeight-bottomPanelHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * cellHeight2 + 2 * cellGap + bottomPanelHeight, Graphics.TOP|Graphics.LEFT);

		// The panel header sits free*2/3 below the title image. Integer division can make this one
		// pixel off from twice the grid's free/3 gap.
		graphic.drawImage(images[7], 0, images[0].getHeight() + (screenHeight-cellHeight2*3-2*cellGap-spacerHeight-bottomPanelHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * cellHeight2 + 2 * cellGap, Graphics.TOP|Graphics.LEFT);
		TDFMidlet.instance.font[UnitTable.fontTitle].drawLeft(graphic, 0, images[0].getHeight() + (screenHeight-cellHeight2*3-2*cellGap-spacerHeight-bottomPanelHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * cellHeight2 + 2 * cellGap + (bottomPanelHeight - TDFMidlet.instance.font[fontIndex].height) / 2, " " + labels[80]);
		// The stage picture is clipped to one strip frame, centred vertically in sideHeight.
		graphic.setClip(2, images[0].getHeight() + (screenHeight-cellHeight2*3-2*cellGap-spacerHeight-bottomPanelHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * cellHeight2 + 2 * cellGap + bottomPanelHeight + ((sideHeight - stripHeight) / 2), stripWidth, stripHeight);
		// images[9] has five frames per row: frame stage%5 is the column and stage/5 is the row.
		graphic.drawImage(images[9], 2 - prefs.stages[chosenSlot] % 5 * stripWidth, images[0].getHeight() + (screenHeight-cellHeight2*3-2*cellGap-spacerHeight-bottomPanelHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * cellHeight2 + 2 * cellGap + bottomPanelHeight + (sideHeight - stripHeight) / 2 - ((prefs.stages[chosenSlot] / 5) * stripHeight), Graphics.TOP|Graphics.LEFT);
		graphic.setClip(0, 0, canvasWidth, screenHeight);
		graphic.setColor(0x8D8D8D);
		graphic.drawLine(stripWidth + 4, images[0].getHeight() + (screenHeight-cellHeight2*3-2*cellGap-spacerHeight-bottomPanelHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * cellHeight2 + 2 * cellGap + bottomPanelHeight, stripWidth + 4, images[0].getHeight() + (screenHeight-cellHeight2*3-2*cellGap-spacerHeight-bottomPanelHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * cellHeight2 + 2 * cellGap + bottomPanelHeight + sideHeight);

		// The three detail lines are centred as a block within sideHeight.
		TDFMidlet.instance.font[fontIndex].drawLeft(graphic, stripWidth + 7, images[0].getHeight() + (screenHeight-cellHeight2*3-2*cellGap-spacerHeight-bottomPanelHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * cellHeight2 + 2 * cellGap + bottomPanelHeight + (sideHeight - TDFMidlet.instance.font[fontIndex].height * 3) / 2, labels[73] + ": " + UnitTable.stageTitles[prefs.stages[chosenSlot]]);
		// The stage type is an offset into labels starting at 76, so stageTypes values must keep
		// 76+type inside the label table.
		TDFMidlet.instance.font[fontIndex].drawLeft(graphic, stripWidth + 7, images[0].getHeight() + (screenHeight-cellHeight2*3-2*cellGap-spacerHeight-bottomPanelHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * cellHeight2 + 2 * cellGap + bottomPanelHeight + (sideHeight - TDFMidlet.instance.font[fontIndex].height * 3) / 2 + TDFMidlet.instance.font[fontIndex].height, labels[74] + ": "+labels[76 + UnitTable.stageTypes[prefs.stages[chosenSlot]]]);
		TDFMidlet.instance.font[fontIndex].drawLeft(graphic, stripWidth + 7, images[0].getHeight() + (screenHeight-cellHeight2*3-2*cellGap-spacerHeight-bottomPanelHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * cellHeight2 + 2 * cellGap + bottomPanelHeight + (sideHeight - TDFMidlet.instance.font[fontIndex].height * 3) / 2 + (TDFMidlet.instance.font[fontIndex].height*2), labels[75] + ": ");

		// The level icon is clipped to one frame, placed after the label text and centred in the
		// third line's height.
		graphic.setClip(stripWidth + 7 + TDFMidlet.instance.font[fontIndex].stringWidth(labels[75] + ": "), images[0].getHeight() + (screenHeight-cellHeight2*3-2*cellGap-spacerHeight-bottomPanelHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * cellHeight2 + 2 * cellGap + bottomPanelHeight + (sideHeight - TDFMidlet.instance.font[fontIndex].height * 3) / 2 + (TDFMidlet.instance.font[fontIndex].height*2) + (TDFMidlet.instance.font[fontIndex].height - iconHeight) / 2, iconWidth, iconHeight);
		// images[10] is a horizontal strip indexed by stageLevels.
		graphic.drawImage(images[10], stripWidth + 7 + TDFMidlet.instance.font[fontIndex].stringWidth(labels[75] + ": ") - iconWidth * UnitTable.stageLevels[prefs.stages[chosenSlot]], images[0].getHeight() + (screenHeight-cellHeight2*3-2*cellGap-spacerHeight-bottomPanelHeight-images[3].getHeight()-images[0].getHeight()) * 2 / 3 + 3 * cellHeight2 + 2 * cellGap + bottomPanelHeight + (sideHeight - TDFMidlet.instance.font[fontIndex].height * 3) / 2 + (TDFMidlet.instance.font[fontIndex].height*2) + (TDFMidlet.instance.font[fontIndex].height - iconHeight) / 2, Graphics.TOP|Graphics.LEFT);
	}

	// Wrapped text below a centred picture
	private void paintTitle(Graphics graphic)
	{
        drawTitleBar(graphic, labels[90]);
        // For example, 4 lines of 12 px and a 60 px picture give infoY = 36. The picture then goes
        // infoY below the title, and the text infoY below the picture.
        infoY = (this.midlet.font[fontIndex].height*this.midlet.font[fontIndex].lineCount(canvasWidth*9/10,labels[89])+images[12].getHeight())/3;
        this.midlet.font[fontIndex].drawWrapped(graphic, canvasWidth / 2, images[0].getHeight() + infoY*2+images[12].getHeight(),canvasWidth*9/10,0,this.midlet.font[fontIndex].lineCount(canvasWidth*9/10,labels[89]),labels[89],true);
		graphic.setClip(0, 0, canvasWidth, screenHeight);
        graphic.drawImage(images[12], canvasWidth / 2, images[0].getHeight() + infoY, Graphics.HCENTER | Graphics.TOP);
	}

	// Congratulation message; the wording depends on the stage and on the rank reached
	private void paintMessage(Graphics graphic)
	{
		graphic.setClip(0, 0, canvasWidth, screenHeight);
		graphic.drawImage(images[13], canvasWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);

		// In this case ranks come from prefs.riderRanks and the name from prefs.standings[0].
		// Otherwise they come from riders[].rank and cellOrder[0], with the label at 109 instead
		// of 91.
		if(prefs.stageNumber == 21 && chosenSlot == 0)
		{
			if(prefs.riderRanks[prefs.riderIndices[chosenSlot]] != 1)
			{
				this.midlet.font[UnitTable.fontTitle].drawCentered(graphic, canvasWidth / 2, titleBaseY,labels[30] + riders[prefs.standings[0]].name + " " + labels[91]);
				this.midlet.font[UnitTable.fontSecondary].drawCentered(graphic, canvasWidth / 2, titleBaseY + this.midlet.font[UnitTable.fontTitle].height, prefs.playerNames[chosenSlot] + " " + labels[92] + " " + prefs.riderRanks[prefs.riderIndices[chosenSlot]] + labels[93]);
			} else {
				// A single line is moved down by half a title-font line, so it centres where the
				// two-line message would.
				this.midlet.font[UnitTable.fontTitle].drawCentered(graphic, canvasWidth / 2, titleBaseY + this.midlet.font[UnitTable.fontTitle].height / 2,labels[30] + prefs.playerNames[chosenSlot] + " " + labels[91]);
			}
		} else {
			if(riders[prefs.riderIndices[chosenSlot]].rank != 1) {
				this.midlet.font[UnitTable.fontTitle].drawCentered(graphic, canvasWidth / 2, titleBaseY, labels[30] + riders[cellOrder[0]].name + " " + labels[109]);
				this.midlet.font[UnitTable.fontSecondary].drawCentered(graphic, canvasWidth / 2, titleBaseY + this.midlet.font[UnitTable.fontTitle].height, prefs.playerNames[chosenSlot] + " " + labels[92] + " " + riders[prefs.riderIndices[chosenSlot]].rank + labels[93]);
			} else {
				this.midlet.font[UnitTable.fontTitle].drawCentered(graphic, canvasWidth / 2, titleBaseY + this.midlet.font[UnitTable.fontTitle].height / 2,labels[30] + prefs.playerNames[chosenSlot] + " " + labels[109]);
			}
		}
	}

	// Animated strip (three frames) on a banner, with wrapped text below
	private void paintProgress(Graphics graphic)
	{
        drawTitleBar(graphic, labels[95]);
        graphic.setColor(0xEDEDED);
        
        // The spare height left after title, footer, banner, bar and text is split into equal
        // thirds. Banner and bar take the first gap, the text the second.
        infoY = (screenHeight-images[3].getHeight()-images[0].getHeight()-this.midlet.font[fontIndex].height*this.midlet.font[fontIndex].lineCount(canvasWidth*9/10,labels[97+2*blinkCount])-images[7].getHeight()-barHeight)/3;
        graphic.setClip(0, 0, canvasWidth, screenHeight);
        // The fill is two pixels taller than the bar, which is drawn one pixel lower. This leaves
        // a one-pixel light border above and below it.
        graphic.fillRect(0, images[0].getHeight() + infoY + images[7].getHeight(), canvasWidth, barHeight + 2);
        graphic.drawImage(images[7], 0, images[0].getHeight()+infoY, Graphics.TOP|Graphics.LEFT);

		graphic.setClip((canvasWidth - progressWidth) / 2, images[0].getHeight() + infoY + images[7].getHeight() + 1, progressWidth, barHeight);
		// Each frame is held for 20 animFrame ticks and the three frames cycle. For example,
		// animFrame 45 gives frame 2 and 65 gives frame 0.
		graphic.drawImage(images[14 + blinkCount], (canvasWidth - progressWidth) / 2 - progressWidth * ((animFrame/20) % 3), images[0].getHeight() + infoY + images[7].getHeight() + 1, Graphics.TOP|Graphics.LEFT);

		// Title and body labels come in pairs: 96+2*blinkCount and 97+2*blinkCount.
		this.midlet.font[UnitTable.fontTitle].drawLeft(graphic, 5, images[0].getHeight() + (images[7].getHeight() - this.midlet.font[fontIndex].height)/2 - 1+ infoY, labels[96 + 2 * blinkCount]);
		this.midlet.font[fontIndex].drawWrapped(graphic, canvasWidth / 2, images[0].getHeight() + infoY*2+images[7].getHeight()+barHeight,canvasWidth*9/10,0,this.midlet.font[fontIndex].lineCount(canvasWidth*9/10,labels[97+2*blinkCount]),labels[97+2*blinkCount],true);
	}

	// Stage header between two arrows, then its profile picture and length
	private void paintLevelInfo(Graphics graphic)
	{
        drawTitleBar(graphic, labels[108]);
        graphic.setClip(padding, images[0].getHeight() + row2Y, arrowGap, barHeight2);
        graphic.drawImage(images[1], padding, images[0].getHeight() + row2Y, Graphics.TOP|Graphics.LEFT);
        // Both arrows come from images[1]. Drawing it one arrowGap further left inside this clip
        // shows its second arrowGap-wide frame.
        graphic.setClip(canvasWidth-padding-arrowGap, images[0].getHeight() + row2Y, arrowGap, barHeight2);
        graphic.drawImage(images[1], canvasWidth-padding-arrowGap*2, images[0].getHeight() + row2Y, Graphics.TOP|Graphics.LEFT);
        // The index is shown starting from 1. The two header lines are centred together within
        // barHeight2.
        this.midlet.font[fontIndex].drawCentered(graphic, canvasWidth / 2, images[0].getHeight() + row2Y + (barHeight2-this.midlet.font[fontIndex].height*2)/2,labels[65] +" "+ (chosenIndices[chosenSlot]+1));
        this.midlet.font[fontIndex].drawCentered(graphic, canvasWidth / 2, images[0].getHeight() + row2Y + (barHeight2-this.midlet.font[fontIndex].height*2)/2 + this.midlet.font[fontIndex].height,UnitTable.routeNames[chosenIndices[chosenSlot]]);
        graphic.setClip(0, images[0].getHeight() + row2Y * 2 + barHeight2, canvasWidth, iconImages[4].getHeight()-iconImages[2].getHeight());
 		graphic.drawImage(iconImages[4], 0, images[0].getHeight() + row2Y * 2 + barHeight2, Graphics.TOP|Graphics.LEFT);
 		// The label is right-aligned to end at the centre, where the profile frame begins.
 		this.midlet.font[fontIndex].drawRight(graphic, canvasWidth / 2, images[0].getHeight() + row2Y * 3 + barHeight2 + bottomY + (images[5].getHeight()/4-this.midlet.font[fontIndex].height)/2, labels[66] + ": ");
		graphic.setClip(canvasWidth / 2, images[0].getHeight() + row2Y * 3 + barHeight2 + bottomY, images[5].getWidth(), images[5].getHeight()/4);
		// images[5] holds four profile rows, each a quarter of its height, and stageProfiles picks
		// the row.
		graphic.drawImage(images[5], canvasWidth / 2, images[0].getHeight() + row2Y * 3 + barHeight2 + bottomY-images[5].getHeight()/4*UnitTable.stageProfiles[chosenIndices[chosenSlot]], Graphics.TOP|Graphics.LEFT);
        // Integer division truncates, so 187500 shows as 187km.
        this.midlet.font[fontIndex].drawCentered(graphic, canvasWidth / 2, images[0].getHeight() + row2Y * 4 + barHeight2 + bottomY + images[5].getHeight()/4,labels[67] +": "+ (UnitTable.stageLengths[chosenIndices[chosenSlot]]/1000) +"km");
	}
}
