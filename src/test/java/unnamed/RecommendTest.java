package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.List;

import org.junit.Test;

import com.melvezo.browser.MobileBrowser;

public class RecommendTest {
    @Test
    public void pickAContactAndSendTheRecommendation() throws Exception {
        File contacts = File.createTempFile("contacts", ".txt");
        FileOutputStream out = new FileOutputStream(contacts);
        out.write(Phone.utf8("Ann=+4930111\nBob=+4930222\n"));
        out.close();
        System.setProperty("pim.contacts", contacts.getPath());
        MobileBrowser browser = (MobileBrowser) Phone.start("com.melvezo.browser.MobileBrowser", false);

        Phone.menu(browser.categoriesForm, "$recommand");
        RecommendForm form = (RecommendForm) browser.getDisplay().getCurrent();
        assertEquals(2, form.contactList.size());
        assertEquals("Bob", form.contactList.getString(1));
        form.commandAction(form.sendCommand, form); // no number: nothing is sent, the failure is logged
        assertNull(org.microemu.cldc.sms.Connection.lastAddress);
        assertTrue(Logger.getLogText().indexOf("RecommandDialog.commandAction") >= 0);

        // This opens the contact list, and SELECT_COMMAND on Bob goes back to the form and fills
        // the phone field with Bob's number from the file.
        form.commandAction(form.contactsCommand, form);
        shown(browser, form.contactList);
        form.contactList.setSelectedIndex(1, true);
        form.commandAction(List.SELECT_COMMAND, form.contactList);
        shown(browser, form);
        assertEquals("+4930222", form.phoneField.getString());

        // The name typed here is the one that appears in the message text.
        form.nameField.setString("Carla");
        form.commandAction(form.sendCommand, form);
        assertEquals("sms://+4930222", org.microemu.cldc.sms.Connection.lastAddress);
        assertEquals("Carla recommends this reader to you.", org.microemu.cldc.sms.Connection.lastText);
        // After a successful send, the display returns to the browser's canvas.
        shown(browser, browser.canvas);
    }

    static void shown(final MobileBrowser browser, final Object screen) throws InterruptedException {
        Phone.waitUntil("the screen to show", new Phone.Check() {
            public boolean ok() {
                return browser.getDisplay().getCurrent() == screen;
            }
        });
    }
}
