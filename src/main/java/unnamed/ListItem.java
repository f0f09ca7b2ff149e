package unnamed;

import java.util.Vector;

public final class ListItem {
    public ElementList owner;
    public int index;
    public String summary;
    public boolean selected = false;
    public int depth;
    public String name;
    public Vector children;
    public String path;

    public ListItem(ElementList owner, int index){
        this.owner = owner;
        this.index = index;
    }

    public final String getName() {
        // A null name comes back as the string "null".
        return new StringBuffer(String.valueOf(this.name)).toString();
    }
}
