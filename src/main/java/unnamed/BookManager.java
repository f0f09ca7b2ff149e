/*
 * Mirrors the shared books Vector in an RMS record store named "$BookManager", one UTF-encoded
 * path per record. openStore must run first: on a first run it creates the store and seeds it from
 * booklist.txt, then it reopens every stored path through loadBook, which opens the book and hands
 * it to addBook for de-duplication by signature. Each loaded book's record id is kept in its
 * currentPage field, which deleteBook uses to remove the record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class BookManager {
    public static Vector books;
    public static RecordStore store;

    static {
        books = new Vector();
    }

    public static void closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
                Logger.logMessage("BookManager.dispose", ex);
            }
        }
    }

    public static void openStore() {
        // The exception is swallowed, so store keeps its earlier value, null on a first call,
        // which the next block treats as a first run.
        try {
            store = RecordStore.openRecordStore("$BookManager", false);
        } catch (Exception ignored) {
        }

        try {
            if (store == null) {
                // First run: create the store and register the bundled book list
                store = RecordStore.openRecordStore("$BookManager", true);
                String[] lines = TextUtil.readLines(Localization.resourcePath + "booklist.txt");

                if (lines != null) {
                    for (int m = 0; m < lines.length; ++m) {
                        // Blank lines after trimming and lines starting with # are skipped; every
                        // other line becomes a record.
                        String line = lines[m].trim();

                        if (line.length() > 0 && !line.startsWith("#")) {
                            registerBook(line);
                        }
                    }
                }
            }

            // Seeded records are enumerated too, so they load the same way as ones stored earlier.
            RecordEnumeration records = store.enumerateRecords(null, null, false);

            while (records != null && records.hasNextElement()) {
                int recordId = records.nextRecordId();
                byte[] record = store.getRecord(recordId);
                ByteArrayInputStream byteInputStream = new ByteArrayInputStream(record);
                DataInputStream dataInputStream = new DataInputStream(byteInputStream);
                Book book = BookManager.loadBook(dataInputStream.readUTF());

                if (book != null) {
                    book.currentPage = recordId;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static int count() {
        return BookManager.books.size();
    }

    public static Book getBook(int index) {
        return (Book) BookManager.books.elementAt(index);
    }

    public static Book findBook(String signature) {
        for (int i = 0; i < BookManager.books.size(); ++i) {
            Book book = (Book) BookManager.books.elementAt(i);

            if (signature.equals(book.getSignature())) {
                return book;
            }
        }

        return null;
    }

    public static void addBook(Book book) {
        // On a signature match the copy with more pages wins: an existing 120-page book gives way
        // to a new 150-page one, which is appended at the end, while equal counts keep the
        // existing one. Either way no duplicate is added.
        int i = 0;

        while (true) {
            if (i < BookManager.books.size()) {
                Book existing = (Book) BookManager.books.elementAt(i);

                if (!existing.getSignature().equals(book.getSignature())) {
                    ++i;
                    continue;
                }

                if (book.getPageCount() > existing.getPageCount()) {
                    BookManager.books.removeElement(existing);
                    BookManager.books.addElement(book);
                    System.out.println(existing.path + " => " + book.path);
                }

                return;
            }

            break;
        }

        if (book != null) {
            BookManager.books.addElement(book);
        }
    }

    /**
     * The opened book is returned even when addBook kept an existing copy instead; null means
     * Book.open failed and nothing was added.
     */
    public static Book loadBook(String path) {
        Book book = Book.open(path);

        if (book != null) {
            addBook(book);
        }

        return book;
    }

    public static void deleteBook(Book book) {
        if (book == null) {
            return;
        }

        try {
            // -1 marks a book with no record. The record is deleted first, so if deleting it
            // throws, the book stays listed and open.
            if (book.currentPage != -1) {
                store.deleteRecord(book.currentPage);
            }

            BookManager.books.removeElement(book);
            book.close();
            StreamOpener.releaseStream(book.path);
        } catch (Exception ex) {
            Logger.logMessage("BookManager.deleteBook", ex);
        }
    }

    public static int registerBook(String path) {
        try {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeUTF(path);
            byte[] record = byteOutputStream.toByteArray();
            // Read before addRecord so the returned id is the new record's; -1 is returned on any
            // failure.
            int recordId = store.getNextRecordID();
            store.addRecord(record, 0, record.length);
            return recordId;
        } catch (Exception ex) {
            Logger.logMessage("BookManager.registerBook(" + path + ")", ex);
            return -1;
        }
    }

    /**
     * Closes only the first other book holding a stream and returns true, or returns false when no
     * other book has one.
     */
    public static boolean releaseOthers(Book book) {
        for (int i = 0; i < BookManager.books.size(); ++i) {
            Book other = (Book) BookManager.books.elementAt(i);

            if (other != book && other.stream != null) {
                other.close();
                return true;
            }
        }

        return false;
    }
}
