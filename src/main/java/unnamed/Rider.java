package unnamed;

/**
 * One of the 20 riders of a race.
 * <p>
 * Speed model: a rider aims at its cruising speed, {@code targetSpeed + energy / 25} capped at
 * the terrain's UnitTable.maxSpeed (3 less when exhausted). {@link #tick()} runs once per race tick: it lets the current speed rise
 * toward the cruising speed at a rate set by the slope (fast downhill, slowly uphill), lets it
 * fall by 1 when above, moves the rider by speed / 6 metres and animates the pedalling. The
 * canvas nudges {@link #targetSpeed} toward {@link #zoneSpeeds} for the current terrain, adds
 * the player's pedalling to {@link #energy}, and calls {@link #accelerate()}, {@link #coast()}
 * and {@link #slowDown()} to shape the speed further. At 40 km/h a rider covers about 6.7 m per
 * tick, so a 5 km stage takes about a minute at 75 ms per tick.
 */
public class Rider
{
    /**
     * Frames of the riding animation used on each terrain kind: the seated cycle (4 frames,
     * sheet columns 0..3) on flat roads, the standing cycle (3 frames, columns 4..6) on climbs,
     * and on descents the tuck, which runs through columns 0..3 and holds the last one.
     */
    public static final int[] frameCounts = { 4, 4, 3, 3, 4, 4, 4 };

    /** Display name. */
    public String name;

    /** Speciality: 0 climber, 1 rouleur, 2 sprinter (row of UnitTable.baseStats). */
    public int riderType;

    /** Frame of the jersey sheet: column badgeFrame % 10 + 1, row badgeFrame / 10. */
    public int badgeFrame;

    /** Natural speed per terrain kind 0..6; the target speed is nudged toward it. */
    public int[] zoneSpeeds;

    /** Speed the rider holds without energy; the canvas moves it within the terrain limits. */
    public int targetSpeed;

    /** Added to the next accelerate() call's rise of 1 (a negative step slows it); used once. */
    public int speedStep;

    /**
     * Boost energy; every 25 adds 1 to the cruising speed. Up to 100 (a full gauge, kept by
     * tick()); penalties and idling can make it negative.
     */
    public int energy;

    /** Stamina 0..100: lost by fatigue(), regained by recover(). */
    public int stamina;

    /** How far the speed is above the target speed: 0 (none) to 3. */
    public int effort;

    /** Set when stamina runs out; cleared once it is back to 40. */
    public boolean exhausted;

    /** Metres from the start line; negative on the starting grid. */
    public long distance;

    /** Distance at the last fatigue or recovery step. */
    public long lastUpdateDistance;

    /** Race time in seconds; frozen once the rider has finished. */
    public long elapsedTime;

    /** Crossed the finish line. */
    public boolean finished;

    /** Position in the race, 1 = first. */
    public int rank;

    /** Green (points) jersey points won in this stage. */
    public int greenPoints;

    /** Mountain jersey points won in this stage. */
    public int mountainPoints;

    /** Lane on the road, 0 = leftmost. */
    public int lane;

    /** Road row (slot) the rider is drawn on; 0 is the row nearest to the player. */
    public int row;

    /** x position inside its row; -1 until placed. */
    public int xPos;

    /** Depth band: 0..6 visible, -1 just behind the player, -2 out of sight. */
    public int sizeLevel;

    /** Distance ahead of the player's rider, in metres. */
    public int offset;

    /**
     * Riding posture: -1 stopped (not ticked), 0 seated, 1 standing (climbs, attacks; the sprite
     * uses the standing frames), 2 tucked (descents).
     */
    public int ridingPosture;

    /** Computer rider attack in progress. */
    public boolean attacking;

    /** Computer rider easing off. */
    public boolean easingOff;

    /** Capped behind a slower rider and looking for another lane. */
    public boolean boxedIn;

    /** Riding in the slipstream of a rider ahead in the same lane. */
    public boolean drafting;

    /** Place in its starting row (0..4); offsets the pedalling phase. */
    public int startPos;

    /** Race ticks since the start. */
    public int ticks;

    /** Slipstream gain added to the distance step this tick: 1 while drafting, otherwise 0. */
    public int bonus;

    /** The stage being raced. */
    public Level level;

    /** Next lane-event checkpoint of the level (the player's rider only). */
    public int checkpoint;

    /** Current terrain segment of the level; the canvas moves it forward. */
    public int terrainSegment;

    private static final int STOPPED = -1;
    private static final int SEATED = 0;
    private static final int STANDING = 1;
    private static final int TUCKED = 2;

    /** First sprite column of the standing cycle. */
    private static final int STANDING_FRAME = 4;

    /** Highest speed. */
    private static final int SPEED_MAX = 127;

    /** Speed units per metre of distance covered in one tick. */
    private static final int DISTANCE_DIVISOR = 6;

    /** Speed units of pedalling per animation frame. */
    private static final int CADENCE = 60;

    /** Per terrain kind: every this many ticks the speed rises by RISE_STEP toward the cruising speed. */
    private static final int[] RISE_PERIOD = { 2, 3, 4, 5, 1, 1, 1 };

    private static final int[] RISE_STEP = { 1, 1, 1, 1, 1, 2, 2 };

    /** How far below the cruising speed coast() lets the speed drop. */
    private static final int COAST_GAP = 4;

    /** Cruising speed lost while exhausted. */
    private static final int EXHAUSTED_PENALTY = 3;

    /** Most energy a rider can hold: a full gauge. */
    private static final int ENERGY_MAX = 100;

    /** Current speed. */
    private int velocity;

    /** Distance step not yet covered, in sixths of a metre. */
    private int travel;

    /** Column of the rider sprite sheet. */
    private int frame;

    /** Pedalling accumulated toward the next animation frame. */
    private int cadence;

    /** Rider {@code index} (0..19) of UnitTable. */
    public Rider(int index)
    {
        name = UnitTable.riderNames[index];
        riderType = UnitTable.riderTypes[index];
        badgeFrame = index;
        // The speeds are copied, so the canvas can change zoneSpeeds without touching
        // UnitTable.baseStats.
        zoneSpeeds = new int[UnitTable.baseStats[riderType].length];
        for (int kind = 0; kind < zoneSpeeds.length; kind++)
        {
            zoneSpeeds[kind] = UnitTable.baseStats[riderType][kind];
        }
        // The rider starts at its flat-road speed.
        targetSpeed = zoneSpeeds[0];
        stamina = 100;
        rank = index + 1;
        xPos = -1;
        startPos = index % 5;
        // The rider stays stopped, and is not ticked, until start().
        ridingPosture = STOPPED;
    }

    /** Current speed. */
    public int speed()
    {
        return velocity;
    }

    /** Current column of the rider sprite sheet. */
    public int getFrame()
    {
        return frame;
    }

    /** Puts the rider on the starting line, at rest but ready to ride. */
    public void start()
    {
        velocity = 0;
        travel = 0;
        cadence = 0;
        // startPos staggers the pedalling, so riders in one row do not move in step.
        frame = startPos % frameCounts[0];
        ridingPosture = SEATED;
        ticks = 0;
        speedStep = 0;
        bonus = 0;
        checkpoint = 0;
        elapsedTime = 0L;
        finished = false;
        attacking = false;
        easingOff = false;
        boxedIn = false;
        drafting = false;
    }

    /** One race tick: energy capped, speed toward the cruising speed, move, animate. */
    public void tick()
    {
        ticks++;
        // Energy is capped only here. Between ticks, accelerate() can see more than 100.
        if (energy > ENERGY_MAX)
        {
            energy = ENERGY_MAX;
        }
        int kind = terrain();
        int cruise = cruisingSpeed();
        if (velocity < cruise)
        {
            // Kind 3 rises by 1 every 5 ticks, while kinds 5 and 6 rise by 2 every tick.
            if (ticks % RISE_PERIOD[kind] == 0)
            {
                // The rise stops at the cruising speed and never goes past it.
                velocity = Math.min(cruise, velocity + RISE_STEP[kind]);
            }
        }
        else if (velocity > cruise)
        {
            // Above the cruising speed, the speed falls by 1 per tick on every terrain.
            velocity--;
        }

        // The slipstream gain only counts while moving, so a stopped rider does not creep.
        bonus = (drafting && velocity > 0) ? 1 : 0;
        travel += velocity + bonus;
        // The remainder carries over. At speed 40 a rider covers 6 m with 4 sixths left over, so
        // 20 m every 3 ticks.
        distance += travel / DISTANCE_DIVISOR;
        travel %= DISTANCE_DIVISOR;

        animate(kind);
    }

    /** Pushes the speed up toward the cruising speed; also gets a stopped rider going again. */
    public void accelerate()
    {
        if (ridingPosture == STOPPED)
        {
            ridingPosture = SEATED;
        }
        int cruise = cruisingSpeed();
        if (velocity < cruise)
        {
            // The result is capped at the cruising speed. A negative speedStep can lower the speed
            // instead of raising it.
            velocity = Math.min(cruise, velocity + 1 + speedStep);
        }
        // The step is cleared even when it was not used because the speed was already at the
        // cruising speed.
        speedStep = 0;
    }

    /** Stops pushing: the speed drops by 1, down to COAST_GAP below the cruising speed. */
    public void coast()
    {
        // With a cruising speed of 30, coasting goes down to 26 and no lower. A speed already at
        // or below 26 is left as it is.
        if (velocity > 0 && velocity > cruisingSpeed() - COAST_GAP)
        {
            velocity--;
        }
    }

    /** Brakes by 1. */
    public void slowDown()
    {
        if (velocity > 0)
        {
            velocity--;
        }
    }

    /** Stops the rider; the canvas no longer ticks it. */
    public void stopRider()
    {
        velocity = 0;
        travel = 0;
        frame = 0;
        ridingPosture = STOPPED;
    }

    /** More than half the stamina left. */
    public boolean isFresh()
    {
        return stamina > 50;
    }

    /** A fifth of the stamina or less left. */
    public boolean isTired()
    {
        return stamina <= 20;
    }

    /**
     * Stamina loss for the last kilometre ridden at the current effort: 5 per effort level, 3 more
     * on a mountain stage, halved in a slipstream.
     */
    public void fatigue(int stage)
    {
        int loss = 5 * effort;
        // Mode 3 is the high-mountain mode. Stage numbers outside the table get no extra loss.
        if (stage >= 0 && stage < UnitTable.stageMode.length && UnitTable.stageMode[stage] == 3)
        {
            loss += 3;
        }
        if (drafting)
        {
            // The halving comes after the mountain extra and rounds down. At effort 2 on a
            // mountain stage, 13 becomes 6.
            loss /= 2;
        }
        stamina -= loss;
        if (stamina <= 0)
        {
            stamina = 0;
            // The rider becomes exhausted at 0, but recover() clears the flag only at 40. In
            // between, the rider stays exhausted.
            exhausted = true;
        }
    }

    /** Stamina regained over the last kilometre ridden easy. */
    public void recover()
    {
        stamina += 12;
        if (stamina > 100)
        {
            stamina = 100;
        }
        if (stamina >= 40)
        {
            exhausted = false;
        }
    }

    /** Target speed plus the energy boost, at most the terrain's maxSpeed, at least 0. */
    private int cruisingSpeed()
    {
        // Integer division rounds toward zero. Energy 60 adds 2, energy -24..-1 adds nothing, and
        // -25 takes 1 away.
        int cruise = targetSpeed + energy / 25;
        int limit = Math.min(SPEED_MAX, UnitTable.maxSpeed[terrain()]);
        if (cruise > limit)
        {
            cruise = limit;
        }
        // The penalty is applied after the cap, so an exhausted rider tops out 3 below the
        // terrain's limit.
        if (exhausted)
        {
            cruise -= EXHAUSTED_PENALTY;
        }
        return cruise < 0 ? 0 : cruise;
    }

    /** Terrain kind under the rider, 0..6. */
    private int terrain()
    {
        if (level == null)
        {
            return 0;
        }
        int kind = level.terrainAt(terrainSegment);
        // A kind outside 0..6 is read as flat, so it stays a valid index for the per-terrain
        // tables.
        return (kind < 0 || kind >= frameCounts.length) ? 0 : kind;
    }

    /** Picks the posture for the terrain and advances the sprite frame with the pedalling. */
    private void animate(int kind)
    {
        int posture = SEATED;
        // Kinds 5 and 6 tuck, and kinds 2 and 3 stand, as does an attack on any other kind.
        if (kind >= 5)
        {
            posture = TUCKED;
        }
        else if (kind == 2 || kind == 3 || attacking)
        {
            posture = STANDING;
        }

        // A change of posture restarts the cadence and jumps to the first frame of the new cycle,
        // keeping the startPos phase.
        if (posture != ridingPosture)
        {
            ridingPosture = posture;
            cadence = 0;
            frame = posture == STANDING ? STANDING_FRAME + startPos % frameCounts[3]
                    : (posture == SEATED ? startPos % frameCounts[0] : 0);
        }
        else if (posture == TUCKED)
        {
            // Freewheels into the tuck and holds it.
            if (frame < frameCounts[kind] - 1 && ticks % 3 == 0)
            {
                frame++;
            }
        }
        else
        {
            // At speed 30 the frame advances every other tick. Above 60, the loop advances it more
            // than once in one tick.
            cadence += velocity;
            while (cadence >= CADENCE)
            {
                cadence -= CADENCE;
                if (posture == STANDING)
                {
                    // The standing cycle wraps within columns 4..6.
                    frame = STANDING_FRAME + (frame - STANDING_FRAME + 1) % frameCounts[3];
                }
                else
                {
                    frame = (frame + 1) % frameCounts[0];
                }
            }
        }
    }
}
