package unnamed;

/**
 * A saved bookmark: the label the bookmark list shows, the book, the reader's position data and
 * its record id in "$Bookmarks".
 */
public final class BookmarkEntry {
	public String label;

	public Book book;

	public byte[] data;
	public int recordId;

	/**
	 * The arguments come in a different order from the fields; recordId is first.
	 */
	public BookmarkEntry(int recordId, Book book, String label, byte[] data) {
		this.recordId = recordId;
		this.label = label;
		this.book = book;
		this.data = data;
	}
}
