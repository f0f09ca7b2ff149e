/*
 * Reads markup one event at a time. next skips processing instructions, comments and declarations,
 * reports runs of text and end tags, and hands start tags to readStartTag, which fills title, keys
 * and values. require and skipSubTree build on next and eventType, and getAttribute reads the
 * arrays that readStartTag left. Malformed markup raises WrappedException.
 */
package unnamed;

/**
 * Small pull parser over a char array. Everything next() needs lives in the fields that PageState
 * copies, so restoring a PageState rewinds the parser: left is the read position, depth the open
 * element count, hasBack a pending end tag of an empty element, title the current tag name, and
 * keys/values the current tag's attributes.
 */
public final class XmlElement {
    public int eventType;
    public String name;
    public String tagName;
    public int left, top, right, bottom;
    public int scrollX, scrollY;
    public int focusIndex;
    public int lineCount;
    public int depth;
    public String title;
    public int[] lineIndexes = new int[0];
    public int[] flags = new int[0];
    public boolean hasBack, hasForward, modified;
    public String[] keys = new String[0];
    public String[] values = new String[0];
    private char[] text = new char[0];

    public final void parse(char[] input) {
        setInput(input);
    }

    /**
     * Starts over on input; a leading byte order mark is skipped.
     */
    public final void setInput(char[] input) {
        text = input;
        left = (input.length > 0 && input[0] == '\uFEFF') ? 1 : 0;
        depth = 0;
        hasBack = false;
        title = null;
        keys = new String[0];
        values = new String[0];
        eventType = 0;
        name = tagName = null;
    }

    public final int getPosition() {
        return left;
    }

    /**
     * Moves to the next event: 1 end of document, 2 start tag, 3 end tag, 4 text.
     */
    public final int next() throws WrappedException {
        // A self-closing tag returned its start event on the last call. This call reports its end
        // with the same title and attributes, and takes off the depth that was added for it.
        if (hasBack) {
            hasBack = false;
            depth--;
            return event(3);
        }
        while (left < text.length) {
            // Text runs to the next '<' or the end of input. Its attributes are cleared so
            // getAttribute finds none, and the text goes into title while name stays null.
            if (text[left] != '<') {
                int start = left;
                while (left < text.length && text[left] != '<') {
                    left++;
                }
                keys = new String[0];
                values = new String[0];
                title = new String(text, start, left - start);
                return event(4);
            }
            if (startsWith("<?")) {
                // find throws when the closing marker is missing, so these skips never run past
                // the end. None of them returns an event, so the loop carries on.
                left = find("?>") + 2;
            } else if (startsWith("<!--")) {
                left = find("-->") + 3;
            } else if (startsWith("<!")) {
                left = find(">") + 1;
            } else if (startsWith("</")) {
                int end = find(">");
                // The end tag's name is what lies between "</" and '>', trimmed; for example, "</p
                // >" gives "p".
                title = new String(text, left + 2, end - left - 2).trim();
                left = end + 1;
                depth--;
                return event(3);
            } else {
                readStartTag();
                // depth counts the start tag even when it is self-closing; the hasBack step takes
                // it off again.
                depth++;
                return event(2);
            }
        }
        return event(1);
    }

    private int event(int type) {
        eventType = type;
        name = tagName = (type == 2 || type == 3) ? title : null;
        return type;
    }

    private boolean startsWith(String s) {
        return left + s.length() <= text.length && new String(text, left, s.length()).equals(s);
    }

    private int find(String s) throws WrappedException {
        for (int i = left; i + s.length() <= text.length; i++) {
            if (new String(text, i, s.length()).equals(s)) {
                return i;
            }
        }
        throw new WrappedException("unterminated markup", this, null);
    }

    private void readStartTag() throws WrappedException {
        int i = left + 1;
        int start = i;
        while (i < text.length && " \t\r\n/>".indexOf(text[i]) < 0) {
            i++;
        }
        title = new String(text, start, i - start);
        StringList names = new StringList();
        StringList vals = new StringList();
        while (true) {
            while (i < text.length && text[i] <= ' ') {
                i++;
            }
            if (i >= text.length) {
                left = i;
                throw new WrappedException("unterminated tag " + title, this, null);
            }
            if (text[i] == '>') {
                i++;
                break;
            }
            // A '/' anywhere among the attributes marks the element as empty. For example, <br/>
            // sets hasBack, so the next call reports an end event for br.
            if (text[i] == '/') {
                hasBack = true;
                i++;
                continue;
            }
            start = i;
            while (i < text.length && " \t\r\n=/>".indexOf(text[i]) < 0) {
                i++;
            }
            names.add(new String(text, start, i - start));
            while (i < text.length && text[i] <= ' ') {
                i++;
            }
            if (i >= text.length || text[i] != '=') {
                left = i;
                throw new WrappedException("attribute without value", this, null);
            }
            i++;
            while (i < text.length && text[i] <= ' ') {
                i++;
            }
            // A missing quote is an error, including running off the end (0); values must be
            // quoted with ' or ".
            char quote = i < text.length ? text[i] : 0;
            if (quote != '"' && quote != '\'') {
                left = i;
                throw new WrappedException("unquoted attribute value", this, null);
            }
            start = ++i;
            // A value runs to its matching quote. If the quote is never closed, the value takes
            // the rest of the text and the next pass throws "unterminated tag".
            while (i < text.length && text[i] != quote) {
                i++;
            }
            vals.add(new String(text, start, i - start));
            i++;
        }
        // The attribute arrays are replaced only after the whole tag parses, so a throw leaves the
        // previous tag's keys and values in place.
        left = i;
        keys = new String[names.count];
        values = new String[vals.count];
        names.toArray(keys);
        vals.toArray(values);
    }

    /**
     * Throws unless the current event is type (and, when given, has that name).
     */
    public final void require(int type, String namespace, String name) throws WrappedException {
        // A null name checks only the type.
        if (eventType != type || (name != null && !name.equals(this.name))) {
            throw new WrappedException("expected event " + type + " " + name, this, null);
        }
    }

    /**
     * From a start tag, moves to its matching end tag.
     */
    public final void skipSubTree() throws WrappedException {
        require(2, null, null);
        // Depth already counts this start tag, so its own end tag brings depth back to target. For
        // example, at <a> with depth 1 the target is 0: <b></b> goes to 2 and back to 1, and </a>
        // returns at 0.
        int target = depth - 1;
        while (next() != 1) {
            if (eventType == 3 && depth == target) {
                return;
            }
        }
        throw new WrappedException("unexpected end of document", this, null);
    }

    /**
     * The value of the current tag's attribute, or null.
     */
    public final String getAttribute(String namespace, String name) {
        // Names match case-sensitively and the first match wins; after a text event the arrays are
        // empty, so the result is null.
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(name)) {
                return values[i];
            }
        }
        return null;
    }
}
