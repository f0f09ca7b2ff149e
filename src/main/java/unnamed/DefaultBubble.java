/*
 * Configures a LayoutGroup with fixed styling values: primary and secondary brushes, margin,
 * border and shadow widths, shadow offset and a new local transform.
 */
package unnamed;

public final
class DefaultBubble extends LayoutGroup {

    public DefaultBubble() {
        super();
        this.alpha = 2;
        this.primaryBrush = new ShadeSampler(-16777216);
        this.secondaryBrush = ShadeSampler.EMPTY;
        this.margin = 256;
        this.borderWidth = 1;
        this.shadowWidth = 1;
        this.shadowOffset = 1024;
        Registry.lookup("Helvetica");
        this.localPaint = new AffineMatrix();
    }
}
