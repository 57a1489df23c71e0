package unnamed;

import java.util.Vector;

/**
 * The course of one stage, built deterministically from {@link UnitTable}. It holds two segment
 * lists that the canvas walks with cursors that only move forward: the bends (end, action) and
 * the terrain (end, kind, road mode). Each list ends with a segment reaching Integer.MAX_VALUE,
 * so every cursor loop stops; out-of-range indices read the last segment. It also holds the
 * lane-event checkpoints.
 */
public class Level
{
    /** Stage number 0..20 (the constructor takes 1..21), the index of every per-stage table. */
    public int stageIndex;

    /** Lane-event checkpoints: Animation elements sorted by ascending threshold. */
    public Vector checkpoints;

    /** Metres between a checkpoint and the start of the bend where its lane event is resolved. */
    private static final int EVENT_LEAD = 300;

    /** Length in metres of a lane-event bend. */
    private static final int EVENT_BEND = 250;

    private int[] bendEnds;
    private int[] bendActions;
    private int[] terrainEnds;
    private int[] terrainKinds;
    private int[] terrainModes;

    /** Builds stage {@code stage} (1..21). */
    public Level(int stage)
    {
        // The stage number is 1-based, and out-of-range numbers are clamped to the first or last
        // stage.
        stageIndex = stage - 1;
        if (stageIndex < 0)
        {
            stageIndex = 0;
        }
        else if (stageIndex >= UnitTable.stageLengths.length)
        {
            stageIndex = UnitTable.stageLengths.length - 1;
        }

        int[][] course = UnitTable.course(stageIndex);
        // Kind and mode are merged together, so a terrain segment ends where either of them
        // changes. The result is {ends, kinds, modes}.
        int[][] terrain = merge(new int[][] { course[0], course[1] });
        terrainEnds = terrain[0];
        terrainKinds = terrain[1];
        terrainModes = terrain[2];

        // There is one bend action per course cell, and 0, straight, is the default.
        int[] actions = new int[course[0].length];
        // Besides the actions, this fills checkpoints, so it must run before the level is used.
        buildBends(actions);
        int[][] bends = merge(new int[][] { actions });
        bendEnds = bends[0];
        bendActions = bends[1];
    }

    /** End distance in metres of bend segment {@code segment}. */
    public int bendEnd(int segment)
    {
        return bendEnds[clamp(segment, bendEnds.length)];
    }

    /** Bend action 0..10 of bend segment {@code segment}; 7..10 are lane-event bends. */
    public int actionOf(int segment)
    {
        return bendActions[clamp(segment, bendActions.length)];
    }

    /** End distance in metres of terrain segment {@code segment}. */
    public int terrainEnd(int segment)
    {
        return terrainEnds[clamp(segment, terrainEnds.length)];
    }

    /** Terrain kind 0..6 of terrain segment {@code segment}. */
    public int terrainAt(int segment)
    {
        return terrainKinds[clamp(segment, terrainKinds.length)];
    }

    /** Road mode of terrain segment {@code segment}: 0 open road, 1 town, 2 feed zone, 3 high mountain. */
    public int modeOf(int segment)
    {
        return terrainModes[clamp(segment, terrainModes.length)];
    }

    private static int clamp(int segment, int count)
    {
        if (segment < 0)
        {
            return 0;
        }
        // merge always makes at least one segment, so count - 1 is a valid index.
        return segment < count ? segment : count - 1;
    }

    /**
     * Joins runs of equal cells into segments. Returns {ends, values of row 0, values of row 1...};
     * the last end is Integer.MAX_VALUE.
     */
    private static int[][] merge(int[][] rows)
    {
        // With no cells, the result is one segment that ends at Integer.MAX_VALUE and holds zeros.
        int cells = rows[0].length;
        int count = 1;
        for (int i = 1; i < cells; i++)
        {
            if (differs(rows, i))
            {
                count++;
            }
        }
        int[][] result = new int[rows.length + 1][count];
        int segment = 0;
        for (int i = 0; i < cells; i++)
        {
            if (i > 0 && differs(rows, i))
            {
                // A segment ends where the first differing cell starts. If cells 0..2 are equal
                // and cell 3 differs, the first end is 3 * CELL.
                result[0][segment] = i * UnitTable.CELL;
                segment++;
            }
            for (int r = 0; r < rows.length; r++)
            {
                result[r + 1][segment] = rows[r][i];
            }
        }
        // The last real end is replaced, so the cursor loops never run past the end.
        result[0][count - 1] = Integer.MAX_VALUE;
        return result;
    }

    private static boolean differs(int[][] rows, int cell)
    {
        for (int r = 0; r < rows.length; r++)
        {
            if (rows[r][cell] != rows[r][cell - 1])
            {
                return true;
            }
        }
        return false;
    }

    /** Lays random bends over the stage, then the lane-event checkpoints and their bends. */
    private void buildBends(int[] actions)
    {
        int length = UnitTable.stageLengths[stageIndex];
        // The seed depends only on the stage, so a stage gets the same course every time.
        int seed = 104729 * (stageIndex + 1);

        // Straight start, then runs of 150..400 m; the run-out stays straight.
        for (int pos = 400; pos < length; )
        {
            seed = UnitTable.nextSeed(seed);
            int roll = UnitTable.draw(seed, 20);
            seed = UnitTable.nextSeed(seed);
            int run = 150 + 50 * UnitTable.draw(seed, 6);
            // Half straight, gentle bends (1 right, 4 left) more often than sharp ones.
            int action;
            // Rolls 0..7 and 18 or more give straight road.
            if (roll < 8) action = 0;
            else if (roll < 11) action = 1;
            else if (roll < 14) action = 4;
            else if (roll == 14) action = 2;
            else if (roll == 15) action = 5;
            else if (roll == 16) action = 3;
            else if (roll == 17) action = 6;
            else action = 0;
            // The last run is cut at the stage length, so the run-out keeps action 0.
            UnitTable.fill(actions, pos, Math.min(pos + run, length), action);
            pos += run;
        }

        checkpoints = new Vector();
        seed = UnitTable.nextSeed(seed);
        int threshold = 300 + 50 * UnitTable.draw(seed, 8);
        // The checkpoint's bend, 300 to 550 m after it, plus 50 m, must end at least 200 m before
        // the finish. On a 5000 m stage, thresholds up to 4200 are allowed.
        while (threshold + EVENT_LEAD + EVENT_BEND + 50 <= length - 200)
        {
            if (isFree(threshold))
            {
                seed = UnitTable.nextSeed(seed);
                int code = 7 + UnitTable.draw(seed, 4);
                checkpoints.addElement(new Animation(threshold, code));
                // The event bend overwrites the random action in its cells, and it must do so
                // before the merge in the constructor.
                UnitTable.fill(actions, threshold + EVENT_LEAD, threshold + EVENT_LEAD + EVENT_BEND, code);
                seed = UnitTable.nextSeed(seed);
                threshold += 1300 + 50 * UnitTable.draw(seed, 12);
            }
            else
            {
                // A refused threshold is retried 100 m further on, without drawing from the seed.
                threshold += 100;
            }
        }
    }

    /**
     * Whether a checkpoint at {@code threshold} can fire on time: the canvas only fires it while no
     * sprint, climb or feed-zone warning is active (those arm 2000, 2000 and 500 m ahead).
     */
    private boolean isFree(int threshold)
    {
        int[] sprints = UnitTable.sprintTable[stageIndex];
        for (int k = 0; k < sprints[0]; k++)
        {
            // Sprint positions are in hundreds of metres. A threshold from 2100 m before a point
            // to 50 m after it is refused.
            if (inWindow(threshold, sprints[k + 1] * 100, 2100))
            {
                return false;
            }
        }
        int[] climbs = UnitTable.climbTable[stageIndex];
        for (int k = 0; k < climbs[0]; k++)
        {
            // Climb entries come in pairs, and the first of each pair is the position.
            if (inWindow(threshold, climbs[2 * k + 1] * 100, 2100))
            {
                return false;
            }
        }
        return !inWindow(threshold, UnitTable.feedZoneStart[stageIndex] * 100, 600);
    }

    private static boolean inWindow(int threshold, int point, int before)
    {
        return threshold > point - before && threshold < point + 50;
    }
}
