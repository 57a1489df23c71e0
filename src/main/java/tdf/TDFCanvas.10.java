package tdf;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.UnitTable;
import unnamed.Level;
import unnamed.Rider;

public class TDFCanvas extends Canvas implements Runnable {
public	boolean muted = false;
public	int menuLine = 0;
public	int cursorRow = 0;
public	int cursorColumn = 0;
public	int scrollY = 0;
public	int timer = 0;
public	int frameCount = 0;
public	boolean paused;
public	boolean dialogOpen;
public	boolean active;
public	int keyState;
public	String orientationHint = "SWITCH TO PORTRAIT";
	private Vector commandVector;
public	int bottomBarHeight = 0;
public	int heldKey;
/**
 * Colors are packed as 0xRRGGBB integers.
 */
public	int colorWhite = 16777215;
public	int colorBlack = 0;
public	int colorYellow = 16762368;
public	int colorBrown = 9839616;
public	int marginSmall = 5;
public	int marginMedium = 30;
public	int marginLarge = 75;
public static	int selectedLevel = TDFCanvas.levelTable[0][3];
public static	int currentTempo = UnitTable.TM_MAX;
	private String[] labels;
	private Image[] images;
	private long startMillis;
	private long elapsedMillis;
public	int[][] layoutTable;
public	int menuState;
public	int cellTotal;
public	int menuSelection;
public	int menuScroll;
public	int frameTimer;
public	int transitionStep;
public	int laneCount;
public	Level levelState;
public	boolean animating;
public	Rider[] riders;
public	int[] cellOrder;
public	int[] byCredit;
public	int[] byRank;
public	boolean finished;
public	Vector pendingEvents;
public	boolean nextLaneFree;
public	boolean previousLaneFree;
public	int eventPhase;
public	int eventIndexA;
public	int eventIndexB;
public	int cooldown;
public	boolean stageDone;
public	int chosenSlot;
public	int zoneIndex;
public	boolean roundOver;
public	boolean checkpointPassed;
public	Random random;
public	TDFPref prefs;

public	final void printRankings() {
		if (this.chosenSlot == 0) {
			this.prefs.stagesRun++;
		}
		for (int i = 1; i < this.riders.length; i++) {
			if (!this.riders[this.cellOrder[i]].done) {
				// Extrapolates an unfinished rider's time to the full stage length. For example,
				// 600 s at 80000 of 100000 gives 750 s. The distance must be nonzero, or the long
				// division throws. The leader at index 0 is never rescaled.
				this.riders[this.cellOrder[i]].time = (this.riders[this.cellOrder[i]].time * UnitTable.stageTime[this.levelState.stageIndex]) / this.riders[this.cellOrder[i]].distance;
				// Clamps so that a rider behind in cellOrder is never credited a faster time than
				// the rider just ahead.
				if (this.riders[this.cellOrder[i]].time < this.riders[this.cellOrder[i - 1]].time) {
					this.riders[this.cellOrder[i]].time = this.riders[this.cellOrder[i - 1]].time;
				}
			}
		}
		if (UnitTable.stageMode[this.levelState.stageIndex] == 0) {
		for (int j = 0; j < this.riders.length; j++) {
			if (j != this.prefs.playerRider[this.chosenSlot]) {
				// nextInt() % 5 lies in -4..4, so in mode 0 every non-player time moves by up to 4
				// s either way. This happens before the sort, so it can reorder close finishes.
				this.riders[j].time += (long)(this.random.nextInt() % 5);
				}
			}
		}
		this.rankUnitsByTime();
		if (this.chosenSlot == 0) {
			for (int k = 0; k < this.riders.length; k++) {
				this.prefs.totalTime[k] += this.riders[k].time;
			}
			// bonusTable rows hold the number of paid places in [0], followed by the points per
			// place.
			for (int l = 0; l < UnitTable.bonusTable[UnitTable.stageMode[this.levelState.stageIndex]][0]; l++) {
				this.riders[this.cellOrder[l]].greenPoints += UnitTable.bonusTable[UnitTable.stageMode[this.levelState.stageIndex]][l + 1];
				this.prefs.totalGreen[this.cellOrder[l]] += UnitTable.bonusTable[UnitTable.stageMode[this.levelState.stageIndex]][l + 1];
			}
			this.sortByCredit();
			this.sortByRank();
			// The first stage copies the stage orders straight into the general orders. Later
			// stages re-sort the accumulated totals.
			if (this.prefs.stagesRun > 1) {
				this.sortPrefsByTime();
				this.sortByDelta();
				this.sortByHeight();
			}
			 else {
				for (int i1 = 0; i1 < this.cellTotal; i1++) {
					this.prefs.generalOrder[i1] = this.cellOrder[i1];
					this.prefs.greenOrder[i1] = this.byCredit[i1];
					this.prefs.mountainOrder[i1] = this.byRank[i1];
				}
			}
			// All jersey flags are cleared first, so each holds for exactly one rider after
			// reassignment.
			for (int j1 = 0; j1 < this.riders.length; j1++) {
				this.prefs.podium[j1] = false;
				this.prefs.secondFlags[j1] = false;
				this.prefs.leaderFlags[j1] = false;
			}
			for (int k1 = 0; k1 < this.cellTotal; k1++) {
				this.prefs.generalRank[this.prefs.generalOrder[k1]] = k1 + 1;
			}
			this.prefs.leaderFlags[this.prefs.generalOrder[0]] = true;
			// The green flag skips the general leader and passes to the next rider. The mountain
			// flag below goes to the first of the top three not already flagged, so mountainOrder
			// needs at least three entries.
			if (this.prefs.leaderFlags[this.prefs.greenOrder[0]]) {
				this.prefs.secondFlags[this.prefs.greenOrder[1]] = true;
			}
			 else {
				this.prefs.secondFlags[this.prefs.greenOrder[0]] = true;
			}
			if (this.prefs.leaderFlags[this.prefs.mountainOrder[0]] || this.prefs.secondFlags[this.prefs.mountainOrder[0]]) {
				if (this.prefs.leaderFlags[this.prefs.mountainOrder[1]] || this.prefs.secondFlags[this.prefs.mountainOrder[1]]) {
					this.prefs.podium[this.prefs.mountainOrder[2]] = true;
				}
				 else {
					this.prefs.podium[this.prefs.mountainOrder[1]] = true;
				}
			}
			 else {
				this.prefs.podium[this.prefs.mountainOrder[0]] = true;
			}
		}
		System.out.println("\nClassement Etape");
		for (int l1 = 0; l1 < this.riders.length; l1++) {
			// Seconds are shown as minutes'seconds without zero padding. For example, 754 prints
			// 12'34.
			System.out.println(l1 + ". " + UnitTable.riderNames[this.cellOrder[l1]] + " : " + this.riders[this.cellOrder[l1]].time / 60 + "'" + this.riders[this.cellOrder[l1]].time % 60);
		}
		System.out.println("\nClassement General");
		for (int i2 = 0; i2 < this.riders.length; i2++) {
			if (this.chosenSlot == 0) {
				System.out.println(i2 + ". " + UnitTable.riderNames[this.prefs.generalOrder[i2]] + " : " + this.prefs.totalTime[this.prefs.generalOrder[i2]] / 60 + "'" + this.prefs.totalTime[this.prefs.generalOrder[i2]] % 60);
			}
		}
		System.out.println("\nClassement Vert Etape");
		for (int j2 = 0; j2 < this.riders.length; j2++) {
			System.out.println(j2 + ". " + UnitTable.riderNames[this.byCredit[j2]] + " : " + this.riders[this.byCredit[j2]].greenPoints);
		}
		System.out.println("\nClassement Vert General");
		for (int k2 = 0; k2 < this.riders.length; k2++) {
			if (this.chosenSlot == 0) {
				System.out.println(k2 + ". " + UnitTable.riderNames[this.prefs.greenOrder[k2]] + " : " + this.prefs.totalGreen[this.prefs.greenOrder[k2]]);
			}
		}
		System.out.println("\nClassement APois Etape");
		for (int l2 = 0; l2 < this.riders.length; l2++) {
			System.out.println(l2 + ". " + UnitTable.riderNames[this.byRank[l2]] + " : " + this.riders[this.byRank[l2]].mountainPoints);
		}
		System.out.println("\nClassement APois General");
		for (int i3 = 0; i3 < this.riders.length; i3++) {
			if (this.chosenSlot == 0) {
				System.out.println(i3 + ". " + UnitTable.riderNames[this.prefs.mountainOrder[i3]] + " : " + this.prefs.totalMountain[this.prefs.mountainOrder[i3]]);
			}
		}
}

public	final void updateRiders() {
		this.stageDone = false;
		for (int i = 0; i < this.cellTotal; i++) {
			if ((this.riders[this.cellOrder[i]].distance < UnitTable.stageTime[this.levelState.stageIndex])) {
				this.zoneIndex = this.levelState.zoneOf(this.riders[this.cellOrder[i]].stage);
				if (this.cellOrder[i] != this.prefs.playerRider[this.chosenSlot]) {
					// An AI rider only rolls for attacks and sprints when its target speed exactly
					// equals the zone speed. Otherwise it is nudged one step toward it.
					if (this.riders[this.cellOrder[i]].targetSpeed > this.riders[this.cellOrder[i]].zoneSpeeds[this.zoneIndex]) {
						this.decreaseCapacity(this.cellOrder[i], 1);
					}
					 else if (this.riders[this.cellOrder[i]].targetSpeed < this.riders[this.cellOrder[i]].zoneSpeeds[this.zoneIndex]) {
						this.increaseCapacity(this.cellOrder[i], 1);
					}
					 else {
						// Within 20000 units of the end, the attack chance rises from 1 in 30 to 1
						// in 10, with a fixed boost of 3.
						if ((UnitTable.stageTime[this.levelState.stageIndex] - this.riders[this.cellOrder[i]].distance) < 200 * 100) {
							if (this.riders[this.cellOrder[i]].attacking) {
								if ((this.random.nextInt()) % 15 == 0) {
									this.riders[this.cellOrder[i]].attacking = false;
								}
								else {
									this.increaseCapacity(this.cellOrder[i], 1);
								}
							}
							 else if ((this.random.nextInt()) % 10 == 0) {
								this.increaseCapacity(this.cellOrder[i], 3);
								this.riders[this.cellOrder[i]].attacking = true;
							}
						}
						 else {
							if (this.riders[this.cellOrder[i]].attacking) {
								if ((this.random.nextInt()) % 15 == 0) {
									this.riders[this.cellOrder[i]].attacking = false;
								}
								else {
									this.increaseCapacity(this.cellOrder[i], 1);
								}
							}
							 else if ((this.random.nextInt()) % 30 == 0) {
								// Math.abs of % 3 plus 1 gives a boost of 1..3.
								this.increaseCapacity(this.cellOrder[i], Math.abs((this.random.nextInt()) % 3) + 1);
								this.riders[this.cellOrder[i]].attacking = true;
							}
							if (this.riders[this.cellOrder[i]].sprinting) {
								if ((this.random.nextInt()) % 10 == 0) {
									this.riders[this.cellOrder[i]].sprinting = false;
								}
								else {
									this.decreaseCapacity(this.cellOrder[i], 1);
								}
							}
							 else if ((this.random.nextInt()) % 50 == 0) {
								this.decreaseCapacity(this.cellOrder[i], Math.abs((this.random.nextInt()) % 3) + 1);
								this.riders[this.cellOrder[i]].sprinting = true;
							}
						}
						// The rider last in cellOrder gets an extra step each tick. The test uses
						// riders.length, not cellTotal.
						if (i == this.riders.length - 1) {
							this.increaseCapacity(this.cellOrder[i], 1);
						}
					}
				}
				 else {
					if (this.riders[this.cellOrder[i]].targetSpeed > this.riders[this.cellOrder[i]].zoneSpeeds[this.zoneIndex]) {
						this.decreaseCapacity(this.prefs.playerRider[this.chosenSlot], 1);
					}
					 else if (this.riders[this.cellOrder[i]].targetSpeed < this.riders[this.cellOrder[i]].zoneSpeeds[this.zoneIndex]) {
						this.increaseCapacity(this.prefs.playerRider[this.chosenSlot], 1);
					}
					this.updateUnit(this.prefs.playerRider[this.chosenSlot]);
					// Fires only when eventPhase is -1, so a checkpoint never overlaps a sprint,
					// climb or finish event. The animation's start minus 7 becomes the phase.
					if (((this.riders[this.prefs.playerRider[this.chosenSlot]].checkpoint < this.levelState.checkpoints.size()) && (this.riders[this.prefs.playerRider[this.chosenSlot]].distance > ((Animation)(this.levelState.checkpoints.elementAt(this.riders[this.prefs.playerRider[this.chosenSlot]].checkpoint))).threshold)) && this.eventPhase == -1) {
						this.eventPhase = ((Animation)(this.levelState.checkpoints.elementAt(this.riders[this.prefs.playerRider[this.chosenSlot]].checkpoint))).start - 7;
						this.cooldown = 200;
						System.out.println("TMP_cpt_time_indication V : " + this.cooldown);
						this.riders[this.prefs.playerRider[this.chosenSlot]].checkpoint++;
						this.checkpointPassed = false;
						// Phases below 4 regroup the field. Below 2 they go into lanes 0 and 1,
						// otherwise into the last two lanes.
						if (this.eventPhase < 4) {
							for (int k = 0; k < this.riders.length; k++) {
								if (k != this.prefs.playerRider[this.chosenSlot]) {
									if (this.eventPhase < 2) {
										this.riders[k].lane = Math.abs((this.random.nextInt()) % 2);
									}
									 else {
										this.riders[k].lane = (this.laneCount - 2) + Math.abs((this.random.nextInt()) % 2);
									}
								}
							}
						}
					}
					// The pass check comes before the arming branch, so phase 4 is armed 500 units
					// before finishTime*100. roundOver is set once the player passes it, and the
					// !roundOver test keeps it from re-arming.
					if (this.eventPhase == 4 && riders[this.prefs.playerRider[this.chosenSlot]].distance > UnitTable.finishTime[this.levelState.stageIndex]*100){
						this.roundOver=true;
						this.cooldown = 0;
						this.eventPhase = -1;
						System.out.println("TMP_cpt_time_indication R : " + this.cooldown);						
					}
					 else if (this.riders[this.prefs.playerRider[this.chosenSlot]].distance > (UnitTable.finishTime[this.levelState.stageIndex]*100) - 500 && !this.roundOver && this.eventPhase == -1) {
						this.eventPhase = 4;
						this.cooldown = 200;
						System.out.println("TMP_cpt_time_indication R : " + this.cooldown);
						playMusic(2);	
					}
					// A sprint is armed 2000 units before the point and paid out on passing.
					// Points go to whoever currently holds cellOrder[0..], so sprintBonus.length
					// must not exceed the field size.
					if ((this.eventIndexA < UnitTable.sprintTable[this.levelState.stageIndex][0]) && this.eventPhase == 5 && (this.riders[this.prefs.playerRider[this.chosenSlot]].distance > UnitTable.sprintTable[this.levelState.stageIndex][this.eventIndexA + 1] * 100)) {
						this.cooldown = 0;
						System.out.println("TMP_cpt_time_indication S : " + this.cooldown);
						for (int k = 0; k < UnitTable.sprintBonus.length; k++) {
							this.riders[this.cellOrder[k]].greenPoints += UnitTable.sprintBonus[k];
							if (this.chosenSlot == 0) {
								this.prefs.totalGreen[this.cellOrder[k]] += UnitTable.sprintBonus[k];
							}
							if (this.cellOrder[k] == this.prefs.playerRider[this.chosenSlot]) {
								playMusic(1);	
							}
						}
						this.eventIndexA++;
					}
					 else if ((this.eventIndexA < UnitTable.sprintTable[this.levelState.stageIndex][0]) && this.riders[this.prefs.playerRider[this.chosenSlot]].distance > (UnitTable.sprintTable[this.levelState.stageIndex][this.eventIndexA + 1] * 100) - 2000 && this.eventPhase == -1) {
						this.eventPhase = 5;
						this.cooldown = 200;
						System.out.println("TMP_cpt_time_indication S : " + this.cooldown);
					}
					// climbTable rows hold a count, then (position, category) pairs. The category
					// is 1-based, so it indexes mountainTable at category - 1.
					if ((this.eventIndexB < UnitTable.climbTable[this.levelState.stageIndex][0]) && eventPhase == 8
							&& this.riders[this.prefs.playerRider[this.chosenSlot]].distance > UnitTable.climbTable[this.levelState.stageIndex][(2 * this.eventIndexB) + 1] * 100) {
									System.out.println("Passage du sommet "+this.eventIndexB+" de catégorie "+UnitTable.climbTable[this.levelState.stageIndex][(2 * this.eventIndexB) + 2]);
								this.cooldown = 0;
								for (int k = 0; k < UnitTable.mountainTable[(UnitTable.climbTable[this.levelState.stageIndex][(2 * this.eventIndexB) + 2]) - 1][0]; k++) {
											System.out.println("TDFUnits.PTS_MAILLOT_POIS_CATEGORIE[TDFUnits.ETAPES_COLS["+this.levelState.stageIndex+"]["+(2 * this.eventIndexB+2)+"]-1]["+k+"+1]");
										this.riders[this.cellOrder[k]].mountainPoints += UnitTable.mountainTable[(UnitTable.climbTable[this.levelState.stageIndex][(2 * this.eventIndexB) + 2]) - 1][k + 1];
									if (this.chosenSlot == 0) {
												this.prefs.totalMountain[this.cellOrder[k]] += UnitTable.mountainTable[(UnitTable.climbTable[this.levelState.stageIndex][(2 * this.eventIndexB) + 2]) - 1][k + 1];
										}
									if (this.cellOrder[k] == this.prefs.playerRider[this.chosenSlot]) {
										playMusic(1);	
										}
										}
								this.eventIndexB++;
								}
					else if ((this.eventIndexB < UnitTable.climbTable[this.levelState.stageIndex][0]) && this.riders[this.prefs.playerRider[this.chosenSlot]].distance > (UnitTable.climbTable[this.levelState.stageIndex][(2 * this.eventIndexB) + 1] * 100) - 2000 && this.eventPhase == -1) {
								this.eventPhase = 8;
								this.cooldown = 200;
								System.out.println("TMP_cpt_time_indication M : " + this.cooldown);
						}
					if (this.riders[this.prefs.playerRider[this.chosenSlot]].tickState == -1) {
								if (this.riders[this.prefs.playerRider[this.chosenSlot]].speed() > 0) {
									this.riders[this.prefs.playerRider[this.chosenSlot]].accelerate();
							}
						}
						// Game over when the second-to-last rider has finished and the player's
						// time exceeds it by more than 30 s.
						if(this.riders[this.cellOrder[this.riders.length-2]].done && this.riders[this.prefs.playerRider[this.chosenSlot]].time-this.riders[this.cellOrder[this.riders.length-2]].time>30){
						System.out.println("gameover");
						this.animating = false;							
						this.loadTileSet(0, 29);
						}													
					}
				switch (this.zoneIndex) {
					case 0: 
					case 1: 
						if (this.riders[this.cellOrder[i]].isFresh() || this.riders[this.cellOrder[i]].isTired()) {
							this.riders[this.cellOrder[i]].accelerate();
						}
						break;
					case 4: 
						if (this.riders[this.cellOrder[i]].isFresh() || this.riders[this.cellOrder[i]].isTired()) {
							this.riders[this.cellOrder[i]].accelerate();
						}
						break;
					case 2: 
					case 3: 
						if (!this.riders[this.cellOrder[i]].isFresh()) {
							this.riders[this.cellOrder[i]].coast();
						}
						break;
					case 5: 
					case 6: 
						if (this.riders[this.cellOrder[i]].speed() > this.riders[this.cellOrder[i]].zoneSpeeds[this.zoneIndex]) {
							if (this.riders[this.cellOrder[i]].isFresh() || this.riders[this.cellOrder[i]].isTired()) {
								this.riders[this.cellOrder[i]].accelerate();
							}
						}
						 else this.riders[this.cellOrder[i]].slowDown();
						break;
				}
				// The leader has nobody to draft, and mode 0 stages skip drafting entirely.
				if (i > 0 && UnitTable.stageMode[this.levelState.stageIndex] != 0) {
					this.applySlipstream(i);
				}
				if (this.riders[this.cellOrder[i]].tickState != -1) {
					this.riders[this.cellOrder[i]].tick();
				}
				// Every active rider shares one clock in whole seconds. Times only diverge once a
				// rider is done and stops being updated here.
				this.riders[this.cellOrder[i]].time = this.elapsedMillis / 1000;
				// While the leader has not reached distance 0, the clock keeps restarting, so
				// timing starts when the leader crosses the line.
				if (this.riders[this.cellOrder[0]].distance < 0) {
					this.startMillis = System.currentTimeMillis();
				}
			}
			 else {
				this.riders[this.cellOrder[i]].done = true;
				// Finished riders slow down beyond 1500 units past the end and stop beyond 2000.
				// The stage ends only when the player passes 1500.
				if (this.riders[this.cellOrder[i]].distance > (UnitTable.stageTime[this.levelState.stageIndex] + 2000)) {
					this.riders[this.cellOrder[i]].stopRider();
				}
				 else if (this.riders[this.cellOrder[i]].distance > (UnitTable.stageTime[this.levelState.stageIndex] + 1500)) {
					this.riders[this.cellOrder[i]].slowDown();
				}
				if (this.riders[this.cellOrder[i]].tickState != -1) {
					this.riders[this.cellOrder[i]].tick();
				}
				if (this.riders[this.prefs.playerRider[this.chosenSlot]].distance > ((UnitTable.stageTime[this.levelState.stageIndex] + 1500))) {
				System.out.println("étape terminée");
	this.animating = false;				
	this.stageDone = true;
				}
			}
			while (this.riders[this.cellOrder[i]].distance > this.levelState.checkpointTime(this.riders[this.cellOrder[i]].stage)) {
				// A while rather than an if, so a rider that crossed several checkpoint boundaries
				// in one tick ends up in the correct segment.
				this.riders[this.cellOrder[i]].stage++;
			}
		}
		// Lane changes run after every rider has moved. Index 0 never calls moveRiderBehind,
		// because that method reads position - 1.
		for (int j = 0; j < this.cellTotal; j++) {
			if (this.cellOrder[j] != this.prefs.playerRider[this.chosenSlot]) {
				if (this.riders[this.cellOrder[j]].surging) {
					this.moveRiderAside(j);
				}
				 else if (j > 0) {
					if (Math.abs((this.random.nextInt()) % 20) == 0) {
						this.moveRiderBehind(j);
					}
				}
			}
		}
		// stageDone may be set inside the loop, but rankings are printed only once, after all
		// riders are updated.
		if (this.stageDone) {
			this.printRankings();
			this.finished = true;
			this.loadTileSet(0, 21);
		}
	}

	// Lets the rider at the given rank draft behind any rider ahead in the same lane.
public	final void applySlipstream(int position) {
		// The flags are cleared for each rider checked, but the method returns at the first
		// same-lane rider within reach.
		for (int ahead = 0; ahead < position; ahead++) {
			this.riders[this.cellOrder[position]].surging = false;
			this.riders[this.cellOrder[position]].drafting = false;
			if (this.riders[this.cellOrder[ahead]].lane == this.riders[this.cellOrder[position]].lane) {
				// Within own speed plus 20 units of a rider ahead in the same lane counts as
				// drafting. A faster follower has its target speed capped to the leader's.
				if (this.riders[this.cellOrder[position]].distance + this.riders[this.cellOrder[position]].speed() + 20L >= this.riders[this.cellOrder[ahead]].distance) {
					this.riders[this.cellOrder[position]].drafting = true;
					if (this.riders[this.cellOrder[position]].speed() > this.riders[this.cellOrder[ahead]].speed()) {
						this.riders[this.cellOrder[position]].targetSpeed = this.riders[this.cellOrder[ahead]].speed();
						this.riders[this.cellOrder[position]].speedStep = (this.riders[this.cellOrder[ahead]].speed() - this.riders[this.cellOrder[position]].targetSpeed) / 25;
						// A capped rider starts surging 1 time in 10, or always when more than 5
						// faster. Surging riders are moved aside in updateRiders.
						if (Math.abs(this.random.nextInt() % 10) == 0 || this.riders[this.cellOrder[position]].speed() > this.riders[this.cellOrder[ahead]].speed() + 5) {
							this.riders[this.cellOrder[position]].surging = true;
						}
						this.riders[this.cellOrder[position]].drafting = true;
					}
					return;
				}
				// Only the player, within 40 units but not 20, arms phase 6 with a short cooldown
				// of 5.
				if (this.eventPhase == -1 && this.cellOrder[position] == this.prefs.playerRider[this.chosenSlot]
						&& this.riders[this.cellOrder[position]].distance + this.riders[this.cellOrder[position]].speed() + 40L >= this.riders[this.cellOrder[ahead]].distance) {
					this.eventPhase = 6;
					this.cooldown = 5;
				}
			}
		}
	}

public	final void movePlayerToLowerLane() {
		if (this.riders[this.prefs.playerRider[this.chosenSlot]].lane > 0) {
			if (UnitTable.stageMode[this.levelState.stageIndex] != 0) {
				for (int i = 0; i < this.riders.length; i++) {
					// In mode 0 stages, lanes are never blocked. Otherwise any rider within 20
					// units in the target lane blocks the move.
					if (this.riders[i].lane == this.riders[this.prefs.playerRider[this.chosenSlot]].lane - 1 && Math.abs(this.riders[i].distance - this.riders[this.prefs.playerRider[this.chosenSlot]].distance) <= 20L) {
						return;
					}
				}
			}
			this.riders[this.prefs.playerRider[this.chosenSlot]].lane--;
		}
	}

public	final void movePlayerToHigherLane() {
		if (this.riders[this.prefs.playerRider[this.chosenSlot]].lane < this.laneCount - 1) {
			if (UnitTable.stageMode[this.levelState.stageIndex] != 0) {
				for (int i = 0; i < this.riders.length; i++) {
					if (this.riders[i].lane == this.riders[this.prefs.playerRider[this.chosenSlot]].lane + 1 && Math.abs(this.riders[i].distance - this.riders[this.prefs.playerRider[this.chosenSlot]].distance) <= 20L) {
						return;
					}
				}
			}
			this.riders[this.prefs.playerRider[this.chosenSlot]].lane++;
		}
	}

/**
 * position is an index into cellOrder. An adjacent lane counts as taken if any other rider in it
 * is within 20 units.
 */
public	final void moveRiderAside(int position) {
		this.nextLaneFree = true;
		this.previousLaneFree = true;
		for (int other = 0; other < this.riders.length; other++) {
			if (other != position && Math.abs(this.riders[this.cellOrder[other]].distance - this.riders[this.cellOrder[position]].distance) <= 20L) {
				if (this.riders[this.cellOrder[other]].lane == this.riders[this.cellOrder[position]].lane - 1) {
					this.previousLaneFree = false;
				}
				if (this.riders[this.cellOrder[other]].lane == this.riders[this.cellOrder[position]].lane + 1) {
					this.nextLaneFree = false;
				}
			}
		}
		Rider rider;
		int newLane;
		// Lanes up to laneCount / 2 prefer moving up and fall back to down, while higher lanes
		// prefer down. With 5 lanes, lanes 0 to 2 prefer up.
		if (this.riders[this.cellOrder[position]].lane <= this.laneCount / 2) {
			if (!this.nextLaneFree || this.riders[this.cellOrder[position]].lane >= this.laneCount - 1) {
				if (!this.previousLaneFree || this.riders[this.cellOrder[position]].lane <= 0) {
					return;
				}
				rider = this.riders[this.cellOrder[position]];
				newLane = rider.lane - 1;
			}
			 else {
				rider = this.riders[this.cellOrder[position]];
				newLane = rider.lane + 1;
			}
		}
		 else if (this.previousLaneFree && this.riders[this.cellOrder[position]].lane > 0) {
			rider = this.riders[this.cellOrder[position]];
			newLane = rider.lane - 1;
		}
		 else {
			if (!this.nextLaneFree || this.riders[this.cellOrder[position]].lane >= this.laneCount - 1) {
				return;
			}
			rider = this.riders[this.cellOrder[position]];
			newLane = rider.lane + 1;
		}
		rider.lane = newLane;
	}

/**
 * Shifts the rider one lane toward the lane of the rider just ahead, if that lane is free. Riders
 * already level with that lane stay put, and position must be at least 1.
 */
public	final void moveRiderBehind(int position) {
		this.nextLaneFree = true;
		this.previousLaneFree = true;
		for (int other = 0; other < this.riders.length; other++) {
			if (other != position && Math.abs(this.riders[this.cellOrder[other]].distance - this.riders[this.cellOrder[position]].distance) <= 20L) {
				if (this.riders[this.cellOrder[other]].lane == this.riders[this.cellOrder[position]].lane - 1) {
					this.previousLaneFree = false;
				}
				if (this.riders[this.cellOrder[other]].lane == this.riders[this.cellOrder[position]].lane + 1) {
					this.nextLaneFree = false;
				}
			}
		}
		Rider rider;
		int newLane;
		if (this.riders[this.cellOrder[position]].lane < this.riders[this.cellOrder[position - 1]].lane) {
			if (!this.nextLaneFree) {
				return;
			}
			rider = this.riders[this.cellOrder[position]];
			newLane = rider.lane + 1;
		}
		 else {
			if (this.riders[this.cellOrder[position]].lane <= this.riders[this.cellOrder[position - 1]].lane || !this.previousLaneFree) {
				return;
			}
			rider = this.riders[this.cellOrder[position]];
			newLane = rider.lane - 1;
		}
		rider.lane = newLane;
	}

}
