/*
 * Wraps a chapter's text into lines on a background thread and shows it one page at a time, where
 * a page is as many lines as fit the content height. loadText starts a WrapTask whose progress
 * reaches onLine and whose end reaches onLoadComplete; both check that they run on the latest
 * loaderThread, so rewrapping after a font change makes older wraps drop out. Pages are painted
 * through the FlipAnimation, which is given this view, while scrollEnabled is set, and straight by
 * drawPage otherwise. Bookmarks store the chapter index and current page as two ints.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Paged reader for a chapter's text, with font size menu and bookmarks.
public final class ChapterView extends BaseForm implements PageView, WrapListener {
	/**
	 * Paints and turns pages only while scrollEnabled is true.
	 */
	private FlipAnimation pageScroller = new FlipAnimation(this);
	public int pageCount;
	/**
	 * Set to -1 while a chapter is wrapped and by updateBackItem; paintOverlay shows -1 as page 1.
	 */
	public int currentPage = 0;
	/**
	 * Pixel offset of a page, page index times content height; renderPixels sets it for the page
	 * it draws and restores it afterwards.
	 */
	private int scrollOffset;
	public String chapterText;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * Cleared by updateBackItem when the extra image buffers are missing, which switches paging to
	 * direct drawing.
	 */
	public boolean scrollEnabled = true;

	public String[] lines;
	public int chapterIndex;
	public WrapTask loader;
	/**
	 * The newest wrap thread; callbacks arriving on any other thread are ignored.
	 */
	public Thread loaderThread;

	public boolean loading = false;
	/**
	 * Page to open when the running wrap completes; set from a bookmark and reset to 0 after use
	 * and in onEnter.
	 */
	public int restorePage;

	public ChapterView(Navigator navigator) {
		super(navigator);
		int sizeMenu = addItem("$font_size");
		addItem("$add_bookmark");
		addItem("$more_magazines");
		addItem("$subscribe_service");
		addItem("$bonus");
		addItem("$recommand");
		addItem("$more");
		addGroupItem(sizeMenu, "$large_font");
		addGroupItem(sizeMenu, "$medium_font");
		addGroupItem(sizeMenu, "$small_font");
	}

	public Book book;
	public Image background;

	public final void showChapter(Book book, int chapter) {
		background = null;
		this.book = book;
		this.chapterIndex = chapter;

		Logger.log("Chapter : " + chapter);
		loadText(book.readString(chapter));

		// Every entry is checked, so with several "background." entries the last one read is used;
		// with none, pages get a white fill.
		for (int i = 0; i < book.getPageCount(); i++) {
			String entryName = book.getEntryName(i);
			if (entryName.startsWith("background.")) {
				background = book.readImage(i);
			}
		}
	}

	private int lineCount() {
		// Lines per page, rounded down: a 300 pixel content height with a 20 pixel font gives 15.
		return getContentHeight() / font.getHeight();
	}

	// loads a chapter, lines updates if font
	// is changed.
	public final void loadText(String chapterText) {
		this.chapterText = chapterText;
		loading = true;
		// No page is chosen yet, and pageCount 0 hides the page number in paintOverlay until the
		// wrap reports lines.
		currentPage = -1;
		pageCount = 0;
		lines = null;

		// wrap the text in a background thread
		int max = getContentWidth() - 3 - 3;
		this.loader = new WrapTask(this, chapterText, font, max, max, this);
		loaderThread = new Thread(loader);
		loaderThread.start();
	}

	private void turnToPage(int page) {
		if (scrollEnabled) {
			pageScroller.flipTo(page);
		} else {
			// goToPage ignores pages outside 0 to pageCount-1, so turning before the first or past
			// the last page does nothing here.
			goToPage(page);
		}
	}

	private void drawPage(Graphics g, int vscroll) {
		if (lines == null) {
			return;
		}

		int oldColor = g.getColor();
		Font oldFont = g.getFont();

		g.setFont(font);

		if (background != null) {
			ImageUtil.tileImage(g, background, 0, 0, getContentWidth(),
					getContentHeight(), 1);
		} else {
			// fill with opaque white.
			g.setColor(0xffffff);
			g.fillRect(0, 0, getContentWidth(), getContentHeight());
		}

		g.setColor(0x000000);

		int start = vscroll * lineCount();
		for (int i = 0; i < lineCount() && lines.length > start + i; i++) {
			String word = lines[start + i];
			// strip trailing whitespace
			while (word != null && word.length() > 0) {
				char lastChar = word.charAt(word.length() - 1);

				if (lastChar == '\r' || lastChar == '\n' || lastChar == '\t'
						|| lastChar == ' ') {
					word = word.substring(0, word.length() - 1);
				} else {
					break;
				}
			}
			g.drawString(word, 3, font.getHeight() * i, Graphics.LEFT
					| Graphics.TOP);
		}

		g.setColor(oldColor);
		g.setFont(oldFont);
	}

	public final void paintForm(Graphics g) {
		// Nothing is painted while a wrap runs, even after onLine has set the first page's lines.
		if (loading)
			return;

		if (scrollEnabled) {
			pageScroller.paint(g);
		} else {
			drawPage(g, currentPage);
		}
	}

	public final void paintOverlay(Graphics g) {
		String pageText = null;
		if (pageCount > 0) {
			// While loading the text is 1/n with n the running estimate; otherwise currentPage 2
			// of 5 gives "3/5".
			pageText = (loading && pageCount > 0 ? 1 : (currentPage < 0 ? 0
					: currentPage) + 1) + "/" + pageCount;
		}
		paintSoftKeys(g, pageText);
		super.paintOverlay(g);
	}

	// renders the given page into the pixel buffer
	public final void renderPixels(int position, int[] pixels, Rect srcRect) {
		if (pixels == null) {
			return;
		}

		// Restoring scrollOffset at the end keeps drawing a neighbouring page from moving the
		// view.
		int save = scrollOffset;

		this.scrollOffset = position * getContentHeight();

		// The page is drawn at the cache size into a new image and copied into pixels; srcRect
		// then covers that whole area.
		Image img = Image.createImage(ImageCache.width, ImageCache.height);
		Graphics g = img.getGraphics();

		drawPage(g, position);
		ImageUtil.grabScaledImage(pixels, 0, ImageCache.width, img, 0, 0,
				ImageCache.width, ImageCache.height, 0, 0, ImageCache.width,
				ImageCache.height, 0);

		System.gc();

		srcRect.x = 0;
		srcRect.y = 0;
		srcRect.width = ImageCache.width;
		srcRect.height = ImageCache.height;

		this.scrollOffset = save;
	}

	public final int getCurrentPage() {
		return currentPage;
	}

	public final void goToPage(int page) {
		if (page < 0 || page >= pageCount) {
			return;
		}
		currentPage = page;
		scrollOffset = page * getContentHeight();
	}

	public final int getPageCount() {
		return pageCount;
	}

	public final void onEnter() {
		// With loading cleared, a wrap still running gets false from onLine and skips
		// onLoadComplete.
		background = null;
		loading = false;
		restorePage = 0;

		super.onEnter();
		ImageCache.release();
	}

	public final void updateBackItem() {
		currentPage = -1;

		// Asks for three buffers while scrolling is on, one otherwise; scrolling stays on only if
		// both extra buffers exist, so once off it stays off.
		ImageCache.allocate(scrollEnabled ? 3 : 1);
		scrollEnabled = ImageCache.tertiaryBuffer != null
				&& ImageCache.secondaryBuffer != null;

		super.updateBackItem();
	}

	public final boolean onKeyPressed(int keyCode) {
		// While the menu is open every key goes to the menu and counts as handled.
		if (menuOpen) {
			super.onKeyPressed(keyCode);
		} else if (keyCode == KeyCodes.UP || keyCode == KeyCodes.LEFT) {
			turnToPage(currentPage - 1);
			refresh();
		} else if (keyCode == KeyCodes.DOWN || keyCode == KeyCodes.RIGHT) {
			turnToPage(currentPage + 1);
			refresh();
		} else
			return super.onKeyPressed(keyCode);
		return true;
	}

	public final boolean onLine(StringList wrapped) {
		if (Thread.currentThread() != loaderThread) {
			return false; // a wrap replaced by a newer one stops
		}
		// Once exactly one page of lines exists, those lines and a page count of 1 are set early;
		// currentPage goes back to -1 because onLoadComplete picks the final page.
		if (wrapped.count == lineCount()) {
			lines = (String[]) wrapped.toArray(new String[lineCount()]);
			pageCount = 1;

			turnToPage(0);
			currentPage = -1;
			refresh();
		} else if (wrapped.count > lineCount()) {
			// Ceiling division: 31 lines at 15 per page gives 2, then 3 since 30 < 31; refresh
			// runs only when the count changes.
			int pages = wrapped.count / lineCount();
			if (pages * lineCount() < wrapped.count) {
				pages++;
			}

			if (pageCount != pages) {
				pageCount = pages;
				refresh();
			}
		}

		// true keeps the wrap going; false once loading has been cleared.
		return loading;
	}

	/**
	 * Runs on the wrap thread; ignored if loading was cleared, for example by onEnter, or if a
	 * newer wrap replaced this one.
	 */
	public final void onLoadComplete() {
		if (!loading || Thread.currentThread() != loaderThread) {
			return;
		}
		Logger.log("finished");
		lines = loader.wrappedLines;
		if (lines == null) {
			return;
		}
		// calculate pageCount
		pageCount = lines.length / lineCount();
		if (pageCount * lineCount() < lines.length)
			pageCount++;

		loading = false;

		turnToPage(restorePage);
		restorePage = 0;
		refresh();
	}

	public final void handleCommand(Option item) {
		if (item.matches("$add_bookmark")) {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteOut);

			try {
				// Bookmark data is two ints, chapter then page, the layout restoreBookmark reads
				// back.
				out.writeInt(chapterIndex);
				out.writeInt(currentPage);
			} catch (IOException e) {
				Logger.logError(e);
			}

			BookmarkEntry bookmark = new BookmarkEntry(0, book, book.author,
					byteOut.toByteArray());
			Bookmarks.addBookmark(bookmark);

			setMenuOpen(false);
			refresh();

		} else if (item.matches("$large_font")) {
			// Each font change rewraps the whole chapter, since both line breaks and lines per
			// page depend on the font.
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_LARGE);
			loadText(chapterText);
			setMenuOpen(false);
			refresh();
		} else if (item.matches("$medium_font")) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);
			loadText(chapterText);
			setMenuOpen(false);
			refresh();
		} else if (item.matches("$small_font")) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
			loadText(chapterText);
			setMenuOpen(false);
			refresh();
		} else {
			super.handleCommand(item);
		}
	}

	public final void restoreBookmark(BookmarkEntry item) {
		ByteArrayInputStream byteIn = new ByteArrayInputStream(item.data);
		DataInputStream in = new DataInputStream(byteIn);

		try {
			// The form is shown first, since showing it resets the page; onLoadComplete applies the
			// saved page once the chapter is wrapped and pageCount is known. A bookmark from the
			// book lists holds the chapter alone: entry 0, or 1 after a leading "background." entry,
			// as in ChapterListForm.
			host.showForm(this);
			int index = in.readInt();
			if (index == 0 && item.book.getEntryName(0).startsWith("background.")) {
				index = 1;
			}
			// A bookmark holding only the chapter has no second int, so it opens at page 0.
			restorePage = in.available() > 0 ? in.readInt() : 0;
			showChapter(item.book, index);
		} catch (Exception e) {
			Logger.logError(e);
		}
	}
}
