package tdf;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.UnitTable;
import unnamed.Level;
import unnamed.Marker;
import unnamed.Rider;

public class TDFCanvas extends Canvas implements Runnable
{
  public boolean muted = false;
  public int elapsedTicks = 0;
  public int cursorRow = 0;
  public int scrollOffset2 = 0;
  public int dragStartX = 0;
  public int focusIndex2 = 0;
  public int cameraSpeed;
  private TDFMidlet midlet;
  private int screenState = 0;
  public int bottomBarHeight = 0;
  public int cursorIndex;
  public int textColor = 16777215;
  public int colorBorder = 0;
  public int borderWidth = 5;
  public int columnWidth = 75;
  public static int defaultLevel = TDFCanvas.layoutTable[0][3];
  private int padding = 3;
  private boolean dirty = false;
  public int cursorFrame = 1;
  public int bonusTimer;
  public int bottomY2;
  public int contentWidth;
  private int cursor = 0;
  private int[] menuSmall = { 4, 3 };
  private int languageIndex = 2;
  private int[] mainMenuItems = { 5, 6, 7, 8, 9 };
  public static final String[] languageNames = new String[] { "Your language ?", "Votre langue ?", "Ihre sprache ?", "\u00BF Tu idioma ?", "Tua lingua ?" };
  public static final String[] languageCodes = new String[] { "language", "langue", "sprache", "idioma", "lingua" };
  private int[] settingsMenuItems;
  private int[] settingsOffsets;
  private int[] settingsCounts;
  private int[] settingsValues;
  public static int fontIndex = UnitTable.defaultFont;
  public int animTick;
  private Image[] iconImages;
  private Image[] images;
  private long lastTickTime;
  private boolean inSubmenu;
  private boolean inDetailMenu;
  public Thread animationThread;
  public int cursorX;
  public int focusIndex;
  private int gameAction;
  public int canvasWidth;
  public int screenHeight;
  public int[][] bandColors;
  public int cellSize;
  public int cellTotal;
  public int[] laneWidths;
  public int[] bandYs;
  public int[] slotValues;
  public int cellHeight;
  public int footerHeight;
  public int bandCount;
  public int[] cellHeights;
  public int bottomY;
  public int graphBottomPad;
  public int gaugeOffset;
  public int gaugeHeight;
  public int sliderPos;
  public int badgeHeight;
  public int bottomMargin;
  public int rowHeight;
  public int stepHeight;
  public int[] bandHeights;
  public int laneCount;
  public int columnCount;
  public int[] segmentLengths;
  public int cellSize2;
  public int[] borderWidths;
  public int badgeWidth;
  public int slotWidth;
  public int panelWidth;
  public int[] cellWidths;
  public int labelWidth;
  public int iconSize;
  public int markerWidth;
  public int indicatorSize;
  public int areaHeight;
  public int bandsBaseY;
  public Level levelState;
  public Rider[] riders;
  public boolean finished;
  public boolean firstWaveFired;
  public boolean bossSpawned;
  public boolean dropEventFired;
  public boolean rainEventFired;
  public int[] playerType;
  public int[] modeState;
  public Vector borderXs;
  public Vector borderYs;
  public Vector borderSides;
  public Vector borderTypes;
  public Vector effects;
  public int[] bulletY;
  public int[] bandOffsets;
  public int eventPhase;
  public int laneShift;
  public boolean showingBanner;
  public int animFrame2;
  public int pageStart;
  public int rowsPerPage;
  public int[] chosenIndices;
  public int chosenSlot;
  public Marker currentEffect;
  public int pageFlag;
  public int midX;
  public int cursorColumn;
  public boolean checkpointPassed;
  public boolean showPortraitHint;
  public int difficulty;
  public int blinkCount;
  public TDFPref prefs;
  public static String[] labels = new String[110];

  public final void drawHud(Graphics graphics)
  {
    // showingBanner alternates: after the banner is drawn it is cleared, so the next frame takes
    // the else branch and sets it again. While the rider holds the last frame of action 5 or 6,
    // the banner shows every other frame.
    if (showingBanner && (playerType[0] == 6 || playerType[0] == 5) && riders[prefs.selectedRiders[chosenSlot]].getFrame() >= riders[prefs.selectedRiders[chosenSlot]].frameCounts[playerType[0]] - 1)
    {
      graphics.setClip(0, 0, canvasWidth, screenHeight);
      graphics.drawImage(images[55], 0, bottomY, 20);
      graphics.drawImage(images[56], canvasWidth, bottomY, 24);
      showingBanner = false;
    }
    else
    {
      showingBanner = true;
    }
    if (riders[prefs.selectedRiders[chosenSlot]].markerTime < 10L)
    {
      // The clip exposes one markerWidth-wide frame, and the strip is shifted left by animFrame2 /
      // 4 frames, so the frame advances every 4 ticks. For example, animFrame2 = 9 shows frame 2.
      graphics.setClip(bulletY[riders[prefs.selectedRiders[chosenSlot]].track] + riders[prefs.selectedRiders[chosenSlot]].offsetX + (cellWidths[0] - markerWidth) / 2, bandsBaseY - cellHeights[riders[prefs.selectedRiders[chosenSlot]].band] - riders[prefs.selectedRiders[chosenSlot]].track - rowHeight, markerWidth, rowHeight);

      graphics.drawImage(images[50], bulletY[riders[prefs.selectedRiders[chosenSlot]].track] + riders[prefs.selectedRiders[chosenSlot]].offsetX + (cellWidths[0] - markerWidth) / 2 - animFrame2 / 4 * markerWidth, bandsBaseY - cellHeights[riders[prefs.selectedRiders[chosenSlot]].band] - riders[prefs.selectedRiders[chosenSlot]].track - rowHeight, 20);
    }

    if (modeState[0] == 2)
    {
      if (riders[prefs.selectedRiders[chosenSlot]].lane >= laneCount - 2) {
        graphics.setClip(canvasWidth - badgeWidth, screenHeight - bottomMargin - graphBottomPad - cellHeights[0], badgeWidth, graphBottomPad);

        // graphBottomPad * (1 + animFrame2 % 3) steps through rows 1 to 3 of the sheet, one per
        // tick. The clip is one row high.
        graphics.drawImage(images[42], canvasWidth - badgeWidth, screenHeight - bottomMargin - graphBottomPad * (1 + animFrame2 % 3) - cellHeights[0], 20);
      }

      // (canvasWidth - slotWidth * laneCount) / 2 is the margin that centres the lanes. For
      // example, width 176 with 5 slots of 30 gives 13.
      graphics.setClip(canvasWidth - (canvasWidth - slotWidth * laneCount) / 2 - images[59].getWidth(), screenHeight - bottomMargin - sliderPos, slotWidth * 2, sliderPos * 2);

      // Anchor 24 is TOP|RIGHT, so the image's right edge sits on the lanes' right edge. Anchor 20
      // elsewhere is TOP|LEFT.
      graphics.drawImage(images[59], canvasWidth - (canvasWidth - slotWidth * laneCount) / 2, screenHeight - bottomMargin - sliderPos * (animFrame2 / 4 + 1), 24);
    }

    if (!checkpointPassed) {
      // eventPhase chooses which slot-wide windows of images[23] are exposed. Each setClip opens
      // one window onto the same image.
      switch (eventPhase) {
      case 0:
        graphics.setClip((canvasWidth - slotWidth * laneCount) / 2 + slotWidth, screenHeight - bottomMargin - sliderPos, slotWidth, sliderPos);

        graphics.drawImage(images[23], (canvasWidth - slotWidth * laneCount) / 2, screenHeight - bottomMargin - sliderPos * (animFrame2 / 4 + 1), 20);

        graphics.setClip((canvasWidth - slotWidth * laneCount) / 2, screenHeight - bottomMargin - sliderPos, slotWidth, sliderPos);

        graphics.drawImage(images[23], (canvasWidth - slotWidth * laneCount) / 2, screenHeight - bottomMargin - sliderPos * (animFrame2 / 4 + 1), 20);

        break;
      case 1:
        graphics.setClip((canvasWidth - slotWidth * laneCount) / 2, screenHeight - bottomMargin - sliderPos, slotWidth, sliderPos);

        graphics.drawImage(images[23], (canvasWidth - slotWidth * laneCount) / 2, screenHeight - bottomMargin - sliderPos * (animFrame2 / 4 + 1), 20);

        break;
      case 2:
        graphics.setClip(canvasWidth - (canvasWidth - slotWidth * laneCount) / 2 - slotWidth * 2, screenHeight - bottomMargin - sliderPos, slotWidth, sliderPos);

        graphics.drawImage(images[23], canvasWidth - (canvasWidth - slotWidth * laneCount) / 2 - slotWidth * 4, screenHeight - bottomMargin - sliderPos * (animFrame2 / 4 + 1), 20);
      case 3:
        graphics.setClip(canvasWidth - (canvasWidth - slotWidth * laneCount) / 2 - slotWidth, screenHeight - bottomMargin - sliderPos, slotWidth, sliderPos);

        graphics.drawImage(images[23], canvasWidth - (canvasWidth - slotWidth * laneCount) / 2 - slotWidth * 4, screenHeight - bottomMargin - sliderPos * (animFrame2 / 4 + 1), 20);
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
    midlet.font[fontIndex].drawString(graphics, canvasWidth - (panelWidth - labelWidth - midlet.font[fontIndex].stringWidth(new StringBuffer().append("").append(riders[prefs.selectedRiders[chosenSlot]].score).toString())) / 3, bottomY + iconSize + (gaugeHeight - midlet.font[fontIndex].height) / 2, new StringBuffer().append("").append(riders[prefs.selectedRiders[chosenSlot]].score).toString());

    graphics.setClip(canvasWidth - panelWidth + (panelWidth - labelWidth - midlet.font[fontIndex].stringWidth(new StringBuffer().append("").append(riders[prefs.selectedRiders[chosenSlot]].score).toString())) / 3, bottomY + iconSize + (gaugeHeight - badgeHeight) / 2, labelWidth, badgeHeight);

    // difficulty picks the row of images[44], which is badgeHeight tall per row.
    graphics.drawImage(images[44], canvasWidth - panelWidth + (panelWidth - labelWidth - midlet.font[fontIndex].stringWidth(new StringBuffer().append("").append(riders[prefs.selectedRiders[chosenSlot]].score).toString())) / 3, bottomY + iconSize + (gaugeHeight - badgeHeight) / 2 - difficulty * badgeHeight, 20);

    if (eventPhase != -1) {
      graphics.setClip((canvasWidth - indicatorSize) / 2, bottomY + 1, indicatorSize, indicatorSize);

      // eventPhase picks the column of images[13]. -1 means nothing is shown.
      graphics.drawImage(images[13], (canvasWidth - indicatorSize) / 2 - indicatorSize * eventPhase, bottomY + 1, 20);
    }
    if (riders[prefs.selectedRiders[chosenSlot]].raceTime <= 1000L)
    {
      graphics.setClip(canvasWidth / 2 - images[46].getWidth() / 8, screenHeight / 3, images[46].getWidth() / 4, images[46].getHeight() / 3);

      graphics.setClip(canvasWidth / 2 - images[46].getWidth() / 8, screenHeight / 3, images[46].getWidth() / 4, images[46].getHeight() / 3);

      // The clip shows one cell of a 4-column by 3-row sheet. The column is the whole seconds
      // since lastTickTime, and the row cycles every 333 ms. For example, 1700 ms shows column 1,
      // row 2.
      graphics.drawImage(images[46], canvasWidth / 2 - images[46].getWidth() / 8 - (int)((System.currentTimeMillis() - lastTickTime) / 1000L) * (images[46].getWidth() / 4), screenHeight / 3 - (int)((System.currentTimeMillis() - lastTickTime) / 333L % 3L) * (images[46].getHeight() / 3), 20);
    }
  }

  /**
   * Only parts 0 to 3 draw; any higher part draws nothing. For part 0 on an active rider, the
   * strip shifts cellWidths[0] * (frame - 4). For example, frame 6 gives two cell widths.
   */
  public final void drawSlot(Graphics graphics, int riderIndex, int x, int y, int part)
  {
    if (part < 4)
    {
      int mode;

      if (part == 0)
      {
        if (riders[riderIndex].state != 0 && riders[riderIndex].state != -1 && riders[riderIndex].state != 2)
          mode = cellWidths[0] * (riders[riderIndex].frame - 5 + 1);
        else
          mode = 0;
      }
      else if (part == 1)
      {
        if (riders[riderIndex].state == 0 || riders[riderIndex].state == -1 || riders[riderIndex].state == 2)
          mode = 0;
        else
          mode = cellWidths[1];
      }
      else
      {
        mode = laneWidths[part];
      }

      laneShift = mode;

      graphics.setClip(x, y + bandYs[part], cellWidths[part], bandHeights[part]);

      // In slot 0, the first, second and third marks use rows 0, 1 and 2 of images[14], and the
      // first flag that is set wins. Other riders take their row from riderIndex, and riders from
      // index 10 use images[45] starting again at row 0.
      if ((chosenSlot == 0) && (prefs.firstMarked[riderIndex])) {
        graphics.drawImage(images[14], x - laneShift, y + bandYs[part] - slotValues[part], 20);
      }
      else if ((chosenSlot == 0) && (prefs.secondMarked[riderIndex])) {
        graphics.drawImage(images[14], x - laneShift, y + bandYs[part] - slotValues[part] - stepHeight, 20);
      }
      else if ((chosenSlot == 0) && (prefs.thirdMarked[riderIndex])) {
        graphics.drawImage(images[14], x - laneShift, y + bandYs[part] - slotValues[part] - 2 * stepHeight, 20);
      }
      else if (riderIndex >= 10) {
        graphics.drawImage(images[45], x - laneShift, y + bandYs[part] - slotValues[part] - (riderIndex - 10) * stepHeight, 20);
      }
      else
        graphics.drawImage(images[22], x - laneShift, y + bandYs[part] - slotValues[part] - riderIndex * stepHeight, 20);
    }
  }

  public final void addSprite(int x, int y, int length, int type, int index)
  {
    // borderXs receives two entries per call, the start less the border width and the end. Call n
    // therefore sits at indices 2n and 2n+1, while the other vectors hold one entry per call.
    borderXs.addElement(new Integer(x - borderWidths[index]));
    borderXs.addElement(new Integer(x + length));
    borderYs.addElement(new Integer(y));
    borderSides.addElement(new Integer(type));
    borderTypes.addElement(new Integer(index));
  }

  public final void addEffect(int x, int y, int band, int energy)
  {
    // A new effect starts in the last band, bandCount - 1.
    effects.addElement(new Marker(x, y, band, bandCount - 1, energy));
  }

  public final void updateEffects()
  {
    for (int t = 0; t < effects.size(); t++) {
      currentEffect = ((Marker)effects.elementAt(t));
      // Effects scroll left by footerHeight on each call. Once past -segmentLengths[0], an effect
      // is removed and its one-shot flag cleared, so that event can fire again.
      currentEffect.x -= footerHeight;
      if (currentEffect.x < -segmentLengths[0])
      {
        if (currentEffect.type == 16) dropEventFired = false;
        if (currentEffect.type == 18) rainEventFired = false;
        if (currentEffect.type == 21) firstWaveFired = false;
        if (currentEffect.type == 22) bossSpawned = false;
        effects.removeElement(currentEffect);
      }
      else if (currentEffect.x >= 0) {
        // The band becomes the first k with x below bandOffsets[k], and setting k to bandCount
        // ends the loop. If x is beyond every offset, the band stays unchanged.
        for (int k = 0; k < bandCount; k++) {
          if (currentEffect.x < bandOffsets[k]) {
            currentEffect.band = k;
            k = bandCount;
          }
        }
      }
      else {
        currentEffect.band = 0;
      }
    }
  }

  private void drawTitle(Graphics graphics, int index)
  {
    // animTick holds fontIndex so the menu font applies only to this draw and is restored
    // afterwards.
    animTick = fontIndex;
    fontIndex = UnitTable.menuFont;
    drawTextBlock(graphics, labels[index], (screenHeight - defaultLevel * 2) / 2 - defaultLevel * 2);

    drawCenteredList(graphics, iconImages[1], menuSmall, 0, cursor, cursorFrame);

    fontIndex = animTick;
  }

  private void drawOptions(Graphics graphics)
  {
    animTick = fontIndex;
    fontIndex = UnitTable.menuFont;

    drawSettingsTable(graphics, iconImages[1], settingsMenuItems, 0, cursor, settingsOffsets, settingsCounts, settingsValues, cursorFrame);

    fontIndex = animTick;
  }

  // Key codes: 50/56 up/down, 52/54 left/right, 53 select; gameAction mirrors them.
  private void handleKeyAction(int i)
  {
    if ((i == 52) || (gameAction == 2)) {
      // Stages wrap within 0..20 in both directions.
      if (chosenIndices[chosenSlot] == 0) { chosenIndices[chosenSlot] = 20; }
      else {
        chosenIndices[chosenSlot] -= 1;
      }
      drawPowerGraph();
    }
    else if ((i == 54) || (gameAction == 5)) {
      if (chosenIndices[chosenSlot] == 20) { chosenIndices[chosenSlot] = 0; }
      else {
        chosenIndices[chosenSlot] += 1;
      }
      drawPowerGraph();
    }
    else if (((i == 53) || (gameAction == 8)) && (
      (chosenSlot == 1) || (chosenIndices[0] == prefs.lastStage)))
    {
      if ((chosenSlot == 0) && (chosenIndices[0] == 0) && (!prefs.introDone)) saveAndExit();
      else if (chosenSlot == 1) { resetStage(); }
      startGame();
    }

    // Stats are reapplied after every key, including keys that matched nothing.
    applyUnitStats();
  }

  private void handleKeyEdit(int i)
  {
    if ((i == 53) || (gameAction == 8)) {
      setScreen(27);
      return;
    }

    // Position on a 7 x 3 grid; cell 20 is not selectable.
    if ((i == 54) || (gameAction == 5)) {
      // Moves stop at the grid edges instead of wrapping.
      if (prefs.gridPosition[chosenSlot] % 7 < 6) {
        prefs.gridPosition[chosenSlot] += 1;
      }
    }
    else if ((i == 52) || (gameAction == 2)) {
      if (prefs.gridPosition[chosenSlot] % 7 > 0) {
        prefs.gridPosition[chosenSlot] -= 1;
      }
    }
    else if ((i == 50) || (gameAction == 1)) {
      if (prefs.gridPosition[chosenSlot] / 7 > 0) {
        prefs.gridPosition[chosenSlot] -= 7;
      }
    }
    else if (((i == 56) || (gameAction == 6)) && 
      (prefs.gridPosition[chosenSlot] / 7 < 2)) {
      prefs.gridPosition[chosenSlot] += 7;
    }

    if (prefs.gridPosition[chosenSlot] == 20) {
      prefs.gridPosition[chosenSlot]--;
    }
  }

  private void handleKeyCount(int i)
  {
    if ((i == 53) || (gameAction == 8))
    {
      // Presses only count up until blinkCount is 4. The next press moves on to screen 9.
      if (blinkCount == 4) setScreen(9);
      else
        blinkCount += 1;
    }
  }

  public final void saveAndExit()
  {
    resetStage();
    TDFMidlet.instance.pref.introDone = true;
  }

  private void startGame()
  {
    levelState = new Level(chosenIndices[chosenSlot] + 1);
    initArrays();
    setUpRace();
    showPortraitHint = true;
    loadTileSet(1, 14);
    showPortraitHint = false;
    midX = 4;
    drawPowerGraph();
    startAnimation();
  }

  private void handleKeyMenu(int i)
  {
    if ((i == 50) || (gameAction == 1) || (i == 56) || (gameAction == 6))
      return;

    if (((i == 52) || (gameAction == 2)) || 
      ((i == 54) || (gameAction == 5)))
    {
      if ((i == 52) || (gameAction == 2)) {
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

  private void handleKeyNav(int i)
  {
    if ((i == 50) || (gameAction == 1)) {
      if (pageStart > 0) pageStart -= 1;
    }
    else if ((i == 56) || (gameAction == 6)) {
      // The cap keeps the last page full. With fewer riders than rowsPerPage the cap is negative,
      // so down does nothing.
      if (pageStart < riders.length - rowsPerPage) pageStart += 1;
    }
    else if ((i == 52) || (gameAction == 2)) {
      if (chosenSlot == 0) {
        // Steps of 2 keep the parity: the odd screens 21/23/25 and the even screens 22/24/26 each
        // wrap within their own set. Paging only happens in slot 0.
        if (screenState == 21) screenState = 25; else
          screenState = (screenState == 22 ? 26 : screenState - 2);
        pageStart = 0;
      }
    }
    else if ((i == 54) || (gameAction == 5)) {
      if (chosenSlot == 0) {
        if (screenState == 25) screenState = 21; else
          screenState = (screenState == 26 ? 22 : screenState + 2);
        pageStart = 0;
      }
    }
    else if ((i == 53) || (gameAction == 8)) {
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
        if (prefs.lastStage == 21)
          saveGameProgress();
        next = 30;
      }
      setScreen(next);
    }
  }

  private void dispatchKey(int i)
  {
    if (inDetailMenu) {
      handleKeyDetail(i);
    }
    else if (inSubmenu) {
      handleKeyOptions(i);
    } else
      handleKeyMain(i);
  }

  private void handleKeyDetail(int i)
  {
    if ((i == 50) || (gameAction == 1)) {
      // There are two items, so up and down both toggle.
      cursor = ((cursor + 1) % 2);
    }
    else if ((i == 56) || (gameAction == 6)) {
      cursor = ((cursor + 1) % 2);
    }
    else if ((i == 53) || (gameAction == 8)) {
      if (cursor == 1) {
        loadTileSet(0, 6);
        inSubmenu = false;
      }
      inDetailMenu = false;

      applyUnitStats();
    }
  }

  private void handleKeyOptions(int i)
  {
    if ((8 == gameAction) || (i == 53)) {
      switch (cursor + 0) {
      case 0:
        inSubmenu = false;
        break;
      // Item 2 falls through, so items 1 and 2 both reset the cursor to 0.
      case 2:
        inDetailMenu = true;
      case 1:
        cursor = 0;
      }

      applyUnitStats();
    }
    else if ((i == 54) || (gameAction == 5)) {
      // A setting whose count is 0 keeps its value. Item 1 also flips sound on every left or right
      // press and stops the music when sound goes off.
      if (settingsCounts[cursor] > 0)
        settingsValues[cursor] = ((settingsValues[cursor] + 1) % settingsCounts[cursor]);
      if (cursor == 1) {
        TDFMidlet.instance.pref.soundOn = !TDFMidlet.instance.pref.soundOn;
        if (!midlet.pref.soundOn) stopMusic();
      }
    }
    else if ((i == 52) || (gameAction == 2)) {
      if (settingsCounts[cursor] > 0) {
        settingsValues[cursor] -= 1;
        if (settingsValues[cursor] < 0) settingsValues[cursor] = (settingsCounts[cursor] - 1);
      }
      if (cursor == 1) {
        TDFMidlet.instance.pref.soundOn = !TDFMidlet.instance.pref.soundOn;
        if (!midlet.pref.soundOn) stopMusic();
      }
    }
    else if ((i == 50) || (gameAction == 1)) {
      cursor -= 1;
      if (cursor < 0) cursor = (settingsMenuItems.length - 1);
    }
    else if ((i == 56) || (gameAction == 6)) {
      cursor = ((cursor + 1) % settingsMenuItems.length);
    }
  }

  private void handleKeyMain(int i)
  {
    // Star and pound are ignored during play.
    if (i == KEY_STAR) return;
    if (i == KEY_POUND) return;
    if ((i == 53) || (gameAction == 8)) {
      if (modeState[0] != 3) {
        highlightCurrent();
        // midX wraps within 0..areaHeight - 1: select moves it forward and down moves it back.
        if (midX == areaHeight - 1) midX = 0; else
          midX += 1;
      }
    }
    else if ((i == 54) || (gameAction == 5))
      moveLaneRight();
    else if ((i == 52) || (gameAction == 2))
      moveLaneLeft();
    else if (i == 49) {
      // Key 3 arms pageFlag from the middle or last column. Key 1 pays out only while it is armed,
      // from the first or last column, and disarms it. Both add cellSize2 * 3 energy.
      if ((pageFlag == 1) && ((cursorColumn == 0) || (cursorColumn == columnCount - 1))) {
        pageFlag = 0;
        addEnergy(prefs.selectedRiders[chosenSlot], cellSize2 * 3);
      }
    }
    else if (i == 51) {
      if ((cursorColumn == columnCount / 2) || (cursorColumn == columnCount - 1)) {
        pageFlag = 1;
        addEnergy(prefs.selectedRiders[chosenSlot], cellSize2 * 3);
      }
    }
    else if ((i != 50) && (gameAction != 1)) {
      if (((i == 56) || (gameAction == 6)) && 
        (modeState[0] != 3)) {
        midX = (midX == 0 ? areaHeight : midX) - 1;
        highlightNext();
      }
    }
  }

  private void drawLanguageMenu(Graphics graphics)
  {
    drawTitleBar(graphics, languageCodes[TDFPref.language]);

    fontIndex = UnitTable.menuFont;

    drawTextBlock(graphics, languageNames[TDFPref.language], columnWidth);

    drawCenteredList(graphics, iconImages[1], mainMenuItems, columnWidth + defaultLevel + 2 * padding, cursor, cursorFrame);
  }

  private void handleKeyLanguage(int i)
  {
    if ((i == 53) || (gameAction == 8)) {
      // Strings are reloaded only when the language actually changes. If dirty is set, screen 10
      // opens with its cursor on item 1.
      if (TDFPref.language != cursor) {
        TDFPref.language = cursor;
        loadLanguageStrings(TDFPref.language);
      }
      if (dirty) { setScreen(10); cursor = 1; } else {
        advanceScreen();
      }
      return;
    }

    // Up and down wrap, and any other key returns without a refresh.
    if ((i == 50) || (gameAction == 1)) { cursor -= 1; if (cursor < 0) cursor = (mainMenuItems.length - 1); }
    else if ((i == 56) || (gameAction == 6)) {
      cursor = ((cursor + 1) % mainMenuItems.length);
    }
    else
      return;
    refreshScreen();
  }

  private void drawAboutMenu(Graphics graphics)
  {
    drawTitleBar(graphics, labels[53]);

    fontIndex = UnitTable.menuFont;

    drawTextBlock(graphics, labels[languageIndex], columnWidth);

    drawCenteredList(graphics, iconImages[1], menuSmall, columnWidth + defaultLevel + 2 * padding, cursor, cursorFrame);
  }
}
