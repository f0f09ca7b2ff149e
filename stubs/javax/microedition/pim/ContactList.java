/*
 * Stand-in for JSR-75 PIM: the phone's address book, as PIM.openPIMList gives it.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface ContactList {
    public Enumeration items() throws PIMException;

    public void close() throws PIMException;
}
