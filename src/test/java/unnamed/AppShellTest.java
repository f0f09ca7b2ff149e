/*
 * Drives the whole application through the Phone test harness. One browser is started for the
 * class, and the tests press keys, open menu entries or call forms directly, then check the
 * current form, message state, settings or dialog answers. Because the tests share that browser,
 * they pop the forms they open, and the language test switches back in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import com.melvezo.browser.MobileBrowser;

public class AppShellTest {
    static MobileBrowser browser;

    @BeforeClass
    public static void start() throws Exception {
        // Started once in @BeforeClass, so state such as settings and the selected category
        // carries over between tests.
        browser = (MobileBrowser) Phone.start("com.melvezo.browser.MobileBrowser", false);
    }

    @Test
    public void startReachesTheCategoryGridAndSavesTheDeviceId() {
        assertSame(browser.categoriesForm, browser.currentForm());
        assertEquals(1, browser.formCount());
        assertEquals(3, CategoryRegistry.getCategoryCount());
        assertNotNull(Settings.get("device_id", null));
        assertNotNull(Settings.get("init_time", null));
    }

    @Test
    public void arrowsWrapAroundTheGrid() {
        CategoriesForm grid = browser.categoriesForm;
        grid.selectedCategory = 0;
        // With three categories, LEFT from the first wraps to the last (2), and RIGHT from there
        // wraps back to 0.
        Phone.press(browser.canvas, -3); // LEFT
        assertEquals(2, grid.selectedCategory);
        Phone.press(browser.canvas, -4); // RIGHT
        assertEquals(0, grid.selectedCategory);
    }

    @Test
    public void menuCommandsReachTheirTargets() {
        CategoriesForm grid = browser.categoriesForm;
        // no bookmarks yet: a warning
        Phone.menu(grid, "$my_favorites");
        // messageType 2 is that warning; handleBack closes it and the type returns to 0.
        assertEquals(2, grid.messageType);
        grid.handleBack();
        assertEquals(0, grid.messageType);

        // url_map.txt: $more names a form
        Phone.menu(grid, "$more");
        assertSame(browser.bookmarksForm, browser.currentForm());
        browser.popForm();

        // help page rendered from the jar
        Phone.menu(grid, "$help");
        assertSame(browser.htmlForm, browser.currentForm());
        // The help page yields at least one laid-out item.
        assertTrue(browser.htmlForm.items.size() > 0);
        browser.popForm();
        assertSame(grid, browser.currentForm());
    }

    @Test
    public void yesNoMessageReportsTheAnswer() {
        final int[] answer = new int[1];
        BaseForm form = browser.categoriesForm;
        DialogCallback callback = new DialogCallback() {
            public void onAnswer(int index) {
                answer[0] = index;
            }
        };
        form.showMessage(4, "q", "yes?", callback);
        Phone.press(browser.canvas, -6); // left soft key: yes
        // Left soft key answers 2 and right soft key answers 3; either one closes the box, leaving
        // messageType 0.
        assertEquals(2, answer[0]);
        form.showMessage(4, "q", "yes?", callback);
        Phone.press(browser.canvas, -7); // right soft key: back
        assertEquals(3, answer[0]);
        assertEquals(0, form.messageType);
    }

    @Test
    public void languageSwitchChangesTextsAndCategoryNames() {
        CategoriesForm grid = browser.categoriesForm;
        // English is the starting language, so labels and category names are in English before the
        // switch.
        assertEquals("Options", grid.optionsItem.getLabel());
        grid.setMenuOpen(true);
        Option[] languages = grid.getItemsByGroup(grid.languageIndex);
        assertEquals(2, languages.length);
        // The second language entry is German. The finally block picks the first entry again, so
        // later tests see English even if an assertion fails.
        grid.handleCommand(languages[1]);
        try {
            assertEquals("Optionen", grid.optionsItem.getLabel());
            assertEquals("Romane", CategoryRegistry.getCategory(0).getCurrentKeyword());
            assertEquals("de", Settings.get("language", null));
        } finally {
            grid.handleCommand(languages[0]);
        }
        assertEquals("Novels", CategoryRegistry.getCategory(0).getCurrentKeyword());
    }

    @Test
    public void aRecordStoreWriteThatFailsIsReported() throws Exception {
        RmsOutputStream out = RmsStreamManager.openRmsOutputStream("closed");
        // Writing after close must raise IOException; reaching the AssertionError means the write
        // was accepted.
        out.close();
        try {
            out.write(new byte[] {1});
            throw new AssertionError("the write passed");
        } catch (IOException expected) {
        }
    }

    @Test
    public void emptyCategoryAsksAndYesOffersTheOperatorList() {
        CategoriesForm grid = browser.categoriesForm;
        grid.selectedCategory = 1;
        Phone.press(browser.canvas, -5); // FIRE on a category without books
        // Type 4 is the yes/no box, the same type that yesNoMessageReportsTheAnswer opens.
        assertEquals(4, grid.messageType);
        Phone.press(browser.canvas, -6); // yes: the first fetch asks for the operator
        assertTrue(browser.currentForm() instanceof OperatorSelectionDialog);
        // The operator dialog offers two choices; the two pops leave the grid on top again.
        assertEquals(2, ((OperatorSelectionDialog) browser.currentForm()).itemCount());
        browser.popForm();
        browser.popForm();
        assertSame(grid, browser.currentForm());
    }
}
