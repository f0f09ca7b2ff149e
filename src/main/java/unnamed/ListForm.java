/*
 * Draws a white list of rows below a header whose height getHeaderHeight reports, highlights the
 * cursor row, and moves the cursor with UP and DOWN. Subclasses fill rows with addListItem and
 * override the two header methods.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scrolling list of text rows under an optional header; cursor is the selected row.
 */
public class ListForm extends BaseForm {
	public StringList rows = new StringList();
	public int cursor = -1;
	public int firstVisible = 0;

	public ListForm(Navigator host) {
		super(host);
	}

	public final void addListItem(String text) {
		rows.add(text);
	}

	public final void resetItems() {
		rows.clear();
		cursor = -1;
		firstVisible = 0;
	}

	public final void removeItem(int index) {
		rows.remove(index);
	}

	public final int itemCount() {
		return rows.count;
	}

	public final void selectItem(int index) {
		cursor = index;
		updateLayout();
	}

	/**
	 * Scrolls so that the cursor row is on screen.
	 */
	public final void updateLayout() {
		if (cursor >= rows.count) {
			// When there are no rows, this clamp also turns cursor into -1.
			cursor = rows.count - 1;
		}
		// This is the number of rows that fit under the header. For example, content 160, header
		// 20 and row height 14 give 10 rows, so a cursor of 12 with firstVisible 0 scrolls
		// firstVisible to 3.
		int visible = (getContentHeight() - getHeaderHeight()) / rowHeight();
		if (cursor < firstVisible) {
			firstVisible = Math.max(cursor, 0);
		} else if (visible > 0 && cursor >= firstVisible + visible) {
			firstVisible = cursor - visible + 1;
		}
	}

	public int getHeaderHeight() {
		return 0;
	}

	public void drawHeader(Graphics g, int left, int top) {
	}

	private int rowHeight() {
		return Font.getDefaultFont().getHeight() + 2;
	}

	public void paintForm(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getContentWidth(), getContentHeight());
		g.setFont(Font.getDefaultFont());
		drawHeader(g, 2, 0);
		int y = getHeaderHeight();
		for (int i = firstVisible; i < rows.count && y < getContentHeight(); i++) {
			if (i == cursor) {
				g.setColor(0x33ccff);
				g.fillRect(0, y, getContentWidth(), rowHeight());
			}
			g.setColor(i == cursor ? 0xffffff : 0x000000);
			g.drawString(rows.get(i).toString(), 2, y + 1, Graphics.LEFT | Graphics.TOP);
			y += rowHeight();
		}
		super.paintForm(g);
	}

	public boolean onKeyPressed(int keyCode) {
		if (keyCode == KeyCodes.UP && cursor > 0) {
			selectItem(cursor - 1);
		} else if (keyCode == KeyCodes.DOWN && cursor < rows.count - 1) {
			selectItem(cursor + 1);
		} else {
			// Other keys, and moves past either end, return false so the caller can handle them.
			return false;
		}
		refresh();
		return true;
	}
}
