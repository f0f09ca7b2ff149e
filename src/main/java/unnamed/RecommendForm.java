/*
 * A form where the user enters a name and a phone number and sends a localized recommendation SMS
 * through the Wireless Messaging API; the number can also be picked from a ContactList. This
 * object listens to commands from both itself and the contact list, so commandAction tells the
 * sources apart by command identity. Back and Send both return control to the navigator's canvas.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final
class RecommendForm extends Form implements CommandListener {
    public TextField phoneField;
    private Navigator manager;
    public TextField nameField;
    public final Command backCommand;
    public final Command sendCommand;
    public final Command contactsCommand;
    public ContactList contactList;

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.contactsCommand) {
            this.manager.getDisplay().setCurrent(this.contactList);
        } else if (command == this.backCommand) {
            this.manager.showCanvas();
        } else if (command == this.sendCommand) {
            String phone = this.phoneField.getString();
            String name = this.nameField.getString();
            if (phone == null)
                return;

            MessageConnection mc = null;

            try {
                String addr = "sms://" + phone;
                mc = (MessageConnection) Connector.open(addr);
                TextMessage message;
                (message = (TextMessage) mc.newMessage("text")).setPayloadText(Localization.translateFormat("$recommand_sms", new String[]{name == null ? "" : name}));
                mc.send(message);
            }
            catch (Exception e) {
                Logger.logMessage("RecommandDialog.commandAction", e);
            } finally {
                // The connection is closed whenever it was opened, and a failure to close is
                // logged under its own tag.
                if (mc != null) {
                    try {
                        mc.close();
                    }
                    catch (Exception e) {
                        Logger.logMessage("RecommandDialog.commandAction.1", e);
                    }
                }
            }

            this.manager.showCanvas();
        } else if (command == List.SELECT_COMMAND) {
            String number = this.contactList.getSelectedNumber();
            this.manager.getDisplay().setCurrent(this);
            this.phoneField.setString(number);
        } else if (command == this.contactList.backCommand) {
            this.manager.getDisplay().setCurrent(this);
        }

    }

    public RecommendForm(Navigator manager, String caption) {
        super(caption);
        this.contactList = new ContactList(manager);
        this.contactList.setCommandListener(this);
        // Both fields hold up to 25 characters, and the phone field uses the PHONENUMBER
        // constraint.
        this.nameField = new TextField(Localization.translate("$your_name"), "", 25, TextField.ANY);
        this.phoneField = new TextField(Localization.translate("$tel_number"), "", 25, TextField.PHONENUMBER);
        this.append(this.nameField);
        this.append(this.phoneField);
        this.manager = manager;
        this.sendCommand = new Command(Localization.translate("$send"), Command.ITEM, 0);
        this.backCommand = new Command(Localization.translate("$back_ifun"), Command.BACK, 1);
        this.contactsCommand = new Command(Localization.translate("$contacts"), Command.ITEM, 1);
        this.addCommand(this.backCommand);
        this.addCommand(this.sendCommand);
        this.addCommand(this.contactsCommand);
        this.setCommandListener(this);
    }
}
