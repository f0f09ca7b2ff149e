/*
 * Drives the book reader of the MobileBrowser MIDlet in one emulator that is started once for the
 * class. Phone.book builds a text book and a picture book in the .mjb layout, stores them as RMS
 * streams and loads them through BookManager. The tests then open the books, press raw keys, run
 * menu commands and check chapter, page, zoom and bookmark state. Later tests reuse the same
 * browser and its forms, so the popForm calls at the end of a test decide which form the next test
 * starts from.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.melvezo.browser.MobileBrowser;

public class ReaderTest {
    /**
     * Set once by start and shared by every test below, which all run against the same MIDlet
     * instance.
     */
    static MobileBrowser browser;
    static Book novel;
    static Book magazine;
    static String chapterOne;

    @BeforeClass
    public static void start() throws Exception {
        browser = (MobileBrowser) Phone.start("com.melvezo.browser.MobileBrowser", false);
        StringBuffer text = new StringBuffer();
        // Eighty lines of about fifty characters each, long enough that the tests below can expect
        // more than two pages at the default font.
        for (int i = 0; i < 80; i++) {
            text.append("Line ").append(i).append(" of a chapter long enough to need many pages.\n");
        }
        chapterOne = text.toString();
        // The same short text is gzip-compressed and stored as chapter 02, so a test can compare
        // it with chapter 03, which holds that text uncompressed.
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(gz);
        zip.write(Phone.utf8("Packed chapter text."));
        zip.close();
        // Entry order matters: the background image is entry 0 and the three chapters are entries
        // 1 to 3, the numbering that chapterIndex, showChapter and readString use below.
        novel = BookManager.loadBook(Phone.inRms("novel", Phone.book("MJRLIT", "Novels", "Novel", "NOVEL",
                "background.png", Phone.png(),
                "01First.txt.utf8", Phone.utf8(chapterOne),
                "02Packed.txt.utf8", gz.toByteArray(),
                "03Plain.txt.utf8", Phone.utf8("Packed chapter text."))));
        // A book with the MJBOOK magic and only images, which openBookForm shows in the page
        // viewer instead of the chapter list.
        magazine = BookManager.loadBook(Phone.inRms("mag", Phone.book("MJBOOK", "Magazines", "Mag", "MAG",
                "p1.png", Phone.png(), "p2.png", Phone.png(), "p3.png", Phone.png())));
    }

    /**
     * Wrapping happens off the test thread, so the view counts as ready once loading is over,
     * lines exist and a page is chosen; Phone.waitUntil gives up after 200 polls of 50 ms, about
     * ten seconds.
     */
    static void waitWrapped(final ChapterView view) throws InterruptedException {
        Phone.waitUntil("the chapter to be wrapped", new Phone.Check() {
            public boolean ok() {
                return !view.loading && view.lines != null && view.currentPage >= 0;
            }
        });
    }

    @Test
    public void chapterListShowsChapterRowsAndOpensOne() throws Exception {
        ChapterListForm list = browser.chapterForm;
        browser.categoriesForm.openBookForm(novel);
        assertSame(list, browser.currentForm());
        // There are three rows for the three text chapters, and the background image gets no row.
        assertEquals(3, list.itemCount());
        assertEquals("First", list.rows.get(0));
        assertEquals("Plain", list.rows.get(2));
        Phone.press(browser.canvas, -2); // DOWN
        Phone.press(browser.canvas, -5); // FIRE
        ChapterView view = browser.textForm;
        assertSame(view, browser.currentForm());
        assertEquals(2, view.chapterIndex); // the second row is entry 2, after the background
        assertEquals("Packed chapter text.", view.chapterText);
        assertTrue(view.background != null);
        // Two pops leave the chapter view and then the chapter list.
        browser.popForm();
        browser.popForm();
    }

    @Test
    public void pagesTurnAndFontSizesRewrap() throws Exception {
        ChapterView view = browser.textForm;
        browser.showForm(view);
        // Index 1 is the first chapter after the background, the one built from chapterOne.
        view.showChapter(novel, 1);
        waitWrapped(view);
        int pages = view.pageCount;
        assertTrue(pages > 2);
        assertEquals(chapterOne, view.chapterText);
        // The starting page is read back rather than assumed to be zero, and DOWN then UP must
        // each move exactly one page.
        int page = view.currentPage;
        Phone.press(browser.canvas, -2); // DOWN
        assertEquals(page + 1, view.currentPage);
        Phone.press(browser.canvas, -1); // UP
        assertEquals(page, view.currentPage);

        // A larger font fits fewer characters on a page, so the same text needs more pages; the
        // small font needs fewer than the starting size, which lies between the two.
        view.handleCommand(new Option("$large_font"));
        waitWrapped(view);
        assertTrue(view.pageCount > pages);
        view.handleCommand(new Option("$small_font"));
        waitWrapped(view);
        assertTrue(view.pageCount < pages);
        browser.popForm();
    }

    @Test
    public void aWordWiderThanTheLineBreaksWhereItOverflows() {
        javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();
        // A line one pixel wider than five a's holds five but not six, so twelve a's split into at
        // least three pieces that join back into the whole word.
        int five = font.stringWidth("aaaaa");
        String[] lines = TextUtil.wrapText("aaaaaaaaaaaa", font, five + 1, five + 1, null);
        assertEquals("aaaaa", lines[0]);
        assertEquals("aaaaaaaaaaaa", lines[0] + lines[1] + lines[2]);
        // a character wider than the whole line gets a line of its own
        lines = TextUtil.wrapText("WWW", font, 1, 1, null);
        assertEquals("W", lines[0]);
        assertEquals("W", lines[2]);
    }

    @Test
    public void compressedChapterReadsLikeAPlainOne() {
        // Chapter 2 is the gzip copy and chapter 3 the plain one, so equal strings show that
        // readString unpacks the compressed entry.
        assertEquals(novel.readString(3), novel.readString(2));
        assertEquals("Packed chapter text.", novel.readString(2));
    }

    /** Runs on the phone's event thread, as its key handling does, and waits for the view. */
    static void onEventThread(final Runnable r, final ChapterView view, final int chapter) throws InterruptedException {
        // A one-element array lets the anonymous Runnable set a flag, since it can only capture
        // final locals; the flag is set after r returns.
        final boolean[] ran = {false};
        browser.getDisplay().callSerially(new Runnable() {
            public void run() {
                r.run();
                ran[0] = true;
            }
        });
        Phone.waitUntil("the bookmark's chapter", new Phone.Check() {
            public boolean ok() {
                // Besides the flag, the wait requires that the view has reached the given chapter,
                // finished loading and picked a page.
                return ran[0] && view.chapterIndex == chapter && !view.loading && view.currentPage >= 0;
            }
        });
    }

    @Test
    public void chapterBookmarkReopensAtItsPage() throws Exception {
        ChapterView view = browser.textForm;
        browser.showForm(view);
        view.showChapter(novel, 1);
        waitWrapped(view);
        // The test takes the newest bookmark to be the last index in Bookmarks.
        view.goToPage(2);
        view.handleCommand(new Option("$add_bookmark"));
        BookmarkEntry mark = Bookmarks.getBookmark(Bookmarks.getCount() - 1);
        browser.popForm();

        // Opening another chapter first means that coming back to chapter 1 at page 2 can only
        // come from the bookmark.
        view.showChapter(novel, 3);
        waitWrapped(view);
        browser.categoriesForm.handleCommand(new Option("$my_favorites"));
        BookmarksForm list = (BookmarksForm) browser.currentForm();
        // Selects the last bookmark, the one just added.
        list.selectItem(list.bookmarks.length - 1);
        onEventThread(new Runnable() {
            public void run() {
                Phone.press(browser.canvas, -5); // FIRE on the bookmark
            }
        }, view, 1);
        assertSame(view, browser.currentForm());
        assertEquals(2, view.currentPage);
        browser.popForm();
        Bookmarks.deleteBookmark(mark);

        // a bookmark from the book lists holds chapter 0 alone: it opens the first chapter after
        // the background, at the first page
        final BookmarkEntry listMark = new BookmarkEntry(0, novel, novel.author, new byte[] {0, 0, 0, 0});
        onEventThread(new Runnable() {
            public void run() {
                browser.categoriesForm.openLinkForm(listMark);
            }
        }, view, 1);
        assertEquals(0, view.currentPage);
        assertEquals(chapterOne, view.chapterText);
        browser.popForm();
        browser.popForm();
    }

    @Test
    public void magazinePagesTurnResizeStaysInBoundsAndBookmarksReopen() {
        // Raw codes -4 and -3 are RIGHT and LEFT; the page index stops at 2, the last of the three
        // images, and does not wrap.
        PageViewer viewer = browser.magazineForm;
        browser.categoriesForm.openBookForm(magazine);
        assertSame(viewer, browser.currentForm());
        assertEquals(0, viewer.page);
        Phone.press(browser.canvas, -4); // RIGHT
        assertEquals(1, viewer.page);
        Phone.press(browser.canvas, -4);
        Phone.press(browser.canvas, -4); // past the last page: stays
        assertEquals(2, viewer.page);
        Phone.press(browser.canvas, -3); // LEFT
        assertEquals(1, viewer.page);

        // After $resize the same RIGHT and LEFT keys change zoomPercent instead of the page, and
        // thirty presses each way must reach the bounds 200 and 10.
        viewer.handleCommand(new Option("$resize"));
        for (int i = 0; i < 30; i++) {
            Phone.press(browser.canvas, -4);
        }
        assertEquals(200, viewer.zoomPercent);
        for (int i = 0; i < 30; i++) {
            Phone.press(browser.canvas, -3);
        }
        assertEquals(10, viewer.zoomPercent);

        // The bookmark is taken at page 1 and must reopen the page viewer at that page through
        // openLinkForm.
        viewer.handleCommand(new Option("$add_bookmark"));
        BookmarkEntry mark = Bookmarks.getBookmark(Bookmarks.getCount() - 1);
        browser.popForm();
        browser.categoriesForm.openLinkForm(mark);
        assertSame(viewer, browser.currentForm());
        assertEquals(1, viewer.page);
        browser.popForm();
        Bookmarks.deleteBookmark(mark);
    }
}
