/*
 * Records log messages in three places: an in-memory list of the latest entries, a persistent
 * LogSink (RMS by default), and standard output. flush loads earlier persisted entries back into
 * the list. When a log TextBox is set, each new message refreshes it, and commandAction restores
 * the screen that was shown before it. Setting muted makes logging a no-op.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class Logger implements CommandListener {
	// the command is created but never attached to a screen
	static {
		new Command("Return", Command.SCREEN, 1);
	}

	private static final StringList entries = new StringList(100);

	private static Display display = null;

	private static Displayable previousDisplayable = null;

	private static TextBox logBox = null;

	public static boolean muted;

	private static LogSink sink = new RmsLogStore();

	public static void logWithMemory(String logMsg) {
		// Free heap is appended in kilobytes.
		logMsg += ": free memory = " + (Runtime.getRuntime().freeMemory() / 1024);

		log(logMsg);
	}

	public static final void log(Object msg) {
		logMessage(msg, null);
	}

	public static final void logError(Throwable t) {
		logMessage("Error", t);
	}

	public static final void logMessage(Object msg, Throwable t) {
		if (muted) {
			return;
		}

		String value = null;
		if (t != null) {
			value = t.toString();
		}
		// Each entry pairs the message text with the throwable's text, which is null when no
		// throwable is given.
		ResourceKey key = new ResourceKey(msg.toString(), value);
		try {
			// A failing sink only prints its own stack trace, so logging never throws to the
			// caller.
			sink.append(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println(key.toString());
		if (t != null)
			t.printStackTrace();
		entries.add(key);

		// Trimming right after each add caps the list at 98 entries, dropping the oldest.
		if (entries.count > 98) {
			entries.remove(0);
		}

		if (logBox != null) {
			updateDisplay();
		}

	}

	public static String getLogText() {
		StringBuffer sbuf = new StringBuffer();
		final ResourceKey[] resKeys = (ResourceKey[]) entries.toArray(new ResourceKey[entries.count]);
		// Iterates backwards so the newest entry comes first in the text.
		for (int i = resKeys.length - 1; i >= 0; --i) {
			final ResourceKey key = resKeys[i];
			sbuf.append(key.toString()).append('\n');
		}
		return sbuf.toString();
	}

	private static final void updateDisplay() {
		int maxsize = logBox.getMaxSize();

		logBox.setString(getLogText().substring(0, maxsize));
	}

	/**
	 * Clears the log screen state before switching back, so later messages stop updating a box
	 * that is no longer shown.
	 */
	public final void commandAction(final Command c, final Displayable d) {
		logBox = null;
		Display shownOn = display;
		display = null;
		Displayable previous = previousDisplayable;
		previousDisplayable = null;
		shownOn.setCurrent(previous);
	}

	public static final void flush() {
		final ResourceKey[] array = sink.readEntries();

		if (array == null) {
			return;
		}

		for (int i = 0; i < array.length; ++i) {
			entries.add(array[i]);
		}
	}
}
