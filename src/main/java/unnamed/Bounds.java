/*
 * Axis-aligned integer rectangle with inclusive edges, used to gather the extent of points and
 * other boxes and to test or combine boxes. A box whose minX holds Integer.MIN_VALUE counts as
 * empty; the no-argument constructor and clear put it in that state. expandTo and expandToInclude
 * copy into an empty box outright rather than merging with the sentinel. The four-argument
 * constructor orders each axis, so boxes from it, inflate and union have min ≤ max.
 */
package unnamed;

public final
class Bounds {
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    /**
     * Moves each side outward by dx or dy. A negative amount shrinks the box, and once a side
     * passes the opposite one the constructor swaps them back into order.
     */
    public final Bounds inflate(int dx, int dy) {
        return new Bounds(this.minX - dx, this.minY - dy, this.maxX + dx, this.maxY + dy);
    }

    /**
     * Edges are inclusive, so boxes that only share a border or a corner count as overlapping.
     */
    public final boolean overlaps(Bounds b) {
        if (this.minX <= b.maxX && b.minX <= this.maxX && this.minY <= b.maxY && b.minY <= this.maxY) {
            return true;
        }

        return false;
    }

    public final void clear() {
        this.minX = this.minY = this.maxX = this.maxY = Integer.MIN_VALUE;
    }

    /**
     * Only minX is checked against the sentinel.
     */
    public final boolean isEmpty() {
        if (this.minX == Integer.MIN_VALUE)
            return true;

        return false;
    }

    public Bounds() {
        this.minX = this.minY = this.maxX = this.maxY = Integer.MIN_VALUE;
    }

    public final void expandTo(Bounds b) {
        if (!b.isEmpty()) {
            if (this.isEmpty()) {
                this.minX = b.minX;
                this.maxX = b.maxX;
                this.minY = b.minY;
                this.maxY = b.maxY;
            } else {
                this.minX = FixedMath.min(this.minX, b.minX);
                this.maxX = FixedMath.max(this.maxX, b.maxX);
                this.minY = FixedMath.min(this.minY, b.minY);
                this.maxY = FixedMath.max(this.maxY, b.maxY);
            }

        }
    }

    /**
     * Each axis is ordered by swapping, e.g. Bounds(10, 5, 0, 8) gives minX 0, maxX 10, minY 5,
     * maxY 8.
     */
    public Bounds(int minX, int minY, int maxX, int maxY) {
        if (minX < maxX) {
            this.minX = minX;
            this.maxX = maxX;
        } else {
            this.minX = maxX;
            this.maxX = minX;
        }

        if (minY < maxY) {
            this.minY = minY;
            this.maxY = maxY;
        } else {
            this.minY = maxY;
            this.maxY = minY;
        }

    }

    /**
     * Pairs the mins through FixedMath.max and the maxes through FixedMath.min, then lets the
     * constructor order each axis.
     */
    public final Bounds union(Bounds b) {
        int minX = FixedMath.max(this.minX, b.minX);
        int maxX = FixedMath.min(this.maxX, b.maxX);
        int minY = FixedMath.max(this.minY, b.minY);
        int maxY = FixedMath.min(this.maxY, b.maxY);
        return new Bounds(minX, minY, maxX, maxY);
    }

    /**
     * The else-if chains rely on min ≤ max, since a coordinate cannot lie both below the min and
     * above the max.
     */
    public final void expandToInclude(Point p) {
        if (this.isEmpty()) {
            this.minX = this.maxX = p.x;
            this.minY = this.maxY = p.y;
        } else {
            if (p.x < this.minX) {
                this.minX = p.x;
            } else if (p.x > this.maxX) {
                this.maxX = p.x;
            }

            if (p.y < this.minY) {
                this.minY = p.y;
            } else if (p.y > this.maxY) {
                this.maxY = p.y;
            }

        }
    }

    public Bounds(Bounds other) {
        this.minX = other.minX;
        this.minY = other.minY;
        this.maxX = other.maxX;
        this.maxY = other.maxY;
    }
}
