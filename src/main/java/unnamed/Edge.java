package unnamed;

/**
 * One non-horizontal edge from Stroker, running top to bottom; direction keeps its winding sense.
 */
public final class Edge {
    public int x0, y0, x1, y1;
    /**
     * Winding sense of the edge; RenderState adds it at each crossing.
     */
    public int direction;
    public Edge next;
}
