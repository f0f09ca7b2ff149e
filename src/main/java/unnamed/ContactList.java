/*
 * Builds a list of the phone's contacts that have a telephone number, opened read-only. Each row
 * shows the contact's formatted name, and its first number goes into a parallel list that
 * getSelectedNumber reads by row index.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;

/**
 * The phone's contacts, one row each; the number of the chosen row goes into RecommendForm.
 */
public final class ContactList extends List {
    public Command backCommand;
    /**
     * Holds one number per row, in row order.
     */
    private StringList numbers = new StringList();

    public ContactList(Navigator navigator) {
        super(Localization.translate("$contacts"), List.IMPLICIT);
        backCommand = new Command(Localization.translate("$back"), Command.BACK, 1);
        addCommand(backCommand);
        try {
            javax.microedition.pim.ContactList contacts = (javax.microedition.pim.ContactList) PIM.getInstance()
                    .openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            Enumeration items = contacts.items();
            while (items.hasMoreElements()) {
                Contact contact = (Contact) items.nextElement();
                // Skipping contacts without a number keeps row index i matching numbers index i.
                if (contact.countValues(Contact.TEL) > 0) {
                    append(contact.getString(Contact.FORMATTED_NAME, 0), null);
                    numbers.add(contact.getString(Contact.TEL, 0));
                }
            }
            contacts.close();
        } catch (Exception e) {
            // A failure while reading is only logged; the rows already appended stay and the list
            // is still shown.
            Logger.logMessage("ContactList", e);
        }
    }

    public final String getSelectedNumber() {
        int index = getSelectedIndex();
        // With no selection (index -1) an empty string is returned instead of a number.
        return index < 0 ? "" : numbers.get(index).toString();
    }
}
