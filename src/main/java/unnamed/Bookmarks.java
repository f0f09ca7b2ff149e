package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public final class Bookmarks extends Book {
  //book store
  public static RecordStore store;

  //store the bookmarks we know about
  public static StringList list = new StringList();

  /**
   * Runs in two passes over "$Bookmarks". The first deletes records whose book is no longer found,
   * and the second loads the rest into list.
   */
  static public void load() {
    try {
      //create the book store
      final Bookmarks.ExistingFilter deletedBooks = new Bookmarks.ExistingFilter(false);
      final Bookmarks.ExistingFilter existingBooks = new Bookmarks.ExistingFilter(true);
      // Passing true creates the store if it does not exist.
      store = RecordStore.openRecordStore("$Bookmarks", true);

      // delete all non-existing bookmarks
      RecordEnumeration records = store.enumerateRecords(deletedBooks, null, false);
      while (records != null && records.hasNextElement()) {
        // get next Ids
        int recordID = records.nextRecordId();
        store.deleteRecord(recordID);
      }

      //copy over all existing bookmarks
      records = store.enumerateRecords(existingBooks, null, false);
      while (records != null && records.hasNextElement()) {
        int recordID = records.nextRecordId();
        byte[] rawData = store.getRecord(recordID);
        ByteArrayInputStream byteStream = new ByteArrayInputStream(rawData);
        DataInputStream stream = new DataInputStream(byteStream);
        Book book = BookManager.findBook(stream.readUTF());  // find this book
        String  label = stream.readUTF();
        // The record layout is the book signature, the label, an int length, then that many
        // bytes. It must match the layout written in addBookmark.
        byte[] data = new byte[stream.readInt()];
        stream.read(data);
        BookmarkEntry bookmark = new BookmarkEntry(recordID, book, label, data);
        list.add(bookmark);
      }
    } catch(Exception e) { Logger.logMessage("loading $Bookmarks", e); }
  }

  static private class ExistingFilter implements RecordFilter {
    public boolean wanted;
    public ExistingFilter(final boolean wanted) {
      this.wanted = wanted;
    }

    /**
     * When wanted is true, this matches records whose book is found. When wanted is false, it
     * matches records whose book is not found. A record that cannot be read matches neither.
     */
    public boolean matches(byte[] candidate) {
      ByteArrayInputStream byteOutputStream = new ByteArrayInputStream(candidate);
      DataInputStream stream = new DataInputStream(byteOutputStream);
      try {
        //if the book exists return wanted, otherwise return the opposite of wanted.
        if (BookManager.findBook(stream.readUTF()) != null) return wanted; else if (wanted) return false; else return true;
      } catch (IOException e) { Logger.logMessage("ExistingFilter.matches", e); return false; }
    }
  }

  static public void closeStore() {
    if (Bookmarks.store != null) try {
      Bookmarks.store.closeRecordStore();   // close bookmark store
    } catch (Exception e) {
      Logger.logMessage("BookmarkManager.dispose", e);
    }
  }

  static public BookmarkEntry[] getBookmarks() {
    BookmarkEntry[] bookmarks = new BookmarkEntry[Bookmarks.list.count];
    for (int i=0; i<bookmarks.length; i++) bookmarks[i] = (BookmarkEntry)Bookmarks.list.get(i);
    return bookmarks;
  }

  static public void deleteBookmark(final BookmarkEntry bookmark) {
    if (bookmark == null) return;
    try {
      // The record is deleted from the store first and then from list.
      Bookmarks.store.deleteRecord(bookmark.recordId);
      list.remove(bookmark);
    } catch (Exception e) { Logger.logMessage("BookmarkManager.deleteBookmark", e); }
  }

  static public void addBookmark(final BookmarkEntry b) {
    if (b == null) return;
    try {
        Logger.log(new StringBuffer().append("Bookmark : ").append(b.label).toString());

        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(byteOutputStream);
        stream.writeUTF(b.book.getSignature());
        stream.writeUTF(b.label);
        stream.writeInt(b.data.length); stream.write(b.data);
        byte[] data = byteOutputStream.toByteArray();

        // The id is read before addRecord so that recordId holds the id this record is given.
        b.recordId = Bookmarks.store.getNextRecordID();
        Bookmarks.store.addRecord(data, 0, data.length);
        list.add(b);
    } catch (Exception e) { Logger.logMessage("BookmarkManager.addBookmark", e); }
  }

  static public int getCount() {
    return Bookmarks.list.count;
  }

  static public BookmarkEntry getBookmark(final int index) {
    return (BookmarkEntry)Bookmarks.list.get(index);
  }
}
