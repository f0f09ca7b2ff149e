package unnamed;

/**
 * Utility structure for tracking the intersection of multiple updates.
 *
 */
public final class LayoutPlacer {

	public Layer root;
	public Bounds clip;
	public boolean visible;
	public RenderState renderer;
	public int width, height;
	public AffineMatrix transform;
	public Bounds bounds;

	/**
	 * Always reports that rendering can proceed.
	 * 
	 * @return <code>true</code>
	 */
	private static boolean isReady() {
		return true;
	}

	/**
	 * Create a new tracker.
	 *
	 */
	public LayoutPlacer() {
		clip = new Bounds();
		transform = new AffineMatrix();
		bounds = new Bounds();
		renderer = new RenderState();
	}

	public final void reset() {
		bounds.minY =
		bounds.minX = 0;
		bounds.maxY = height;
		bounds.maxX = width;
	}

	/**
	 * Updates the bounds and (if necessary) clip rectangles.
	 */
	public final void update() {
		// Nothing is placed when no area was marked since the last place.
		if (bounds.isEmpty()) return;
		if (!isReady()) return;
		place(true);
	}

	/**
	 * Takes the dimensions of the given viewport and passes it on to the clip renderer.
	 * 
	 * @param viewport the viewport to render into
	 */
	public final void setViewport(PixelCanvas viewport) {
		width = viewport.width;
		height = viewport.height;
		renderer.setViewport(viewport);
	}
	
	/**
	 * Recalculates the clip bounds to be a fixed amount greater to prevent rounding errors. This can be done using the screen dimensions
	 * (to generate a full redraw), or the bounding rectangle of the updated area.
	 * 
	 * @param redraw <code>true</code> to clip to the updated area, <code>false</code> to clip to the full screen.
	 * @return true if the clip was not empty and the root was asked to render, or false otherwise.
	 */
	private final boolean place(boolean redraw) {
		if (!redraw) {
			clip = new Bounds(0, 0, width, height);
		} else {
			clip = new Bounds(bounds);
			clip.minX -= 2;
			clip.maxX += 2;
			clip.minY -= 2;
			clip.maxY += 2;
			clip.minX = FixedMath.max(clip.minX, 0);
			clip.maxX = FixedMath.min(clip.maxX, width);
			clip.minY = FixedMath.max(clip.minY, 0);
			clip.maxY = FixedMath.min(clip.maxY,height);
			// A clip that clamping collapsed to zero or negative size is cleared, so nothing
			// outside the screen is ever rendered.
			if (clip.minX >= clip.maxX || clip.minY >= clip.maxY) {
				clip.clear();
			}
		} 
		// The pending bounds are consumed here whether or not anything is drawn, so the next
		// update starts empty.
		bounds.clear();
		if (clip.isEmpty()) {
			return false;
		}
		// In full-width mode the clip spans the whole row, whatever horizontal extent the update
		// had.
		if (renderer.fullWidth){ // fullscreen
			clip.minX = 0;
			clip.maxX = width;
		}
		renderer.applyClip(clip);
		// The root is asked to render only after the renderer holds the new clip.
		if (root != null) root.prepareRender(this);
		return true;
	}

}
