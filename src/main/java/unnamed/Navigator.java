/*
 * Defines what a host MIDlet provides to its forms: a history of shown forms, lookup by name,
 * access to the canvas and display, opening URLs and posting background events.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public interface Navigator {

    public int formCount();

    public BaseForm currentForm();

    public void showForm(BaseForm form);

    public void showFormByName(String name);

    public BaseForm popForm();

    public MainCanvas getCanvas();

    public Display getDisplay();

    public void showCanvas();
    

    public BaseForm formByName(String name);

    public void openUrl(String url);

    public void repaintCanvas();
    
    public void postEvent(BrowserEvent evt);
}
