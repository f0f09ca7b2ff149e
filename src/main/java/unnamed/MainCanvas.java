/*
 * Full-screen MIDP canvas that passes painting, keys and pointer presses on to the Navigator's
 * current form. toKeyCode maps key codes to KeyCodes constants, first by the handset's key name
 * and then by raw code, before any form sees them. A pressed key starts a task on repeatTimer that
 * calls keyRepeated after one second and then every 100 ms, until the key is released or another
 * key is pressed. scheduleIdleTick keeps one task on redrawTimer that updates a form's components
 * every 100 ms while that form is idle. Both timers are created in the constructor, before any
 * task can be scheduled.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final
class MainCanvas extends Canvas {
    public Timer repeatTimer;
    /**
     * At most one repeat task is live: keyPressed cancels the previous one, and keyReleased
     * cancels and clears it.
     */
    public TimerTask repeatTask;
    public Timer redrawTimer;
    /**
     * Replaced on each scheduleIdleTick call, so only the most recently scheduled form is ticked.
     */
    public TimerTask redrawTask;
    public Display display;
    public Navigator navigator;
    /**
     * Shared table of 64 entries, all set to one value by the static initializer.
     */
    public static int[] colorCache;

    /**
     * Draws exactly one of menu, message or form, then always draws paintOverlay on top. Nothing is
     * drawn when no screen is current.
     */
    public final synchronized void paint(Graphics g) {
        BaseForm screen;
        if ((screen = this.navigator.currentForm()) != null) {
            if (screen.isMenuOpen()) {
                screen.paintMenuOnly(g);
            } else if (screen.isMessageShowing()) {
                screen.paintMessageOnly(g);
            } else {
                screen.paintForm(g);
            }

            screen.paintOverlay(g);
        }
    }

    public final void keyPressed(final int keyCode) {
        if (this.repeatTask != null)
            this.repeatTask.cancel();

        // The task keeps the raw code, so keyRepeated maps it again on each tick. Ticks are
        // skipped while another displayable is current.
        this.repeatTask = new TimerTask() {
            public int code;
            public final MainCanvas canvas;

            {
                this.canvas = MainCanvas.this;
                this.code = keyCode;
            }

            public final void run() {
                if (this.canvas.display.getCurrent() != this.canvas) {
                    return;
                } else {
                    this.canvas.keyRepeated(this.code);
                }
            }
        };
        // First repeat after 1000 ms, then every 100 ms.
        this.repeatTimer.schedule(this.repeatTask, 1000L, 100L);
        BaseForm screen;
        if ((screen = this.navigator.currentForm()) != null) {
            int k = this.toKeyCode(keyCode);
            // The form gets handleKeyAction first, and onKeyPressed runs only when that returns
            // false.
            if (screen.handleKeyAction(k))
                return;

            if (screen.onKeyPressed(k))
                return;
            else if (screen.isSwipeEnabled())
                return;
        }
    }

    public final void keyRepeated(int keyCode) {
        BaseForm screen;
        if ((screen = this.navigator.currentForm()) != null) {
            int k = this.toKeyCode(keyCode);
            // The queries run in order, and the first that returns true ends the call.
            if (screen.isFullScreen())
                return;

            if (screen.onKeyReleased(k))
                return;

            if (screen.isDoubleTapEnabled())
                return;
        }
    }

    public final void keyReleased(int keyCode) {
        // Cleared as well as cancelled, so the next keyPressed finds no stale task to cancel.
        if (this.repeatTask != null) {
            this.repeatTask.cancel();
            this.repeatTask = null;
        }

        BaseForm screen;
        if ((screen = this.navigator.currentForm()) != null) {
            this.toKeyCode(keyCode);
            if (screen.isScrollable())
                return;

            if (screen.isModal())
                return;

            if (screen.isLongPressEnabled())
                return;

        }
    }

    /**
     * Maps a device key code to a KeyCodes constant. The lower-cased key name is tried first, so a
     * key named "Soft1" becomes SOFT_LEFT whatever its numeric code. Raw codes are used only when
     * getKeyName fails or the name matches nothing. Codes in neither list are returned unchanged.
     */
    private int toKeyCode(int code) {
        String keyName;
        try {
            keyName = this.getKeyName(code);
        }
        catch (IllegalArgumentException e) {
            Logger.logMessage("MIDPCanvas.getStandardKeycode", e);
            keyName = null;
        }

        if (keyName != null) {
            keyName = keyName.toLowerCase();
            if (keyName.equals("soft1") || keyName.equals("soft 1") || keyName.equals("soft_1") || keyName.equals("softkey 1") || keyName.startsWith("left soft"))
                return KeyCodes.SOFT_LEFT;
            if (keyName.equals("soft2") || keyName.equals("soft 2") || keyName.equals("soft_2") || keyName.equals("softkey 4") || keyName.startsWith("right soft"))
                return KeyCodes.SOFT_RIGHT;
            if (keyName.equals("clear") || keyName.equals("back"))
                return KeyCodes.CLEAR;
            if (keyName.equals("select") || keyName.equals("ok") || keyName.equals("send") || keyName.equals("fire") || keyName.equals("navi-center") || keyName.equals("start") || keyName.equals("enter"))
                return KeyCodes.FIRE;
            if (keyName.equals("up") || keyName.equals("navi-up") || keyName.equals("up arrow"))
                return KeyCodes.UP;
            if (keyName.equals("down") || keyName.equals("navi-down") || keyName.equals("down arrow"))
                return KeyCodes.DOWN;
            if (keyName.equals("left") || keyName.equals("navi-left") || keyName.equals("left arrow") || keyName.equals("sideup"))
                return KeyCodes.LEFT;
            if (keyName.equals("right") || keyName.equals("navi-right") || keyName.equals("right arrow") || keyName.equals("sidedown"))
                return KeyCodes.RIGHT;
            // Letter keys on keyboard handsets stand in for the soft keys, and escape acts as
            // FIRE.
            if (keyName.equals("q") || keyName.equals("w"))
                return KeyCodes.SOFT_LEFT;
            if (keyName.equals("o") || keyName.equals("p"))
                return KeyCodes.SOFT_RIGHT;
            if (keyName.equals("escape"))
                return KeyCodes.FIRE;
        }

        // fall back to the raw key codes used by various handsets
        switch (code) {
            case -6:
            case -21:
            case 21:
            case 105:
            case -202:
            case 113:
            case 57345:
                return KeyCodes.SOFT_LEFT;
            case -7:
            case -22:
            case 22:
            case 106:
            case -203:
            case 112:
            case 57346:
                return KeyCodes.SOFT_RIGHT;
            case -5:
            case -10:
            case -20:
            case 20:
            case 23:
            case -14:
            case -26:
            case -200:
            case 13:
                return KeyCodes.FIRE;
            case -8:
            case -11:
            case -16:
            case -19:
            case -204:
                return KeyCodes.CLEAR;
            default:
                return code;
        }
    }

    public final void pointerPressed(int x, int y) {
        if (this.navigator.currentForm() != null) {
            this.navigator.currentForm().handlePointer(x, y);
        }
    }

    public final void pointerDragged(int x, int y) {
        if (this.navigator.currentForm() != null) {
            this.navigator.currentForm();
        }
    }

    public final void pointerReleased(int x, int y) {
        if (this.navigator.currentForm() != null) {
            this.navigator.currentForm();
        }
    }

    /**
     * Refreshes the form at once, then replaces any earlier idle task with one for this form that
     * first runs after 500 ms and repeats every 100 ms.
     */
    public final void scheduleIdleTick(final BaseForm screen) {
        screen.refresh();
        if (this.redrawTask != null) {
            this.redrawTask.cancel();
        }

        this.redrawTask = new TimerTask() {
            public BaseForm target;
            public final MainCanvas canvas;

            {
                this.canvas = MainCanvas.this;
                this.target = screen;
            }

            public final void run() {
                // A tick does nothing while another displayable is current, or while the form has
                // its menu open, a refresh in progress or a message showing. Otherwise it calls
                // updateComponents.
                if (this.canvas.display.getCurrent() != this.canvas)
                    return;

                if (this.target.isMenuOpen())
                    return;

                if (this.target.isRefreshing()) {
                    return;
                }

                if (this.target.isMessageShowing())
                    return;

                this.target.updateComponents();
            }
        };
        this.redrawTimer.schedule(this.redrawTask, 500L, 100L);
    }

    /**
     * Each Timer runs its own thread, so key repeats and idle ticks are scheduled independently.
     */
    public MainCanvas(Display display, Navigator navigator) {
        this.navigator = navigator;
        this.display = display;
        this.setFullScreenMode(true);
        this.repeatTimer = new Timer();
        this.redrawTimer = new Timer();
    }

    public final int screenHeight() {
        return this.getHeight();
    }

    public final int screenWidth() {
        return this.getWidth();
    }

    static {
        colorCache = new int[64];
        for(int i = 0; i < 64; ++i) {
            colorCache[i] = -520093697;
        }

    }
}
