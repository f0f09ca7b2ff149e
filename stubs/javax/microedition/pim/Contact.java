/*
 * Stand-in for JSR-75 PIM: one contact of the phone's address book.
 */
package javax.microedition.pim;

public interface Contact {
    public static final int FORMATTED_NAME = 105;
    public static final int TEL = 115;

    public int countValues(int field);

    public String getString(int field, int index);
}
