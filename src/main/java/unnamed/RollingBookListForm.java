/*
 * Shows the filtered books as three covers, previous, selected and next, with the selected title
 * scrolling below. Covers are scaled once into ImageCache pixel buffers; topSlots and gridSlots
 * record the book index each buffer slot holds, -1 for none. Without a secondary buffer all cells
 * are half the view and share a 2x2 grid in the primary buffer; otherwise side cells take a third
 * in a 3x3 primary grid and the center half in a 2x2 secondary grid. updateBackItem empties slots
 * and allocates buffers; onEnter releases them and closes the books.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 滚动书籍列表页面
 * 
 */
public final class RollingBookListForm extends BaseForm {

	public RollingBookListForm(Navigator navigator) {
		super(navigator);

		// slots of the 2x2 cover buffer
		topSlots = new int[4];

		// slots of the 3x3 cover buffer
		gridSlots = new int[9];

		addItem("$index_mode");
		addItem("$add_bookmark");
		addItem("$more_magazines");
		addItem("$subscribe_service");
		addItem("$recommand");
		addItem("$bonus");
		addItem("$delete");
		addItem("$more");
	}

	/**
	 * Returns the book's cover, or for an out-of-range id or missing cover a new light-grey
	 * placeholder with the $no_cover text; big picks the side-cell size for that placeholder.
	 */
	private Image getCover(int id, boolean big) {
		int cellWidth = big ? this.cellWidth : bigCellWidth;
		int cellHeight = big ? this.cellHeight : bigCellHeight;
		Image cover = id >= 0 && id < books.size() ? ((Book) books.elementAt(id)).getCover() : null;
		if (cover != null) {
			return cover;
		} else {
			// no cover, or a book without one
			final Image placeholder = Image.createImage(cellWidth, cellHeight);
			final Graphics g = placeholder.getGraphics();
			g.setColor(0xEEEEEE);
			g.fillRect(0, 0, cellWidth, cellHeight);
			g.setColor(0);
			g
			.drawString(Localization.translate("$no_cover"),
					0,
					0 + cellHeight / 2,
					Graphics.TOP
					| Graphics.LEFT);
			return placeholder;
		}
	}

	/**
	 * An empty list only clears the title, and an index outside the list is ignored, so LEFT on
	 * the first book does nothing. The title's top sits font height plus 10 px above the bottom:
	 * 300 and 20 give y 270.
	 */
	public final void selectIndex(int index) {
		if (books.size() == 0) {
			clearComponents();
			return;
		}

		if (index < 0 || index >= books.size()) {
			return;
		}

		clearComponents();

		// 选定指定的index
		selectedBook = index;

		// 显示书名
		final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		final Book book = (Book) books.elementAt(selectedBook);
		layoutCells();
		int y = getContentHeight() - font.getHeight() - 10;
		addComponent(new MarqueeText(
				book.author,
				0,
				y,
				getDisplayWidth(), -1, font, 0x339900));
	}

	private static boolean isBufferMissing() {
		if (ImageCache.secondaryBuffer == null) {
			return true;
		}

		return false;
	}

	private void drawCell(Graphics g, int dx, int x, int y, int cellWidth,
			int cellHeight) {
		// dx 0, 1, 2 gives the previous, selected and next book; an id outside the list leaves the
		// cell blank, e.g. no left cell for the first book.
		int id = selectedBook + dx - 1;

		if (id < 0 || id >= books.size()) {
			return;
		}

		int offsetX;
		int offsetY;
		// All cells share one size here, so they share the 2x2 topSlots grid in the primary
		// buffer.
		if (isBufferMissing()) {
			int cellIndex = -1;
			offsetX = offsetY = 0;
			int[] buffer = ImageCache.primaryBuffer;

			// exists
			for (int i = 0; i < 4; i++) {
				if (topSlots[i] == id) {
					cellIndex = i;
					offsetX = (cellIndex % 2) * cellWidth;
					offsetY = (cellIndex / 2) * cellHeight;
					break;
				}
			}

			// take a free slot or the one farthest from id
			if (cellIndex == -1) {
				// A free slot wins when any exists; otherwise the slot whose book index is
				// farthest from id is overwritten, the first on ties: slots 3,4,5,6 and id 7 evict
				// book 3 from slot 0.
				for (int i = 0; i < 4; i++) {
					if (topSlots[i] == -1) {
						cellIndex = i;
						break;
					} else if (cellIndex == -1
							|| Math.abs(topSlots[cellIndex] - id) < Math
							.abs(topSlots[i] - id)) {
						cellIndex = i;
					}
				}

				topSlots[cellIndex] = id;
				// update slot
				final Image cover = getCover(id, false);
				// Slot i sits at column i % 2, row i / 2, so slot 3 starts at (cellWidth,
				// cellHeight).
				offsetX = (cellIndex % 2) * cellWidth;
				offsetY = (cellIndex / 2) * cellHeight;
				// grab it
				ImageUtil.grabScaledImage(buffer, 0, ImageCache.width, cover,
						0, 0, cover.getWidth(), cover.getHeight(), offsetX,
						offsetY, cellWidth, cellHeight, 0);
			}

			System.gc();
			// Each cell row is copied from the grid, whose rows are ImageCache.width ints apart,
			// into a compact array that drawRGB paints without alpha.
			int[] pixels = new int[cellWidth * cellHeight];
			// copy pixels
			for (int line = 0; line < cellHeight; line++) {
				System.arraycopy(buffer, (offsetY + line)
						* ImageCache.width + offsetX, pixels, line
						* cellWidth, cellWidth);
			}

			// paint the image
			g.drawRGB(pixels, 0, cellWidth,
					x, y, cellWidth, cellHeight, false);

			System.gc();
		} else {
			int cellIndex = -1;
			offsetX = offsetY = 0;
			// big is true for side cells, whose width is this.cellWidth; they use the 3x3
			// gridSlots in the primary buffer, the center cell the 2x2 topSlots in the secondary
			// one.
			boolean big = cellWidth == this.cellWidth;
			int[] buffer = big ? ImageCache.primaryBuffer
					: ImageCache.secondaryBuffer;

			try {
				if (big) {
					// side cell (3x3 slots)

					// exists
					for (int i = 0; i < gridSlots.length; i++) {
						if (gridSlots[i] == id) {
							cellIndex = i;
							offsetX = (cellIndex % 3) * cellWidth;
							offsetY = (cellIndex / 3) * cellHeight;
							break;
						}
					}

					// take a free slot or the one farthest from id
					if (cellIndex == -1) {
						for (int i = 0; i < gridSlots.length; i++) {
							if (gridSlots[i] == -1) {
								cellIndex = i;
								break;
							} else if (cellIndex == -1
									|| Math
									.abs(gridSlots[cellIndex] - id) < Math
									.abs(gridSlots[i] - id)) {
								cellIndex = i;
							}
						}

						gridSlots[cellIndex] = id;
						// update slot
						final Image cover = getCover(id, true);
						// Slot i of the 3x3 grid sits at column i % 3, row i / 3: slot 5 starts at
						// (2 * cellWidth, cellHeight).
						offsetX = (cellIndex % 3) * cellWidth;
						offsetY = (cellIndex / 3) * cellHeight;
						// grab it
						ImageUtil.grabScaledImage(buffer, 0,
								ImageCache.width, cover, 0, 0, cover
								.getWidth(), cover.getHeight(),
								offsetX, offsetY, cellWidth,
								cellHeight, 0);
					}
				} else {
					// center cell (2x2 slots)

					// exists
					for (int i = 0; i < topSlots.length; i++) {
						if (topSlots[i] == id) {
							cellIndex = i;
							offsetX = (cellIndex % 2) * cellWidth;
							offsetY = (cellIndex / 2) * cellHeight;
							break;
						}
					}

					// is there a free slot?
					if (cellIndex == -1) {
						for (int i = 0; i < topSlots.length; i++) {
							if (topSlots[i] == -1) {
								cellIndex = i;
								break;
							} else if (cellIndex == -1
									|| Math
									.abs(topSlots[cellIndex] - id) < Math
									.abs(topSlots[i] - id)) {
								cellIndex = i;
							}
						}

						// found it
						topSlots[cellIndex] = id;
						// update slot
						final Image cover = getCover(id, false);
						offsetX = (cellIndex % 2) * cellWidth;
						offsetY = (cellIndex / 2) * cellHeight;
						// grab it
						ImageUtil.grabScaledImage(buffer, 0,
								ImageCache.width, cover, 0, 0, cover
								.getWidth(), cover.getHeight(),
								offsetX, offsetY, cellWidth,
								cellHeight, 0);
					}
				}

				System.gc();
				int[] pixels = new int[cellWidth * cellHeight];
				// copy pixels
				for (int line = 0; line < cellHeight; line++) {
					System.arraycopy(buffer, (offsetY + line)
							* ImageCache.width + offsetX, pixels, line
							* cellWidth, cellWidth);
				}

				// paint the image
				g.drawRGB(pixels, 0, cellWidth,
						x, y, cellWidth, cellHeight, false);

				System.gc();
			} catch (OutOfMemoryError e) {
				// The buffers are released, every slot is marked empty since its pixels went with
				// them, and the cell is drawn again from scratch.
				Logger.logMessage("RollingBookListForm.drawImage", e);
				ImageCache.release();
				// the covers cached in the released buffers are gone
				for (int i = 0; i < topSlots.length; i++) {
					topSlots[i] = -1;
				}
				for (int i = 0; i < gridSlots.length; i++) {
					gridSlots[i] = -1;
				}
				drawCell(g, dx, x, y, cellWidth, cellHeight);
			}
		}
	}

	private void layoutCells() {
		// the width of cell & cell_big
		if (isBufferMissing()) {
			// Single-buffer mode puts the sides at the edges, lower than the center: for 240x300
			// cells are 120x150, sides at y 100, center at x 60, y 50.
			cellWidth = viewWidth / 2;
			bigCellWidth = cellWidth;
			// the height of cell & cell_big
			cellHeight = viewHeight / 2;
			bigCellHeight = cellHeight;
			// position of cell on the left
			leftX = 0;
			leftY = (viewHeight - cellHeight) * 2 / 3;
			// position of cell_big in the center
			bigX = (viewWidth - bigCellWidth) / 2;
			bigY = (viewHeight - bigCellHeight) / 3;

			// position of cell on the right
			rightX = viewWidth - cellWidth;
			rightY = leftY;
		} else {
			// Side cells are a third of the view and the center half, all vertically centered: for
			// 240x300 sides are 80x100 at y 100, center 120x150 at (60, 75).
			cellWidth = viewWidth / 3;
			cellHeight = viewHeight / 3;

			// the width of cell & cell_big
			bigCellWidth = viewWidth / 2;
			// the height of cell & cell_big
			bigCellHeight = viewHeight / 2;
			// position of cell on the left
			leftX = 0;
			leftY = (viewHeight - cellHeight) / 2;
			// position of cell_big in the center
			bigX = (viewWidth - bigCellWidth) / 2;
			bigY = (viewHeight - bigCellHeight) / 2;
			// position of cell on the right
			rightX = viewWidth - cellWidth;
			rightY = leftY;
		}
	}

	private void paintGrid(Graphics g) {
		viewWidth = getContentWidth();
		viewHeight = getContentHeight();
		layoutCells();

		final Image bg = getBackground();

		// The center cell is drawn after the sides, so it lands on top where they overlap.
		g.drawImage(bg, 0, 0, Graphics.LEFT | Graphics.TOP);

		// left
		drawCell(g, 0, leftX, leftY, cellWidth, cellHeight);
		// right
		drawCell(g, 2, rightX, rightY, cellWidth, cellHeight);
		// center
		drawCell(g, 1, bigX, bigY, bigCellWidth, bigCellHeight);
		System.gc();
	}

	public final boolean onKeyPressed(int keyCode) {
		if (keyCode == KeyCodes.LEFT) {
			selectIndex(selectedBook - 1);
			refresh();
		} else if (keyCode == KeyCodes.RIGHT) {
			selectIndex(selectedBook + 1);
			refresh();
		} else if (keyCode == KeyCodes.FIRE) {
			// Cached covers and cover buffers are freed before the book form opens; with no books
			// FIRE does nothing.
			if (books.size() > 0) {
				Book.clearCoverCache();
				ImageCache.release();
				System.gc();
				openBookForm((Book) books.elementAt(selectedBook));
			}
		} else {
			return super.onKeyPressed(keyCode);
		}

		return true;
	}

	public final void handleCommand(Option option) {
		if (option.matches("$add_bookmark")) {
			// Same steps as the list form: an identity match warns, otherwise a bookmark with a
			// 4-byte zero payload is added under the book's author.
			if (selectedBook < 0 || selectedBook >= books.size()) {
				return;
			}

			// add a bookmark unless one already exists
			Book book = (Book) books.elementAt(selectedBook);
			for (int i = 0; i < Bookmarks.getCount(); i++) {
				if (Bookmarks.getBookmark(i).book == book) {
					setMenuOpen(false);
					refresh();
					showMessage(2,
							Localization.translate("$warn"),
							Localization.translate("$bookmark_existed"),
							null);
					return;
				}
			}
			// create new record
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			try {
				dos.writeInt(0);
			} catch (IOException e) {
				Logger.logError(e);
			}

			Bookmarks.addBookmark(new BookmarkEntry(0, book, book.author,
					bos.toByteArray()));
			// report
			setMenuOpen(false);
			refresh();
			showMessage(1,
					Localization.translate("$info"), Localization.translateFormat(
							"$bookmark_added", new String[] { book.author }),
							null);
		} else if (option.matches("$index_mode")) {
			// 切换到index模式
			host.popForm();
			// Popping first makes the list form replace this one, and the filter is handed over so
			// it lists the same books.
			BookListForm listForm = (BookListForm) host
			.formByName("BookListForm");
			listForm.setFilter(filter);
			host.showForm(listForm);
			listForm.refresh();
		} else if (option.matches("$delete")) {
			int selectedIndex;
			if ((selectedIndex = selectedBook) >= 0
					&& selectedIndex < books.size()) {
				showMessage(
						4,
						Localization.translate("$question"),
						Localization
						.translateFormat(
								"$prompt_delete",
								new String[] { ((Book) books
								.elementAt(selectedIndex)).author }),
								new DialogCallback() {
									// Only button 2 deletes. selectIndex only lays out and sets
									// the title, so the slots can be fixed after it; refresh then
									// repaints.
									public final void onAnswer(int button) {
										if (button != 2) {
											return;
										}
										int index = selectedBook;
										final Book book = (Book) books
										.elementAt(index);
										// delete the book
										BookManager.deleteBook(book);
										books.removeElement(book);
										// update UI
										selectIndex(index < books.size() ? index
												: index - 1);

										// remove all associated cache
										for (int i = 0; i < topSlots.length; i++) {
											// Later books moved down one place, so their slots
											// shift with them and the deleted book's slot is
											// freed: deleting 2 turns 1,2,3,-1 into 1,-1,2,-1.
											if (topSlots[i] == index) {
												topSlots[i] = -1;
											} else if (topSlots[i] > index) {
												topSlots[i] = topSlots[i] - 1;
											}
										}
										for (int i = 0; i < gridSlots.length; i++) {
											if (gridSlots[i] == index) {
												gridSlots[i] = -1;
											} else if (gridSlots[i] > index) {
												gridSlots[i] = gridSlots[i] - 1;
											}
										}
										refresh();
									}
								});
			}
		} else {
			super.handleCommand(option);
		}
	}

	public final void paintForm(Graphics g) {
		paintGrid(g);
	}

	public final void paintOverlay(Graphics g) {
		paintBottomBar(g);
		super.paintOverlay(g);

		// The title marquee is painted only while refreshing with no menu or dialog on top.
		if (refreshing && !menuOpen && !isMessageShowing()) {
			paintComponents(g);
		}
	}

	/**
	 * filter must not be null; each matched book is reopened, onEnter closes them again, and the
	 * first book is selected only when one matched.
	 */
	public final void setFilter(Category category) {
		clearComponents();
		filter = category;
		books.removeAllElements();

		// get books
		for (int i = 0; i < BookManager.count(); i++) {
			Book book = BookManager.getBook(i);
			if (filter.matches(book)) {
				books.addElement(book);
			}
		}
		// reopen
		for (int i = books.size() - 1; i >= 0; i--) {
			Book book = (Book) books.elementAt(i);
			book.reopen();
		}

		// select & refresh
		if (books.size() > 0) {
			selectIndex(0);
		}
	}

	public final void onEnter() {
		super.onEnter();

		Book.clearCoverCache();
		ImageCache.release();
		for (int i = 0; i < books.size(); i++) {
			Book book = (Book) books.elementAt(i);
			book.close();
		}

		System.gc();
	}

	public final void updateBackItem() {
		// Every slot is marked empty before the buffers are allocated, so each cover is scaled in
		// again when first drawn.
		for (int i = 0; i < topSlots.length; i++) {
			topSlots[i] = -1;
		}

		for (int i = 0; i < gridSlots.length; i++) {
			gridSlots[i] = -1;
		}

		ImageCache.allocate(2);
		super.updateBackItem();
	}

	public int[] topSlots;
	public int[] gridSlots;
	public int viewWidth;
	public int viewHeight;
	public int cellWidth;
	public int cellHeight;
	public int bigCellWidth;
	public int bigCellHeight;
	public int leftX;
	public int leftY;
	public int bigX;
	public int bigY;
	public int rightX;
	public int rightY;
	/**
	 * Index into books of the center cell; -1 before any selection.
	 */
	public int selectedBook = -1;
	public Vector books = new Vector();
	public Category filter;
}
