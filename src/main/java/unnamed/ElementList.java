package unnamed;

import java.util.Vector;

/**
 * The controls of one form, in page order, with the form's action URL and its method (0 GET,
 * 1 POST).
 */
public final class ElementList
{
    public int    method = 0;
    public String action;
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
