package tdf;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import unnamed.UnitTable;
import unnamed.Rider;

public class TDFCanvas extends Canvas implements Runnable {
  private int listTopY;
  private int headerButtonWidth;
  private int menuItemWidth;
  private int bottomItemHeight;
  private int topItemHeight;
  /**
   * Holds the last pointer x.
   */
  public int elapsedTicks = 0;
  /**
   * Holds the last pointer y.
   */
  public int cursorRow = 0;
  public int scrollOffset2 = 0;
  public int counter = 0;
  public int dragStartX = 0;
  public int focusIndex2 = 0;
  private int pointedIndex = 0;
  public boolean paused;
  public boolean dialogOpen;
  public boolean pressedThumb;
  public boolean active;
  public int cameraSpeed;
  private TDFMidlet midlet;
  private int screenState = 0;
  /**
   * Holds Integer indices into labels.
   */
  private Vector commandVector;
  public int cursorIndex;
  /**
   * -1 means no left command. Otherwise it is an index into commandVector.
   */
  private int leftCommandIndex = -1;
  private int bottomItemIndex = -1;
  public int textColor = 0xffffff;
  public int shadowColor = 0;
  public int highlightColor = 0xffc600;
  public int backgroundColor = 0xffffff;
  public int colorHint = 0xffffff;
  public int accentColor = 0x962400;
  public int colorBorder = 0;
  public int borderWidth = 5;
  public int rowHeight2 = 30;
  public int columnWidth = 75;
  public static int defaultLevel = TDFCanvas.levelTable[0][3];
  private int padding = 3;
  private boolean dirty = false;
  public int bonusTimer = 1;
  public int bottomY2;
  public int contentWidth;
  public int extraOffset;
  private int lastIndex = 0;
  private int firstIndex = 0;
  private int currentIndex = 0;
  private int scrollTotalLines = 0;
  private int cursor = 0;
  private int[] activeItems;
  public static int fontIndex = UnitTable.defaultFont;
  public int animTick;
  private Image[] iconImages;
  private Image[] images;
  private boolean inSubmenu;
  private boolean inDetailMenu;
  private int gameAction;
  public int canvasWidth;
  public int screenHeight;
  public boolean holdingUp;
  public boolean downHeld;
  public int cellSize;
  public int[] cellValues;
  public int bottomY;
  public int bottomMargin;
  public int baseY;
  public int columnCount;
  public int cellSize2;
  public int[] cellWidths;
  public int leverOffset;
  public int dragThreshold;
  public int[] slotOffsetX;
  public int[] slotOffsetY;
  public int[] slotPadX;
  public int[] slotPadY;
  public int riderX;
  public int riderY;
  public int areaHeight;
  public int row2Y;
  public int cellGap;
  public int barHeight;
  public int footerHeight;
  public int bottomPanelHeight;
  public int cellHeight2;
  public int extraRows;
  public int headerHeight;
  public int cellSpacing;
  public int arrowGap;
  public int buttonWidth;
  public int cellWidth;
  public int cellPitch;
  public boolean animating;
  public Rider[] riders;
  public int[] modeState;
  public int nextPhase;
  public int rowsPerPage;
  public int chosenSlot;
  public int selectedColumn;
  public char[] charTable;
  public boolean dragSlotActive;
  public int pageFlag;
  public int infoY;
  public int midX;
  public int currentDragSlot;
  public int cursorColumn;
  public int nearestDistance;
  /**
   * Stamped by keyReleased, pointerPressed and pointerDragged, even in landscape.
   */
  public long lastInputTime;
  public TDFPref prefs;
  public Player midiPlayer;
  public static String[] labels = new String[110];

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
        handleKey(leftCommandIndex);
        return;
      }
      if (keyCode == KEY_POUND) {
        handleKey(bottomItemIndex);
        return;
      }
      // States with no case here ignore keys.
      switch (screenState) {
      case 0:
        handleStarKey(keyCode);
        break;
      case 1:
        handleSelectKey(keyCode);
        break;
      case 2:
        handleOkKey(keyCode);
        break;
      case 3:
        handleBackKey(keyCode);
        break;
      case 4:
        handleKeyLanguage(keyCode);
        break;
      case 5:
        handleKeyPress(keyCode);
        break;
      case 6:
        handleMainMenuKey(keyCode);
        break;
      case 7:
        handleSmallMenuKey(keyCode);
        break;
      case 8:
        handleListKey(keyCode);
        break;
      case 12:
        handleMenuKey(keyCode);
        break;
      case 13:
        dispatchKey(keyCode);
        break;
      case 14:
        handleAboutKey(keyCode);
        break;
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
        handleKeyNav(keyCode);
        break;
      case 27:
        handleKeyAction(keyCode);
        break;
      case 28:
        handleKeyEdit(keyCode);
        break;
      case 31:
        handleKeyCount(keyCode);
        break;
      case 32:
      case 33:
      case 34:
        handleKeyMenu(keyCode);
        break;
      case 9:
        handleScrollKey(keyCode);
        break;
      case 15:
        handleScrollKeyAlt(keyCode);
        break;
      case 10:
        handleOptionsKey(keyCode);
        break;
      case 16:
        handleInfoKey(keyCode);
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
    elapsedTicks = x;
    cursorRow = y;
    if ((screenState == 7) || (screenState == 6) || (screenState == 10) || (screenState == 16) || (screenState == 12) || (screenState == 4) || (screenState == 5)) {
      // Integer division truncates toward zero, so a touch up to one row above listTopY still
      // yields index 0. For example, listTopY 40, defaultLevel 20 and y 30 gives 0, while y 85
      // gives 2. pointerReleased adds a cursorRow >= listTopY check for this reason.
      pointedIndex = (cursorRow - listTopY) / defaultLevel;
      if (pointedIndex < 0 || pointedIndex >= activeItems.length || elapsedTicks <= borderWidth || elapsedTicks >= canvasWidth - borderWidth)
        return;
      cursor = pointedIndex;
      return;
    }
    if (screenState == 14 && inSubmenu) {
      pointedIndex = (cursorRow - listTopY) / defaultLevel;
      if (pointedIndex < 0 || pointedIndex > activeItems.length || elapsedTicks <= borderWidth || elapsedTicks >= canvasWidth - borderWidth) return;
      int row = pointedIndex;
      // Outside the detail menu, screen rows 1 and 2 both map to cursor 1 and later rows shift up
      // by one. That is why the bound above allows an index equal to activeItems.length. For
      // example, pointedIndex 3 gives cursor 2.
      if (screenState == 14 && !inDetailMenu && pointedIndex > 1) {
        row = pointedIndex - 1;
      }
      cursor = row;
      System.out.println(" tmp " + pointedIndex + " -> " + cursor);
      return;
    }
    if (screenState == 8 || screenState == 9 || screenState == 15) {
      int coord = iconImages[0].getHeight() + columnWidth + padding;
      int trackLen = scrollTotalLines;
      // scroll bar: up arrow, down arrow, track above or below the thumb, thumb
      if (cursorRow > iconImages[0].getHeight() + columnWidth && cursorRow < iconImages[0].getHeight() + columnWidth + trackLen && elapsedTicks > (getWidth() - levelTable[10][2] - levelTable[10][0]) - 1) {
        if (cursorRow > coord && cursorRow < coord + levelTable[10][3]) {
          paused = true;
        } else if (cursorRow > (coord + trackLen) - levelTable[11][3] && cursorRow < ((coord + trackLen) - levelTable[11][3]) + levelTable[11][3]) {
          dialogOpen = true;
        } else if (cursorRow < (coord + levelTable[10][3]) + ((trackLen - (2 * levelTable[10][3])) - (padding * 2)) * (((currentIndex - 1) * 100) / ((lastIndex - firstIndex) + 1)) / 100) {
          paused = true;
        } else if (cursorRow > (coord + levelTable[10][3]) + ((trackLen - (levelTable[10][3] * 2)) - (padding * 2)) * (((currentIndex - 1) * 100) / ((lastIndex - firstIndex) + 1)) / 100 + Math.max(1, ((trackLen - (levelTable[10][3] * 2)) - (padding * 2)) / ((lastIndex - firstIndex) + 1))) {
          dialogOpen = true;
        } else {
          pressedThumb = true;
        }
      }
      // This runs for any touch on these screens, not only on the bar. The press y becomes both
      // the previous y and the drag anchor, and active enables drag scrolling.
      cameraSpeed = 0;
      counter = cursorRow;
      scrollOffset2 = cursorRow;
      active = true;
    } else if (screenState == 14 && !inSubmenu && animating) {
      if (elapsedTicks > canvasWidth - leverOffset && elapsedTicks < canvasWidth && cursorRow > screenHeight - bottomMargin && cursorRow < screenHeight) {
        if (modeState[0] != 3) {
          dragSlotActive = true;
          // pick the slot nearest to the touch point
          for (int n = 0; n < areaHeight; n++) {
            // n == 0 seeds nearestDistance with the first slot, so any earlier value is ignored.
            // Distance is Manhattan. currentDragSlot and nextPhase follow each nearer slot and so
            // end at the nearest one.
            if (n == 0 || Math.abs(elapsedTicks - (riderX + slotOffsetX[n] + slotPadX[n])) + Math.abs(cursorRow - ((screenHeight - bottomMargin) + riderY + slotOffsetY[n] + slotPadY[n])) < nearestDistance) {
              nearestDistance = Math.abs(elapsedTicks - (riderX + slotOffsetX[n] + slotPadX[n])) + Math.abs(cursorRow - ((screenHeight - bottomMargin) + riderY + slotOffsetY[n] + slotPadY[n]));
              // The slot index is rotated by half the ring. With areaHeight 8, n 1 gives midX 5
              // and phase 1.
              midX = ((n + (areaHeight / 2))) % areaHeight;
              int phase = midX % 4;
              currentDragSlot = phase;
              nextPhase = phase;
            }
          }
        } else {
          // In mode 3 the lever flips pageFlag between its two halves, only from the listed
          // columns. Each flip adds 3 * cellSize2 energy, for example 12 when cellSize2 is 4.
          if (pageFlag == 1) {
            if (elapsedTicks < canvasWidth - (leverOffset / 2) && (cursorColumn == 0 || cursorColumn == columnCount - 1)) {
              pageFlag = 0;
              addEnergy(prefs.selectedRider[chosenSlot], 3 * cellSize2);
              return;
            }
          } else if (elapsedTicks > (canvasWidth - (leverOffset / 2)) && (cursorColumn == columnCount / 2 || cursorColumn == columnCount - 1)) {
            pageFlag = 1;
            addEnergy(prefs.selectedRider[chosenSlot], 3 * cellSize2);
            return;
          }
        }
      } else if (cursorRow > bottomY && cursorRow < screenHeight - bottomMargin) {
        // Rider screen x is posX - (baseY - canvasWidth) / 2; with baseY 480 and canvasWidth 240
        // the shift is 120. Touches within cellWidths[0] of it change nothing.
        if (elapsedTicks < riders[prefs.selectedRider[chosenSlot]].posX - ((baseY - canvasWidth) / 2)) {
          moveLaneLeft();
        } else if (elapsedTicks > (riders[prefs.selectedRider[chosenSlot]].posX - ((baseY - canvasWidth) / 2)) + cellWidths[0]) {
          moveLaneRight();
        }
      }
    } else if (screenState == 28) {
      // 7 x 3 grid of choices
      if (elapsedTicks >= (canvasWidth - (cellWidth * 7) - (cellSpacing * 7)) / 2 && elapsedTicks <= canvasWidth - ((canvasWidth - (cellWidth * 7) - (cellSpacing * 7)) / 2) && cursorRow >= images[0].getHeight() + ((screenHeight - (cellHeight2 * 3) - (cellGap * 2) - headerHeight - bottomPanelHeight - images[3].getHeight() - images[0].getHeight()) / 3) - cellGap / 2 && cursorRow <= images[0].getHeight() + ((screenHeight - (cellHeight2 * 3) - (cellGap * 2) - headerHeight - bottomPanelHeight - images[3].getHeight() - images[0].getHeight()) / 3) - cellGap / 2 + (3 * (cellHeight2 + cellGap)) - 1) {
        // Index = row * 7 + column. The top edge is widened by cellGap / 2, and the same half gap
        // is added back here so touches in that gap count for the row below.
        prefs.gridSelection[chosenSlot] = ((((cursorRow - (images[0].getHeight() + ((screenHeight - (cellHeight2 * 3) - (cellGap * 2) - headerHeight - bottomPanelHeight - images[3].getHeight() - images[0].getHeight()) / 3))) + cellGap / 2) / (cellHeight2 + cellGap)) * 7) + ((elapsedTicks - ((canvasWidth - (cellWidth * 7) - (cellSpacing * 7)) / 2)) / (cellWidth + cellSpacing));
        // Index 20, the last cell of the 7 x 3 grid, is stored as 19.
        if (prefs.gridSelection[chosenSlot] == 20)
          prefs.gridSelection[chosenSlot]--;
      }
    } else if (screenState == 13) {
      if (cursorRow >= images[0].getHeight() + infoY + padding + midlet.font[fontIndex].height) {
        // row of up arrows, character row, row of down arrows, option bar
        if (cursorRow <= images[0].getHeight() + infoY + padding + midlet.font[fontIndex].height + footerHeight) {
          if (elapsedTicks >= (canvasWidth - ((cellPitch + padding) * 5)) / 2 && elapsedTicks <= ((canvasWidth - ((cellPitch + padding) * 5)) / 2) + 5 * (cellPitch + padding)) {
            // Tapping the already selected column steps its character, and tapping any other
            // column only selects it. Up arrows step down and wrap from 0 to the last entry of
            // charTable.
            if (selectedColumn == (elapsedTicks - ((canvasWidth - ((cellPitch + padding) * 5)) / 2)) / (cellPitch + padding)) {
              if (prefs.nameChars[chosenSlot][selectedColumn] == 0) {
                prefs.nameChars[chosenSlot][selectedColumn] = charTable.length - 1;
              } else {
                prefs.nameChars[chosenSlot][selectedColumn]--;
              }
            } else {
              selectedColumn = (elapsedTicks - ((canvasWidth - ((cellPitch + padding) * 5)) / 2)) / (cellPitch + padding);
              // Five columns, so the selection is kept within 0 to 4.
              if (selectedColumn < 0) {
                selectedColumn = 0;
              } else if (selectedColumn > 4) {
                selectedColumn = 4;
              }
            }
          }
        } else if (cursorRow < images[0].getHeight() + infoY + (padding * 3) + midlet.font[fontIndex].height + footerHeight + images[11].getHeight()) {
          if (elapsedTicks >= (canvasWidth - ((cellPitch + padding) * 5)) / 2 && elapsedTicks <= ((canvasWidth - ((cellPitch + padding) * 5)) / 2) + 5 * (cellPitch + padding))
            selectedColumn = (elapsedTicks - ((canvasWidth - ((cellPitch + padding) * 5)) / 2)) / (cellPitch + padding);
        } else if (cursorRow <= ((images[0].getHeight() + infoY + (padding * 3)) + midlet.font[fontIndex].height + (footerHeight * 2)) + images[11].getHeight()) {
          if (elapsedTicks >= (canvasWidth - ((cellPitch + padding) * 5)) / 2 && elapsedTicks <= ((canvasWidth - ((cellPitch + padding) * 5)) / 2) + 5 * (cellPitch + padding)) {
            if (selectedColumn == (elapsedTicks - ((canvasWidth - ((cellPitch + padding) * 5)) / 2)) / (cellPitch + padding)) {
              // Down arrows step up and wrap from the last entry of charTable back to 0.
              if (prefs.nameChars[chosenSlot][selectedColumn] == charTable.length - 1) {
                prefs.nameChars[chosenSlot][selectedColumn] = 0;
              } else {
                prefs.nameChars[chosenSlot][selectedColumn]++;
              }
            } else {
              selectedColumn = (elapsedTicks - ((canvasWidth - ((cellPitch + padding) * 5)) / 2)) / (cellPitch + padding);
              if (selectedColumn < 0) {
                selectedColumn = 0;
              } else if (selectedColumn > 4) {
                selectedColumn = 4;
              }
            }
          }
        } else if (cursorRow >= images[0].getHeight() + images[11].getHeight() + (infoY * 2) + (midlet.font[fontIndex].height * 2) + (footerHeight * 2) + (padding * 4) && cursorRow <= images[0].getHeight() + images[11].getHeight() + (infoY * 2) + (midlet.font[fontIndex].height * 2) + (footerHeight * 2) + (padding * 4) + barHeight) {
          // Right third raises optionLevel up to 2, left third lowers it down to 0, and the middle
          // third does nothing.
          if (elapsedTicks >= (canvasWidth * 2) / 3) {
            if (prefs.optionLevel[chosenSlot] < 2)
              prefs.optionLevel[chosenSlot]++;
          } else if (elapsedTicks <= canvasWidth / 3 && prefs.optionLevel[chosenSlot] > 0)
            prefs.optionLevel[chosenSlot]--;
        }
      }
    } else {
      // touch areas are mapped to the keys 4, 6, 2 and 8
      int i;
      // Left and right zones are padding + 3 * arrowGap wide at each edge of the top bar. The two
      // buttons of buttonWidth sit either side of the centre below the rows.
      if (screenState >= 21 && screenState <= 26) {
        if (elapsedTicks >= 0 && elapsedTicks <= padding + (arrowGap * 3) && cursorRow >= images[0].getHeight() + row2Y && cursorRow <= images[0].getHeight() + row2Y + barHeight) {
          i = 52;
        } else if (elapsedTicks >= canvasWidth - padding - (arrowGap * 3) && elapsedTicks <= canvasWidth && cursorRow >= images[0].getHeight() + row2Y && cursorRow <= images[0].getHeight() + row2Y + barHeight) {
          i = 54;
        } else if (elapsedTicks >= (canvasWidth / 2) - padding - buttonWidth && elapsedTicks <= (canvasWidth / 2) - padding && cursorRow >= images[0].getHeight() + barHeight + (row2Y * 3) + (rowsPerPage * (1 + extraRows)) + 1 && cursorRow <= images[0].getHeight() + barHeight + (row2Y * 3) + (rowsPerPage * (1 + extraRows)) + 1 + footerHeight) {
          i = 50;
        } else if (elapsedTicks >= (canvasWidth / 2) + padding && elapsedTicks <= (canvasWidth / 2) + padding + buttonWidth && cursorRow >= images[0].getHeight() + barHeight + (row2Y * 3) + (rowsPerPage * (1 + extraRows)) + 1 && cursorRow <= images[0].getHeight() + barHeight + (row2Y * 3) + (rowsPerPage * (1 + extraRows)) + 1 + footerHeight) {
          i = 56;
        } else {
          return;
        }
        keyPressed(i);
      } else if (screenState >= 32 && screenState <= 34) {
        if (elapsedTicks >= 0 && elapsedTicks <= padding + (arrowGap * 3) && cursorRow >= images[0].getHeight() + row2Y && cursorRow <= images[0].getHeight() + row2Y + barHeight) {
          i = 52;
        } else if (elapsedTicks >= canvasWidth - padding - (arrowGap * 3) && elapsedTicks <= canvasWidth && cursorRow >= images[0].getHeight() + row2Y && cursorRow <= images[0].getHeight() + row2Y + barHeight) {
          i = 54;
        } else if (elapsedTicks >= (canvasWidth / 2) - padding - buttonWidth && elapsedTicks <= (canvasWidth / 2) - padding && cursorRow >= images[0].getHeight() + barHeight + (row2Y * 3) + (rowsPerPage * (1 + extraRows)) + 1 && cursorRow <= images[0].getHeight() + barHeight + (row2Y * 3) + (rowsPerPage * (1 + extraRows)) + 1 + footerHeight) {
          i = 50;
        } else if (elapsedTicks >= (canvasWidth / 2) + padding && elapsedTicks <= (canvasWidth / 2) + padding + buttonWidth && cursorRow >= images[0].getHeight() + barHeight + (row2Y * 3) + (rowsPerPage * (1 + extraRows)) + 1 && cursorRow <= images[0].getHeight() + barHeight + (row2Y * 3) + (rowsPerPage * (1 + extraRows)) + 1 + footerHeight) {
          i = 56;
        } else {
          return;
        }
        keyPressed(i);
      } else if (screenState == 27) {
        if (elapsedTicks >= 0 && elapsedTicks <= padding + (arrowGap * 3) && cursorRow >= images[0].getHeight() + row2Y && cursorRow <= images[0].getHeight() + row2Y + barHeight) {
          i = 52;
        } else if (elapsedTicks >= canvasWidth - padding - (arrowGap * 3) && elapsedTicks <= canvasWidth && cursorRow >= images[0].getHeight() + row2Y && cursorRow <= images[0].getHeight() + row2Y + barHeight) {
          i = 54;
        } else {
          return;
        }
        keyPressed(i);
      }
    }
  }

  public void pointerDragged(int x, int y) {
    lastInputTime = System.currentTimeMillis();

    if (getHeight() < getWidth())
      return;
    elapsedTicks = x;
    cursorRow = y;
    if ((screenState == 7) || (screenState == 6) || (screenState == 10) || (screenState == 16) || (screenState == 12) || (screenState == 4) || (screenState == 5)) {
      pointedIndex = (cursorRow - listTopY) / defaultLevel;
      if (pointedIndex < 0 || pointedIndex >= activeItems.length || elapsedTicks <= borderWidth || elapsedTicks >= canvasWidth - borderWidth)
        return;
      cursor = pointedIndex;
      return;
    }
    if (screenState == 14 && inSubmenu) {
      pointedIndex = (cursorRow - listTopY) / defaultLevel;
      // Same row mapping as pointerPressed, but in the detail menu an index equal to
      // activeItems.length is rejected.
      if (pointedIndex < 0 || (pointedIndex >= activeItems.length && ((pointedIndex != activeItems.length) || inDetailMenu)) || elapsedTicks <= borderWidth || elapsedTicks >= canvasWidth - borderWidth) return;
      cursor = (screenState == 14 && !inDetailMenu && pointedIndex > 1) ? pointedIndex - 1 : pointedIndex;
      System.out.println(" tmp " + pointedIndex + " -> " + cursor);
      return;
    }
    if (screenState == 8 || screenState == 9 || screenState == 15) {
      // dragging by more than two text lines scrolls by one step
      if (active) {
        // (dy) / h > 2 needs dy >= 3h. With a 12-pixel font, that means a move of at least 36
        // pixels. Resetting scrollOffset2 after each step makes a long drag give one step per such
        // distance.
        if (cursorRow > counter && (cursorRow - scrollOffset2) / TDFMidlet.instance.font[fontIndex].height > 2) {
          keyPressed(50);
          scrollOffset2 = cursorRow;
        } else if (cursorRow < counter && (scrollOffset2 - cursorRow) / TDFMidlet.instance.font[fontIndex].height > 2) {
          keyPressed(56);
          scrollOffset2 = cursorRow;
        }
        // counter holds the previous y so that direction is judged per move, while scrollOffset2
        // stays the anchor for distance.
        counter = cursorRow;
      }
    } else if (screenState == 14 && !inSubmenu && animating && modeState[0] != 3 && elapsedTicks > canvasWidth - leverOffset && elapsedTicks < canvasWidth && cursorRow > screenHeight - bottomMargin && cursorRow < screenHeight) {
      // The nearest slot is searched again only after the touch moves more than dragThreshold on
      // either axis from dragStartX or focusIndex2.
      if (Math.abs(dragStartX - elapsedTicks) > dragThreshold || Math.abs(focusIndex2 - cursorRow) > dragThreshold) {
        for (int n = 0; n < areaHeight; n++) {
          if (n == 0 || Math.abs(elapsedTicks - (riderX + slotOffsetX[n] + slotPadX[n])) + Math.abs(cursorRow - ((screenHeight - bottomMargin) + riderY + slotOffsetY[n] + slotPadY[n])) < nearestDistance) {
            nearestDistance = Math.abs(elapsedTicks - (riderX + slotOffsetX[n] + slotPadX[n])) + Math.abs(cursorRow - ((screenHeight - bottomMargin) + riderY + slotOffsetY[n] + slotPadY[n]));
            midX = ((n + (areaHeight / 2))) % areaHeight;
          }
        }
      }
      // quadrant of the touch inside the lever area
      if (elapsedTicks > canvasWidth - (leverOffset / 2)) {
        currentDragSlot = (cursorRow > screenHeight - (bottomMargin / 2)) ? 1 : 0;
      } else {
        currentDragSlot = (cursorRow > screenHeight - (bottomMargin / 2)) ? 2 : 3;
      }
      // Quadrants run 0 top right, 1 bottom right, 2 bottom left, 3 top left. Entering the next
      // one in that order (3 wraps to 0) calls highlightCurrent, and entering the previous one (0
      // wraps to 3) calls highlightNext. Staying in the same quadrant or jumping diagonally
      // returns without updating nextPhase, so a diagonal jump never counts as a step.
      if (nextPhase == 3 && currentDragSlot == 0 || nextPhase == currentDragSlot - 1) {
        highlightCurrent();
      } else if ((nextPhase != 0 || currentDragSlot != 3) && nextPhase != currentDragSlot + 1) {
        return;
      } else {
        highlightNext();
      }
      nextPhase = currentDragSlot;
    }
  }

  public void pointerReleased(int x, int y) {
    if (getHeight() < getWidth()) {
      return;
    }

    elapsedTicks = x;
    cursorRow = y;
    if ((screenState == 7) || (screenState == 6) || (screenState == 10) || (screenState == 16) || (screenState == 12) || (screenState == 4) || (screenState == 5)) {
      pointedIndex = (cursorRow - listTopY) / defaultLevel;
      // The extra cursorRow >= listTopY check drops releases just above the list that truncation
      // would map to row 0. Key 53 selects the row that press and drag moved the cursor to.
      if (pointedIndex >= 0 && pointedIndex < activeItems.length && elapsedTicks > borderWidth && elapsedTicks < canvasWidth - borderWidth && cursorRow >= listTopY) {
        keyPressed(53);
      }
    } else if (screenState == 14 && inSubmenu) {
      pointedIndex = (cursorRow - listTopY) / defaultLevel;
      if (pointedIndex >= 0 && pointedIndex <= activeItems.length && elapsedTicks > borderWidth && elapsedTicks < canvasWidth - borderWidth && cursorRow >= listTopY) {
        // Outside the detail menu, releasing on cursor 1 sends key 52 rather than 53.
        if (cursor == 1 && !inDetailMenu) {
          keyPressed(52);
        } else {
          keyPressed(53);
        }
      }
    } else if (screenState == 8 || screenState == 9 || screenState == 15) {
      // Release clears every scroll bar and drag flag, whether or not the press hit the bar.
      paused = false;
      dialogOpen = false;
      pressedThumb = false;
      active = false;
      holdingUp = false;
      downHeld = false;
    } else if (screenState == 14) {
      dragSlotActive = false;
    }
    // right soft command area
    if (bottomItemIndex != -1) {
      // The hit box is at least 60 pixels wide, or the label width + 2 + 2 * padding. A 70-pixel
      // label with padding 3 gives 78. Key 35 is routed by keyPressed to the right command.
      menuItemWidth = Math.max(60, midlet.font[fontIndex].stringWidth(labels[((Integer) commandVector.elementAt(bottomItemIndex)).intValue()]) + 2 + (padding * 2));
      if (elapsedTicks >= canvasWidth - menuItemWidth && cursorRow >= screenHeight - topItemHeight) {
        keyPressed(35);
      }
    }
    // left soft command area
    if (screenState == 14) {
      // On screen 14 the left command is an icon. Its hit area is three times the icon width + 2,
      // across the bottom three bottomItemHeight, and it works only outside the submenu.
      headerButtonWidth = (iconImages[0].getWidth() / 1) + 2;
      if (leftCommandIndex != -1 && screenState == 14 && !inSubmenu && elapsedTicks <= headerButtonWidth * 3 && cursorRow >= screenHeight - (bottomItemHeight * 3)) {
        keyPressed(42);
      }
    } else if (leftCommandIndex != -1) {
      headerButtonWidth = Math.max(60, midlet.font[fontIndex].stringWidth(labels[((Integer) commandVector.elementAt(leftCommandIndex)).intValue()]) + 2 + (padding * 2));
      if (elapsedTicks <= headerButtonWidth && cursorRow >= screenHeight - (bottomItemHeight)) {
        keyPressed(42);
      }
    }
  }

}
