package unnamed;

/**
 * A lane-event checkpoint of a {@link Level}. The canvas fires it once the player's rider has
 * passed {@link #threshold} and then uses {@code start - 7} as the lane-event phase 0..3.
 */
public class Animation
{
    /** Distance in metres past which the event fires. */
    public int threshold;

    /**
     * Event code 7..10. It equals the bend action of the road segment where the event is
     * resolved: 7 and 8 ask for the left lanes, 9 and 10 for the right lanes.
     */
    public int start;

    /**
     * Takes a threshold in metres and an event code 7..10, as Level.buildBends writes them.
     */
    public Animation(int threshold, int start)
    {
        this.threshold = threshold;
        this.start = start;
    }
}
