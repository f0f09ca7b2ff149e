/*
 * A layer holding child layers in a growable array and parenting them. Its dirty rect is the union
 * of its children's; when clipped, prepareRender, after preparing every child, paints that rect as
 * a filled path through the placer's renderer.
 */
package unnamed;

/**
 * 图层组，包含若干子图层
 * 
 */
public class LayoutGroup extends Layer {
	public LayoutGroup() {
		children = new Layer[4];
	}

	/**
	 * Index -1 or childCount appends, another index inserts and shifts later children right, any
	 * other index is ignored. A full array doubles, e.g. 4 to 8.
	 */
	public final void addChild(Layer layer, int index) {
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
			children[index] = layer;
			childCount++;
		} else {
			children[childCount++] = layer;
		}
		layer.parent = this;
	}

	public final void prepareRender(LayoutPlacer placer) {
		if (childCount == 0 || !visible) {
			return;
		}
		for (int i = 0; i < childCount; i++) {
			Layer layer;
			if ((layer = children[i]) != null) {
				layer.prepareRender(placer);
			}
		}

		// A group that is not clipped, or whose union is null or empty, paints nothing itself.
		if (clipped) {
			layerPaint = new AffineMatrix();
			dirtyRect = getDirtyRect();
			if (dirtyRect == null || dirtyRect.isEmpty()) {
				return;
			}
		} else {
			return;
		}

		// Corners are shifted left 8 bits, times 256, before building the path, so minX 3 becomes
		// 768.
		int x1 = dirtyRect.minX << 8;
		int y1 = dirtyRect.minY << 8;
		int x2 = dirtyRect.maxX << 8;
		int y2 = dirtyRect.maxY << 8;
		Path path = Path.createRect(x1, y1, x2, y2);
		RenderState renderer = placer.renderer;
		renderer.visible = placer.visible ? true
				: forceRedraw;
		renderer.clip = placer.clip;
		renderer.matrix = layerPaint;
		renderer.bounds = dirtyRect;
		renderer.alpha = 2;
		renderer.secondaryBrush = ShadeSampler.EMPTY;
		renderer.primaryBrush = new ShadeSampler(-1543503617);
		renderer.quality = 512;
		renderer.applyPath(path);
	}

	/**
	 * Unlike computeDirtyRect this also stores the union in dirtyRect; children returning null are
	 * skipped.
	 */
	public final Bounds getDirtyRect() {
		// union of the children's dirty rects
		dirtyRect = new Bounds();
		Layer layer;
		for (int i = 0; i < childCount; i++) {
			if ((layer = children[i]) != null) {
				Bounds childRect = layer.getDirtyRect();
				if (childRect == null) {
					continue;
				}
				dirtyRect.expandTo(childRect);
			}
		}

		return dirtyRect;
	}

	public final Bounds computeDirtyRect(LayoutPlacer placer) {
		// union of the children's dirty rects
		Bounds rect = new Bounds();
		Layer layer;
		for (int i = 0; i < childCount; i++) {
			if ((layer = children[i]) != null) {
				Bounds childRect = layer.computeDirtyRect(placer);
				if (childRect == null) {
					continue;
				}
				rect.expandTo(childRect);
			}
		}

		return rect;
	}

	public boolean clipped;
	public Layer children[];
	public int childCount;
}
