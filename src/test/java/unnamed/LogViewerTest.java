/*
 * Checks that the diagnostics LogViewer shows the entries already in the log store with the later
 * entry above the earlier one. Two lines are stored before startApp. The test then polls until the
 * text form has loaded and wrapped, and compares where each line sits in its text.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.melvezo.diagnostics.LogViewer;

public class LogViewerTest {
    @Test
    public void showsTheSavedLogNewestFirst() throws Exception {
        // Passing false starts the emulator without the file-connection implementation, so the
        // store lives in the in-memory RMS that Phone.start selects.
        final LogViewer viewer = (LogViewer) Phone.start("com.melvezo.diagnostics.LogViewer", false);
        // what the browser wrote while it ran, straight into the $Log store
        RmsLogStore store = new RmsLogStore();
        store.append(new ResourceKey("first line from the browser", null));
        store.append(new ResourceKey("second line from the browser", null));
        viewer.startApp();
        assertSame(viewer.textForm, viewer.currentForm());
        Phone.waitUntil("the log to be wrapped", new Phone.Check() {
            public boolean ok() {
                return !viewer.textForm.loading && viewer.textForm.lines != null;
            }
        });
        String text = viewer.textForm.chapterText;
        int second = text.indexOf("second line from the browser");
        int first = text.indexOf("first line from the browser");
        // The first line must appear after the second, and the indexOf check on the second line
        // also rules out a missing entry.
        assertTrue(second >= 0 && first > second);
    }
}
