package tdf;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

import unnamed.Level;
import unnamed.Rider;
import unnamed.UnitTable;

/**
 * Canvas holding the race state in public fields. Its methods place riders relative to the
 * player's rider and lay out the road bands ahead of it.
 */
public class TDFCanvas extends Canvas implements Runnable {

            private Vector commandVector;

            public int elapsedTicks = 0;

            public String orientationHint = "SWITCH TO PORTRAIT";

            public int cursorRow = 0;
            public int scrollOffset2 = 0;
            public int focusIndex2 = 0;
            public int menuIndex = 0;
            public int textColor = 0xffffff;
            public int shadowColor = 0x000000;
            public int colorBorder = 0x000000;
            public int borderWidth = 5;
            public int cursorFrame = 1;
            
            private String[] labels2;

            public int checkpointIndex;

            public int bandCount;

            public Level levelState;
            public Rider[] riders;
            public int animFrame2;

            public int[] moveStates;
            public int[] moveTimers;
            public int[] playerType;

            public int randomRange;
            public int turnLength;
            public int[] rankScores;
            public boolean paused;

            public int bonusTimer;
            public boolean dropEventFired;
            public boolean shieldActive;
            public boolean rainEventFired;
            public boolean firstWaveFired;
            public int eventPhase;
            public boolean bossEventFired;
            public boolean bossSpawned;
            public int eventIndexA;
            public int eventIndexB;
            public int cooldown;
            public int difficulty;

            public int laneCount;

            public int totalSlots;
            public int scrollOffset;
            public int placedCount;
            public int lastSlot;
            public int[] bandHeights[];
            public int[] bandOffsets;
            public int nextX;

            public int[] unitSpacings;
            public int nextY;
            public int[] columnWidths;
            public int[] bulletX;
            public int[] bulletY;
            public int[] actionHistory;
            public Vector borderXs;
            public Vector borderYs;
            public Vector borderSides;
            public Vector borderTypes;
            public int randomRoll;
            public Random random;
            public int availableHeight;

            public int unitXTemp;
            public int lastTarget;
            public int targetPos;
            public int moveDivisor;

            public int screenHeight;
            public int footerHeight;

            public int bottomBarHeight = 0;

            public int startX;
            public int baseY;
            public int[] segmentLengths;
            public int[] cellWidths;
            public int levelSizes[];

            public TDFPref prefs;
            public int cellTotal;

            public int[] modeState;

            public int chosenSlot;
            public int lastSlot2;

            public int cursorIndex;

   // Places every rider relative to the player's rider and eases its lane position toward the target.
   public final void updateUnitPositions() {
        // Any exception here ends the whole update for this call without a trace. Riders after the
        // failing one keep their old positions, and the ranking, difficulty and animation counter
        // below are skipped for that call.
        try {
            for (int i = 0; i < cellTotal; i++) {

                if (i != prefs.slotOrder[chosenSlot]) {
                    // -2 stays for riders outside every band and outside the trailing window
                    // below.
                    riders[i].state = -2;
                    // Offset is the distance ahead of the player's rider. Only riders from 0 up to
                    // rankScores[lastSlot - 1] ahead get a band. With lastSlot at 0 that index is
                    // -1, and the throw ends this call's update.
                    riders[i].offset = (int) (riders[i].distance - riders[prefs.slotOrder[chosenSlot]].distance);

                    if ((riders[i].offset >= 0) && (riders[i].offset < rankScores[lastSlot - 1])) {

                        for (int rankIndex = 0; rankIndex < bandCount; rankIndex++) {

                            if (riders[i].offset < rankScores[rankIndex]) {

                                riders[i].state = rankIndex;

                                if (rankIndex == 0) {
                                    // Band 0 maps offsets 0..rankScores[0] onto slots
                                    // 0..bandOffsets[0]. Offset 50 of 100 with bandOffsets[0] of 6
                                    // gives slot 3.
                                    riders[i].slot = (riders[i].offset * bandOffsets[rankIndex])
                                            / rankScores[rankIndex];
                                } else {
                                    // Linear interpolation between the previous band's end slot
                                    // and this band's end slot. Example: rankScores {100, 300},
                                    // bandOffsets {4, 10}, segmentLengths[1] = 200 and offset 200
                                    // give slot 4 + (100 * 6) / 200 = 7.
                                    riders[i].slot = bandOffsets[rankIndex - 1]
                                            + ((riders[i].offset - rankScores[(rankIndex - 1)])
                                                    * (bandOffsets[rankIndex] - bandOffsets[(rankIndex - 1)]))
                                                            / segmentLengths[rankIndex];
                                }

                                // xPos -1 means not yet placed, so the rider snaps straight to its
                                // lane instead of sliding in.
                                if (riders[i].xPos == -1) {
                                    // Lanes are centred in the row. A column of 100, cells of 20
                                    // and 3 lanes leave a left margin of 20, so lane 2 sits at 60.
                                    riders[i].xPos = (columnWidths[riders[i].slot]
                                            - (cellWidths[riders[i].state] * laneCount)) / 2
                                                    + (cellWidths[riders[i].state] * riders[i].lane);
                                } else {
                                    targetPos = (columnWidths[riders[i].slot]
                                            - (cellWidths[riders[i].state] * laneCount)) / 2
                                                    + (cellWidths[riders[i].state] * riders[i].lane);

                                    if ((targetPos - riders[i].xPos) > 0) {

                                        // Steps cellWidth / moveDivisor per call, and the check
                                        // below stops the step from passing the target. With a
                                        // cell narrower than moveDivisor the step is 0 and the
                                        // rider stays put.
                                        riders[i].xPos += cellWidths[riders[i].state] / moveDivisor;

                                        if ((targetPos - riders[i].xPos) < 0) {
                                            riders[i].xPos = targetPos;
                                        }
                                    } else if ((targetPos - riders[i].xPos) < 0) {

                                        riders[i].xPos -= cellWidths[riders[i].state] / moveDivisor;

                                        if ((targetPos - riders[i].xPos) > 0) {
                                            riders[i].xPos = targetPos;
                                        }
                                    }

                                    // Keeps the rider's right edge inside its row.
                                    if (riders[i].xPos > (columnWidths[riders[i].slot]
                                            - cellWidths[riders[i].state])) {
                                        riders[i].xPos = columnWidths[riders[i].slot]
                                                - cellWidths[riders[i].state];
                                    }
                                }

                                // stop at the first band that holds this rider
                                rankIndex = bandCount;
                            }

                        }

                    } else if ((riders[i].offset < 0)
                            && ((-riders[i].offset) < (segmentLengths[0] * 2))) {

                        // State -1 marks riders behind the player by less than two band-0 segment
                        // lengths. Anyone farther keeps -2.
                        riders[i].state = -1;
                        // Riders just behind get a negative slot. Their lane is therefore computed
                        // from row 0's width and cell size rather than by indexing with the slot.
                        riders[i].slot = (riders[i].offset * bandOffsets[0]) / rankScores[0];

                        if (riders[i].xPos == -1) {
                            riders[i].xPos = ((columnWidths[0] - (cellWidths[0] * laneCount)) / 2)
                                    + (cellWidths[0] * riders[i].lane);
                        } else {
                            targetPos = ((columnWidths[0]
                                    - (cellWidths[0] * laneCount)) / 2) + (cellWidths[0] * riders[i].lane);

                            if ((targetPos - riders[i].xPos) > 0) {

                                riders[i].xPos += cellWidths[0] / moveDivisor;

                                if ((targetPos - riders[i].xPos) < 0) {
                                    riders[i].xPos = targetPos;
                                }

                            } else if ((targetPos - riders[i].xPos) < 0) {
                                riders[i].xPos -= cellWidths[0] / moveDivisor;

                                if ((targetPos - riders[i].xPos) > 0) {
                                    riders[i].xPos = targetPos;
                                }

                            }
                        }

                    }

                } else if (riders[prefs.slotOrder[chosenSlot]].xPos == -1) {
                    // The player's rider always uses row 0's width and cell size.
                    riders[prefs.slotOrder[chosenSlot]].xPos
                            = ((columnWidths[0] - (cellWidths[0] * laneCount)) / 2)
                            + (cellWidths[0] * riders[prefs.slotOrder[chosenSlot]].lane);
                } else {
                    targetPos
                            = ((columnWidths[0] - (cellWidths[0] * laneCount)) / 2)
                            + (cellWidths[0] * riders[prefs.slotOrder[chosenSlot]].lane);

                    if ((targetPos - riders[prefs.slotOrder[chosenSlot]].xPos) > 0) {

                        riders[prefs.slotOrder[chosenSlot]].xPos
                                += (cellWidths[0] / moveDivisor);

                        if ((targetPos - riders[prefs.slotOrder[chosenSlot]].xPos) < 0) {
                            riders[prefs.slotOrder[chosenSlot]].xPos = targetPos;
                        }

                    } else if ((targetPos - riders[prefs.slotOrder[chosenSlot]].xPos) < 0) {

                        riders[prefs.slotOrder[chosenSlot]].xPos
                                -= (cellWidths[0] / moveDivisor);

                        if ((targetPos - riders[prefs.slotOrder[chosenSlot]].xPos) > 0) {
                            riders[prefs.slotOrder[chosenSlot]].xPos = targetPos;
                        }

                    }
                }

            }

            // Ranking stops once the player's rider has finished, so the final order stays fixed.
            if (!riders[prefs.slotOrder[chosenSlot]].finished) {
                rankUnitsByScore();
            }

            // Difficulty becomes 1 when progress rose since the previous call and 0 when it fell.
            // It stays unchanged when progress is equal.
            if (lastTarget < riders[prefs.slotOrder[chosenSlot]].progress) {
                difficulty = 1;
            } else if (lastTarget > riders[prefs.slotOrder[chosenSlot]].progress) {
                difficulty = 0;
            }

            lastTarget = riders[prefs.slotOrder[chosenSlot]].progress;

            if (animFrame2 > 0) {
                animFrame2--;
            } else {
                // Counts down and wraps, so one cycle lasts turnLength * 4 calls; turnLength 3
                // gives values 11 down to 0.
                animFrame2 = (turnLength * 4) - 1;
            }
        } catch (Exception e) {
        }
    }

    // Lays out the visible road bands and triggers scripted or random events ahead of the player.
    public final void layoutWave() {

        for (int i = 0; i < bandCount; i++) {

            // Band i looks rankScores[i] ahead of the player. Its cursor only ever moves forward,
            // so a drop in the player's distance leaves it on the later segment.
            while ((riders[prefs.slotOrder[chosenSlot]].distance + rankScores[i])
                    > levelState.timerEnd(moveStates[i])) {
                moveStates[i]++;
            }

            actionHistory[i] = levelState.actionOf(moveStates[i]);
        }

        // Cooldown resets only when band 0's action matches the current phase: 7 with phase 0, 8
        // with 1, 9 with 2, 10 with 3.
        if ((actionHistory[0] == 8) && (eventPhase == 1)) {
            cooldown = 0;
        } else if ((actionHistory[0] == 7) && (eventPhase == 0)) {
            cooldown = 0;
        } else if ((actionHistory[0] == 10) && (eventPhase == 3)) {
            cooldown = 0;
        } else if ((actionHistory[0] == 9) && (eventPhase == 2)) {
            cooldown = 0;
        }

        for (int i = 0; i < bandCount; i++) {

            while ((riders[prefs.slotOrder[chosenSlot]].distance + rankScores[i])
                    > levelState.moveEnd(moveTimers[i])) {
                moveTimers[i]++;
            }

            playerType[i] = levelState.kindOf(moveTimers[i]);
            modeState[i] = levelState.modeOf(moveTimers[i]);
        }

        totalSlots = 0;
        bandOffsets = new int[bandCount];

        for (int i = 0; i < bandCount; i++) {

            // When band 0 is category 2, bands of category 0 take no slots and get offset 0. The
            // placement loop below skips exactly these bands, so placedCount ends equal to
            // totalSlots. Example: heights 3, 4, 2 give offsets 3, 7, 9 and totalSlots 9.
            if ((UnitTable.categories[playerType[0]] == 2)
                    && (UnitTable.categories[playerType[i]] == 0)) {
                bandOffsets[i] = 0;
            } else {
                totalSlots += bandHeights[UnitTable.categories[playerType[i]]][i];
                bandOffsets[i] = totalSlots;
            }
        }

        if ((playerType[0] == 3) || (playerType[0] == 2)) {
            availableHeight = (2 * screenHeight) / 3;
        } else if ((playerType[0] == 0) || (playerType[0] == 1)) {
            availableHeight = (3 * screenHeight) / 5;
        } else {
            availableHeight = (1 * screenHeight) / 2;
        }

        // This uses footerHeight from the previous call, because it is recomputed only further
        // down.
        if (scrollOffset > 0) {
            scrollOffset -= footerHeight;
        } else {
            scrollOffset += checkpointIndex;
        }

        borderXs.removeAllElements();
        borderYs.removeAllElements();
        borderSides.removeAllElements();
        borderTypes.removeAllElements();
        // At least 1 for a non-negative distance; 44 gives 44 / 15 + 1 = 3 + 1 = 4.
        footerHeight = riders[prefs.slotOrder[chosenSlot]].currentDistance() / 15 + 1;
        // Reallocated on every call at totalSlots and filled from index 0 by the placement loop.
        bulletY = new int[totalSlots];
        columnWidths = new int[totalSlots];
        bulletX = new int[totalSlots];
        unitSpacings = new int[totalSlots];
        placedCount = 0;
        nextX = startX;
        nextY = baseY;
        lastSlot = 0;

        for (int bandIndex = 0; bandIndex < bandCount; bandIndex++) {

            for (int unitIndex = 0;
                    unitIndex < bandHeights[UnitTable.categories[playerType[bandIndex]]][bandIndex];
                    unitIndex++) {

                // Same skip rule as the bandOffsets loop above. Changing one without the other
                // lets placedCount run past the arrays sized by totalSlots.
                if ((UnitTable.categories[playerType[0]] != 2)
                        || (UnitTable.categories[playerType[bandIndex]] != 0)) {

                    // Ends as one past the last band that placed a unit. updateUnitPositions uses
                    // it to bound which riders get a band.
                    lastSlot = bandIndex + 1;
                    unitSpacings[placedCount] = levelSizes[UnitTable.categories[playerType[bandIndex]]];

                    // The direction is divided by the band height before multiplying, so per-unit
                    // drift is truncated. Direction 7 over height 3 drifts 2 per unit, and any
                    // direction smaller than the height drifts 0.
                    unitXTemp = nextX + (unitIndex * unitSpacings[placedCount]) + ((UnitTable.directions[actionHistory[bandIndex]] / bandHeights[UnitTable.categories[playerType[bandIndex]]][bandIndex])
                            * unitIndex);
                    bulletY[placedCount] = unitXTemp;
                    // Each unit sits 2 * spacing above the previous one, since nextY falls by that
                    // amount after each unit.
                    columnWidths[placedCount] = nextY - (2 * unitSpacings[placedCount]);
                    bulletX[placedCount] = bandIndex;

                    // Only every checkpointIndex-th slot gets a sprite, phase-shifted by
                    // scrollOffset. With checkpointIndex 4 and scrollOffset 2, slots 2, 6 and 10
                    // get one. Java's % keeps the sign of the left side, but a zero remainder
                    // still matches. A checkpointIndex of 0 throws here.
                    if (((-scrollOffset) + (placedCount)) % checkpointIndex == 0) {
                        addSprite(bulletY[placedCount], placedCount, columnWidths[placedCount], bandIndex, modeState[bandIndex]);
                    }

                    nextY -= (2 * unitSpacings[placedCount]);
                    placedCount++;
                }
            }

            // The last band has no successor, so actionHistory[bandIndex + 1] is read only for
            // earlier bands. If a band placed no unit, unitXTemp still holds the previous band's
            // value.
            if (bandIndex < (bandCount - 1)) {

                // The next band starts 0, 1 or 2 unit sizes to the right of the last unit,
                // depending on the turn directions of this band and the next.
                if (UnitTable.directions[actionHistory[bandIndex + 1]] < 0) {

                    if (UnitTable.directions[actionHistory[bandIndex]] < 0) {
                        nextX = unitXTemp;
                    } else if (UnitTable.directions[actionHistory[bandIndex]] == 0) {
                        nextX = unitXTemp;
                    } else if (UnitTable.directions[actionHistory[bandIndex]] > 0) {
                        nextX = unitXTemp + levelSizes[UnitTable.categories[playerType[bandIndex]]];
                    }
                } else if (UnitTable.directions[actionHistory[bandIndex + 1]] > 0) {

                    if (UnitTable.directions[actionHistory[bandIndex]] < 0) {
                        nextX = unitXTemp;
                    } else if (UnitTable.directions[actionHistory[bandIndex]] > 0) {
                        nextX = unitXTemp + (2 * levelSizes[UnitTable.categories[playerType[bandIndex]]]);
                    } else {
                        nextX = unitXTemp;
                    }
                } else {

                    if (UnitTable.directions[actionHistory[bandIndex]] < 0) {
                        nextX = unitXTemp;
                    } else if (UnitTable.directions[actionHistory[bandIndex]] > 0) {
                        nextX = unitXTemp + (2 * levelSizes[UnitTable.categories[playerType[bandIndex]]]);
                    } else {
                        nextX = unitXTemp + levelSizes[UnitTable.categories[playerType[bandIndex]]];
                    }
                }
            }

        }

        // scripted events come first; random spawns only when none of them fires
        if (((riders[prefs.slotOrder[chosenSlot]].distance + rankScores[bandCount - 2]) < 0)
                && ((riders[prefs.slotOrder[chosenSlot]].distance + rankScores[bandCount - 1]) > 0)
                && (!shieldActive)) {
            // Fires once, when distance 0 falls inside the farthest band's window between the last
            // two rankScores. This needs bandCount of at least 2.
            addEffect(0, bandOffsets[bandCount - 1], 0, 0);
            shieldActive = true;
            playMusic(2);
        } else if (((riders[prefs.slotOrder[chosenSlot]].distance + rankScores[bandCount - 2]) < UnitTable.thresholds[levelState.stage])
                && ((riders[prefs.slotOrder[chosenSlot]].distance + rankScores[bandCount - 1]) > UnitTable.thresholds[levelState.stage])
                && (!bossEventFired)) {
            addEffect(17, bandOffsets[bandCount - 1], 0, 0);
            bossEventFired = true;
            playMusic(2);
        } else if ((eventIndexA < UnitTable.eventLimits[levelState.stage][0])
                && ((riders[prefs.slotOrder[chosenSlot]].distance + rankScores[bandCount - 2]) < (UnitTable.eventLimits[levelState.stage][(eventIndexA + 1)] * 100))
                && ((riders[prefs.slotOrder[chosenSlot]].distance + rankScores[bandCount - 1]) > (UnitTable.eventLimits[levelState.stage][(eventIndexA + 1)] * 100))
                && (!firstWaveFired)) {
            // eventLimits[stage][0] is the count, and the positions follow from index 1 in units
            // of 100 distance.
            addEffect(21, bandOffsets[bandCount - 1], 0, 0);
            firstWaveFired = true;
        } else if ((eventIndexB < UnitTable.bossLimits[levelState.stage][0])
                && ((riders[prefs.slotOrder[chosenSlot]].distance + rankScores[bandCount - 2]) < (UnitTable.bossLimits[levelState.stage][(2 * eventIndexB) + 1] * 100))
                && ((riders[prefs.slotOrder[chosenSlot]].distance + rankScores[bandCount - 1]) > (UnitTable.bossLimits[levelState.stage][(2 * eventIndexB) + 1] * 100))
                && (!bossSpawned)) {
            // bossLimits is read in pairs: the position for entry n sits at index 2n + 1, again in
            // units of 100.
            addEffect(22, bandOffsets[bandCount - 1], 0, 0);
            bossSpawned = true;
        } else if ((modeState[bandCount - 1] == 0) || (modeState[bandCount - 1] == 3)) {

            // nextInt() % 30 lies in -29..29, and negative rolls match no branch, so about half
            // the calls spawn nothing. Mode 3 excludes effect 1 on rolls 0 and 1.
            randomRoll = random.nextInt() % 30;
            if ((randomRoll == 0) && (modeState[bandCount - 1] != 3)) {
                addEffect(1, bandOffsets[bandCount - 1], Math.abs(random.nextInt() % 30), 0);
            } else if ((randomRoll == 1)
                    && (modeState[bandCount - 1] != 3)) {
                addEffect(1, bandOffsets[bandCount - 1], Math.abs(random.nextInt() % 30), 1);
            } else if (randomRoll == 2) {
                addEffect(3, bandOffsets[bandCount - 1], Math.abs(random.nextInt() % 30), 0);
            } else if (randomRoll == 3) {
                addEffect(3, bandOffsets[bandCount - 1], Math.abs(random.nextInt() % 30), 1);
            } else if (randomRoll == 4) {
                addEffect(6, bandOffsets[bandCount - 1], Math.abs(random.nextInt() % 30), 0);
            } else if (randomRoll == 5) {
                addEffect(6, bandOffsets[bandCount - 1], Math.abs(random.nextInt() % 30), 1);
            } else if ((randomRoll == 6) || (randomRoll == 7)) {
                addEffect(7, bandOffsets[bandCount - 1], Math.abs(random.nextInt() % 30), 0);
            } else if ((randomRoll == 8) || (randomRoll == 9)) {
                addEffect(7, bandOffsets[bandCount - 1], Math.abs(random.nextInt() % 30), 1);
            } else if ((levelState.kindOf(riders[prefs.slotOrder[chosenSlot]].kind) == 3)
                    || (levelState.kindOf(riders[prefs.slotOrder[chosenSlot]].kind) == 2)) {
                // When the player's kind is 2 or 3, this branch takes every roll from 10 up, even
                // the ones that spawn nothing.
                if (randomRoll > 27) {
                    // Math.abs is applied after %, so the result stays below randomRange; a
                    // randomRange of 0 throws. Effect ids run from 9 to 8 + randomRange.
                    addEffect(9 + (Math.abs(random.nextInt() % randomRange)), bandOffsets[bandCount - 1], Math.abs(random.nextInt() % 5), 0);
                } else if (randomRoll > 25) {
                    addEffect(9 + (Math.abs(random.nextInt() % randomRange)), bandOffsets[bandCount - 1], Math.abs(random.nextInt() % 5), 1);
                }
            } else if ((levelState.kindOf(riders[prefs.slotOrder[chosenSlot]].kind) == 0)
                    || (levelState.kindOf(riders[prefs.slotOrder[chosenSlot]].kind) == 1)) {
                if ((randomRoll == 10) && (!dropEventFired)) {
                    addEffect(16, bandOffsets[bandCount - 1], 0, 0);
                    dropEventFired = true;
                }
            } else if (randomRoll == 11) {
                // Reached only when the player's kind is none of 0 to 3, because the two kind
                // branches above take every remaining roll.
                addEffect(20, bandOffsets[bandCount - 1], Math.abs(random.nextInt() % 30) + 20, 0);
            } else if (randomRoll == 12) {
                addEffect(20, bandOffsets[bandCount - 1], Math.abs(random.nextInt() % 30) + 20, 1);
            }

        } else if (modeState[bandCount - 1] == 1) {

            // The range is -99..99. Negative rolls and unlisted values spawn nothing.
            randomRoll = random.nextInt() % 100;

            if (randomRoll > 90) {
                addEffect(9 + (Math.abs(random.nextInt() % randomRange)),
                        bandOffsets[bandCount - 1], Math.abs(random.nextInt() % 5), 0);
            } else if (randomRoll > 80) {
                addEffect(9 + (Math.abs(random.nextInt() % randomRange)),
                        bandOffsets[bandCount - 1], Math.abs(random.nextInt() % 5), 1);
            } else if (randomRoll == 0) {
                addEffect(8, bandOffsets[bandCount - 1], 30, 0);
            } else if (randomRoll == 1) {
                addEffect(8, bandOffsets[bandCount - 1], 30, 1);
            } else if ((randomRoll == 3) && (!rainEventFired)) {
                addEffect(18, bandOffsets[bandCount - 1], 10, 1);
                rainEventFired = true;
            } else if (randomRoll == 6) {
                addEffect(19, bandOffsets[bandCount - 1], 10, 0);
            }
        } else if (modeState[bandCount - 1] == 2) {

            randomRoll = random.nextInt() % 100;

            if (randomRoll > 90) {
                addEffect(9 + (Math.abs(random.nextInt() % randomRange)),
                        bandOffsets[bandCount - 1], Math.abs(random.nextInt() % 5), 0);
            } else if (randomRoll > 60) {
                addEffect(5, bandOffsets[bandCount - 1], Math.abs(random.nextInt() % 5), 1);
            } else if (randomRoll == 0) {
                addEffect(8, bandOffsets[bandCount - 1], 30, 0);
            } else if (randomRoll == 1) {
                addEffect(8, bandOffsets[bandCount - 1], 30, 1);
            } else if ((randomRoll == 3) && (!rainEventFired)) {
                addEffect(18, bandOffsets[bandCount - 1], 10, 1);
                rainEventFired = true;
            } else if (randomRoll == 6) {
                addEffect(19, bandOffsets[bandCount - 1], 10, 0);
            } else if (randomRoll == 7) {
                addEffect(19, bandOffsets[bandCount - 1], 10, 1);
            }
        }

    }
}
