/*
 * Lists the books that match a Category filter and acts on the selected one. setFilter fills the
 * books vector and the list items side by side, and delete removes both at one index, so the
 * inherited cursor indexes both. FIRE opens the selected book; the menu adds a bookmark, deletes
 * after confirmation or passes the filter to the rolling cover view.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 书籍列表界面
 * 
 */
public final class BookListForm extends ListForm {

	public final int getSelectedIndex() {
		return cursor;
	}

	public BookListForm(Navigator navigator) {
		super(navigator);

		// Labels are localization keys that handleCommand compares with Option.matches, so a key
		// changed here must change there too.
		addItem("$rolling_mode");
		addItem("$add_bookmark");
		addItem("$more_magazines");
		addItem("$subscribe_service");
		addItem("$recommand");
		addItem("$bonus");
		addItem("$delete");
		addItem("$more");
	}

	/**
	 * Default font height plus 2, e.g. 16 gives 18: drawHeader draws the keyword 1 px down,
	 * leaving 1 px below it.
	 */
	public final int getHeaderHeight() {
		if (filter == null) {
			return 0;
		}

		// 列表上方预留一行空间
		return Font.getDefaultFont().getHeight() + 2;
	}

	public final void drawHeader(Graphics g, int left, int top) {
		if (filter == null) {
			return;
		}

		g.setColor(0);
		g.drawString(filter.getCurrentKeyword(), left, top + 1, Graphics.TOP
				| Graphics.LEFT);
	}

	public final boolean onKeyPressed(int keyCode) {
		if (keyCode == KeyCodes.FIRE) {
			if (getSelectedIndex() >= 0) {
				openBookForm((Book) books.elementAt(getSelectedIndex()));
			}
			return true;
		} else {
			return super.onKeyPressed(keyCode);
		}
	}

	public final void handleCommand(Option option) {
		if (option.matches("$add_bookmark")) {
			if (getSelectedIndex() < 0) {
                            return;
			}

			// add a bookmark unless one already exists
			Book book = (Book) books.elementAt(getSelectedIndex());
			// Bookmarks are compared by object identity; a match closes the menu and shows a
			// warning instead.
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
				// The payload is one int 0, 4 bytes; the stream is in memory, so the catch only
				// logs.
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
		} else if (option.matches("$rolling_mode")) {
			// 切换到rolling模式
			host.popForm();
			// Popping first makes the rolling form replace this one; the form registered under
			// that name must be a RollingBookListForm or the cast fails.
			RollingBookListForm rollingForm = (RollingBookListForm) host
			.formByName("RollingBookListForm");
			rollingForm.setFilter(filter);
			host.showForm(rollingForm);
			rollingForm.refresh();
		} else if (option.matches("$delete")) {
			final int selectedIndex;
			if ((selectedIndex = getSelectedIndex()) >= 0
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
									// Only button 2 deletes. The index is read again at answer
									// time, and the selection then stays at that index or moves
									// back one when the last book went: deleting index 2 of 3
									// selects 1.
									public final void onAnswer(int button) {
										if (button != 2) {
											return;
										}
										int index = getSelectedIndex();
										final Book book = (Book) books
										.elementAt(index);
										// delete the book
										BookManager.deleteBook(book);
										books.removeElement(book);
										removeItem(index);
										// update UI
										selectItem(index < books.size() ? index : index - 1);
										refresh();
									}
								});
			}
		} else {
			super.handleCommand(option);
		}
	}

	/**
	 * filter must not be null, as every book is tested with filter.matches; the first item is
	 * selected only when some book matched.
	 */
	public final void setFilter(Category category) {
		filter = category;
		resetItems();
		books.removeAllElements();

		// get books
		for (int i = 0; i < BookManager.count(); i++) {
			Book book = BookManager.getBook(i);
			if (filter.matches(book)) {
				books.addElement(book);
				addListItem(book.author);
			}
		}
		// update layout
		updateLayout();
		// select the first item
		if (itemCount() > 0) {
			selectItem(0);
		}
	}

	public Category filter;
	public Vector books = new Vector();
}
