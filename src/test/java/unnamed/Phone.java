package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts a MIDlet in MicroEmulator's headless phone, presses keys, and writes
 * books in the .mjb layout. Each test class runs in its own JVM (see the pom).
 */
public final class Phone {
    /** The phone's own file system root, under a fresh user.home. */
    public static File cardRoot;

    /** Makes a fresh user.home with an empty memory card; start calls it when a test has not. */
    public static File card() throws IOException {
        // Runs once per JVM. user.home is set before Headless starts, so the phone's file system
        // lies under the fresh home.
        if (cardRoot == null) {
            // The temp file is deleted at once to get an unused name; mkdirs then makes it a
            // folder.
            File home = File.createTempFile("phone", "");
            home.delete();
            cardRoot = new File(home, ".microemulator/filesystem");
            new File(cardRoot, "C:/My Books").mkdirs();
            System.setProperty("user.home", home.getPath());
        }
        return cardRoot;
    }

    public static Object start(String midlet, boolean fileConnection) throws IOException {
        card();
        if (fileConnection) {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--impl",
                    "org.microemu.cldc.file.FileSystem", midlet});
        } else {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", midlet});
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    public static void press(MainCanvas canvas, int rawKey) {
        // Press and release together, so handlers on either edge run.
        canvas.keyPressed(rawKey);
        canvas.keyReleased(rawKey);
    }

    /** Runs a menu item of the form's root menu by its label, as FIRE on it would. */
    public static void menu(BaseForm form, String label) {
        // The menu is opened first so visibleItems holds the root menu's items.
        form.setMenuOpen(true);
        for (int i = 0; i < form.visibleItems.length; i++) {
            if (form.visibleItems[i].matches(label)) {
                form.handleCommand(form.visibleItems[i]);
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    public static void waitUntil(String what, Check check) throws InterruptedException {
        // 200 tries of 50 ms each: gives up after about ten seconds.
        for (int i = 0; i < 200; i++) {
            if (check.ok()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public interface Check {
        boolean ok();
    }

    /**
     * A book: magic, manifest (keyword and title), unique id, then name/bytes pairs.
     */
    public static byte[] book(String magic, String keyword, String title, String uid, Object... entries)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] manifest = (keyword + "\n" + title + "\n").getBytes("UTF-8");
        out.writeChars(magic);
        out.writeInt(1);
        out.writeLong(entries.length / 2 + 1);
        out.writeByte(0);
        out.writeByte(0);
        out.writeChars(pad(uid, 32, ' '));
        out.writeLong(0);
        out.writeChars(pad("manifest.txt", 30, '\0'));
        out.writeLong(manifest.length);
        out.writeLong(0);
        // entries must alternate String and byte[]. An odd length throws
        // ArrayIndexOutOfBoundsException, and a wrong type throws ClassCastException.
        for (int i = 0; i < entries.length; i += 2) {
            out.writeChars(pad((String) entries[i], 30, '\0'));
            out.writeLong(((byte[]) entries[i + 1]).length);
            out.writeLong(0);
        }
        out.write(manifest);
        for (int i = 1; i < entries.length; i += 2) {
            out.write((byte[]) entries[i]);
        }
        return bytes.toByteArray();
    }

    /**
     * Never truncates: a string already n or more characters long is returned unchanged.
     */
    private static String pad(String s, int n, char c) {
        StringBuffer sb = new StringBuffer(s);
        while (sb.length() < n) {
            sb.append(c);
        }
        return sb.toString();
    }

    /** Puts a book on the memory card and returns its file:// URL. */
    public static String onCard(String name, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(new File(card(), "C:/My Books/" + name));
        out.write(data);
        out.close();
        return "file:///C:/My Books/" + name;
    }

    /** Puts a book in an RMS stream and returns its rms:// URL. */
    public static String inRms(String name, byte[] data) throws IOException {
        OutputStream out = RmsStreamManager.openRmsOutputStream(name);
        out.write(data);
        out.close();
        return "rms://" + name;
    }

    public static byte[] png() throws IOException {
        return Book.readAll(StreamOpener.openStream("/project/resources/logo.png"));
    }

    public static byte[] utf8(String s) throws IOException {
        return s.getBytes("UTF-8");
    }
}
