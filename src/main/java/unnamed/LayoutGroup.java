package unnamed;

/**
 * 图层组，包含若干子图层
 * 
 */
public class LayoutGroup extends Layer {
	public LayoutGroup() {
		children = new Layer[4];
	}

	public final void addChild(Layer layerNew, int index) {
		if (index > childCount || index < 0 && index != -1) {
			return;
		}
		if (childCount == children.length) {
			Layer layers[] = new Layer[childCount * 2];
			System.arraycopy(children, 0, layers, 0, childCount);
			children = layers;
		}
		if (index != -1 && index != childCount) {
			System.arraycopy(children, index, children, index + 1, childCount
					- index);
			children[index] = layerNew;
			childCount++;
		} else {
			children[childCount++] = layerNew;
		}
		layerNew.parent = this;
	}

	public final void prepareRender(LayoutPlacer layoutplacer) {
		if (childCount == 0 || !visible) {
			return;
		}
		for (int i = 0; i < childCount; i++) {
			Layer layer;
			if ((layer = children[i]) != null) {
				layer.prepareRender(layoutplacer);
			}
		}

		if (clipped) {
			layerPaint = new AffineMatrix();
			dirtyRect = getDirtyRect();
			if (dirtyRect == null || dirtyRect.isEmpty()) {
				return;
			}
		} else {
			return;
		}

		int x1 = dirtyRect.minX << 8;
		int y1 = dirtyRect.minY << 8;
		int x2 = dirtyRect.maxX << 8;
		int y2 = dirtyRect.maxY << 8;
		Path path = Path.createRect(x1, y1, x2, y2);
		RenderState paintwrapper;
		(paintwrapper = layoutplacer.wrapper).visible = layoutplacer.visible ? true
				: forceRedraw;
		paintwrapper.clip = layoutplacer.clip;
		ShadeSampler sampler = new ShadeSampler(-1543503617);
		AffineMatrix matrix = layerPaint;
		Bounds rect = dirtyRect;
		paintwrapper.matrix = matrix;
		paintwrapper.bounds = rect;
		byte fillMode = 2;
		ShadeSampler filter = ShadeSampler.EMPTY;
		paintwrapper.alpha = fillMode;
		paintwrapper.secondaryBrush = filter;
		paintwrapper.primaryBrush = sampler;
		paintwrapper.quality = 512;
		paintwrapper.applyPath(path);
	}

	public final Bounds getDirtyRect() {
		// union of the children's dirty rects
		dirtyRect = new Bounds();
		Layer layer;
		for (int i = 0; i < childCount; i++) {
			if ((layer = children[i]) != null) {
				Bounds rect1 = layer.getDirtyRect();
				if (rect1 == null) {
					continue;
				}
				dirtyRect.expandTo(rect1);
			}
		}

		return dirtyRect;
	}

	public final Bounds computeDirtyRect(LayoutPlacer layoutplacer) {
		// union of the children's dirty rects
		Bounds rect = new Bounds();
		Layer layer;
		for (int i = 0; i < childCount; i++) {
			if ((layer = children[i]) != null) {
				Bounds rect1 = layer.computeDirtyRect(layoutplacer);
				if (rect1 == null) {
					continue;
				}
				rect.expandTo(rect1);
			}
		}

		return rect;
	}

	public boolean clipped;
	public Layer children[];
	public int childCount;
}
