package unnamed;

/**
 * The author string passed in is stored as chapterId.
 */
public final class Bookmark2 {
	public String chapterId;

	public Book chapter;

	public byte[] data;
	public int kind;

	public Bookmark2(int kind, Book chapter, String author, byte[] data) {
		this.kind = kind;
		this.chapterId = author;
		this.chapter = chapter;
		this.data = data;
	}
}
