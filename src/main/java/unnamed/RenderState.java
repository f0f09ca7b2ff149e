package unnamed;

/**
 * What a layer is drawn with, and the drawing itself: the path goes through the Stroker, and its
 * edges are scan-converted with the non-zero winding rule into the PixelCanvas, the fill with the
 * primary brush and the stroke with the secondary one.
 */
public final class RenderState {
    public AffineMatrix matrix;
    public boolean visible;
    public Bounds clip;
    public Bounds bounds;
    /** Draw mode; 2 fills the path. */
    public int alpha;
    public ShadeSampler primaryBrush;
    public ShadeSampler secondaryBrush;
    /** Stroke width, in 24.8 units. */
    public int margin;
    public int borderWidth;
    public int shadowWidth;
    public int shadowOffset;
    public int[] palette;
    public int padding;
    public int quality;
    public boolean fullWidth;
    private PixelCanvas canvas;
    private Stroker stroker = new Stroker();

    public RenderState() {
        stroker.init();
    }

    public final void setViewport(PixelCanvas canvas) {
        this.canvas = canvas;
    }

    public final void applyClip(Bounds clip) {
        this.clip = clip;
    }

    /**
     * Half the stroke width, scaled by the matrix, in 16.16 pixels on both axes.
     */
    public static void computeMarginOffset(Point p, int margin, AffineMatrix matrix) {
        // For example margin 512 (2 px in 24.8) shifts to 131072; at scale 65536 this gives 65536
        // after halving.
        p.x = p.y = FixedMath.fixedMul(margin << 8, matrix.maxAxisScale(65536)) / 2;
    }

    public final void applyPath(Path path) {
        // Nothing is drawn for a hidden layer, a missing path or canvas, or a clip without area.
        if (!visible || path == null || canvas == null || clip == null || clip.isEmpty()) {
            return;
        }
        // Missing or empty bounds are treated as unknown, so the path is still drawn.
        if (bounds != null && !bounds.isEmpty() && !bounds.overlaps(clip)) {
            return;
        }
        stroker.reset();
        // Both lists are cleared, so a fill or stroke skipped below finds no edges from the
        // previous path.
        stroker.leftEdges = stroker.rightEdges = null;
        stroker.strokePath(path, matrix);
        if (alpha == 2) {
            // Closing edges are added only for the fill, so open subpaths can still be filled.
            stroker.addClosingEdges();
            fill(stroker.leftEdges, primaryBrush);
        }
        if (secondaryBrush != null) {
            // The stroke settings are copied on every call because one stroker serves every path
            // of this state.
            computeMarginOffset(stroker.offset, margin, matrix);
            // margin is in 24.8; the shift gives the 16.16 width the stroker uses.
            stroker.width = margin << 8;
            stroker.capStyle = borderWidth;
            stroker.joinStyle = shadowWidth;
            stroker.miterLimit = shadowOffset;
            stroker.dashPattern = palette;
            stroker.dashPhase = padding;
            stroker.buildStroke();
            fill(stroker.rightEdges, secondaryBrush);
        }
    }

    private void fill(Edge edges, ShadeSampler brush) {
        if (edges == null || brush == null) {
            return;
        }
        // The brush is set up for the current matrix before any row is sampled.
        brush.prepare(matrix);
        // Counting first sizes the crossing arrays once, for the most crossings any row can have.
        int n = 0;
        for (Edge e = edges; e != null; e = e.next) {
            n++;
        }
        int[] xs = new int[n];
        int[] dirs = new int[n];
        // maxY is exclusive; rows outside the clip are never scanned.
        for (int y = clip.minY; y < clip.maxY; y++) {
            // crossings at the centre of the row, kept in x order
            int k = 0;
            for (Edge e = edges; e != null; e = e.next) {
                if (y >= e.y0 && y < e.y1) {
                    // For example an edge from (0,0) to (10,4) on row 1 gives 0 + 10 * 3 / 8 = 3;
                    // the long keeps the product from overflowing.
                    int x = e.x0 + (int) ((long) (e.x1 - e.x0) * (2 * (y - e.y0) + 1) / (2 * (e.y1 - e.y0)));
                    // Insertion sort keeps xs ascending and dirs in step with them.
                    int i = k++;
                    while (i > 0 && xs[i - 1] > x) {
                        xs[i] = xs[i - 1];
                        dirs[i] = dirs[i - 1];
                        i--;
                    }
                    xs[i] = x;
                    dirs[i] = e.direction;
                }
            }
            int winding = 0;
            // Winding is summed from left to right, and each span is filled while it is non-zero.
            for (int i = 0; i < k - 1; i++) {
                winding += dirs[i];
                // Spans are cut to the clip's x range; a span left empty is skipped.
                int x0 = Math.max(xs[i], clip.minX);
                int x1 = Math.min(xs[i + 1], clip.maxX);
                if (winding != 0 && x0 < x1) {
                    // rowStart must point at this row before drawSource writes to it.
                    canvas.rowStart = y * canvas.width;
                    canvas.drawSource(brush, 255, x0, x1, y);
                }
            }
        }
    }
}
