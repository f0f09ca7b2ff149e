/*
 * Holds one node of a render tree whose drawing attributes and paint matrices are inherited along
 * the parent chain. prepareRender combines the chain's paint with the placer's transform, computes
 * the dirty rectangle and copies the inherited brushes, palette, alpha and spacing values into the
 * placer's RenderState before applying the path. Each getter walks up through parent until it
 * finds a set value, or returns 0 or null at the root.
 */
package unnamed;

public class Layer {
    public ShadeSampler primaryBrush;
    public ShadeSampler secondaryBrush;
    public boolean visible = true;
    public AffineMatrix localPaint;
    public int alpha;
    public int padding;
    public int margin;
    public int borderWidth;
    public int shadowWidth;
    public int shadowOffset;
    public LayoutGroup parent;
    public boolean forceRedraw;
    public Path path;
    public Bounds clipRect;
    public int[] palette;
    public Bounds dirtyRect;
    public AffineMatrix layerPaint;

    public Layer() {
        this.localPaint = new AffineMatrix();
    }

    public void prepareRender(LayoutPlacer placer) {
        if (!Thread.currentThread().isAlive()) return;

        RenderState renderer = placer.renderer;
        layerPaint = collectPaint();
        // The layer's combined paint matrix is multiplied by the placer's transform before it goes into
        // the render state.
        layerPaint.multiply(placer.transform);
        renderer.matrix = layerPaint;
        // Computed before bounds is assigned so the renderer gets this pass's rectangle, which is
        // also kept in dirtyRect for getDirtyRect.
        dirtyRect = computeDirtyRect(placer);
        // A layer with forceRedraw set is marked visible to the renderer even when the placer is
        // not visible.
        renderer.visible = placer.visible || forceRedraw;
        renderer.clip = placer.clip;
        renderer.bounds = dirtyRect;
        renderer.alpha = getAlpha();
        renderer.primaryBrush = getPrimaryBrush();
        renderer.secondaryBrush = getSecondaryBrush();
        renderer.palette = getPalette();
        renderer.padding = getPadding();
        renderer.margin = getMargin();
        renderer.borderWidth = getBorderWidth();
        renderer.shadowWidth = getShadowWidth();
        renderer.shadowOffset = getShadowOffset();
        renderer.applyPath(path);
    }

    // Combines the paint matrices of this layer and all of its parents
    public final AffineMatrix collectPaint() {
        // Multiplies this layer's localPaint first and then each parent's in turn, skipping null
        // matrices, so a layer with no parent gets only its own.
        AffineMatrix matrix = new AffineMatrix();
        Layer layer = this;

        while (layer != null) {
            if (layer.localPaint != null) {
                matrix.multiply(layer.localPaint);
            }

            layer = layer.parent;
        }

        return matrix;
    }

    public final ShadeSampler getPrimaryBrush() {
        if (this.primaryBrush != null) {
            return this.primaryBrush;
        } else {
            return this.parent == null ? null : this.parent.getPrimaryBrush();
        }
    }

    public final ShadeSampler getSecondaryBrush() {
        if (this.secondaryBrush != null) {
            return this.secondaryBrush;
        } else {
            return this.parent == null ? null : this.parent.getSecondaryBrush();
        }
    }

    public final int getAlpha() {
        // Zero means unset, so the value comes from the nearest ancestor with a non-zero one: a
        // layer with alpha 0 under a parent with alpha 200 reports 200, and an explicit 0 cannot
        // override an ancestor. The other getters follow the same rule, with null as unset for
        // brushes and palette.
        if (this.alpha != 0) {
            return this.alpha;
        } else {
            return this.parent == null ? 0 : this.parent.getAlpha();
        }
    }

    public final int getMargin() {
        if (this.margin != 0) {
            return this.margin;
        } else {
            return this.parent == null ? 0 : this.parent.getMargin();
        }
    }

    public final int getBorderWidth() {
        if (this.borderWidth != 0) {
            return this.borderWidth;
        } else {
            return this.parent == null ? 0 : this.parent.getBorderWidth();
        }
    }

    public final int getShadowWidth() {
        if (this.shadowWidth != 0) {
            return this.shadowWidth;
        } else {
            return this.parent == null ? 0 : this.parent.getShadowWidth();
        }
    }

    public final int getShadowOffset() {
        if (this.shadowOffset != 0) {
            return this.shadowOffset;
        } else {
            return this.parent == null ? 0 : this.parent.getShadowOffset();
        }
    }

    public final int[] getPalette() {
        if (this.palette != null) {
            return this.palette;
        } else {
            return this.parent == null ? null : this.parent.getPalette();
        }
    }

    public final int getPadding() {
        if (this.padding != 0) {
            return this.padding;
        } else {
            return this.parent == null ? 0 : this.parent.getPadding();
        }
    }

    public Bounds getDirtyRect() {
        return this.dirtyRect;
    }

    public Bounds computeDirtyRect(LayoutPlacer placer) {
        this.dirtyRect = new Bounds();
        Point point = new Point();
        // Uses only the layer chain's paint, not placer.transform: clipRect is mapped through it
        // and the result is then grown by the margin offset.
        AffineMatrix matrix = this.collectPaint();
        this.dirtyRect = matrix.transformPolygon(this.clipRect);
        RenderState.computeMarginOffset(point, this.getMargin(), matrix);
        // Shifting by 16 drops the 16 fractional bits of the offset, so 0x30000 becomes 3 pixels.
        this.dirtyRect = this.dirtyRect.inflate(point.x >> 16, point.y >> 16);
        return this.dirtyRect;
    }
}
