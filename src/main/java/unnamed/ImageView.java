/*
 * Wraps a LayoutPlacer whose viewport is a PixelCanvas over a pixel array, and whose root is a
 * DefaultBubble group that addChild appends to.
 */
package unnamed;

public final class ImageView {
    public LayoutPlacer view;

    public void addChild(Layer layer) {
        getRoot().addChild(layer, -1);
    }

    public void update() {
        this.view.reset();
        this.view.update();
    }

    public ImageView(int[] pixels, int width, int height, int x, int y, int w, int h) {
        // The window is clamped into the image, but w and h never drop below 1: with width 100, x
        // 120 and w 50, w becomes 1.
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (x + w > width) {
            w = Math.max(1, width - x);
        }
        if (y + h > height) {
            h = Math.max(1, height - y);
        }
        this.view = new LayoutPlacer();
        this.view.visible = true;
        this.view.setViewport(new PixelCanvas(pixels, width, height, x, y, w, h));
        setRoot(new DefaultBubble());
    }

    /**
     * The root group is stored in the placer's root field.
     */
    private LayoutGroup getRoot() {
        return (LayoutGroup)this.view.root;
    }

    private void setRoot(LayoutGroup group) {
        this.view.root = group;
    }
}
