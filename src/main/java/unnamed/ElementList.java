package unnamed;

import java.util.Vector;

/**
 * Ordered list of ListItems with a label; `position` is not checked against the size here.
 */
public final class ElementList
{
    public int    position = 0;
    public String label;
    public Vector elements = new Vector();

    public final void add( ListItem item )
    {
        this.elements.addElement( item );
    }

    public final int size()
    {
        return this.elements.size();
    }

    public final ListItem get( int index )
    {
        return ( ListItem )this.elements.elementAt( index );
    }

}
