package unnamed;

/**
 * Root layer that displays a Path
 *
 */
public final class FrameLayer extends Layer {

	public FrameLayer() {
		super();
	}

	public final void prepareRender(LayoutPlacer placer) {
		// The frame and its children are prepared only while this layer is visible; a hidden frame
		// skips the whole pass.
		if (visible) super.prepareRender(placer);
	}

	/**
	 * Sets the root path (frame).
	 * 
	 * @param path the new frame 
	 */
	public final void setRoot(Path path) {
		this.path = path;
	}
	
	public final Path getRoot() {
		return path;
	}
	
}
