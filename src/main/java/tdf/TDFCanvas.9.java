package tdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import unnamed.UnitTable;
import unnamed.Rider;

public class TDFCanvas extends Canvas implements Runnable {

	public int cursorRow = 0;
	public int scrollOffset2 = 0;
	public int headerHeight = 0;
	public boolean active;
	/** The midlet that owns this canvas. */
	private TDFMidlet midlet;
	private int screenState = 0;
	/** Extra height taken into account when centring panels. */
	public int bottomBarHeight = 0;
	public int cursorIndex;
	/**
	 * 16777215 is 0xFFFFFF, white.
	 */
	public int textColor = 16777215;
	public int backgroundColor = 0;
	public int highlightColor = 16762368;
	public int titleColor = 16777215;
	public int infoColor = 16777215;
	/** Fill colour of the selected panel row. */
	public int accentColor = 9839616;
	/** Colour of the selection lines and of the scroll bar. */
	public int colorBorder = 0;
	/** Horizontal margin kept free on each side of a panel. */
	public int sideMargin = 30;
	public int verticalMargin = 75;
	/** Height of one panel row, taken from the frame metrics. */
	public static int defaultLevel = TDFCanvas.metrics[0][3];
	/** Vertical padding around wrapped text. */
	private int padding = 3;
	/** Left and right margin of scrolled text. */
	private int textMargin = 5;
	private boolean dirty = false;
	public int cursorFrame = 1;
	public int bonusTimer;
	/** Bottom Y of the last laid out table, or height of the scrolled text box. */
	public int bottomY2;
	/** Computed content width (px) for the currently drawn panel. */
	public int contentWidth;
	/** Number of rows or lines of the panel or text last drawn. */
	public int columnCount2;
	private int lastIndex = 0;
	private int firstIndex = 0;
	private int currentIndex = 0;
	private int scrollEnd = 0;
	private int scrollTotalLines = 0;
	/** Selected entry (0 or 1) of the sound on/off choice. */
	private int cursor = 0;

	/** Index of the font used for drawing. */
	public static int fontIndex = UnitTable.defaultFont;
	/** Sprite sheets used by the drawing helpers. */
	private Image[] iconImages;
	private Image[] images;
	/** Set when the menu music should be restarted on resume. */
	private boolean inSubmenu;
	private int gameAction;
	/** Canvas width used for layout. */
	public int canvasWidth;
	/** Canvas height used for layout. */
	public int screenHeight;

	public boolean holdingUp;
	public boolean downHeld;
	/** Timestamp (ms) when the hold started. */
	public long holdStartTime;
	public int cellSize;
	public int cellHeight;
	public int barHeight3;
	public int titleY;
	public int scrollStep;
	public int tileWidth2;
	public Rider[] riders;
	public int chosenSlot;
	public TDFPref prefs;
	public InputStream midiStream;
	public Player midiPlayer;
	/** Strings of the current language, one per line of the language file. */
	public static String[] labels = new String[110];

	/** Base path segment used to load per-language resource files. */
	private static String languageBasePath = "/images/ts/lang";

	private static final String[] languageSuffixes = {
		"/EN", "/FR", "/DE",		"/ES", "/IT"
	};
	
	
	private void handleKeyPress(int key) {  
		// 53 is KEY_NUM5 and game action 8 is FIRE.
		if (key == 53 || gameAction == 8) {
			// Fire: set sound preference and start music
			midlet.pref.soundEnabled = this.cursor == 1;
			if (midlet.pref.soundEnabled) {
				this.playMusic(0);
			} else {
				this.stopMusic();
			}
			// The next screen depends on dirty: 10 when set, otherwise 6.
			if (this.dirty) {
				this.setScreen(10);
			} else {
				this.setScreen(6);
			}
		} else if ((key == 50 || gameAction == 1) || (key == 56 || gameAction == 6)) {
			this.cursor = (this.cursor + 1) % 2;
		}    
	}  

	//////////////////////////////////////////////////////////////////////////
	// Sound / music helpers
	//////////////////////////////////////////////////////////////////////////

	public final void playMusic(int menuType) {
		if (TDFMidlet.instance.pref.soundEnabled) {
			try {

				// Only one player exists at a time; the previous one is released first.
				this.stopMusic();

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (menuType == 0) {
				this.midiStream = getClass().getResourceAsStream("/midi/sound1.mid");
			} else if (menuType == 1) {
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
				this.midiPlayer.setLoopCount(menuType == 0 ? -1 : 1);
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
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The reference is dropped even when deallocate fails.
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
	private void drawBackground(Graphics g2D, int aColor, Image image) {
		g2D.setClip(0, 0, getWidth(), getHeight());
		g2D.setColor(aColor);
		g2D.fillRect(0, 0, getWidth(), getHeight());
		// Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
		g2D.drawImage(image, getWidth()/2, getHeight()/2, 3);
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
			w = Math.max(w, midlet.font[this.fontIndex].measureWidth(labels[labelIds[i]]));
		}
		return w;
	}

	private int measureTableRows(int[] labelIds, int[] arr1, int[] arr2) {
		int w = 0;
		// arr1 is a flat list of value label ids, and each row consumes arr2[row] of them in
		// order. itemIdx must advance the same way here and in drawSettingsTable, or rows read
		// each other's values.
		for (int row = 0, itemIdx = 0; row < arr2.length; row++) {
			if (arr2[row] > 0) {
				for (int col = 0; col < arr2[row]; col++) {
					if (labelIds == null) {
						w = Math.max(w, midlet.font[this.fontIndex].measureWidth(labels[arr1[col + itemIdx]]) + metrics[12][2] + metrics[13][2] + midlet.font[this.fontIndex].spacing * 2);
					} else {
						w = Math.max(w, midlet.font[this.fontIndex].measureWidth(labels[labelIds[row]]) 
								+ midlet.font[this.fontIndex].measureWidth(labels[arr1[col + itemIdx]]) 
								+ metrics[12][2] + metrics[13][2] + midlet.font[this.fontIndex].spacing * 3 
								+ midlet.font[this.fontIndex].gap 
								+ midlet.font[this.fontIndex].measureWidth(':'));
					}
				}
				itemIdx = itemIdx + arr2[row];
				continue;
			}
			if (labelIds != null) {
				w = Math.max(w, midlet.font[this.fontIndex].measureWidth(labels[labelIds[row]]));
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
		if (metrics[2][2] != 0) {
			// Ceiling division into whole tiles. Example: w = 70, tile 16 gives 4 + 1 = 5 tiles,
			// i.e. 80 px plus both corner widths. With a zero tile width, only the corners count.
			tiles = w / metrics[2][2] + boolToInt(w % metrics[2][2] != 0);
		}
		return tiles * metrics[2][2]
				+ metrics[4][2] + metrics[5][2];
	}

	private int computeTableWidth(int[] labelIds, int[] arr1, int[] arr2) {
		int w = measureTableRows(labelIds, arr1, arr2);
		w = Math.min(this.canvasWidth - (sideMargin << 1), w);
		int tiles = 0;
		if (metrics[2][2] != 0) {
			tiles = w / metrics[2][2] + boolToInt(w % metrics[2][2] != 0);
		}
		return tiles * metrics[2][2]
				+ metrics[4][2] + metrics[5][2];
	}

	private static int countNonZero(int[] arr) {
		int c = 0;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] != 0) c++;
		}
		return c;
	}

	/** Draws a centred panel of label rows, some of them with a value between two icons. */
	private void drawSettingsTable(Graphics g, Image image, int[] labelIds, int y, int id, int[] arr1, int[] arr2, int[] arr3, int alignment) {
		this.columnCount2 = 0;
		this.contentWidth = 0;
		// Rows with values take two lines and plain rows take one. Example: 5 labels, 2 with
		// values gives 2*2 + 3 = 7 lines.
		this.columnCount2 = (countNonZero(arr2) << 1) + (labelIds.length - countNonZero(arr2));
		this.contentWidth = Math.max(computeListWidth(labelIds), computeTableWidth(null, arr1, arr2));
		this.bottomY2 = y + this.bottomBarHeight + TDFCanvas.defaultLevel * this.columnCount2 + metrics[4][3] + metrics[5][3];
		boolean isCentered;
		if (bottomY2 > screenHeight) {
			if (bottomY2 - y <= screenHeight) {
				isCentered = true;
				// The shift binds looser than the minus, so this is (screenHeight - panelHeight) /
				// 2. It replaces y outright, centring the panel with the given top ignored.
				// Example: screen 200, panel 160 gives y = 20.
				y = screenHeight - (bottomY2 - y) >> 1;
			} else {
				// Too tall for two-line rows: label and value share one line.
				isCentered = false;
				this.columnCount2 = labelIds.length;
				this.contentWidth = computeTableWidth(labelIds, arr1, arr2);
				// Adds half of a negative overflow, moving the panel up. bottomY2 still holds the
				// two-line height here.
				y += screenHeight - bottomY2 >> 1;
			}
		} else {
			// Center vertically within the screen.
			isCentered = true;
			y += screenHeight - bottomY2 >> 1;
		}
		g.setClip(0, 0, this.getWidth(), this.getHeight());

		// Horizontally center the content.
		drawPanelFrame(g, image, this.canvasWidth - this.contentWidth >> 1, y, this.contentWidth, this.columnCount2);

		// Draw each row: plain label, or label with its value.
		int itemIdx = 0;
		// Vertically centres text in the row below the top frame edge. Example: row 20, line 14
		// gives an offset of 3 + top height.
		int yy = y + (defaultLevel - midlet.font[this.fontIndex].lineHeight >> 1) + metrics[4][3];
		// height is the top of the current row's highlight. It starts one row above and is
		// advanced before each use. For a two-line row it lands on the value line, so the
		// selection bar sits under the value, not the label.
		int height = y + metrics[4][3] - TDFCanvas.defaultLevel;
		for (int row = 0; row < labelIds.length; row++) {
			int x;
			height = height + TDFCanvas.defaultLevel;
			if (arr2[row] > 0 && isCentered) {
				height = height + TDFCanvas.defaultLevel;
			}

			// A single-row panel never shows a selection.
			if (row == id && labelIds.length != 1) {
				switch (alignment) {
				case 0:
					g.setClip(0, 0, this.getWidth(), this.getHeight());
					g.setColor(this.accentColor);
					g.fillRect((this.canvasWidth - this.contentWidth >> 1) + metrics[4][2], height, this.contentWidth - metrics[4][2] - metrics[5][2], TDFCanvas.defaultLevel);
					break;
				case 1: 
					TDFCanvas.drawClippedImage(g, this.iconImages[1], metrics[15], (this.getWidth() - this.contentWidth) / 2, height);
					int _x = 0;
					for (int _x2 = (this.contentWidth - metrics[15][2] - metrics[16][2]) / metrics[2][2], _x3 = 0; _x3 < _x2; _x3++) {
						TDFCanvas.drawClippedImage(g, this.iconImages[1], metrics[17], (this.getWidth() - this.contentWidth) / 2 + metrics[4][2] + _x, height);
						_x = _x + metrics[14][2];
					}
					TDFCanvas.drawClippedImage(g, this.iconImages[1], metrics[16], _x + (this.getWidth() - this.contentWidth) / 2 + metrics[4][2], height);
					break;
				}
			}
			if (arr2 != null && arr2[row] > 0) {
				if (!isCentered) {
					// Centres "label:" + value + both arrow icons on one line. arr3[row] picks the
					// current value within this row's group of arr2[row] entries in arr1.
					x = this.canvasWidth - (midlet.font[this.fontIndex].measureWidth(new StringBuffer().append(labels[labelIds[row]]).append(labels[arr1[itemIdx + arr3[row]]]).toString()) 
							+ midlet.font[this.fontIndex].gap 
							+ midlet.font[this.fontIndex].measureWidth(':') 
							+ metrics[12][2] + metrics[13][2] + midlet.font[this.fontIndex].spacing * 3) >> 1;
					midlet.font[this.fontIndex].drawLeft(g, x, yy, new StringBuffer().append(labels[labelIds[row]]).append(":").toString());
					x = x + (midlet.font[this.fontIndex].measureWidth(labels[labelIds[row]]) + midlet.font[this.fontIndex].gap + midlet.font[this.fontIndex].measureWidth(':') + midlet.font[this.fontIndex].spacing);
					TDFCanvas.drawClippedImage(g, image, metrics[12], x, yy + (midlet.font[this.fontIndex].lineHeight >> 1) - (metrics[12][3] >> 1));
					x = x + (metrics[12][2] + midlet.font[this.fontIndex].spacing);
					midlet.font[this.fontIndex].drawLeft(g, x, yy, labels[arr1[itemIdx + arr3[row]]]);
					x += midlet.font[this.fontIndex].measureWidth(labels[arr1[itemIdx + arr3[row]]]) + midlet.font[this.fontIndex].spacing;
					TDFCanvas.drawClippedImage(g, image, metrics[13], x, yy + (midlet.font[this.fontIndex].lineHeight >> 1) - (metrics[12][3] >> 1));
					itemIdx += arr2[row];
				} else {
					x = this.canvasWidth - (midlet.font[this.fontIndex].measureWidth(labels[arr1[itemIdx + arr3[row]]]) + metrics[12][2] + metrics[13][2] + midlet.font[this.fontIndex].spacing * 2) >> 1;
					midlet.font[this.fontIndex].drawCentered(g, this.canvasWidth >> 1, yy, new StringBuffer().append(labels[labelIds[row]]).append(":").toString());
					// The value goes on its own line below the label. The normal advance at the
					// end of the loop then moves past it.
					yy = yy + TDFCanvas.defaultLevel;
					TDFCanvas.drawClippedImage(g, image, metrics[12], x, yy + (midlet.font[this.fontIndex].lineHeight >> 1) - (metrics[12][3] >> 1));
					x = x + (metrics[12][2] + midlet.font[this.fontIndex].spacing);
					midlet.font[this.fontIndex].drawLeft(g, x, yy, labels[arr1[itemIdx + arr3[row]]]);
					x += midlet.font[this.fontIndex].measureWidth(labels[arr1[itemIdx + arr3[row]]]) + midlet.font[this.fontIndex].spacing;
					TDFCanvas.drawClippedImage(g, image, metrics[13], x, yy + (midlet.font[this.fontIndex].lineHeight >> 1) - (metrics[12][3] >> 1));
					itemIdx += arr2[row];
				}
			} else {
				midlet.font[this.fontIndex].drawCentered(g, this.canvasWidth >> 1, yy, labels[labelIds[row]]);
			}
			yy += TDFCanvas.defaultLevel;
		}
		// Reset clip to the play area.
		g.setClip(0, 0, this.canvasWidth, this.screenHeight);
	}

	private static void drawPanelFrame(Graphics g, Image image, int dx, int dy, int width, int height) {
		// height is a row count; this is the total pixel height including top and bottom edges.
		int kHeight = height * (TDFCanvas.defaultLevel) + metrics[4][3] + metrics[6][3];
		// Number of whole tiles between the left and right corners.
		int kWidth = (width - metrics[4][2] - metrics[5][2]) / metrics[2][2];
		int fillWidth = width - metrics[1][2] - metrics[14][2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < kWidth; x++) {
				drawClippedImage(g, image, metrics[14],
					dx + metrics[4][2] + x * metrics[14][2],
					dy + metrics[4][3] + y * metrics[14][3]);
			}
			drawClippedImage(g, image, metrics[14],
				dx + fillWidth,
				dy + metrics[4][3] + y * metrics[14][3]);
		}

		for (int y = 0; y < height; y++) {
			drawClippedImage(g, image, metrics[0], dx, dy + metrics[4][3] + y * metrics[0][3]);
			drawClippedImage(g, image, metrics[1],
				dx + width - metrics[1][2],
				dy + metrics[5][3] + y * metrics[1][3]);
		}

		for (int x = 0; x < kWidth; x++) {
			drawClippedImage(g, image, metrics[2], dx + metrics[4][2] + x * metrics[2][2], dy);
			drawClippedImage(g, image, metrics[3], dx + metrics[4][2] + x * metrics[3][2], dy + kHeight - metrics[3][3]);
		}

		drawClippedImage(g, image, metrics[2], dx + width - metrics[1][2] - metrics[3][2], dy);
		drawClippedImage(g, image, metrics[3], dx + width - metrics[1][2] - metrics[3][2], dy + kHeight - metrics[3][3]);
		drawClippedImage(g, image, metrics[4], dx, dy);
		drawClippedImage(g, image, metrics[5], dx + width - metrics[5][2], dy);
		drawClippedImage(g, image, metrics[6], dx, dy + kHeight - metrics[6][3]);
		drawClippedImage(g, image, metrics[7], dx + width - metrics[7][2], dy + kHeight - metrics[7][3]);
	}

	/** Renders a centered vertical list of labels with the selected row highlighted. */
	private void drawCenteredList(Graphics g, Image image, int[] labelIds, int y, int id, int alignment) {
		this.contentWidth = computeListWidth(labelIds);
		// Adds half of the space left below the panel. Integer division rounds toward zero.
		y = y + (this.getHeight() - (y + this.bottomBarHeight + TDFCanvas.defaultLevel * labelIds.length + metrics[4][3] + metrics[5][3])) / 2;
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		drawPanelFrame(g, image, (this.getWidth() - this.contentWidth) / 2, y, this.contentWidth, labelIds.length);
		for (int row = 0; row < labelIds.length; row++) {

			if (row == id) {
				switch (alignment) {
				case 0:
					g.setClip(0, 0, this.getWidth(), this.getHeight());
					g.setColor(this.accentColor);
					g.fillRect((this.getWidth() - this.contentWidth) / 2 + metrics[4][2], y + TDFCanvas.defaultLevel * row + metrics[4][3]
							, this.contentWidth - metrics[4][2] - metrics[5][2], TDFCanvas.defaultLevel);
					g.setColor(this.colorBorder);
					g.drawLine((this.getWidth() - this.contentWidth) / 2 + metrics[4][2], y + TDFCanvas.defaultLevel * row + metrics[4][3]
							, (this.getWidth() - this.contentWidth) / 2 + metrics[4][2] + this.contentWidth - (metrics[4][2] + metrics[5][2]) - 1, y + TDFCanvas.defaultLevel * row + metrics[4][3]);
					g.drawLine((this.getWidth() - this.contentWidth) / 2 + metrics[4][2], y + TDFCanvas.defaultLevel * row + metrics[4][3] + TDFCanvas.defaultLevel
							, (this.getWidth() - this.contentWidth) / 2 + metrics[4][2] + this.contentWidth - (metrics[4][2] + metrics[5][2]) - 1, y + TDFCanvas.defaultLevel * row + metrics[4][3] + TDFCanvas.defaultLevel);
					break;
				case 1: // highlight bar built from sprite tiles
					TDFCanvas.drawClippedImage(g, this.iconImages[1], metrics[15], (this.getWidth() - this.contentWidth) / 2, y + TDFCanvas.defaultLevel * row + metrics[4][3]);
					int _x = 0;
					for (; _x + metrics[17][2] < this.contentWidth - metrics[5][2]; _x = _x + metrics[17][2]) {
						TDFCanvas.drawClippedImage(g, this.iconImages[1], metrics[17], _x + (this.getWidth() - this.contentWidth) / 2 + metrics[4][2], y + TDFCanvas.defaultLevel * row + metrics[4][3]);
					}
					TDFCanvas.drawClippedImage(g, this.iconImages[1], metrics[16], _x + (this.getWidth() - this.contentWidth) / 2 + metrics[4][2], y + TDFCanvas.defaultLevel * row + metrics[4][3]);
					break;
				}
			}
			midlet.font[this.fontIndex].drawCentered(g, this.getWidth() / 2, y + TDFCanvas.defaultLevel * row + (TDFCanvas.defaultLevel - midlet.font[this.fontIndex].lineHeight) / 2 + metrics[4][3], labels[labelIds[row]]);
		}
	}

	/** Draws wrapped, centred text; see {@link #drawWrappedText}. */
	private int drawTextBlock(Graphics g, String text, int y) {
		return drawWrappedText(g, text, y);
	}

	private int drawWrappedText(Graphics g, String str, int y) {
		this.columnCount2 = midlet.font[this.fontIndex].countLines(this.getWidth(), str);
		midlet.font[this.fontIndex].drawWrapped(g, this.getWidth() >> 1, y + this.padding, this.getWidth(), 1, this.columnCount2, str, true);
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		// Example: 3 lines of 12 px plus padding 3 on each side gives 42.
		return midlet.font[this.fontIndex].lineHeight * this.columnCount2 + 2 * this.padding;
	}

	private void drawHorizontalBar(Graphics g, int x, int y, int widthBlock) {
		g.setClip(x, y, this.tileWidth2 / 3, this.barHeight3);
		g.drawImage(this.iconImages[3], x, y, Graphics.LEFT | Graphics.TOP);
		// Each middle window is one third of tileWidth2 wide. The image is drawn one third to the
		// left, so the window shows the image's middle third. The first and last windows show its
		// left and right thirds.
		for (int i = 1; (i + 1) * tileWidth2 / 3 < widthBlock; i++) {
			g.setClip(x + i * tileWidth2 / 3, y, this.tileWidth2 / 3, this.barHeight3);
			g.drawImage(this.iconImages[3], x + (i - 1) * tileWidth2 / 3, y, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(x + widthBlock - this.tileWidth2 / 3, y, this.tileWidth2 / 3, this.barHeight3);
		// RIGHT anchoring puts the image's last third under the final clip window.
		g.drawImage(this.iconImages[3], x + widthBlock, y, Graphics.RIGHT | Graphics.TOP);
	}

	/** Prepares the scroll state for showing a wrapped label in a box of the given height. */
	private void startScroll(int lines, int widthBlock) {
		this.lastIndex = midlet.font[UnitTable.smallFont].countLines(this.getWidth() - 2 * this.textMargin, labels[widthBlock]);
		this.scrollTotalLines = lines;
		// lines is treated as a pixel height here. Example: (100 - 1) / 12 px per line gives 8
		// lines.
		this.firstIndex = (this.scrollTotalLines - 1) / (midlet.font[UnitTable.smallFont].lineHeight);
		this.currentIndex = 1;
		this.scrollEnd = this.firstIndex;
	}

	/** Draws the visible lines of a wrapped label, with a scroll bar when it does not fit. */
	private void drawScrollableItem(Graphics g, int y, int widthBlock, int nbLine, int scrollState, int scrollStart, int scrollEnd) {
		this.bottomY2 = y;
		midlet.font[this.fontIndex].drawWrapped(g, this.textMargin, this.images[0].getHeight() + this.bonusTimer + this.padding, this.getWidth() - 2 * this.textMargin, nbLine, scrollState, labels[widthBlock], false);
		// A scroll bar is drawn only when there is more than one scroll position.
		if (scrollEnd > scrollStart) {
			g.setClip(0, 0, this.getWidth(), this.getHeight());
			g.setColor(this.colorBorder);
			g.drawLine(this.getWidth() - metrics[10][2] / 2 - 2, this.images[0].getHeight() + this.bonusTimer + this.padding, this.getWidth() - metrics[10][2] / 2 - 2, this.images[0].getHeight() + this.bonusTimer - this.padding + this.bottomY2 - 1);
			g.setColor(this.colorBorder);
			// The thumb position is an integer percentage of the track (box minus both arrows and
			// padding). Example: track 100, nbLine 3, range 10 gives 2*100/10 = 20 %, so 20 px
			// down with a height of 10.
			g.fillRect(this.getWidth() - metrics[10][2] / 2 - 3, this.images[0].getHeight() + this.bonusTimer + this.padding + metrics[10][3] + (this.bottomY2 - 2 * metrics[10][3] - 2 * this.padding) * ((nbLine - 1) * 100 / (scrollEnd - scrollStart + 1)) / 100, 3, Math.max(1, (this.bottomY2 - 2 * metrics[10][3] - 2 * this.padding) / (scrollEnd - scrollStart + 1)));
			TDFCanvas.drawClippedImage(g, this.iconImages[1], metrics[10], this.getWidth() - metrics[10][2] - 1, this.images[0].getHeight() + this.bonusTimer + this.padding);
			TDFCanvas.drawClippedImage(g, this.iconImages[1], metrics[11], this.getWidth() - metrics[11][2] - 1, this.images[0].getHeight() + this.bonusTimer - this.padding + this.bottomY2 - metrics[11][3]);
		}
		g.setClip(0, 0, this.getWidth(), this.getHeight());
	}

	/** Draws the title bar with right-aligned title text and the tiled bottom bar. */
	private void drawTitleBar(Graphics g, String title) {
		// fontIndex is static, so this switch changes the font for every drawing helper. It is
		// always left at smallFont afterwards, whatever it was before.
		this.fontIndex = UnitTable.titleFont;
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		g.drawImage(this.images[0], this.getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
		// Title text in the title font, right-aligned.
		TDFMidlet.instance.font[this.fontIndex].drawRight(g, this.canvasWidth - TDFMidlet.instance.font[this.fontIndex].spacing, this.titleY, title);
		// Tile the bottom bar image along the bottom edge.
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		// scrollStep must be positive, or this loop never ends. Example: width 240, step 40 draws
		// 7 tiles, i = 0..6.
		for (int i = 0; (i - 1) * this.scrollStep < this.canvasWidth; i++) {
			g.drawImage(this.images[3], i * this.scrollStep, this.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
		}
		// Back to the small font for the rest of the draw cycle.
		this.fontIndex = UnitTable.smallFont;
	}

	//////////////////////////////////////////
	// peripheral hooks for external callers
	//////////////////////////////////////////

	/**
	 * Starts timing a hold of the first key, unless one is already running
	 * or the canvas is active.
	 */
	public final void startLeftHold() {
		if (!this.active && !this.holdingUp) {
			this.holdingUp = true;
			this.holdStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * Starts timing a hold of the second key, with the same guard as
	 * {@link #startLeftHold}.
	 */
	public final void startRightHold() {
		if (!this.active && !this.downHeld) {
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
			reader = new InputStreamReader(this.getClass().getResourceAsStream(new StringBuffer().append(languageBasePath).append(languageSuffixes[index]).append(".txt").toString()));
			// Reads exactly labels.length lines, each ended by LF, with CR dropped. The file needs
			// at least that many LF-terminated lines.
			for (int lineIdx = 0; lineIdx < labels.length; lineIdx++) {
				String line = "";
				ch = ' ';
				/*
				 *  Accumulate characters until a newline (LF) is hit.
				 * CR characters are ignored (they appear on Windows line endings).
				 */
				while (ch != '\n') {
					ch = (char) reader.read();
					if (ch != '\r' && ch != '\n') {
						line = new StringBuffer().append(line).append(ch).toString();
					}
				}
				labels[lineIdx] = line;
			}

		} catch (IOException exc) {}
	}

	//////////////////////////////////////////////////////////////////////////
	// Game data loading
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Runs the setup steps for the chosen level; some of them only when
	 * its rider list is not empty.
	 */
	public final void loadGameData() {
		try {
			this.updateScroll2();
			this.updateMovement();
			this.updateRiders();
			// The wave, weight and effect steps run only when the chosen level has riders. Any
			// exception stops the remaining steps and is only printed.
			if (riders[prefs.levelIds[chosenSlot]].count() > 0) {
				this.layoutWave();
				this.computeTotalWeight();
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
	public final void saveGameProgress() {
		// Slot slotIndex[0] is overwritten in column 5 only, and all three values come from the
		// same chosen level.
		this.prefs.slotLevels[this.prefs.slotIndex[0]][5] = prefs.levelIds[chosenSlot];
		this.prefs.slotScores[this.prefs.slotIndex[0]][5] = riders[prefs.levelIds[chosenSlot]].rank;
		// The cast to int keeps only the integer part.
		this.prefs.slotTimes[this.prefs.slotIndex[0]][5] = (int)prefs.bestTimes[prefs.levelIds[chosenSlot]];
		this.savePrefs();
	}
}
