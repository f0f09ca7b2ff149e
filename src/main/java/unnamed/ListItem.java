/*
 * Holds one entry of an ElementList, with its kind, name, value, image URL, selection state and
 * child items.
 */
package unnamed;

import java.util.Vector;

public final class ListItem {
    public ElementList owner;
    public int kind;
    public String imageUrl;
    public boolean selected = false;
    public int selectedOption;
    public String name;
    public Vector children;
    public String value;

    public ListItem(ElementList owner, int kind){
        this.owner = owner;
        this.kind = kind;
    }

    public final String getName() {
        // String.valueOf turns a null name into the text "null".
        return new StringBuffer(String.valueOf(this.name)).toString();
    }
}
