/*
 * Finds storage roots and book files through the optional file connection API, and shows a picker
 * that lists the free space on each root. init walks the registered roots that look like a drive
 * letter and colon, makes sure a "My Books/" folder exists on each, records its URL in the shared
 * files list and gathers .mjb and .mjbd files. It then scans the photos folder named by a system
 * property. Each gathered book is loaded through BookManager and closed again. openStorageMenu
 * builds its rows from files, so it shows nothing until init has filled that list.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FileStorage {
    /**
     * Shared list of folder URLs; init appends to it and openStorageMenu reads it.
     */
    public static StringList files;

    static {
        files = new StringList();
        new Command(Localization.translate("$select"), Command.ITEM, 0);
        new Command(Localization.translate("$cancel"), Command.BACK, 1);
    }

    /**
     * Adds the full URL (folder URL plus entry name) of each entry whose lowercased name ends in
     * .mjb or .mjbd. Any exception ends the scan and is logged, and entries already added stay in
     * the list.
     */
    private static void collectBooks(StringList list, FileConnection connection) {
        try {
            Enumeration entries = connection.list("*.*", false);
            while (entries.hasMoreElements()) {
                String name = (String)entries.nextElement();
                if (name.toLowerCase().endsWith(".mjb") || name.toLowerCase().endsWith(".mjbd")) {
                    Logger.log(connection.getURL() + name);
                    list.add(connection.getURL() + name);
                }
            }
        } catch (Exception e) {
            Logger.logMessage("", e);
        }
    }

    /**
     * Returns true exactly when the platform reports a version for the FileConnection API.
     */
    public static boolean hasFileApi() {
        String apiVersion = System.getProperty("microedition.io.file.FileConnection.version");
        if (apiVersion != null) {
            return true;
        }
        return false;
    }

    public static void openStorageMenu(Navigator navigator, String heading, DialogCallback listener) {
        navigator.showForm(
            new ListForm(navigator) {
                public String title;
                public DialogCallback callback;

                {
                    callback = listener;
                    host = navigator;
                    title = heading;
                    // A root that throws IOException while opening or reading its size gets no
                    // row, so row positions count only the roots that succeeded.
                    for (int i = 0; i < FileStorage.files.count; i++) {
                        try {
                            FileConnection fc = (FileConnection)Connector.open(FileStorage.files.get(i).toString(), Connector.READ);
                            // The drive letter is the second character of the path: "/E:/My
                            // Books/" gives "E". C gets its own label; other drives get a generic
                            // label followed by the letter.
                            String drive = fc.getPath().substring(1, 2).toUpperCase();
                            String label =
                                (drive.equals("C") ? Localization.translate("$diskc") : Localization.translate("$diskx") + " " + drive);
                            // Free space is shown in KiB by integer division, so 1500 free bytes
                            // shows as 1.
                            addListItem(
                                Localization.translateFormat(
                                    "$space_available", new String[] {label, fc.availableSize() / 1024L + ""}
                                )
                            );
                            fc.close();
                        } catch (IOException ignored) {
                        }
                    }
                    updateLayout();
                    // The first row is selected only when at least one root was listed.
                    if (itemCount() > 0) {
                        selectItem(0);
                    }
                }

                public final void paintForm(Graphics g) {
                    super.paintForm(g);
                    String hint = Localization.translate("$enter_to_select");
                    int hintWidth = g.getFont().stringWidth(hint);
                    // The hint is centred horizontally on the last text line of the content area.
                    g.drawString(hint, (getContentWidth() - hintWidth) / 2, getContentHeight() - g.getFont().getHeight(), Graphics.LEFT|Graphics.TOP);
                }

                public final int getHeaderHeight() {
                    if (title == null) {
                        return 0;
                    }
                    // The header is one default-font line plus 2 pixels of padding, and 0 when
                    // there is no title.
                    return Font.getDefaultFont().getHeight() + 2;
                }

                public final void drawHeader(Graphics g, int left, int top) {
                    if (title != null) {
                        g.setColor(0);
                        g.drawString(title, left, top + 1, Graphics.LEFT|Graphics.TOP);
                    }
                }

                public final boolean onKeyPressed(int keyCode) {
                    if (keyCode == KeyCodes.FIRE) {
                        // The picker is popped before the callback receives the selected row
                        // index.
                        host.popForm();
                        callback.onAnswer(cursor);
                        return true;
                    }
                    return super.onKeyPressed(keyCode);
                }
            }
        );
    }

    public static void init() {
        StringList recentBooks = new StringList();
        boolean cDriveScanned = false;
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            while (roots.hasMoreElements()) {
                String root = (String)roots.nextElement();
                FileConnection fc = null;
                try {
                    // Only roots shaped like a character below 127 followed by ':' are used, so
                    // "E:/" passes and "SDCard/" does not.
                    if (root.length() >= 2 && root.charAt(0) < 127 && root.charAt(1) == ':') {
                        fc = (FileConnection)Connector.open("file:///" + root + "My Books/");
                        // An existing folder is scanned for books. A missing folder is created
                        // instead, and is empty, so it needs no scan.
                        if (fc.exists()) {
                            collectBooks(recentBooks, fc);
                        } else {
                            fc.mkdir();
                        }
                        // cDriveScanned records whether a C: root was found; when one was, the
                        // photos folder is not added as a separate root.
                        if (!cDriveScanned && root.toLowerCase().startsWith("c:")) {
                            cDriveScanned = true;
                        }
                        Logger.log(">> " + fc.getURL());
                        files.add(fc.getURL());
                        fc.close();
                    }
                } catch (Exception e) {
                    // A failing root is logged and its connection closed, and the loop goes on to
                    // the next root.
                    Logger.logMessage("FileStorage.init.0", e);
                    try {
                        if (fc != null) {
                            fc.close();
                        }
                    } catch (IOException e2) {
                    }
                }
            }
        } catch (Exception e) {
            Logger.logMessage("FileStorage.init.1", e);
        }
        try {
            // The photos folder is scanned for books whenever it exists, but it becomes a storage
            // root only when no C: root was found. Any failure here is logged.
            String photosDir = System.getProperty("fileconn.dir.photos");
            FileConnection photoFc = (FileConnection)Connector.open(photosDir, Connector.READ);
            if (photoFc.exists()) {
                collectBooks(recentBooks, photoFc);
                if (!cDriveScanned) {
                    files.add(photoFc.getURL());
                }
            }
            photoFc.close();
        } catch (Exception e) {
            Logger.logMessage("FileStorage.init.2", e);
        }
        // Each book found is loaded and closed right away; nothing from the load is kept here.
        for (int i = 0; i < recentBooks.count; i++) {
            String path = recentBooks.get(i).toString();
            Book book = BookManager.loadBook(path);
            if (book != null) {
                book.close();
            }
        }
    }
}
