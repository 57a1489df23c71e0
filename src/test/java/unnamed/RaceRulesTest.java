/*
 * Tests the Rider rules for movement, energy and stamina, and checks the Level segment tables for
 * all 21 stages. rolling() brings rider 0 to its cruising speed so that the movement checks start
 * from a steady speed. The stage test replays the canvas's cursor loops across each stage plus
 * margins before and after it. It checks value ranges, the closing sentinels, ascending segment
 * ends and checkpoints, and that each checkpoint's code matches the bend 300 m beyond it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rules of the race model that the canvas's race loop rests on. */
public class RaceRulesTest
{
    /** A rouleur (rider 0) on the flat: cruising speed 40 km/h-units, terrain cap 45. */
    private static Rider rolling()
    {
        Rider r = new Rider(0);
        r.start();
        // The bound of 200 ticks makes a rider that never reaches targetSpeed fail the assertion
        // below instead of looping forever.
        for (int i = 0; i < 200 && r.speed() < r.targetSpeed; i++)
        {
            r.tick();
        }
        assertEquals(r.targetSpeed, r.speed());
        return r;
    }

    @Test
    public void tickMovesARiderBySpeedOverSixAndTheSpeedStaysUnderTheTerrainCap()
    {
        Rider r = rolling();
        long before = r.distance;
        for (int i = 0; i < 6; i++)
        {
            r.tick();
        }
        // At a steady speed of 40, six ticks must add exactly 40 to distance.
        assertEquals("six ticks cover speed metres", before + r.speed(), r.distance);

        r.drafting = true;
        before = r.distance;
        for (int i = 0; i < 6; i++)
        {
            r.tick();
        }
        // With drafting on, the same six ticks must add exactly one more metre.
        assertEquals("a slipstream adds 1 to the speed step", before + r.speed() + 1, r.distance);

        r.drafting = false;
        r.targetSpeed = 44;
        r.energy = 500;                         // 44 + 100 / 25 is over the cap
        for (int i = 0; i < 100; i++)
        {
            r.tick();
        }
        // Energy that starts at 500 must be held at 100 after the ticks.
        assertEquals("energy is kept to a full gauge", 100, r.energy);
        // Even with a target of 44 plus the energy boost, the speed must stop at the flat's cap in
        // maxSpeed[0].
        assertEquals("cruise is capped by the flat's maxSpeed", UnitTable.maxSpeed[0], r.speed());
    }

    @Test
    public void fatigueAndRecoveryKeepStaminaWithinItsBoundsAndSetExhaustion()
    {
        Rider r = new Rider(0);
        r.effort = 3;
        r.fatigue(7);                           // a mountain stage: 5 * 3 + 3
        // Effort 3 on mode 7 costs 18 stamina, which leaves 82.
        assertEquals(100 - 18, r.stamina);
        r.drafting = true;
        r.fatigue(7);
        assertEquals("halved in a slipstream", 100 - 18 - 9, r.stamina);
        for (int i = 0; i < 10; i++)
        {
            r.fatigue(7);
        }
        // drafting is still on, so each further drain costs 9; stamina stops at 0 rather than
        // going negative, and exhaustion is set.
        assertEquals(0, r.stamina);
        assertTrue(r.exhausted);
        r.recover();
        r.recover();
        r.recover();
        // Three recoveries from 0 give 36, so each recovery adds 12.
        assertEquals(36, r.stamina);
        assertTrue("exhausted until stamina is back to 40", r.exhausted);
        r.recover();
        // The fourth recovery brings stamina to 48, past 40, which clears exhaustion.
        assertFalse(r.exhausted);
        for (int i = 0; i < 10; i++)
        {
            r.recover();
        }
        // Ten more recoveries would reach 168 without a cap; stamina must hold at 100.
        assertEquals(100, r.stamina);
    }

    @Test
    public void everyStageHasSegmentListsEndedBySentinelsAndAscendingCheckpoints()
    {
        // Stages are numbered from 1, while stageLengths is indexed from 0.
        for (int stage = 1; stage <= 21; stage++)
        {
            Level level = new Level(stage);
            int length = UnitTable.stageLengths[stage - 1];
            String at = "stage " + stage;

            // The canvas's cursor loops: while (distance > end(cursor)) cursor++.
            int terrain = 0;
            int bend = 0;
            // Walking from 2000 m before the start to 3000 m past the finish makes the cursors
            // handle distances outside the stage too.
            for (long d = -2000; d <= length + 3000; d += 10)
            {
                // steps is shared by both while loops, so the bound of 1000 covers their combined
                // advances at one distance.
                int steps = 0;
                while (d > level.terrainEnd(terrain))
                {
                    assertTrue(at + " terrain cursor runs away", ++steps < 1000);
                    terrain++;
                }
                while (d > level.bendEnd(bend))
                {
                    assertTrue(at + " bend cursor runs away", ++steps < 1000);
                    bend++;
                }
                int kind = level.terrainAt(terrain);
                int action = level.actionOf(bend);
                assertTrue(at, kind >= 0 && kind < UnitTable.maxSpeed.length);
                assertTrue(at, action >= 0 && action < UnitTable.directions.length);
                assertTrue(at, level.modeOf(terrain) >= 0 && level.modeOf(terrain) <= 3);
            }
            // Past the finish, both cursors must rest on an end of Integer.MAX_VALUE, the sentinel
            // that stops the canvas's while loops.
            assertEquals(at + " sentinel", Integer.MAX_VALUE, level.terrainEnd(terrain));
            assertEquals(at + " sentinel", Integer.MAX_VALUE, level.bendEnd(bend));
            assertEquals("the run-out is flat", 0, level.terrainAt(terrain));
            // The condition checks the previous end, so the sentinel segment itself is compared
            // with its neighbour; no two adjacent segments may share both kind and mode.
            for (int s = 1; level.terrainEnd(s - 1) != Integer.MAX_VALUE; s++)
            {
                assertTrue(at + " terrain ends ascend", level.terrainEnd(s) > level.terrainEnd(s - 1));
                assertTrue(at + " neighbours differ", level.terrainAt(s) != level.terrainAt(s - 1)
                        || level.modeOf(s) != level.modeOf(s - 1));
            }

            // last starts at 0, so every threshold must be positive.
            int last = 0;
            for (int k = 0; k < level.checkpoints.size(); k++)
            {
                Animation c = (Animation) level.checkpoints.elementAt(k);
                assertTrue(at + " checkpoints ascend", c.threshold > last);
                assertTrue(at + " inside the stage", c.threshold < length);
                last = c.threshold;
                // The lane event is resolved on the bend 300 m on, which carries its code.
                int s = 0;
                // Stops at the first bend ending beyond threshold + 300; for example, with bends
                // ending at 1400 and 1600, a checkpoint at 1200 gives 1500, skips the first bend
                // and stops on the second.
                while (c.threshold + 300 >= level.bendEnd(s))
                {
                    s++;
                }
                assertEquals(at + " event bend", c.start, level.actionOf(s));
            }
        }
    }
}
