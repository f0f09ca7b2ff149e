/*
 * Snapshots an XmlElement's bounds, scroll position, focus, title, line table and key, value and
 * flag arrays, and restore writes them back into the same element. Arrays are copied element by
 * element in both directions. Later changes to the element's arrays therefore do not alter the
 * snapshot, and one snapshot can be restored more than once.
 */
package unnamed;

public final class PageState {

    public int left, top, right, bottom;
    public int scrollX, scrollY;
    public int focusIndex = 0;
    public String title;
    // text
    public int[] lineIndexes;
    public int lineCount;
    public boolean hasBack, hasForward;
    public boolean modified;
    public int depth;
    // elements state
    public String[] keys;
    public String[] values;
    public int[] flags;
    /**
     * Held by reference, so restore always writes into this same element.
     */
    public XmlElement element;

    public PageState(XmlElement elem) {
        element = elem;

        left = elem.left;
        top = elem.top;
        right = elem.right;
        bottom = elem.bottom;
        scrollX = elem.scrollX;
        scrollY = elem.scrollY;
        focusIndex = elem.focusIndex;
        title = elem.title;
        
        // Every array of the element must be non-null here, because each length is read.
        lineIndexes = new int[elem.lineIndexes.length];
        
        for (int i = 0; i < lineIndexes.length; i++) {
            lineIndexes[i] = elem.lineIndexes[i];
        }
        
        lineCount = elem.lineCount;
        hasBack = elem.hasBack;
        hasForward = elem.hasForward;
        modified = elem.modified;
        depth = elem.depth;

        keys = new String[elem.keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Strings are shared rather than copied; they cannot change, so sharing is enough.
            keys[i] = elem.keys[i];
        }

        values = new String[elem.values.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = elem.values[i];
        }

        flags = new int[elem.flags.length];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = elem.flags[i];
        }
    }

    public final void restore() {
        element.left = left;
        element.top = top;
        element.right = right;
        element.bottom = bottom;
        element.scrollX = scrollX;
        element.scrollY = scrollY;
        element.focusIndex = focusIndex;
        element.title = title;
        // Fresh arrays are assigned so that the element never shares an array with this snapshot.
        element.lineIndexes = new int[lineIndexes.length];
        for (int i = 0; i < lineIndexes.length; i++) {
            element.lineIndexes[i] = lineIndexes[i];
        }
        element.lineCount = lineCount;
        element.hasBack = hasBack;
        element.hasForward = hasForward;
        element.modified = modified;
        element.depth = depth;

        element.keys = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            element.keys[i] = keys[i];
        }

        element.values = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            element.values[i] = values[i];
        }

        element.flags = new int[flags.length];
        for (int i = 0; i < flags.length; i++) {
            element.flags[i] = flags[i];
        }
    }
}
