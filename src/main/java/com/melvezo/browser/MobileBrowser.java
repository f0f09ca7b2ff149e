/*
 * Runs the reader application as a MIDlet. startApp records device details and shows a splash
 * screen whose length is the previous start-up time. initForms then opens the stores, builds every
 * form and replaces the splash with the categories form. Forms move through a history stack whose
 * top is the visible form: showForm pushes, and popForm pops, or exits the application when only
 * one form remains. Forms find each other through formByName, background events are queued on a
 * worker, and destroyApp closes the stores and stops that worker.
 */
package com.melvezo.browser;

import java.util.Stack;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BackgroundWorker;
import unnamed.BaseForm;
import unnamed.BookListForm;
import unnamed.BookManager;
import unnamed.Bookmarks;
import unnamed.BookmarksForm;
import unnamed.BrowserEvent;
import unnamed.CategoriesForm;
import unnamed.CategoryRegistry;
import unnamed.ChapterListForm;
import unnamed.ChapterView;
import unnamed.ComicForm;
import unnamed.FileStorage;
import unnamed.HtmlBrowser;
import unnamed.HttpFetchThread;
import unnamed.ImageCache;
import unnamed.Logger;
import unnamed.MainCanvas;
import unnamed.Navigator;
import unnamed.PageViewer;
import unnamed.RmsStreamManager;
import unnamed.RollingBookListForm;
import unnamed.Settings;
import unnamed.SplashScreen;

public class MobileBrowser extends MIDlet implements Navigator {

    public Display display;
    public MainCanvas canvas;
    /**
     * Holds BaseForm instances; the top element is the form being shown, and element 0 is the
     * splash screen until initForms removes it.
     */
    private Stack history; // back navigation history
    private BackgroundWorker eventBus = new BackgroundWorker();
    public BookListForm bookListForm;
    public PageViewer magazineForm;
    public BookmarksForm bookmarksForm;
    public HtmlBrowser htmlForm;
    public ChapterView textForm;
    public CategoriesForm categoriesForm;
    public ChapterListForm chapterForm;
    public ComicForm comicForm;
    public RollingBookListForm rollingBookListForm;

    public MobileBrowser() {
        super();
        history = new Stack();
    }

    public void startApp() throws MIDletStateChangeException {
        // Appending an empty string turns a missing property into the text "null" rather than a
        // null reference.
        HttpFetchThread.model = getAppProperty("model") + "";
        HttpFetchThread.version = getAppProperty("MIDlet-Version") + "";
        String proxy = getAppProperty("proxy") + "";

        // The identifier is generated once and stored in Settings, so later starts reuse it; it
        // puts the clock in the low bits and free memory shifted into the high 32 bits.
        String devid = Settings.get("device_id", null);
        if (devid == null) {
            devid = (System.currentTimeMillis() | (Runtime.getRuntime().freeMemory() << 32)) + "";
            Settings.set("device_id", devid);
        }

        display = Display.getDisplay(this);
        canvas = new MainCanvas(display, this);
        display.setCurrent(canvas);

        // The start-up time that the previous initForms run measured, or 5000 ms on first launch,
        // becomes the splash duration.
        int time = Integer.parseInt(Settings.get("init_time", "5000"));

        // The splash must be on the stack before initForms runs, because initForms reads its
        // content size from history element 0.
        showForm(new SplashScreen(this, time));
        repaintCanvas();

        initForms();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        canvas = null;
        Settings.close();
        RmsStreamManager.dispose();
        BookManager.closeStore();
        Bookmarks.closeStore();
        eventBus.stop();
        System.gc();
    }

    public final BaseForm currentForm() {
        if (history.size() == 0) {
            return null;
        }

        return (BaseForm) history.peek();
    }

    /**
     * Pushing only when the form is not already on top keeps repeated calls for the same form from
     * stacking duplicates that back would have to pop one by one.
     */
    public final synchronized void showForm(BaseForm form) {
         System.gc();
        
        if (history.isEmpty() || history.peek() != form) {
            history.push(form);
            form.updateBackItem();
            canvas.scheduleIdleTick(form);
        }
    }

    public final MainCanvas getCanvas() {
        return canvas;
    }

    /**
     * Returns the form that was removed; with one or no forms left there is nothing to go back to,
     * so the application exits and null is returned.
     */
    public final synchronized BaseForm popForm() {
        if (history.size() > 1) {
            BaseForm leaving = (BaseForm) history.pop();
            leaving.onEnter();

            BaseForm revealed = (BaseForm) history.peek();
            // The revealed form refreshes its back item and gets an idle tick, just as a newly
            // shown form does in showForm.
            revealed.updateBackItem();
            canvas.scheduleIdleTick(revealed);

            return leaving;
        } else {
            exit();
        }


        return null;
    }

    /**
     * Returns null for any name other than these nine, so showFormByName must be given one of
     * them.
     */
    public final BaseForm formByName(String name) {
        if (name.equals("BookListForm")) {
            return bookListForm;
        } else if (name.equals("MagazineForm")) {
            return magazineForm;
        } else if (name.equals("BookmarksForm")) {
            return bookmarksForm;
        } else if (name.equals("HtmlForm")) {
            return htmlForm;
        } else if (name.equals("TextForm")) {
            return textForm;
        } else if (name.equals("CategoriesForm")) {
            return categoriesForm;
        } else if (name.equals("ChapterForm")) {
            return chapterForm;
        } else if (name.equals("ComicForm")) {
            return comicForm;
        } else if (name.equals("RollingBookListForm")) {
            return rollingBookListForm;
        }

        return null;
    }

    public final void showFormByName(String name) {
        showForm(formByName(name));
    }

    /**
     * Under MIDP the platform does not call destroyApp when a MIDlet quits by itself, so it is
     * called here before notifyDestroyed.
     */
    public final void exit() {
        try {
            destroyApp(false);
            notifyDestroyed();
        } catch (MIDletStateChangeException ex) {
            Logger.logMessage("MobileBrowser.exit", ex);
        }
    }

    public final void openUrl(String url) {
        try {
            // platformRequest returns true when the device must close the MIDlet before it can
            // handle the request, and in that case the application exits.
            if (platformRequest(url)) {
                exit();
            }
        } catch (ConnectionNotFoundException e) {
            Logger.logMessage("MobileBrowser.openUrl", e);
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so the screen is up to date when
     * this returns.
     */
    public final void repaintCanvas() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public static boolean hasFileConnection() {
        // The property is defined only on devices that support the optional FileConnection API.
        if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
            return true;
        }

        return false;
    }

    public final void initForms() {
        long time = System.currentTimeMillis();
        // Record stores, categories and the book store are opened before any form is constructed.
        RmsStreamManager.init();
        CategoryRegistry.load();
        BookManager.openStore();

        if (hasFileConnection()) {
            FileStorage.init();
        }
        // After the memory-card books are known, so that their bookmarks are kept.
        Bookmarks.load();

        HtmlBrowser.loadResources();

        bookListForm = new BookListForm(this);
        magazineForm = new PageViewer(this);
        bookmarksForm = new BookmarksForm(this);
        htmlForm = new HtmlBrowser(this);
        textForm = new ChapterView(this);
        categoriesForm = new CategoriesForm(this);
        chapterForm = new ChapterListForm(this);
        comicForm = new ComicForm(this);

        rollingBookListForm = new RollingBookListForm(this);

        // the splash screen is the first form on the stack
        BaseForm form = (BaseForm) history.elementAt(0);

        // ImageCache buffers are sized from the splash screen's content area, and the splash is
        // then dropped from the stack so that back never returns to it.
        ImageCache.init(form.getContentWidth(), form.getContentHeight());

        history.removeElementAt(0);

        System.gc();

        showForm(categoriesForm);

        // Elapsed milliseconds are saved as the next launch's splash duration; for example, a 3200
        // ms start-up makes the next progress bar run for 3200 ms.
        Settings.set("init_time", (System.currentTimeMillis() - time) + "");
    }

    public final Display getDisplay() {
        return display;
    }

    public final void showCanvas() {
        display.setCurrent(canvas);
    }

    public final int formCount() {
        return history.size();
    }

    /**
     * The event runs later on the background worker rather than on the caller's thread.
     */
    public final void postEvent(BrowserEvent evt) {
        eventBus.enqueue(evt);
    }
}
