/*
 * Runs a separate MIDlet that shows the collected log in a single non-scrolling text form.
 * startApp mutes the logger, flushes it, then reads the log text and loads it into the form. Most
 * navigation methods do nothing, and going back exits the viewer.
 */
package com.melvezo.diagnostics;

import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BaseForm;
import unnamed.BrowserEvent;
import unnamed.ChapterView;
import unnamed.ImageCache;
import unnamed.Localization;
import unnamed.Logger;
import unnamed.MainCanvas;
import unnamed.Navigator;

public class LogViewer extends MIDlet implements Navigator {

    public MainCanvas canvas;
    public Display display;
    public ChapterView textForm;
    public Stack history = new Stack();

    public void startApp() {
        Logger.muted = true;
        Localization.setLanguage("en");
        display = Display.getDisplay(this);
        canvas = new MainCanvas(display, this);
        display.setCurrent(canvas);

        textForm = new ChapterView(this);
        // The image buffers are sized from the text form's content area, as the main browser sizes
        // them from its splash screen.
        ImageCache.init(textForm.getContentWidth(), textForm.getContentHeight());
        
        // Pending entries are flushed before getLogText reads the log further down.
        Logger.flush();
        
        textForm.scrollEnabled = false;
        textForm.clearItems();
        showForm(textForm);
        
        String log = Logger.getLogText();
        
        textForm.loadText(log);
        
        repaintCanvas();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public final int formCount() {
        return history.size();
    }

    /**
     * Always returns the one text form, whatever the history holds.
     */
    public final BaseForm currentForm() {
        return textForm;
    }

    /**
     * Uses the same push rule as the main browser, without its garbage collection call or
     * synchronization.
     */
    public final void showForm(BaseForm form) {
        if (history.isEmpty() || history.peek() != form) {
            history.push(form);
            form.updateBackItem();
            canvas.scheduleIdleTick(form);
        }
    }

    public final void showFormByName(String name) {
    }

    /**
     * There is no earlier form to return to, so back closes the viewer.
     */
    public final BaseForm popForm() {
        exit();
        return null;
    }

    public final MainCanvas getCanvas() {
        return canvas;
    }

    public final Display getDisplay() {
        return display;
    }

    public final void showCanvas() {
    }

    public final BaseForm formByName(String name) {
        return null;
    }

    /**
     * Failures from destroyApp are ignored; destroyApp here has no body.
     */
    public final void exit() {
        try {
            destroyApp(false);
            notifyDestroyed();
        } catch (MIDletStateChangeException ex) {
        }
    }

    public final void openUrl(String url) {
    }

    public final void repaintCanvas() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public final void postEvent(BrowserEvent evt) {
    }
}
