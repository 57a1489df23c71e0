package tdf;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import unnamed.UnitTable;
import unnamed.Level;
import unnamed.Rider;

public class TDFCanvas extends Canvas implements Runnable {

	public int elapsedTicks = 0;
	public int scrollOffset = 0;
	public int cursorRow = 0;
	public int scrollOffset2 = 0;
	public int dragStartX = 0;
	public boolean paused;
	public int cursorIndex2;
	public int sectionRank = 0;
	public int focusIndex2;
	public int highlightColor = 0xFFC600;
	public int backgroundColor = 0xFFFFFF;
	public int accentColor = 0x962400;
	public int colorBorder = 0;
	public int columnWidth = 75;
	private boolean dirty = false;
	public int bottomY2;
	public int contentWidth2;
	public static int fontIndex = UnitTable.defaultFontIndex;
	public int animTick;
	private Image[] bg;
	private long lastTickTime;
	private long nowMillis;
	public int canvasWidth;
	public int comboCount;
	public int cellSize;
	public int screenHeight;
	public int cellHeight;
	public int cellTotal;
	public int bottomBarHeight;
	public int footerHeight;
	public int checkpointIndex;
	public int bandHeights[][];
	public int bandCount;
	public int bottomY;
	public int bottomMargin;
	public int laneCount;
	public int columnCount;
	public int[] segmentLengths;
	public int[] rankScores;
	public int drainFactor;
	public int[] cellWidths;
	public int areaHeight;
	public int scrollX;
	public int availableHeight;
	public Level levelState;
	public boolean animationStarted;
	public Rider[] riders;
	public int[] cellOrder;
	public int[] byCredit;
	public int[] byRank;
	public boolean shieldActive;
	public boolean bossEventFired;
	public boolean firstWaveFired;
	public boolean bossSpawned;
	public boolean dropEventFired;
	public int[] actionHistory;
	public int[] playerType;
	public int[] moveStates;
	public int[] moveTimers;
	public int[] modeState;
	public Vector borderXs;
	public Vector borderYs;
	public Vector borderSides;
	public Vector borderTypes;
	public Vector effects;
	public int[] bulletX;
	public int[] bulletY;
	public int[] columnWidths;
	public int totalSlots;
	public int[] bandOffsets;
	public int initialHeight;
	public int eventPhase;
	public int eventIndexA;
	public int eventIndexB;
	public int cooldown;
	public int totalWeight;
	public int nextPhase;
	public int chosenSlot;
	public int lastTarget;
	public int pageFlag;
	public boolean roundOver;
	public int midX;
	public int currentDragSlot;
	public int cursorColumn;
	public long lastInputTime;
	public boolean checkpointPassed;
	public int difficulty;
	public TDFPref prefs;

	public final void updateMovement() {
		// In mode 3, the cursor column moves within the half of the columns chosen by pageFlag.
		if (modeState[0] == 3) {
                if (pageFlag == 0) {
                    if (cursorColumn >= columnCount / 2) {
                        cursorColumn = cursorColumn == columnCount - 1 ? 0
                                : ((cursorColumn == columnCount - 2) ? cursorColumn + 1 : cursorColumn);
                    } else {
                        cursorColumn++;
                    }
                } else {
                    if (cursorColumn >= columnCount - 1) {
                        cursorColumn = cursorColumn == columnCount / 2 - 1 ? 0
                                : ((cursorColumn == columnCount / 2 - 2) ? cursorColumn
                                        + 1 : cursorColumn);
                    } else {
                        cursorColumn ++;
                    }
                }
            }
		// Lane events only run once the cooldown has counted down to 0. eventPhase values outside
		// 0 to 3 do nothing.
		if (cooldown == 0) {
			if (eventPhase >= 0 && eventPhase < 4) {

				// a lane change is blocked at the edges of the road
				switch (eventPhase) {

				case 0:
					// A rider already at or beyond the side of the road the event pushes toward is
					// not penalized.
					if (riders[prefs.playerRider[chosenSlot]].lane <= 1) {
						checkpointPassed = true;
					}
					break;
				case 1:
					if (riders[prefs.playerRider[chosenSlot]].lane == 0) {
						checkpointPassed = true;
					}
					break;
				case 2:
					if (riders[prefs.playerRider[chosenSlot]].lane >= laneCount - 2) {
						checkpointPassed = true;
					}
					break;
				case 3:
					if (riders[prefs.playerRider[chosenSlot]].lane == laneCount - 1) {
						checkpointPassed = true;
					}
					break;
				}

				// The penalty and the forced lane shift only apply while checkpointPassed is
				// false. The switch above can only set it to true, never clear it.
				if (!checkpointPassed) {
					// The penalty is 15 * 25 = 375, that is 15 steps of the 25-unit energy scale
					// used by addEnergy and spendEnergy.
					riders[prefs.playerRider[chosenSlot]].energy = riders[prefs.playerRider[chosenSlot]].energy - 15 * 25;

					switch (eventPhase) {
						case 0:
						case 1:
						if (riders[prefs.playerRider[chosenSlot]].lane < laneCount - 1) {
							riders[prefs.playerRider[chosenSlot]].lane++;
						}
						break;
					case 2:
					case 3:
						if (riders[prefs.playerRider[chosenSlot]].lane > 0) {
							riders[prefs.playerRider[chosenSlot]].lane--;
						}
						break;
					}

					// Lanes are centred in the first column. With columnWidths[0] = 240,
					// cellWidths[0] = 30 and laneCount = 6, the margin is (240 - 180) / 2 = 30, so
					// lane 2 sits at x = 90.
					riders[prefs.playerRider[chosenSlot]].posX = (columnWidths[0] - cellWidths[0]
							* laneCount)
							/ 2 + cellWidths[0] * riders[prefs.playerRider[chosenSlot]].lane;
				}

			}
			// The event is consumed once the cooldown has run out, whether or not a penalty was
			// applied.
			eventPhase = -1;
		} else {
			cooldown--;
		}

	}

	public final void updateScroll2() {
		if (riders[prefs.playerRider[chosenSlot]].speed() > 0) {
			if (actionHistory[actionHistory.length - 1] == 4) {
				scrollX++;
			} else if (actionHistory[actionHistory.length - 1] == 5
					|| actionHistory[actionHistory.length - 1] == 7
					|| actionHistory[actionHistory.length - 1] == 6
					|| actionHistory[actionHistory.length - 1] == 8) {
				scrollX += 2;
			} else if (actionHistory[actionHistory.length - 1] == 1) {
				scrollX--;
			} else if (actionHistory[actionHistory.length - 1] == 2
					|| actionHistory[actionHistory.length - 1] == 9
					|| actionHistory[actionHistory.length - 1] == 3
					|| actionHistory[actionHistory.length - 1] == 10) {
				scrollX -= 2;
			}
			// Java's % keeps the sign of the dividend, so scrollX stays within (-width, width).
			// For example, -177 with width 176 becomes -1.
			scrollX = scrollX % bg[1].getWidth();
		}

	}

	public final void computeTotalWeight() {
		totalWeight = 0;
		for (int i = 0; i < bandCount; i++) {

			// Bands whose kind is 0 are left out when the first entry's kind is 2. bandHeights is
			// indexed [kind][band].
			if (!(UnitTable.unitKinds[playerType[0]] == 2 && UnitTable.unitKinds[playerType[i]] == 0)) {
				totalWeight += bandHeights[UnitTable.unitKinds[playerType[i]]][i];
			}
		}

	}

	public final void initArrays() {
		actionHistory = new int[segmentLengths.length];
		playerType = new int[segmentLengths.length];
		moveStates = new int[segmentLengths.length];
		moveTimers = new int[segmentLengths.length];
		modeState = new int[segmentLengths.length];
		borderXs = new Vector();
		borderYs = new Vector();
		borderSides = new Vector();
		borderTypes = new Vector();
		effects = new Vector();
		// Every playerType entry is 0 from here on, so the band loop below reads the same kind for
		// every band.
		for (int i = 0; i < playerType.length; i++) {
			playerType[i] = 0;
			actionHistory[i] = 0;
		}

		availableHeight = screenHeight - bottomMargin - bottomBarHeight;
		initialHeight = availableHeight;

		totalSlots = 0;
		bandOffsets = new int[bandCount];
		// bandOffsets holds the running total of counted band heights, and excluded bands get 0.
		// Heights 3, 4 and 5 give offsets 3, 7 and 12, with totalSlots = 12.
		for (int i = 0; i < bandCount; i++) {
			if (!(UnitTable.unitKinds[playerType[0]] == 2 && UnitTable.unitKinds[playerType[i]] == 0)) {
				totalSlots += bandHeights[UnitTable.unitKinds[playerType[i]]][i];
				bandOffsets[i] = totalSlots;
			} else {
				bandOffsets[i] = 0;
			}

		}

		// totalSlots sizes the per-slot arrays, so the band loop above has to run first.
		bulletY = new int[totalSlots];

		columnWidths = new int[totalSlots];

		bulletX = new int[totalSlots];
		midX = areaHeight / 2;
		currentDragSlot = 0;
		nextPhase = 3;
		shieldActive = false;
		bossEventFired = false;

		firstWaveFired = false;

		bossSpawned = false;

		dropEventFired = false;

		difficulty = 1;

		resetTimers();
	}

	/**
	 * With chosenSlot 0, an ongoing season keeps the stored standings and orders. A new season
	 * resets them to the identity order with zero total times. Any other slot only rebuilds the
	 * local arrays.
	 */
	public final void resetStage() {
		if (prefs.seasonInProgress && chosenSlot == 0) {
			riders = new Rider[cellTotal];
			cellOrder = new int[cellTotal];
			byCredit = new int[cellTotal];
			byRank = new int[cellTotal];

			for (int i = 0; i < cellTotal; i++) {
				riders[i] = new Rider(i);
			}
			// The handicaps stack. Difficulty 1 lowers stats 1 to 3 by one. Difficulty 2 lowers
			// stats 1 to 3 by two and stat 0 by one.
			if (prefs.difficulty[chosenSlot] > 0) {

				riders[prefs.playerRider[chosenSlot]].stats[1]--;
				riders[prefs.playerRider[chosenSlot]].stats[2]--;
				riders[prefs.playerRider[chosenSlot]].stats[3]--;
			}
			if (prefs.difficulty[chosenSlot] > 1) {
				riders[prefs.playerRider[chosenSlot]].stats[0]--;
				riders[prefs.playerRider[chosenSlot]].stats[1]--;
				riders[prefs.playerRider[chosenSlot]].stats[2]--;
				riders[prefs.playerRider[chosenSlot]].stats[3]--;
			}
			return;
		} else if (chosenSlot == 0) {

			riders = new Rider[cellTotal];
			cellOrder = new int[cellTotal];
			prefs.standings = new int[cellTotal];

			byCredit = new int[cellTotal];
			prefs.creditOrder = new int[cellTotal];

			byRank = new int[cellTotal];
			prefs.rankOrder = new int[cellTotal];

			prefs.playerRider[chosenSlot] = prefs.selectedRider[chosenSlot];

			prefs.totalTimes = new long[cellTotal];

			prefs.abandoned= new boolean[cellTotal];

			prefs.eliminated= new boolean[cellTotal];

			prefs.penalized= new boolean[cellTotal];

			prefs.deltas = new int[cellTotal];
			prefs.heights = new int[cellTotal];
			prefs.stagePoints = new int[cellTotal];

			for (int i = 0; i < cellTotal; i++) {
				riders[i] = new Rider(i);

				prefs.totalTimes[i] = (long) (0);

				prefs.standings[i] = i;
				prefs.rankOrder[i] = i;
				prefs.creditOrder[i] = i;

			}
			if (prefs.difficulty[chosenSlot] > 0) {
				riders[prefs.playerRider[chosenSlot]].stats[1]--;
				riders[prefs.playerRider[chosenSlot]].stats[2]--;
				riders[prefs.playerRider[chosenSlot]].stats[3]--;
			}
			if (prefs.difficulty[chosenSlot] > 1) {
				riders[prefs.playerRider[chosenSlot]].stats[0]--;
				riders[prefs.playerRider[chosenSlot]].stats[1]--;
				riders[prefs.playerRider[chosenSlot]].stats[2]--;
				riders[prefs.playerRider[chosenSlot]].stats[3]--;
			}
			return;
		}

		prefs.playerRider[chosenSlot] = prefs.selectedRider[chosenSlot];

		riders = new Rider[cellTotal];
		cellOrder = new int[cellTotal];

		byCredit = new int[cellTotal];

		byRank = new int[cellTotal];

		for (int i = 0; i < cellTotal; i++) {
			riders[i] = new Rider(i);
		}

		if (prefs.difficulty[chosenSlot] > 0) {
			riders[prefs.playerRider[chosenSlot]].stats[1]--;
			riders[prefs.playerRider[chosenSlot]].stats[2]--;
			riders[prefs.playerRider[chosenSlot]].stats[3]--;
		}
		if (prefs.difficulty[chosenSlot] > 1) {
			riders[prefs.playerRider[chosenSlot]].stats[0]--;
			riders[prefs.playerRider[chosenSlot]].stats[1]--;
			riders[prefs.playerRider[chosenSlot]].stats[2]--;
			riders[prefs.playerRider[chosenSlot]].stats[3]--;
		}

	}

	public final void applyUnitStats() {

		for (int i = 0; i < cellTotal; i++) {

			if (chosenSlot == 0) {
				cellOrder[i] = prefs.standings[i];
				byCredit[i] = prefs.creditOrder[i];
				byRank[i] = prefs.rankOrder[i];
			} else {
				cellOrder[i] = i;
			}

			// Riders are placed seven to a row, and the lane repeats every 7 positions in
			// cellOrder.
			riders[cellOrder[i]].lane = i % 7;
			riders[cellOrder[i]].posX = -1;

			// Each row of seven starts 2000 behind a rankScores entry, with rows taken from
			// rankScores[2] down to rankScores[0]. Positions from 21 on keep their current
			// distance.
			if (i >= 0 && i < 7) {
				riders[cellOrder[i]].distance = (long) (rankScores[2] - 2000);
			}
			if (i >= 7 && i < 14) {
				riders[cellOrder[i]].distance = (long) (rankScores[1] - 2000);
			}
			if (i >= 14 && i < 21) {
				riders[cellOrder[i]].distance = (long) (rankScores[0] - 2000);
			}

			riders[i].pace = riders[i].stats[0];

			riders[i].finishTime = 0l;
			riders[i].finished = false;
			riders[i].energy = 0;
			riders[i].stamina = 100;

			riders[i].effort = 0;

			riders[i].startPos = i % 5;

			System.out.println("i : pos " + riders[i].startPos);
			riders[i].level = levelState;
			riders[i].attacking = false;

			riders[i].exhausted = false;

			riders[i].ticks = 0;

			riders[i].trackPos = 0;
			riders[i].ticks = 0;
			riders[i].lastUpdateDistance = 0;
			riders[i].bonus = 0;
			// Stats are reloaded from baseStats for the rider's type before the computer-rider
			// bonuses are added.
			for (int stat = 0; stat < riders[i].stats.length; stat++) {
				riders[i].stats[stat] = UnitTable.baseStats[riders[i].riderType][stat];
			}

			// computer riders get a bonus that depends on the stage profile
			if (i != prefs.playerRider[chosenSlot]) {

				if (UnitTable.stageProfiles[levelState.stageType] == 1) {
					if (riders[i].riderType == 2) {
						riders[i].stats[0] += 3;
					} else if (riders[i].riderType == 1) {
						riders[i].stats[0] += 2;
						riders[i].stats[1] += 1;
						riders[i].stats[4] += 1;

					}
				} else if (UnitTable.stageProfiles[levelState.stageType] == 0) {
					if (riders[i].riderType == 2) {
						riders[i].stats[0] += 1;
					} else if (riders[i].riderType == 1) {
						riders[i].stats[0] += 2;
						riders[i].stats[1] += 2;
						riders[i].stats[2] += 2;

					}
				} else if (UnitTable.stageProfiles[levelState.stageType] == 3) {
					if (riders[i].riderType == 0) {
						riders[i].stats[3] += 2;
						riders[i].stats[2] += 2;
						riders[i].stats[1] += 1;
					}
				} else if (UnitTable.stageProfiles[levelState.stageType] == 2) {
					if (riders[i].riderType == 0) {
						riders[i].stats[3] += 2;
						riders[i].stats[2] += 1;
					}

					if (riders[i].riderType == 2) {
						riders[i].stats[0] += 1;
						riders[i].stats[1] += 1;
						riders[i].stats[2] += 1;
						riders[i].stats[3] += 1;
					}
				}
			}
			riders[i].rankScore = 0;
			riders[i].credit = 0;

		}

		// This takes the player's rank as it stands before any ranking pass runs on the new order.
		lastTarget = riders[prefs.playerRider[chosenSlot]].rank;
	}

	public final void resetTimers() {

		roundOver = false;
		checkpointPassed = true;
		eventIndexA = 0;
		eventIndexB = 0;
	}

	public final void startAnimation() {
		animationStarted = true;
		for (int i = 0; i < cellTotal; i++) {
			riders[i].start();
		}
		lastTickTime = System.currentTimeMillis();
	}

	public final void rankUnitsByScore() {
		int gap = cellOrder.length;
		// This is a bubble sort by descending distance. Because the comparison is strict, equal
		// distances keep their order.
		while (gap > 1) {
			for (int i = 0; i < gap - 1; i++) {
				if (riders[cellOrder[i]].distance < riders[cellOrder[i + 1]].distance) {
					int temp = cellOrder[i];
					cellOrder[i] = cellOrder[i + 1];
					cellOrder[i + 1] = temp;
				}
			}
			gap--;
		}
		for (int i = 0; i < cellTotal; i++) {
			// Finished riders keep the rank they already had.
			if (!riders[cellOrder[i]].finished) {
				riders[cellOrder[i]].rank = i + 1;
			}
		}
	}

	public final void rankUnitsByTime() {

		int gap = cellOrder.length;
		while (gap > 1) {
			for (int i = 0; i < gap - 1; i++) {
				// Earlier finish times go first. On equal times, the rider with the greater
				// distance goes first.
				if (riders[cellOrder[i]].finishTime > riders[cellOrder[i + 1]].finishTime
						|| (riders[cellOrder[i]].finishTime == riders[cellOrder[i + 1]].finishTime && riders[cellOrder[i]].distance < riders[cellOrder[i + 1]].distance)) {
					int temp = cellOrder[i];
					cellOrder[i] = cellOrder[i + 1];
					cellOrder[i + 1] = temp;
				}
			}
			gap--;
		}

		for (int i = 0; i < cellTotal; i++) {
			riders[cellOrder[i]].rank = i + 1;
		}
	}

	public final void sortPrefsByTime() {
		int gap = prefs.standings.length;
		while (gap > 1) {
			for (int i = 0; i < gap - 1; i++) {
				if (prefs.totalTimes[prefs.standings[i]] > prefs.totalTimes[prefs.standings[i + 1]]) {
					int temp = prefs.standings[i];
					prefs.standings[i] = prefs.standings[i + 1];
					prefs.standings[i + 1] = temp;
				}
			}
			gap--;
		}
	}

	public final void sortCandidatesByCost() {
		// Only the first six entries of each difficulty row are sorted.
		int gap = 6;
		while (gap > 1) {
			for (int i = 0; i < gap - 1; i++) {
				System.out.println(prefs.costs[prefs.difficulty[0]][i] + ">" + prefs.costs[prefs.difficulty[0]][i + 1]);
				if (prefs.costs[prefs.difficulty[0]][i] > prefs.costs[prefs.difficulty[0]][i + 1]) {
					// Costs, candidates and candidateNames are swapped together so the three rows
					// stay aligned by index.
					int temp = prefs.costs[prefs.difficulty[0]][i];
					prefs.costs[prefs.difficulty[0]][i] = prefs.costs[prefs.difficulty[0]][i + 1];
					prefs.costs[prefs.difficulty[0]][i + 1] = temp;

					temp = prefs.candidates[prefs.difficulty[0]][i];
					prefs.candidates[prefs.difficulty[0]][i] = prefs.candidates[prefs.difficulty[0]][i + 1];
					prefs.candidates[prefs.difficulty[0]][i + 1] = temp;

					String xtemp = prefs.candidateNames[prefs.difficulty[0]][i];
					prefs.candidateNames[prefs.difficulty[0]][i] = prefs.candidateNames[prefs.difficulty[0]][i + 1];
					prefs.candidateNames[prefs.difficulty[0]][i + 1] = xtemp;
				}
			}
			gap--;
		}
	}

	public final void sortByCredit() {
		int gap = byCredit.length;
		while (gap > 1) {
			for (int i = 0; i < gap - 1; i++) {
				if (riders[byCredit[i]].credit < riders[byCredit[i + 1]].credit) {
					int temp = byCredit[i];
					byCredit[i] = byCredit[i + 1];
					byCredit[i + 1] = temp;
				}
			}
			gap--;
		}
	}

	public final void sortByDelta() {
		int gap = prefs.creditOrder.length;
		while (gap > 1) {
			for (int i = 0; i < gap - 1; i++) {
				if (prefs.deltas[prefs.creditOrder[i]] < prefs.deltas[prefs.creditOrder[i + 1]]) {
					int temp = prefs.creditOrder[i];
					prefs.creditOrder[i] = prefs.creditOrder[i + 1];
					prefs.creditOrder[i + 1] = temp;
				}
			}
			gap--;
		}
	}

	public final void sortByRank() {
		int gap = byRank.length;
		while (gap > 1) {
			for (int i = 0; i < gap - 1; i++) {
				if (riders[byRank[i]].rankScore < riders[byRank[i + 1]].rankScore) {
					int temp = byRank[i];
					byRank[i] = byRank[i + 1];
					byRank[i + 1] = temp;
				}
			}
			gap--;
		}
	}

	public final void sortByHeight() {
		int gap = prefs.rankOrder.length;
		while (gap > 1) {
			for (int i = 0; i < gap - 1; i++) {
				if (prefs.heights[prefs.rankOrder[i]] < prefs.heights[prefs.rankOrder[i + 1]]) {
					int temp = prefs.rankOrder[i];
					prefs.rankOrder[i] = prefs.rankOrder[i + 1];
					prefs.rankOrder[i + 1] = temp;
				}
			}
			gap--;
		}
	}

	public final void updateUnit(int i) {
		// the effort level follows how far the speed is above the rider's pace
		if (riders[i].speed() > riders[i].pace
				+ UnitTable.effortMargin[levelState.terrainAt(riders[i].trackPos)]
				+ UnitTable.hardEffortMargin[levelState.terrainAt(riders[i].trackPos)]) {
			riders[i].effort = 3;
			if (((riders[i].distance - riders[i].lastUpdateDistance) > 1000)) {
				riders[i].fatigue(levelState.stageType);
				riders[i].lastUpdateDistance = riders[i].distance;
			}
		} else if (riders[i].speed() > riders[i].pace
				+ UnitTable.effortMargin[levelState.terrainAt(riders[i].trackPos)]) {
			riders[i].effort = 2;
			if (((riders[i].distance - riders[i].lastUpdateDistance) > 1000)) {
				riders[i].fatigue(levelState.stageType);
				riders[i].lastUpdateDistance = riders[i].distance;
			}
		} else if (riders[i].speed() > riders[i].pace) {
			riders[i].effort = 1;
			if (((riders[i].distance - riders[i].lastUpdateDistance) > 1000)) {
				riders[i].fatigue(levelState.stageType);
				riders[i].lastUpdateDistance = riders[i].distance;
			}
		} else {
			riders[i].effort = 0;
			if (((riders[i].distance - riders[i].lastUpdateDistance) > 1000)) {
				riders[i].recover();
				riders[i].lastUpdateDistance = riders[i].distance;
			}
		}

		// A rider with no stamina who is still near top speed drains fastest. Otherwise, with
		// speed above zero, the drain is 2 after 30 s without input and 1 after 20 s.
		if (riders[i].stamina == 0 && riders[i].speed() > riders[i].stats[playerType[0]] - 4) {
			spendEnergy(i, drainFactor * 3);
		} else if (nowMillis - lastInputTime > 30000 && riders[i].speed() > 0) {
			spendEnergy(i, 2);
		} else if (nowMillis - lastInputTime > 20000 && riders[i].speed() > 0) {
			spendEnergy(i, 1);
		}

		// This drain is applied to the player's rider on every call, whatever i is.
		if (riders[prefs.playerRider[chosenSlot]].energy > 0) {

			spendEnergy(prefs.playerRider[chosenSlot],
					UnitTable.energyDrain[playerType[0]]);

		}

		// In mode 2, reaching either of the last two lanes ends the round and refills stamina.
		if (riders[i].lane >= laneCount - 2 && modeState[0] == 2) {
			riders[i].stamina = 100;
			roundOver = true;
		}
	}

	public final void increaseCapacity(int i, int ai) {
		// A pace change is refused if it would take speed beyond the terrain's limits.
		if (riders[i].speed() + ai <= UnitTable.maxSpeed[levelState.terrainAt(riders[i].trackPos)]) {
			riders[i].pace += ai;
		}
	}

	public final void decreaseCapacity(int i, int ai) {
		if (riders[i].speed() - ai >= UnitTable.minSpeed[levelState.terrainAt(riders[i].trackPos)]) {
			riders[i].pace -= ai;
		}
	}

	public final void addEnergy(int i, int ai) {
		// Energy counts against the terrain's maximum speed in steps of 25. With pace 20, energy
		// 50 and ai 25, the check is 20 + 75/25 = 23 against maxSpeed.
		if (riders[i].pace + (ai + riders[i].energy) / 25 <= UnitTable.maxSpeed[levelState.terrainAt(riders[i].trackPos)]) {
			riders[i].energy += ai;
		}
	}

	public final void spendEnergy(int who, int a) {
		// The spend is refused when it would bring pace plus energy/25 below zero. With pace 2 and
		// energy 0, spending 75 gives 2 + (-3) = -1 and is skipped, while spending 50 gives 0 and
		// goes through. Integer division truncates toward zero, so a remainder of up to 24 below a
		// step is not counted.
		if (riders[who].pace + (riders[who].energy - a) / 25 > -1) {
			riders[who].energy -= a;
		}

	}

}
