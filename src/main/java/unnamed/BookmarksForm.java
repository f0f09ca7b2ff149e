/*
 * Shows the saved bookmarks as list rows; updateBackItem reloads them from Bookmarks and rebuilds
 * the rows in the same order, so cursor indexes both the rows and the bookmarks array.
 */
package unnamed;

/**
 * Lists the saved bookmarks; FIRE opens one at its place and $delete removes it.
 */
public final class BookmarksForm extends ListForm {
	public BookmarkEntry[] bookmarks;

	public BookmarksForm(Navigator navigator) {
		super(navigator);
		addItem("$delete");
	}

	public final void updateBackItem() {
		bookmarks = Bookmarks.getBookmarks();
		resetItems();
		for (int i = 0; i < bookmarks.length; i++) {
			addListItem(bookmarks[i].label);
		}
		// With no bookmarks, updateLayout clamps cursor from 0 to -1, and the cursor >= 0 checks
		// below rely on that.
		selectItem(0);
		super.updateBackItem();
	}

	public final boolean onKeyPressed(int keyCode) {
		if (keyCode == KeyCodes.FIRE && cursor >= 0) {
			openLinkForm(bookmarks[cursor]);
			return true;
		}
		return super.onKeyPressed(keyCode);
	}

	public final void handleCommand(Option option) {
		if (option.matches("$delete") && cursor >= 0) {
			showMessage(4, Localization.translate("$question"),
					Localization.translateFormat("$prompt_delete", new String[] { bookmarks[cursor].label }),
					new DialogCallback() {
						public final void onAnswer(int button) {
							if (button == 2) {
								// Cursor is read when the answer comes, not when the prompt
								// opened; afterwards the list is rebuilt so rows and array stay in
								// step.
								Bookmarks.deleteBookmark(bookmarks[cursor]);
								updateBackItem();
							}
						}
					});
		} else {
			super.handleCommand(option);
		}
	}
}
