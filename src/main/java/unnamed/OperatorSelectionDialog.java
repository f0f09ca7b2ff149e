/*
 * Lists the configured proxy names under a localized title, with the first entry selected. FIRE
 * closes the dialog and then reports the cursor position to the callback; other keys go to the
 * list. Positions follow the order from ProxyFetcher.loadProxyConfig, which the callback in
 * HtmlBrowser.setProxy relies on.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OperatorSelectionDialog extends ListForm {
    public String title;
    public DialogCallback listener;

    public OperatorSelectionDialog(HtmlBrowser owner, Navigator navigator, DialogCallback callback) {
        super(navigator);
        listener = callback;
        super.host = navigator;
        this.title = Localization.translate("$operator_selection");

        StringList names = new StringList();
        StringList urls = new StringList();

        ProxyFetcher.loadProxyConfig(names, urls);

        for (int i = 0; i < names.count; i++) {
            addListItem(names.get(i).toString());
        }
        super.updateLayout();
        if (itemCount() > 0) {
            selectItem(0);
        }
    }

    public int getHeaderHeight() {
        if (this.title == null) return 0;

        // The header is one default-font line plus 2 pixels; drawHeader places the title one pixel
        // down inside it.
        return Font.getDefaultFont().getHeight() + 2;
    }

    public void drawHeader(Graphics g, int x, int y) {
        if (this.title != null) {
            g.setColor(0);
            g.drawString(this.title, x, y + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    public boolean onKeyPressed(int keyCode) {
        if (keyCode == KeyCodes.FIRE) {
            host.popForm();
            listener.onAnswer(cursor);
            return true;
        }
        return super.onKeyPressed(keyCode);
    }
}
