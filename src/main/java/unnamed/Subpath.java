package unnamed;

/**
 * Points of one flattened subpath for Stroker; a closed subpath ends on its start point.
 */
public final class Subpath {
    public int[] xs;
    public int[] ys;
    public int count;

    public Subpath(int capacity) {
        xs = new int[capacity];
        ys = new int[capacity];
    }

    /**
     * Copies count points of xs and ys into arrays of the given capacity.
     */
    public Subpath(int[] xs, int[] ys, int count, int capacity) {
        // Capacity is raised to count when smaller, so the copies fit.
        this(Math.max(count, capacity));
        System.arraycopy(xs, 0, this.xs, 0, count);
        System.arraycopy(ys, 0, this.ys, 0, count);
        this.count = count;
    }

    public final void reset() {
        count = 0;
    }

    public final void addPoint(int x, int y) {
        if (count == xs.length) {
            // Grows to 2n + 8, so 0 slots become 8 and 8 become 24.
            int[] nx = new int[count * 2 + 8];
            int[] ny = new int[count * 2 + 8];
            System.arraycopy(xs, 0, nx, 0, count);
            System.arraycopy(ys, 0, ny, 0, count);
            xs = nx;
            ys = ny;
        }
        xs[count] = x;
        ys[count] = y;
        count++;
    }

    public final void close() {
        // The start point is added only when not already last, so calling close twice adds one
        // point.
        if (count > 0 && !isClosed()) {
            addPoint(xs[0], ys[0]);
        }
    }

    public final boolean isClosed() {
        // A single point never counts as closed.
        return count > 1 && xs[count - 1] == xs[0] && ys[count - 1] == ys[0];
    }
}
