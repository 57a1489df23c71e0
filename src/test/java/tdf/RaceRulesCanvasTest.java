/*
 * Tests the canvas's race rules on a race that is started through the menus and then frozen by
 * clearing the animating flag. Each test edits rider and preference state directly, then calls the
 * canvas's own method or sends a key, and reads the result back. The covered rules are elimination
 * of a rider too far behind, extrapolated stage times, Tour scoring and jerseys, energy bounds,
 * lane blocking and drafting distance. The @Before method resets the shared preferences to
 * defaults, with sound off and strings from file 0. The @After method reopens screen 6, so the
 * next test starts from the menu.
 */
package tdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tdf.GameHarness.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.Level;
import unnamed.Rider;
import unnamed.UnitTable;

/**
 * Race rules of the canvas, on a race started through the menus and then frozen (animating off,
 * so the run thread no longer moves it): the state is set, the canvas's own method runs, and the
 * outcome is read back.
 */
public class RaceRulesCanvasTest
{
    /**
     * Both are read again from the running MIDlet before each test, so every test works on the
     * live canvas and its preference object.
     */
    private TDFCanvas canvas;
    private TDFPref pref;

    @Before
    public void freshPrefs()
    {
        canvas = canvas();
        pref = TDFMidlet.instance.pref;
        // The preference object belongs to the MIDlet and outlives each test, so defaults wipe any
        // standings or leaders an earlier race left.
        pref.setDefaults();
        pref.soundEnabled = false;
        canvas.loadLanguageStrings(0);
    }

    @After
    public void backToTheMenu()
    {
        // This runs even after a failed assertion, so a frozen race never carries over into the
        // next test.
        open(6);
    }

    /** The Tour's first stage (a time trial), or stage 2 (a flat stage) as a single stage. */
    private Rider[] frozenRace(boolean tour)
    {
        open(6);
        // From the main menu, three selects reach the stage choice (screen 27) for the Tour.
        if (tour)
            keys(SELECT, SELECT, SELECT);
        else
        {
            // The row below leads through name entry and the grid to the stage choice.
            keys(DOWN, SELECT, SELECT, SELECT);
            ((int[]) of("chosenIndices"))[1] = 0;   // the choice is kept from an earlier race
            // The stored index is first set back to 0, so one step right always lands on index 1,
            // stage 2.
            keys(RIGHT);
        }
        keys(SELECT);
        waitScreen(14);
        // A couple of ticks let the race set its riders up before it is frozen.
        ticks(2);
        set(canvas, "animating", Boolean.FALSE);
        ticks(2);                    // a tick already under way has ended
        // The live array is returned, so edits made by a test are what the canvas's methods see.
        return (Rider[]) of("riders");
    }

    private Rider me()
    {
        // The slot chosen in the menus selects which rider index is the player's.
        return ((Rider[]) of("riders"))[pref.playerRider[(Integer) of("chosenSlot")]];
    }

    @Test
    public void aPlayerMoreThan30SecondsBehindTheSecondToLastRiderIsOutAndOKLeadsToTheMenu()
    {
        Rider[] riders = frozenRace(false);
        Rider me = me();
        int length = UnitTable.stageLengths[((Level) of("levelState")).stageIndex];
        for (int i = 0; i < riders.length; i++)
        {
            riders[i].finished = true;
            riders[i].elapsedTime = 100;
            // Every other rider is put past the stage length with a time of 100 s.
            riders[i].distance = length + 100;
        }
        me.finished = false;
        set(canvas, "startMillis", Long.valueOf(System.currentTimeMillis() - 131000));
        me.distance = 10;
        set(canvas, "animating", Boolean.TRUE);
        // The run thread is resumed so that it applies the rule itself; screen 29 is where this
        // leads.
        waitScreen(29);
        paintOnce();
        keys(SOFT_RIGHT);
        waitScreen(6);
    }

    @Test
    public void stageTimesOfUnfinishedRidersAreExtrapolatedNeverBeatTheRiderAheadAndAreRanked()
    {
        Rider[] riders = frozenRace(false);
        int[] order = (int[]) of("raceOrder");
        int length = UnitTable.stageLengths[((Level) of("levelState")).stageIndex];
        // The first 18 riders in the order finish, with times from 3000 s down to 2830 s in steps
        // of 10.
        for (int i = 0; i < 18; i++)
        {
            riders[order[i]].finished = true;
            riders[order[i]].elapsedTime = 3000 - 10 * i;
        }
        // Only the last two are left unfinished, and half comes just before nearly in the order.
        Rider half = riders[order[18]], nearly = riders[order[19]];
        half.elapsedTime = nearly.elapsedTime = 2100;
        half.distance = length / 2;
        nearly.distance = length * 9 / 10;     // 2333 s over the full length: faster than half
        canvas.scoreStage();

        assertEquals("2100 s at half the stage", 4200, half.elapsedTime);
        assertEquals("not faster than the rider ranked just ahead", 4200, nearly.elapsedTime);
        // The order is read again after scoring, because the ranked stage order is what is
        // checked.
        order = (int[]) of("raceOrder");
        // 2830 s is the smallest time given, to the 18th finisher.
        assertEquals("fastest finisher first", 2830, riders[order[0]].elapsedTime);
        for (int i = 1; i < order.length; i++)
        {
            assertTrue("stage order by time", riders[order[i - 1]].elapsedTime <= riders[order[i]].elapsedTime);
        }
    }

    @Test
    public void tourStageAddsTimesAndBonusSortsTheStandingsAndGivesThreeJerseysToThreeRiders()
    {
        Rider[] riders = frozenRace(true);
        pref.stagesRun = 5;          // a later stage: the overall orders are re-sorted
        int n = riders.length;
        long[] times = new long[n];
        int[] greenPoints = new int[n];
        // Every order starts as 0..19 and every key wants it reversed: the longest sorts.
        for (int k = 0; k < n; k++)
        {
            riders[k].finished = true;
            riders[k].elapsedTime = 1000 + 20 * (n - 1 - k);   // time-trial jitter is +-4 s
            riders[k].greenPoints = riders[k].mountainPoints = pref.overallMountainPoints[k] = k;
            // Overall times fall with k (rider 19 has 81000), so adding the stage times keeps
            // rider 19 first overall.
            times[k] = pref.overallTimes[k] = 100000 - 1000 * k;
            greenPoints[k] = pref.overallGreenPoints[k] = 20 * k;
        }
        // Jerseys are placed on riders 1, 2 and 3 beforehand, so only() also shows that scoring
        // clears the old holders.
        pref.timeLeader[1] = pref.greenLeader[2] = pref.mountainLeader[3] = true;
        canvas.scoreStage();

        int[] stage = (int[]) of("raceOrder");
        // bonus[0] is the number of places paid, and bonus[pos + 1] is the points for place pos.
        int[] bonus = UnitTable.bonusTable[UnitTable.stageMode[((Level) of("levelState")).stageIndex]];
        for (int pos = 0; pos < n; pos++)
        {
            int k = stage[pos];
            assertEquals("overall time adds the stage time", times[k] + riders[k].elapsedTime, pref.overallTimes[k]);
            // For example, the stage winner at pos 0 gets bonus[1], and any place from bonus[0] on
            // gets 0.
            int points = pos < bonus[0] ? bonus[pos + 1] : 0;
            assertEquals("place " + (pos + 1) + " bonus", greenPoints[k] + points, pref.overallGreenPoints[k]);
            assertEquals(k + points, riders[k].greenPoints);
        }
        // Point keys are negated, so a single ascending check also covers the standings that rank
        // highest points first.
        long[][] key = new long[5][n];
        for (int k = 0; k < n; k++)
        {
            key[0][k] = riders[k].elapsedTime;
            key[1][k] = -riders[k].greenPoints;
            key[2][k] = -riders[k].mountainPoints;
            key[3][k] = -pref.overallGreenPoints[k];
            key[4][k] = -pref.overallMountainPoints[k];
        }
        assertRanked(stage, key[0]);
        assertRanked((int[]) of("byGreenPoints"), key[1]);
        assertRanked((int[]) of("byMountainPoints"), key[2]);
        assertRanked(pref.overallTimeOrder, pref.overallTimes);
        assertRanked(pref.overallGreenOrder, key[3]);
        assertRanked(pref.overallMountainOrder, key[4]);
        // Rider 19 has the lowest overall time, so its general rank is 1.
        assertEquals(1, pref.generalRank[19]);
        // Rider 19 leads all three standings, 18 is next in points and climbs.
        assertEquals("yellow: overall time", 19, only(pref.timeLeader));
        assertEquals("green: points, skipping yellow", 18, only(pref.greenLeader));
        assertEquals("polka dots: climbs, skipping both", 17, only(pref.mountainLeader));
    }

    /** order holds every rider once, by ascending key. */
    private static void assertRanked(int[] order, long[] key)
    {
        // Sorting a copy and matching 0..n-1 proves the order is a permutation. Ties are then
        // allowed by the <= check.
        int[] sorted = order.clone();
        Arrays.sort(sorted);
        for (int i = 0; i < sorted.length; i++)
        {
            assertEquals("every rider once", i, sorted[i]);
        }
        for (int i = 1; i < order.length; i++)
        {
            assertTrue("ranked by its key", key[order[i - 1]] <= key[order[i]]);
        }
    }

    private static int only(boolean[] flags)
    {
        // This stays -1 if no flag is set, and a second set flag fails the assertion.
        int holder = -1;
        for (int k = 0; k < flags.length; k++)
        {
            if (flags[k])
            {
                assertEquals("a single holder", -1, holder);
                holder = k;
            }
        }
        return holder;
    }

    @Test
    public void pedallingAddsAndBrakingSpendsEnergyWithinTheSpeedBounds()
    {
        frozenRace(false);
        Rider me = me();
        // The energy one pedal stroke adds, read from the canvas.
        int step = num("energyStep");
        Level level = (Level) of("levelState");
        me.targetSpeed = UnitTable.maxSpeed[level.terrainAt(me.terrainSegment)] - 1;
        // With 49 energy, 49 / 25 = 1 in integer division, so the pace is exactly the terrain cap.
        // Any further step makes at least 50, which gives 2 and passes the cap.
        me.energy = 49 - step;
        keys(SELECT);                // key 5: the pace plus energy / 25 reaches the terrain cap
        assertEquals(49, me.energy);
        keys(SELECT);                // it would go past the cap
        assertEquals(49, me.energy);
        me.targetSpeed = 0;
        // Four steps of energy with a target of 0 is exactly what one press of key 8 spends.
        me.energy = 4 * step;
        keys(DOWN);                  // key 8 spends 4 steps, down to a pace of 0
        assertEquals(0, me.energy);
        keys(DOWN);                  // it would take the pace below 0
        assertEquals(0, me.energy);
    }

    @Test
    public void laneChangesStopAtTheEdgeAndAtARiderWithin20MetresInTheTargetLane()
    {
        Rider[] riders = frozenRace(false);
        Rider me = me();
        // Every rider is moved 1000 m ahead in lane 0, so only the riders placed below can block.
        for (Rider r : riders)
        {
            r.lane = 0;
            r.distance = me.distance + 1000;
        }
        // Riders other than the player are picked, whichever index the player has.
        Rider other = riders[me == riders[1] ? 2 : 1];
        Rider beside = riders[me == riders[3] ? 4 : 3];
        me.lane = 5;
        other.lane = 6;
        // 20 m ahead is still within the blocking distance.
        other.distance = me.distance + 20;
        keys(RIGHT);
        assertEquals("lane 6 is taken", 5, me.lane);
        other.distance = me.distance + 21;
        beside.lane = 4;             // the lane on the other side does not count
        beside.distance = me.distance;
        keys(RIGHT);
        assertEquals(6, me.lane);
        other.distance = me.distance + 1000;
        keys(RIGHT);
        assertEquals("lane 6 is the edge", 6, me.lane);
        other.lane = 5;
        // The same 20 m limit is tested behind the player, and 21 m frees the lane.
        other.distance = me.distance - 20;
        keys(LEFT);
        assertEquals("a rider just behind also blocks", 6, me.lane);
        other.distance = me.distance - 21;
        keys(LEFT);
        assertEquals(5, me.lane);
    }

    @Test
    public void aRiderDraftsOnlyWithinItsSpeedPlus20MetresBehindARiderAheadInItsLane()
    {
        Rider[] riders = frozenRace(false);
        int[] order = (int[]) of("raceOrder");
        Rider first = riders[order[0]], second = riders[order[1]], follower = riders[order[2]];
        first.lane = follower.lane = 3;
        second.lane = 2;             // the rider just ahead in the order is in another lane
        // second runs level with first, so only its lane keeps it from being the one followed.
        second.distance = first.distance;
        // A gap of the follower's speed plus 20 m is the farthest that still drafts.
        follower.distance = first.distance - follower.speed() - 20;
        // The call gets 2, the place that follower holds in raceOrder.
        canvas.applySlipstream(2);
        assertTrue(follower.drafting);
        follower.distance--;
        canvas.applySlipstream(2);
        assertFalse("one metre too far", follower.drafting);
        follower.distance++;
        follower.lane = 4;
        canvas.applySlipstream(2);
        assertFalse("another lane", follower.drafting);
    }
}
