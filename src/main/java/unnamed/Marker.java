package unnamed;

/**
 * A roadside effect (banner, tree, spectators, fire...) travelling towards the player. The canvas
 * keeps the markers in a Vector sorted by ascending {@link #row}, scrolls {@code row} down by the
 * road scroll step and recomputes {@link #sizeLevel} from the band the row falls in.
 */
public class Marker
{
    /** Effect id: 0, 16, 17, 21, 22 banners, 1 tree, 3 hay bale, 5 feed, 6 tuft, 7 road stain, 8 fire, 9..15 supporters, 18 light, 19 sign, 20 cow. */
    public int type;

    /** Road row (slot) the marker stands on; 0 is the row nearest to the player. */
    public int row;

    /** Pixel offset from the road edge. */
    public int distance;

    /** Depth band 0..6 used to pick the sprite size; new markers start in the farthest band. */
    public int sizeLevel;

    /** Road side: 0 left, 1 right. */
    public int side;

    /**
     * The values are stored as given and not checked, so they must stay within the ranges above.
     */
    public Marker(int type, int row, int distance, int sizeLevel, int side)
    {
        this.type = type;
        this.row = row;
        this.distance = distance;
        this.sizeLevel = sizeLevel;
        this.side = side;
    }
}
