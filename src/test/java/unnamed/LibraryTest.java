/*
 * Checks the library views over books copied to the simulated memory card before the browser
 * starts, so they are registered at startup. The tests cover lookup by unique id, the category
 * carousel and title list, bookmarks, and deletion with its file. One started browser and its
 * registered books are shared by all tests; each test pops the forms it opened, returning to the
 * categories form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import com.melvezo.browser.MobileBrowser;

public class LibraryTest {
    static MobileBrowser browser;

    /**
     * Builds a novel of the given number of chapters; the entries alternate between a chapter file
     * name and its text bytes.
     */
    static byte[] novel(String uid, String title, int chapters) throws Exception {
        Object[] entries = new Object[chapters * 2];
        for (int i = 0; i < chapters; i++) {
            entries[2 * i] = "0" + (i + 1) + "Chapter " + (i + 1) + ".txt.utf8";
            entries[2 * i + 1] = Phone.utf8("Text of chapter " + (i + 1));
        }
        return Phone.book("MJRLIT", "Novels", title, uid, entries);
    }

    @BeforeClass
    public static void start() throws Exception {
        Phone.onCard("novel.mjb", novel("NOVEL-1", "First Novel", 2));
        Phone.onCard("other.mjb", novel("NOVEL-2", "Second Novel", 1));
        Phone.onCard("doomed.mjb", Phone.book("MJRLIT", "Comics", "Doomed", "DOOMED-1", "01One.txt.utf8", Phone.utf8("x")));
        Phone.onCard("magazine.mjb", Phone.book("MJBOOK", "Magazines", "A Magazine", "MAG-1", "p1.png", Phone.png()));
        // the same unique id with fewer pages: does not replace the first novel
        Phone.onCard("novel-short.mjb", novel("NOVEL-1", "Short Copy", 1));
        // behind another device's id: refused
        Phone.onCard("foreign.mjbd", concat(new byte[] {0, 5, 'o', 't', 'h', 'e', 'r'}, novel("NOVEL-3", "Foreign", 1)));
        // Starting after the card holds the files makes the browser register them during startup.
        browser = (MobileBrowser) Phone.start("com.melvezo.browser.MobileBrowser", true);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static Book find(String uid) {
        // Pads the id with spaces to the width of the blank literal, the form findBook expects. An
        // id longer than that literal makes substring throw.
        Book book = BookManager.findBook(uid + "                                ".substring(uid.length()));
        return book;
    }

    @Test
    public void memoryCardBooksAreRegisteredAtStart() {
        assertNotNull(find("MAG-1"));
        assertNotNull(find("NOVEL-2"));
        assertEquals("First Novel", find("NOVEL-1").author);
        // Still two pages, so the one-page copy with the same id did not replace the first novel.
        assertEquals(2, find("NOVEL-1").getPageCount());
        assertNull(find("NOVEL-3"));
    }

    @Test
    public void categoryFilterOpensTheCarouselAndTheTitleList() {
        // Category 0 is Novels; key -5 is FIRE, which opens the carousel for it.
        browser.categoriesForm.selectedCategory = 0;
        Phone.press(browser.canvas, -5); // FIRE on Novels
        assertSame(browser.rollingBookListForm, browser.currentForm());
        // Two novels, because the short copy shares NOVEL-1's id and was not added as a third
        // book.
        assertEquals(2, browser.rollingBookListForm.books.size());

        Phone.menu(browser.rollingBookListForm, "$index_mode");
        BookListForm list = browser.bookListForm;
        assertSame(list, browser.currentForm());
        // Index mode takes the carousel's place instead of stacking on top of it, leaving the
        // categories form and the list.
        assertEquals(2, browser.formCount());
        assertEquals(2, list.itemCount());
        assertEquals("First Novel", list.rows.get(0));

        Phone.press(browser.canvas, -5); // FIRE opens the book in its form
        assertSame(browser.chapterForm, browser.currentForm());
        browser.popForm();
        browser.popForm();
        assertSame(browser.categoriesForm, browser.currentForm());
    }

    @Test
    public void bookmarksAreAddedRefusedTwiceListedReopenedAndDeleted() {
        BookListForm list = browser.bookListForm;
        list.setFilter(CategoryRegistry.getCategory(1));
        browser.showForm(list);
        Phone.menu(list, "$add_bookmark");
        assertEquals(1, Bookmarks.getCount());
        // Message type 1 confirms the bookmark; type 2, below, refuses a second bookmark for the
        // same book.
        assertEquals(1, list.messageType);
        list.handleBack();
        Phone.menu(list, "$add_bookmark");
        assertEquals(2, list.messageType); // refused: the book has one already
        assertEquals(1, Bookmarks.getCount());
        list.handleBack();

        browser.popForm();
        Phone.menu(browser.categoriesForm, "$my_favorites");
        BookmarksForm marks = browser.bookmarksForm;
        assertSame(marks, browser.currentForm());
        assertEquals("A Magazine", marks.rows.get(0));
        Phone.press(browser.canvas, -5); // FIRE reopens the magazine
        assertSame(browser.magazineForm, browser.currentForm());
        browser.popForm();

        assertSame(marks, browser.currentForm());
        Phone.menu(marks, "$delete");
        // Key -6 answers yes to the delete question.
        Phone.press(browser.canvas, -6); // yes
        assertEquals(0, Bookmarks.getCount());
        assertEquals(0, marks.itemCount());
        browser.popForm();
    }

    @Test
    public void deleteRemovesTheBookAndItsFile() {
        BookListForm list = browser.bookListForm;
        list.setFilter(CategoryRegistry.getCategory(2));
        browser.showForm(list);
        assertEquals("Doomed", list.rows.get(0));
        Phone.menu(list, "$delete");
        // Key -7 answers no, which keeps the book.
        Phone.press(browser.canvas, -7); // no
        assertNotNull(find("DOOMED-1"));
        Phone.menu(list, "$delete");
        Phone.press(browser.canvas, -6); // yes
        assertNull(find("DOOMED-1"));
        assertEquals(0, list.itemCount());
        // Deleting also removes the book's file from the card.
        assertFalse(new File(Phone.cardRoot, "C:/My Books/doomed.mjb").exists());
        Phone.press(browser.canvas, -5); // FIRE on the empty list opens nothing
        assertSame(list, browser.currentForm());
        browser.popForm();

        // the carousel of the emptied category adds no bookmark
        int marks = Bookmarks.getCount();
        RollingBookListForm carousel = browser.rollingBookListForm;
        carousel.setFilter(CategoryRegistry.getCategory(2));
        browser.showForm(carousel);
        Phone.menu(carousel, "$add_bookmark");
        assertEquals(marks, Bookmarks.getCount());
        browser.popForm();
    }
}
