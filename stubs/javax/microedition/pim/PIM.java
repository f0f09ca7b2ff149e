/*
 * Stand-in for JSR-75 PIM, which MicroEmulator lacks. The phone's contacts are read from a plain
 * text file, one "name=number" a line, named by the system property "pim.contacts".
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    public static PIM getInstance() {
        return new PIM() {
        };
    }

    /**
     * Both arguments are ignored here, whereas JSR-75 checks the list type and mode and throws
     * IllegalArgumentException for invalid ones.
     */
    public ContactList openPIMList(int listType, int mode) throws PIMException {
        final Vector contacts = new Vector();
        String file = System.getProperty("pim.contacts");
        if (file == null) {
            throw new PIMException("no contacts file: set -Dpim.contacts=<file>");
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                int p = line.indexOf('=');
                if (p > 0) {
                    final String name = line.substring(0, p).trim();
                    final String number = line.substring(p + 1).trim();
                    contacts.addElement(new Contact() {
                        public int countValues(int field) {
                            // Every field counts one value here, whereas JSR-75 counts the values
                            // actually stored; getString also ignores its index.
                            return 1;
                        }

                        public String getString(int field, int index) {
                            return field == TEL ? number : name;
                        }
                    });
                }
            }
            in.close();
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
        return new ContactList() {
            public Enumeration items() {
                return contacts.elements();
            }

            public void close() {
            }
        };
    }
}
