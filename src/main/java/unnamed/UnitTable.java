package unnamed;

/**
 * Static game data: font indices, the 20 riders, the 21 stages, the points tables and the
 * per-terrain speed, effort and energy tables.
 * <p>
 * Terrain kinds, the index of every per-kind table (all have 7 entries): 0 flat, 1 false flat,
 * 2 climb, 3 steep climb, 4 slight descent, 5 descent, 6 steep descent.
 * <p>
 * Stage modes, {@link #stageMode} (0..3): 0 time trial, 1 flat, 2 hilly, 3 mountain.
 * <p>
 * Speeds are in km/h-like units (the HUD prints them before "km/h"); distances are in metres.
 */
public class UnitTable
{
    //////////////////////////////////////////////////////////////////////////
    // Fonts: indices into TDFMidlet.font[], which needs 4 entries
    //////////////////////////////////////////////////////////////////////////

    /** Body text: soft keys, lists, HUD, scrolling text, road banners. Initial canvas font. */
    public static final int defaultFont = 0;

    /** Menu entries. */
    public static final int menuFont = 1;

    /** Titles and headings. */
    public static final int fontTitle = 2;

    /** Emphasised second line of a message, and the loading-screen text. */
    public static final int fontSecondary = 3;

    //////////////////////////////////////////////////////////////////////////
    // Riders (20)
    //////////////////////////////////////////////////////////////////////////

    /** Rider names, by rider index. */
    public static final String[] riderNames = {
        "Marc Dubreuil", "Hugo Lemaire", "Paul Verdier", "Diego Olmedo", "Iker Montano",
        "Luca Bellandi", "Marco Salvetti", "Pieter Claessens", "Stijn Verhelst", "Joris Wijnands",
        "Lars Hofmeier", "Felix Brandauer", "Reto Zumbrunn", "Kevin Hartley", "Sean Mulcahy",
        "Erik Lindqvist", "Anders Holm", "Tyler Brennan", "Mateo Quiroga", "Yuri Sokolov"
    };

    /**
     * Frame of the flag strip (miniflag.png) per rider. Frames: 0 France, 1 Spain, 2 Italy,
     * 3 Belgium, 4 Netherlands, 5 Germany, 6 Switzerland, 7 Great Britain, 8 Ireland, 9 Sweden,
     * 10 Denmark, 11 USA, 12 Colombia, 13 Russia.
     */
    public static final int[] flagFrame = {
        0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 5, 5, 6, 7, 8, 9, 10, 11, 12, 13
    };

    /**
     * Speciality per rider, also its row of {@link #baseStats}:
     * 0 climber, 1 rouleur, 2 sprinter. The rider screen prints labels[76 + type].
     */
    public static final int[] riderTypes = {
        1, 0, 2, 0, 1, 2, 0, 2, 1, 1, 1, 2, 0, 1, 2, 0, 1, 0, 0, 2
    };

    /**
     * Natural speed per speciality and terrain kind; each Rider copies its row into zoneSpeeds.
     * Rows: climber, rouleur, sprinter.
     */
    public static final int[][] baseStats = {
        { 38, 32, 25, 20, 44, 54, 60 },
        { 40, 32, 24, 18, 46, 56, 62 },
        { 41, 31, 22, 16, 46, 56, 61 }
    };

    //////////////////////////////////////////////////////////////////////////
    // Stages (21)
    //////////////////////////////////////////////////////////////////////////

    /** Finish distance of each stage in metres; the finish banner is placed there too. */
    public static final int[] stageLengths = {
        3000, 7000, 7500, 6500, 8000, 4000, 6000, 6500, 6000, 7000, 6500,
        7500, 5500, 6000, 6500, 7000, 5500, 5000, 6000, 4500, 6000
    };

    /**
     * Stage mode 0..3 (time trial, flat, hilly, mountain). It also picks the row of the profile
     * picture, the computer riders' bonus, the palette of the road bands and the bonusTable row.
     */
    public static final int[] stageMode = {
        0, 1, 1, 2, 1, 0, 2, 3, 3, 1, 2,
        1, 3, 3, 2, 1, 3, 3, 2, 0, 1
    };

    /**
     * Start of the feed zone in units of 100 m. The feed-zone warning arms
     * 500 m before it. 999 means no feed zone (time trials).
     */
    public static final int[] feedZoneStart = {
        999, 40, 45, 34, 62, 999, 30, 41, 41, 42, 33,
        47, 37, 34, 36, 40, 29, 25, 29, 999, 30
    };

    /** Intermediate sprints per stage: [0] = count, then each position in units of 100 m. */
    public static final int[][] sprintTable = {
        { 0 }, { 2, 25, 50 }, { 2, 25, 55 }, { 1, 30 }, { 2, 30, 55 }, { 0 }, { 1, 25 },
        { 0 }, { 0 }, { 2, 25, 50 }, { 1, 28 }, { 2, 28, 55 }, { 0 }, { 0 },
        { 1, 30 }, { 2, 22, 48 }, { 0 }, { 0 }, { 1, 25 }, { 0 }, { 2, 20, 40 }
    };

    /**
     * Categorised climbs per stage: [0] = count, then pairs (summit position in units of 100 m,
     * category 1..4, 1 the hardest). A summit at the stage length is a summit finish.
     */
    public static final int[][] climbTable = {
        { 0 }, { 1, 35, 4 }, { 1, 40, 4 }, { 2, 20, 3, 52, 3 }, { 1, 42, 4 }, { 1, 25, 4 },
        { 2, 17, 3, 48, 2 }, { 2, 30, 2, 65, 1 }, { 2, 28, 1, 60, 2 }, { 1, 38, 4 },
        { 2, 18, 3, 50, 3 }, { 1, 42, 4 }, { 2, 25, 1, 52, 3 }, { 2, 25, 2, 60, 1 },
        { 2, 20, 3, 55, 2 }, { 1, 35, 4 }, { 2, 20, 2, 55, 1 }, { 2, 18, 3, 50, 1 },
        { 2, 15, 3, 45, 2 }, { 1, 30, 3 }, { 0 }
    };

    /** Route shown on the stage screen. */
    public static final String[] routeNames = {
        "Prologue Brest", "Brest - Vannes", "Vannes - Angers", "Angers - Limoges",
        "Limoges - Bordeaux", "Time trial Bordeaux", "Bordeaux - Pau", "Pau - Bagneres",
        "Bagneres - Superbagneres", "Luchon - Carcassonne", "Carcassonne - Rodez",
        "Rodez - Avignon", "Avignon - Gap", "Gap - Les Deux Alpes", "Oisans - Grenoble",
        "Grenoble - Macon", "Annecy - Morzine", "Morzine - Avoriaz", "Evian - Besancon",
        "Time trial Dijon", "Melun - Paris"
    };

    /** One-line tip shown while a stage loads. */
    public static final String[] loadingTexts = {
        "Press 5 to pedal", "Pedal to fill your energy", "Left and right change lane",
        "Follow the arrows in bends", "Draft behind other riders", "Time trial: ride alone",
        "Sprints give green points", "Summits give climber points",
        "High mountains: keys 1 and 3", "Take the feed zone on the right", "Rest on the descents",
        "Keep pedalling or slow down", "Watch your stamina on climbs",
        "Easy riding restores stamina", "Ride near the front", "Every second counts",
        "Attack on the last climb", "The summit is the finish", "Hills suit the rouleurs",
        "Time trial: pace yourself", "Last stage: sprint to Paris"
    };

    /**
     * Stage profile for the race HUD: [stage][0] = width in pixels, [1] = highest column,
     * [2 + column] = height in pixels of each column. Built from the stage course below.
     */
    public static final int[][] levelProfile;

    //////////////////////////////////////////////////////////////////////////
    // Points
    //////////////////////////////////////////////////////////////////////////

    /** Stage-finish green points per stage mode: [0] = paid places, then points per place. */
    public static final int[][] bonusTable = {
        { 5, 10, 8, 6, 4, 2 },
        { 8, 25, 20, 16, 13, 11, 9, 7, 5 },
        { 6, 20, 16, 12, 9, 6, 3 },
        { 5, 12, 9, 6, 4, 2 }
    };

    /** Green points per place at an intermediate sprint. */
    public static final int[] sprintBonus = { 6, 4, 2 };

    /** Mountain points per climb category 1..4 (row category - 1): [0] = paid places, then points. */
    public static final int[][] mountainTable = {
        { 6, 15, 12, 10, 8, 6, 4 },
        { 4, 8, 6, 4, 2 },
        { 3, 4, 2, 1 },
        { 2, 2, 1 }
    };

    //////////////////////////////////////////////////////////////////////////
    // Road bends (by bend action 0..10)
    //////////////////////////////////////////////////////////////////////////

    /**
     * Sideways drift of the road per band for each bend action; positive bends right. 0 straight,
     * 1..3 right, 4..6 left, 7..10 the lane-event bends (7, 8 left; 9, 10 right).
     */
    public static final int[] directions = { 0, 12, 24, 36, -12, -24, -36, -24, -36, 24, 36 };

    //////////////////////////////////////////////////////////////////////////
    // Terrain tables (by terrain kind 0..6)
    //////////////////////////////////////////////////////////////////////////

    /** Road drawing category (row of the canvas depthSizeTable): 0 descent, 1 flat, 2 climb. */
    public static final int[] categories = { 1, 1, 2, 2, 0, 0, 0 };

    /** Slope in percent shown on the HUD. */
    public static final int[] slopePercents = { 0, 3, 6, 9, -3, -6, -9 };

    /** Full scale of the speed gauge. */
    public static final int[] speedScales = { 52, 42, 34, 28, 58, 68, 74 };

    /** Speed above the rider's target speed that raises the effort from 1 to 2. */
    public static final int[] effortMargin = { 2, 2, 2, 1, 3, 3, 3 };

    /** Further speed above effortMargin that raises the effort to 3. */
    public static final int[] hardEffortMargin = { 2, 2, 1, 1, 3, 3, 3 };

    /** Highest cruising speed (target speed plus energy / 25) on the terrain. */
    public static final int[] maxSpeed = { 45, 36, 29, 24, 50, 60, 66 };

    /** Lowest speed a target-speed decrease may leave. */
    public static final int[] minSpeed = { 30, 22, 14, 10, 34, 40, 44 };

    /** Energy the player's rider loses per race tick while it has some. */
    public static final int[] energyDrain = { 1, 1, 2, 2, 1, 1, 1 };

    //////////////////////////////////////////////////////////////////////////
    // Course builder (package only; used by Level and for levelProfile)
    //////////////////////////////////////////////////////////////////////////

    /** Length in metres of one course cell. */
    static final int CELL = 50;

    /** Metres of road built past the finish line for the run-out. */
    static final int RUN_OUT = 2500;

    /** Climb length in metres per category 1..4. */
    private static final int[] CLIMB_LENGTHS = { 1500, 1100, 800, 500 };

    /** Descent length in metres after a summit, per category 1..4. */
    private static final int[] DESCENT_LENGTHS = { 1100, 800, 600, 400 };

    /** Width in pixels of the HUD profile. */
    private static final int PROFILE_WIDTH = 120;

    /** Highest column of the HUD profile in pixels. */
    private static final int PROFILE_HEIGHT = 32;

    /**
     * Built once when the class loads. It must stay below every table it reads, because static
     * array initialisers run in textual order and the tables would still be null above it.
     */
    static
    {
        levelProfile = new int[stageLengths.length][];
        for (int stage = 0; stage < stageLengths.length; stage++)
        {
            levelProfile[stage] = buildProfile(stage);
        }
    }

    /** Next value of the deterministic generator used to build courses. */
    static int nextSeed(int seed)
    {
        // A linear congruential step with ordinary int wrap-around. The same seed always gives the
        // same sequence, so Level and levelProfile build identical courses.
        return seed * 1103515245 + 12345;
    }

    /** A draw 0..range-1 from a seed returned by nextSeed. */
    static int draw(int seed, int range)
    {
        // The draw takes bits 16..30, so it is 0..32767 before the modulo and never negative. A
        // range of 0 throws ArithmeticException.
        return ((seed >>> 16) & 0x7fff) % range;
    }

    /**
     * The course of a stage as 50 m cells from distance 0 to the end of the run-out:
     * {terrain kinds, road modes}. Road modes: 0 open road, 1 town, 2 feed zone, 3 high mountain.
     * Everything before distance 0 belongs to the first cell.
     */
    static int[][] course(int stage)
    {
        int length = stageLengths[stage];
        // The cell count includes the run-out. For example, a length of 3000 gives (3000 + 2500) /
        // 50 = 110 cells.
        int cells = (length + RUN_OUT) / CELL;
        int[] kinds = new int[cells];
        int[] modes = new int[cells];
        // Each stage has its own fixed seed (stage 0 gives 7919), so a stage's course never
        // changes between runs.
        int seed = 7919 * (stage + 1);

        // Gentle undulation on the open road; climbs, feed zone and towns override it.
        for (int from = 600; from + 300 <= length - 500; from += 400)
        {
            seed = nextSeed(seed);
            int roll = draw(seed, 10);
            int kind = 0;
            // On hilly stages a roll of 0..1 gives false flat, 2..3 slight descent, 4 climb and
            // the rest flat. Other stages give 20 % false flat, 10 % slight descent and 70 % flat.
            if (stageMode[stage] == 2)
            {
                if (roll < 2) kind = 1;
                else if (roll < 4) kind = 4;
                else if (roll == 4) kind = 2;
            }
            else if (roll < 2)
            {
                kind = 1;
            }
            else if (roll == 2)
            {
                kind = 4;
            }
            fill(kinds, from, from + 300, kind);
        }

        // Categorised climbs, each followed by its descent unless it is a summit finish.
        for (int k = 0; k < climbTable[stage][0]; k++)
        {
            // The summit is converted to metres, so 35 gives 3500 m. The climb starts
            // CLIMB_LENGTHS earlier and may start before 0, which fill() folds into cell 0.
            int summit = climbTable[stage][2 * k + 1] * 100;
            int category = climbTable[stage][2 * k + 2];
            int up = CLIMB_LENGTHS[category - 1];
            int down = DESCENT_LENGTHS[category - 1];
            for (int pos = summit - up; pos < summit; pos += CELL)
            {
                // This is the percentage of the climb already behind, 0..99. For a category 1
                // climb of 1500 m, part reaches 40 at 600 m in.
                int part = (pos - (summit - up)) * 100 / up;
                int kind;
                int mode = 0;
                if (category == 1)
                {
                    // In category 1, the last 60 % is steep climb and high mountain. In category
                    // 2, the climb turns steep at 50 % but the high-mountain mode starts only at
                    // 60 %.
                    kind = part < 40 ? 2 : 3;
                    if (part >= 40) mode = 3;
                }
                else if (category == 2)
                {
                    kind = part < 50 ? 2 : 3;
                    if (part >= 60) mode = 3;
                }
                else
                {
                    // Categories 3 and 4 open with false flat (the first 30 % or 50 %) and stay
                    // open road.
                    kind = part < (category == 3 ? 30 : 50) ? 1 : 2;
                }
                fill(kinds, pos, pos + CELL, kind);
                // Mode 0 is written here too, so a later climb that overlaps an earlier one
                // replaces its high-mountain cells.
                fill(modes, pos, pos + CELL, mode);
            }
            // The descent stops at the finish, so a summit finish gets none and a late descent is
            // cut short.
            for (int pos = summit; pos < summit + down && pos < length; pos += CELL)
            {
                int part = (pos - summit) * 100 / down;
                int kind;
                if (category <= 2)
                {
                    // The first and last 30 % are descent and the middle is steep descent. For
                    // 1100 m, the steep part runs from 330 m to 770 m.
                    kind = (part < 30 || part >= 70) ? 5 : 6;
                }
                else
                {
                    kind = part < 60 ? 5 : 4;
                }
                fill(kinds, pos, pos + CELL, kind);
            }
        }

        // Feed zone: flat, on the right-hand lanes.
        int feed = feedZoneStart[stage] * 100;
        // A start of 999 means 99900 m, which is never below a stage length, so time trials get no
        // feed zone. The feed zone is applied after the climbs, so it overrides them in both kind
        // and mode.
        if (feed < length)
        {
            fill(kinds, feed, feed + 500, 0);
            fill(modes, feed, feed + 500, 2);
        }

        // Towns at the start, around each sprint and before the finish (not over other modes).
        town(modes, 0, 400);
        for (int k = 0; k < sprintTable[stage][0]; k++)
        {
            // The town runs from 300 m before each sprint to 100 m after it.
            town(modes, sprintTable[stage][k + 1] * 100 - 300, sprintTable[stage][k + 1] * 100 + 100);
        }
        town(modes, length - 500, length);

        // Flat start straight, and a flat run-out in town past the finish.
        fill(kinds, 0, 400, 0);
        fill(kinds, length, cells * CELL, 0);
        fill(modes, length, cells * CELL, 1);

        return new int[][] { kinds, modes };
    }

    /** Sets the cells covering [from, to) metres. */
    static void fill(int[] cells, int from, int to, int value)
    {
        // Negative distances clamp to cell 0, and distances past the run-out are dropped. Any cell
        // that starts before `to` is set, so a partly covered cell counts as covered.
        for (int i = Math.max(0, from / CELL); i < cells.length && i * CELL < to; i++)
        {
            cells[i] = value;
        }
    }

    /** Marks the open-road cells of [from, to) metres as town. */
    private static void town(int[] modes, int from, int to)
    {
        for (int i = Math.max(0, from / CELL); i < modes.length && i * CELL < to; i++)
        {
            // Only open road becomes town, so feed-zone and high-mountain cells keep their mode.
            if (modes[i] == 0)
            {
                modes[i] = 1;
            }
        }
    }

    /** HUD profile of a stage, following the altitude of its course up to the finish. */
    private static int[] buildProfile(int stage)
    {
        int[] kinds = course(stage)[0];
        // Only cells up to the finish are used; the run-out is left out of the profile.
        int cells = stageLengths[stage] / CELL;
        // Altitude in half metres at the start of each cell: a cell of 50 m at p % climbs p / 2 m.
        int[] altitude = new int[cells + 1];
        // The lowest point starts at the start altitude 0 and becomes each column's base, so
        // descents below the start still draw at least 3 pixels.
        int lowest = 0;
        for (int i = 0; i < cells; i++)
        {
            altitude[i + 1] = altitude[i] + slopePercents[kinds[i]];
            if (altitude[i + 1] < lowest)
            {
                lowest = altitude[i + 1];
            }
        }
        int[] profile = new int[2 + PROFILE_WIDTH];
        profile[0] = PROFILE_WIDTH;
        for (int column = 0; column < PROFILE_WIDTH; column++)
        {
            // One pixel per 6 m of climbing, on a 3-pixel base.
            int height = 3 + (altitude[(2 * column + 1) * cells / (2 * PROFILE_WIDTH)] - lowest) / 12;
            if (height > PROFILE_HEIGHT)
            {
                height = PROFILE_HEIGHT;
            }
            profile[2 + column] = height;
            // profile[1] starts at 0 from the new array and ends as the tallest column, at most
            // 32.
            if (height > profile[1])
            {
                profile[1] = height;
            }
        }
        return profile;
    }
}
