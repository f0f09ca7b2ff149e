/*
 * Tests small shared parts of the browser against one MobileBrowser started for the class: reading
 * a bundled resource, mapping raw key codes, the soft-key menu, and splitting key/value lines into
 * StringLists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import com.melvezo.browser.MobileBrowser;

public class SharedTypesTest {
    static MobileBrowser browser;

    @BeforeClass
    public static void start() throws Exception {
        browser = (MobileBrowser) Phone.start("com.melvezo.browser.MobileBrowser", false);
    }

    @Test
    public void streamOpenerReadsBundledResource() throws Exception {
        String text = new String(Book.readAll(StreamOpener.openStream("/project/resources/languages.txt")), "UTF-8");
        assertTrue(text.startsWith("en=English"));
    }

    @Test
    public void rawKeysMapToKeyCodes() throws Exception {
        // toKeyCode is private, so the test reaches it through reflection.
        Method toKeyCode = MainCanvas.class.getDeclaredMethod("toKeyCode", int.class);
        toKeyCode.setAccessible(true);
        MainCanvas canvas = browser.canvas;
        // by key name
        assertEquals(KeyCodes.SOFT_LEFT, toKeyCode.invoke(canvas, -6));
        assertEquals(KeyCodes.SOFT_RIGHT, toKeyCode.invoke(canvas, -7));
        assertEquals(KeyCodes.FIRE, toKeyCode.invoke(canvas, -5));
        assertEquals(KeyCodes.UP, toKeyCode.invoke(canvas, -1));
        assertEquals(KeyCodes.RIGHT, toKeyCode.invoke(canvas, -4));
        // by the raw-code table, for a code without a name
        assertEquals(KeyCodes.SOFT_RIGHT, toKeyCode.invoke(canvas, 57346));
        // digits pass through unchanged
        assertEquals(53, toKeyCode.invoke(canvas, 53));
    }

    @Test
    public void softKeyOpensAndClosesTheMenu() {
        BaseForm form = browser.currentForm();
        // The form is read before the presses; -6 must open its menu and -7 close it again.
        Phone.press(browser.canvas, -6);
        assertTrue(form.isMenuOpen());
        Phone.press(browser.canvas, -7);
        assertTrue(!form.isMenuOpen());
    }

    @Test
    public void splitPairsFillsStringLists() {
        StringList keys = new StringList(1);
        StringList values = new StringList();
        // Of the six lines, the comment, the empty line and the line without '=' are skipped,
        // which leaves a, b and c. The key is trimmed, but the value keeps its leading space, as "
        // 2" shows.
        TextUtil.splitPairs(new String[] {"# comment", "a=1", "", "b = 2", "no pair", "c=3"}, '=', '#', keys, values);
        assertEquals(3, keys.count);
        assertEquals("b", keys.get(1));
        assertEquals(" 2", values.get(1));
        // Removing by index drops a and removing by value drops c, so only b is left.
        keys.remove(0);
        keys.remove("c");
        Object[] rest = keys.toArray(new Object[keys.count]);
        assertEquals(1, rest.length);
        assertEquals("b", rest[0]);
    }
}
