/*
 * Reads one PATHPOINT element into its optional steps, using marker values for anything absent: a
 * null point, zoom -1, wait 0, frameId 0 and bubbleId -1. Page later replaces these with inherited
 * values. Before each child is looked up, the shared cursor is closed and the iterator advanced.
 */
package unnamed;

public final
class PathPoint {
    public int frameId;
    public Point point;
    public int zoom;
    public int wait;
    public int bubbleId;

    public PathPoint(XmlIterator iterator) {
        XmlElement elem = iterator.source;
        PageState state = iterator.newCursor();
        Integer.parseInt(elem.getAttribute("", "ID"));
        iterator.advance();
        if (iterator.stepInto("MOVETO")) {
            this.point = new Point(PotraceSvgParser.readInt(elem, "X"), PotraceSvgParser.readInt(elem, "Y"));
        } else {
            this.point = null;
        }

        iterator.advance();
        iterator.stepOut();
        XmlIterator.closeCursor(state);
        iterator.advance();
        if (iterator.stepInto("ZOOM")) {
            // VALUE is shifted down by 8 bits, so 25600 becomes zoom 100.
            this.zoom = PotraceSvgParser.readInt(elem, "VALUE") >> 8;
        } else {
            this.zoom = -1;
        }

        XmlIterator.closeCursor(state);
        iterator.advance();
        if (iterator.stepInto("WAIT")) {
            this.wait = Integer.parseInt(elem.getAttribute("", "VALUE"));
        } else {
            this.wait = 0;
        }

        XmlIterator.closeCursor(state);
        iterator.advance();
        if (iterator.stepInto("SHOWFRAME")) {
            this.frameId = Integer.parseInt(elem.getAttribute("", "FRAMEID"));
        } else {
            this.frameId = 0;
        }

        // HIDEFRAME is checked only when SHOWFRAME is absent or gives id 0, so a show takes
        // precedence over a hide.
        if (this.frameId == 0) {
            XmlIterator.closeCursor(state);
            iterator.advance();
            if (iterator.stepInto("HIDEFRAME")) {
                // Stored negated: Page hides the frame of a negative id.
                this.frameId = -Integer.parseInt(elem.getAttribute("", "FRAMEID"));
            } else {
                this.frameId = 0;
            }
        }

        XmlIterator.closeCursor(state);
        iterator.advance();
        if (iterator.stepInto("SHOWBUBBLE")) {
            this.bubbleId = Integer.parseInt(elem.getAttribute("", "BUBBLEID"));
        } else {
            this.bubbleId = -1;
        }

        XmlIterator.closeCursor(state);
    }
}
