/*
 * Base screen for a canvas app that keeps four kinds of state: an options menu built from a flat
 * list of Options grouped by a parent code, a modal message box, soft-key labels on a bottom
 * command bar, and a list of Drawable components. handleKeyAction and handlePointer send input to
 * toggleMenu, handleBack, slideMenu and handleCommand. These change menuOpen, messageType and
 * selectedIndex, then ask the host Navigator to repaint. Painting reads that same state:
 * paintOverlay draws the menu when it is open, otherwise the message box when messageType is
 * nonzero. The shared images and the label-to-target map are loaded once, when the class is
 * initialized.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BaseForm {

	/**
	 * Pixel padding inside each menu item and the gap between items in paintMenu.
	 */
	public static int itemSpacing = 2;
	/**
	 * Becomes true only through setMenuOpen, and only when group 0 has at least one item.
	 */
	public boolean menuOpen = false;
	public Option optionsItem;
	public Option exitItem;
	public Option leftItem;
	public Option rightItem;
	public Option cancelItem;
	public Navigator host;
	public int selectedIndex = 0;
	public Vector allItems = new Vector();
	/**
	 * Items currently listed in the menu, either the root group or a submenu group; null when the
	 * group had no items.
	 */
	public Option[] visibleItems;
	public boolean refreshing = false;
	public static int ARROW_UP = 1;
	public static int ARROW_RIGHT = 2;
	public static int ARROW_LEFT = 3;
	public static int ARROW_DOWN = 4;
    
    public ScrollBar scrollBar = null;

	/**
	 * Vertical position set by setMenuItemLocation on each animation frame.
	 */
	public int menuOffset = 0;
	public static Image menubarImage; 
	public static Image backgroundImage;
	public static Image infoIcon;
	public static Image errorIcon;
	public static Image warnIcon;
	public static Image questionIcon;
	/**
	 * Gradient row for the message title bar, built once on the first paintMessage using the width
	 * at that time.
	 */
	private static int[] shadowAlpha = null;
	public static int backgroundScale = 40;
	/**
	 * Maps menu item labels to targets; handleCommand treats a value starting with "$" as a form
	 * name and any other value as a URL.
	 */
	public static ObjectHashMap urlMap;
	/**
	 * 0 means no message; 2 uses the warning icon, 3 the error icon, 4 is a yes/no question, and
	 * any other nonzero value uses the info icon.
	 */
	public int messageType = 0;
	private String messageTitle;
	private String messageBody;
	private DialogCallback messageListener;
	/**
	 * Drawable components; entries may be null and are skipped when painting and updating.
	 */
	public StringList components = new StringList();

	static {
		menubarImage = ImageUtil.loadImage(Localization.resourcePath + "menubar.png");
		// Scales the menubar up so it is at least as tall as the default font, using a 16.16
		// fixed-point ratio; e.g. font 20 and image 100x16 give ratio 81920 (1.25), so the image
		// becomes 125x20.
		if (menubarImage.getHeight() < Font.getDefaultFont().getHeight()) {
			int ratio = (Font.getDefaultFont().getHeight() << 16) / menubarImage.getHeight();
			menubarImage = ImageUtil.transformImage(menubarImage,
					(menubarImage.getWidth() * ratio) >> 16, (menubarImage
							.getHeight() * ratio) >> 16, 1);
		}
		infoIcon = ImageUtil.loadImage(Localization.resourcePath + "dt_info.png");
		errorIcon = ImageUtil.loadImage(Localization.resourcePath + "dt_error.png");
		warnIcon = ImageUtil.loadImage(Localization.resourcePath + "dt_warn.png");
		questionIcon = ImageUtil.loadImage(Localization.resourcePath + "dt_question.png");

		String[] lines = TextUtil.readLines(Localization.resourcePath + "url_map.txt");
		urlMap = TextUtil.parseProperties(lines);

	}

	/**
	 * leftItem and rightItem stay null until showMessage sets them, and paintSoftKeys reads them
	 * only while a message is showing.
	 */
	public BaseForm(Navigator host) {
		this.host = host;
		this.optionsItem = new Option("$options");
		this.exitItem = new Option("$exit");
		this.cancelItem = new Option("$cancel");
	}

	// Custom "utility" methods
	/////////////////////////////
	
	/**
	 * @return the width of display
	 */
	public final int getDisplayWidth() {
		return getWidth();
	}

	/**
	 * @return the height of display
	 */
	public final int getDisplayHeight() {
		return getHeight();
	}

	public final void refresh() {
		host.repaintCanvas();
	}

	/**
	 * While a message is showing, this dismisses it, and a type 4 question reports answer 2 to the
	 * listener. Otherwise it flips the menu. Opening runs the slide animation, which repaints
	 * every frame, so the method returns without the final refresh. If group 0 is empty, the menu
	 * stays closed and only a refresh happens.
	 */
	public void toggleMenu() {
		if (isMessageShowing()) {
			boolean yesNo = messageType == 4;
			messageType = 0;
			if (yesNo && messageListener != null) {
				messageListener.onAnswer(2);
			}
		} else {
			setMenuOpen(!isMenuOpen());
			if (isMenuOpen()) {
				slideMenu(selectedIndex, true);
				return;
			}
		}
		refresh();
	}

	public void goBack() {
		host.popForm();
	}

	/**
	 * Dismisses a message of any type with answer 3, or else closes an open menu, or else pops
	 * this form from the host.
	 */
	public void handleBack() {
		if (isMessageShowing()) {
			messageType = 0;
			if (messageListener != null) {
				messageListener.onAnswer(3);
			}
			refresh();
		} else if (isMenuOpen()) {
			setMenuOpen(false);
			refresh();
		} else {
			goBack();
		}
	}

	public final void slideMenu(int index, boolean up) {
		// Wraps the index around both ends: with 4 visible items, 4 becomes 0 and -1 becomes 3.
		// visibleItems must be non-null.
		selectedIndex = index < 0 ? visibleItems.length - 1 : index >= visibleItems.length ? 0 : index;
		if (up) {
			// Six frames at offsets -10, -8 … 0; each frame repaints and is padded to at least 50
			// ms, so one slide takes about 300 ms.
			for (int i = -10; i <= 0; i = i + 2) {
				setMenuItemLocation(i, true);
			}
		} else {
			for (int i = 10; i >= 0; i = i - 2) {
				setMenuItemLocation(i, true);
			}
		}
	}

	/**
	 * Three labels are handled directly; any other label is looked up in urlMap, and a label not
	 * in the map does nothing. In every case the menu is closed and the screen repainted at the
	 * end.
	 */
	public void handleCommand(Option item) {
		if (item.matches("$recommand")) {
			RecommendForm recommendForm = new RecommendForm(host, Localization
					.translate("$recommand"));
			host.getDisplay().setCurrent(recommendForm);
		} else if (item.matches("$my_favorites")) {
			// With no bookmarks, a warning message (type 2) is shown instead of opening the list.
			if (Bookmarks.getCount() == 0) {
				showMessage(2, Localization.translate("$warn"),
						Localization.translate("$no_bookmarks"), null);
			} else {
				host.showFormByName("BookmarksForm");
			}
		} else if (item.matches("$help")) {
			String help = TextUtil.readText(Localization.resourcePath + "help."
					+ Localization.languageCode);
			HtmlBrowser htmlForm = (HtmlBrowser)host.formByName("HtmlForm");
			htmlForm.renderHtml(help);

			host.showForm(htmlForm);
		} else {
			Object target = urlMap.get(item.label);
			if (target != null) {
				System.out.println(item.getLabel() + ":" + target);
				String targetStr = target.toString();
				if (targetStr.startsWith("$")) {
					host.showFormByName(targetStr.substring(1));
				} else {
					showHtmlText(target.toString());
				}
			}
		}

		setMenuOpen(false);
		
		refresh();
	}

	public boolean onKeyPressed(int key) {
		return false;
	}

	public boolean onKeyReleased(int key) {
		return false;
	}

	/**
	 * The right soft key reads "$exit" when this is the only form on the host's stack, and "$back"
	 * otherwise.
	 */
	public void updateBackItem() {
		exitItem = new Option(host.formCount() == 1 ? "$exit"
				: "$back");
		setMenuOpen(false);
		refresh();
	}

	public void onEnter() {
	}

	// Painting methods
	//////////////////////////////

	public final boolean isRefreshing() {
		return refreshing;
	}

	/**
	 * Draws an arrow with given parameters.
	 * 
	 * @param flags
	 *            {@link #ARROW_UP}, {@link #ARROW_RIGHT},
	 *            {@link #ARROW_LEFT} or {@link #ARROW_DOWN}
	 * @param size
	 *            even arrow size will be silently converted to odd size
	 */
	public static void drawArrow(Graphics g, int color, int x, int y,
			int size, int flags) {
		g.setColor(color);
		// Even sizes are bumped to odd, so the loop draws (size+1)/2 lines, each two pixels
		// shorter than the last.
		if (size % 2 == 0) {
			size++;
		}
		int j = 0;
		int k = ((size + 1) >> 1);
		for (int i = 1; i <= size; i = i + 2) {
			if (flags == ARROW_LEFT) {
				g.drawLine(x + j, y + k - j - 1, x + j, y + k - j - 1 + i);
			} else if (flags == ARROW_RIGHT) {
				// For size 5 this draws columns y..y+5, y+1..y+4 and y+2..y+3 at x, x+1 and x+2,
				// narrowing to a point on the right.
				g.drawLine(x + j, y + j, x + j, y + j + size + 1 - i);
			} else if (flags == ARROW_UP) {
				g.drawLine(x + k - j - 1, y + j, x + k - j - 1 + i, y + j);
			} else if (flags == ARROW_DOWN) {
				g.drawLine(x + k - j - 1, y + k - j - 1, x + k - j - 1 + i, y
						+ k - j - 1);
			}
			j++;
		}
	}

	public final void drawScrollBar(Graphics g) {
	    if (scrollBar == null) {
	    	return;
	    }
	    
	    g.setColor(0xffcc33);
	    g.fillRect(scrollBar.x, scrollBar.y, scrollBar.width, scrollBar.height);
	    
	    g.setColor(0xff9900);
	    // The thumb moves linearly over the track minus its own length; e.g. height 100, thumb 20,
	    // range 0–10, value 5 gives dy = y + 40.
	    int dy = scrollBar.y + (scrollBar.height - scrollBar.thumbSize) * (scrollBar.value - scrollBar.min) / (scrollBar.max - scrollBar.min);
	    g.fillRect(scrollBar.x, dy, scrollBar.width, scrollBar.thumbSize);
	}
	
	public void paintForm(Graphics g) {
		paintBottomBar(g);
	}

	public final void paintBottomBar(Graphics g) {
		paintSoftKeys(g, null);
	}

	public final void paintCommandBar(Graphics g, String left, String right,
			String center) {
		// paint background
		ImageUtil.tileImage(g, menubarImage, 0, getHeight()
				- menubarImage.getHeight(), getWidth(), menubarImage.getHeight(),
				2);
		Font font = g.getFont();
		// Left and right labels are centred vertically within the menubar strip, which starts at
		// getContentHeight.
		int y = getContentHeight() + (menubarImage.getHeight() - font.getHeight()) / 2;
		g.setColor(0x000000);
		g.drawString(left, 10, y, Graphics.LEFT | Graphics.TOP);
		int w = font.stringWidth(right);
		g.drawString(right, getWidth() - w - 10, y, Graphics.LEFT | Graphics.TOP);

		// A null center label is skipped; an empty one draws nothing visible.
		if (center != null) {
			y = getContentHeight() + (getHeight() - getContentHeight() - font.getHeight()) / 2;
			w = font.stringWidth(center);
			g.drawString(center, (getWidth() - w) / 2, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * A message uses the yes/no or blank/back keys set by showMessage, an open menu shows only
	 * cancel, and otherwise the options and exit/back keys appear.
	 */
	public final void paintSoftKeys(Graphics g, String page) {
		if (isMessageShowing()) {
			paintCommandBar(g, leftItem.getLabel(), rightItem.getLabel(), page);
		} else if (isMenuOpen()) {
			paintCommandBar(g, "", cancelItem.getLabel(), "");
		} else {
			paintCommandBar(g, optionsItem.getLabel(), exitItem.getLabel(), page);
		}
	}

	// Menu methods
	///////////////////////

	public final void clearItems() {
		allItems.removeAllElements();
	}

	/**
	 * Root-menu items belong to group 0; the returned id can be passed to addGroupItem as a
	 * groupCode to build a submenu under this item.
	 */
	public final int addItem(String value) {
		int id = nextItemId(0);
		allItems.addElement(new Option(id, value));
		return id;
	}

	public final int addGroupItem(int groupCode, String item) {
		int id = nextItemId(groupCode);
		allItems.addElement(new Option(id, item));
		return id;
	}

	public final boolean isMenuOpen() {
		return menuOpen;
	}

	public final void setMenuOpen(boolean isOpen) {
		if (isOpen) {
			// Opening always reloads the root group, and selection goes back to the first item
			// even if the menu stays closed.
			visibleItems = getItemsByGroup(0);
			if (visibleItems != null) {
				menuOpen = isOpen;
			}
			selectedIndex = 0;
		} else {
			menuOpen = isOpen;
		}
	}

	public final Image getBackground() {
		if (backgroundImage == null) {
			backgroundImage = ImageUtil.loadImage(Localization.resourcePath + "background.png");
			
			// The 16.16 ratio of content height to the loaded image height also rescales
			// backgroundScale; e.g. content 280 over image 140 gives 131072 (2.0), turning 40 into
			// 80.
			int ratio = (getContentHeight() << 16) / backgroundImage.getHeight();
			backgroundImage = ImageUtil.transformImage(backgroundImage, getContentWidth(),
					getContentHeight(), 1);
			backgroundScale = (backgroundScale * ratio) >> 16;
		}
		return backgroundImage;
	}

	public final void drawBackground(int[] dest) {
		getBackground();
		ImageUtil.grabImage(dest, backgroundImage, ImageCache.width, ImageCache.height, 1);
	}

	public final void setMenuItemLocation(int i, boolean down) {
		long startTime = System.currentTimeMillis();
		// The base position is the screen height minus two and a half menubar heights; e.g. 320
		// high with a 20 px bar gives 270, plus the frame offset i.
		menuOffset = i + (getHeight() - menubarImage.getHeight() * 2 - (menubarImage
				.getHeight() / 2));

		// When down is true, each frame is repainted at once and padded to at least 50 ms, which
		// sets the animation speed.
		if (down) {
			refresh();
			long elapsed = System.currentTimeMillis() - startTime;
			if (elapsed < 50) {
				try {
					Thread.sleep(50 - elapsed);
				} catch (InterruptedException e) {
					Logger.logMessage("Form.setMenuItemLocation", e);
				}
			}
		}
	}

	public final int nextItemId(int groupCode) {
		int maxId = 0;
		for (int i = 0; i < allItems.size(); i++) {
			Option item = (Option) allItems.elementAt(i);
			if (groupCode == item.getGroup()) {
				maxId = Math.max(maxId, item.getId());
			}
		}
		// The group code goes above the low 8 bits and the next number below it; an empty group 3
		// yields (3<<8)|1 = 769.
		return ((groupCode << 8) | (maxId + 1));
	}

	public final int countItems(int groupCode) {
		int num = 0;
		for (int i = 0; i < allItems.size(); i++) {
			Option item = (Option) allItems.elementAt(i);
			if (groupCode == item.getGroup()) {
				num++;
			}
		}
		return num;
	}

	// group==parent code, ==0 for initial root menu
	public final Option[] getItemsByGroup(int group) {
		StringList data = new StringList();
		for (int i = 0; i < allItems.size(); i++) {
			Option item = (Option) allItems.elementAt(i);
			if (group == item.getGroup()) {
				data.add(item);
			}
		}

		// Callers treat null as having no children: the menu stays closed or FIRE runs the item as
		// a command.
		if (data.count == 0) {
			return null;
		}

		Option[] result = new Option[data.count];
		for (int i = 0; i < data.count; i++) {
			result[i] = (Option) data.get(i);
		}

		return result;
	}

	public final void paintMenu(Graphics g) {
		if (visibleItems == null) {
			return; // no menu items!
		}

		Font font = g.getFont();
		Font itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(itemFont);
		// With a 14 px font and spacing 2, each item is 18 px tall on a 20 px stride, so 4 items
		// take 80 px; in a 300 px content area that gives top = 110.
		int itemHeight = itemFont.getHeight() + itemSpacing * 2;
		int totalHeight = visibleItems.length * (itemHeight + itemSpacing);
		int itemWidth = getContentWidth();
		// The item stack is centred vertically; left is 0 because the items span the full width.
		int top = (getContentHeight() - totalHeight) / 2;
		int left = (getContentWidth() - itemWidth) / 2;

		for (int i = 0; i < visibleItems.length; i++) {
			g.setColor(i == selectedIndex ? 0x33ccff : 0xcccccc);
			g.fillRoundRect(left, top, itemWidth, itemHeight, itemHeight,
					itemHeight);
			g.setColor(i == selectedIndex ? 0xffffff : 0x808080);

			int itemX;
			itemX = (getContentWidth() - itemFont
					.stringWidth(visibleItems[i].getLabel())) / 2;

			g.drawString(visibleItems[i].getLabel(), itemX, top + (itemSpacing),
					Graphics.LEFT | Graphics.TOP);
			// An arrow marks items whose code is the group of other items; FIRE in handleKeyAction
			// opens them as submenus.
			if (countItems(visibleItems[i].code) > 0) {
				drawArrow(g, i == selectedIndex ? 0xffffff : 0x808080, left
						+ itemWidth - (itemHeight / 2), top + (itemSpacing),
						itemHeight / 2, ARROW_RIGHT);
			}
			top += itemHeight + itemSpacing;
		}

		g.setFont(font);
	}

	public void paintOverlay(Graphics g) {
		if (isMenuOpen()) {
			paintMenu(g);
		} else if (messageType != 0) {
			// The message box is drawn only when the menu is closed, and the bottom bar is
			// repainted over it so the message soft keys are shown.
			paintMessage(g);
			paintBottomBar(g);
		}
	}

	public final void paintMessage(Graphics g) {
		// paint message box
		Image icon = infoIcon;
		if (messageType == 2) {
			icon = warnIcon;
		} else if (messageType == 3) {
			icon = errorIcon;
		} else if (messageType == 4) {
			icon = questionIcon;
		}

		int w = getContentWidth() - 2;
		Font font = g.getFont();
		// The body is wrapped to the box width, two pixels narrower than the screen.
		String[] messageLines = TextUtil.wrapText(messageBody, font, w, w, null);
		int msgHeight = Math.max(icon.getHeight(), font.getHeight() + 2);
		int itemHeight = g.getFont().getHeight() + 2;

		// The box sits at the bottom of the content area; e.g. content 300, three 16 px lines and
		// a 20 px title give a top of 300 − 48 − 20 − 10 = 222.
		int verticalOffset = getContentHeight() - messageLines.length * itemHeight - msgHeight - 10;
		int y = verticalOffset;

		// gradient alpha row for the title bar
		if (shadowAlpha == null) {
			shadowAlpha = new int[w];
			// The step spreads 0x1000000 over w pixels, so currentAlpha >> 16 climbs to about 255
			// by the last pixel. That value is placed in the alpha byte, with 0xff in the low
			// byte.
			int shadowAlphaStep = 0x1000000 / w;
			int currentAlpha = 0x000000;
			for (int i = 0; i < w; i++) {
				currentAlpha = currentAlpha + shadowAlphaStep;
				shadowAlpha[i] = 0xff | (currentAlpha >> 16) << 24;
			}
		}

		// fill background
		g.setColor(0xffffff);
		g.fillRect(1, y, w, getContentHeight() - y);

		// paint title
		g.drawImage(icon, 2, y + (msgHeight - icon.getHeight()) / 2,
				Graphics.LEFT | Graphics.TOP);
		g.setColor(0x000000);
		g.drawString(messageTitle, 1 + icon.getWidth() + 2, y
				+ (msgHeight - font.getHeight()) / 2, Graphics.LEFT	| Graphics.TOP);
		// The gradient row is tiled down the full title height, over the icon and title text.
		ImageUtil.tileRgb(g, shadowAlpha, w, 1, 1, y, w, msgHeight, 3);
		
		// paint content
		g.setColor(0x808080);
		int dx = 2;
		int dy = verticalOffset + msgHeight + 3;

		for (int i = 0; i < messageLines.length; i++) {
			g.drawString(messageLines[i], dx, dy, Graphics.LEFT
					| Graphics.TOP);
			dy = dy + itemHeight;
		}

		// paint frame
		g.setColor(0xcccccc);
		// The frame is one pixel wider on each side than the white fill and spans the title, the
		// text lines and 3 px of padding.
		g.drawRect(0, verticalOffset, w + 1, messageLines.length * itemHeight
				+ msgHeight + 3);
	}

	public final void showHtmlText(String url) {
		HtmlBrowser htmlForm = (HtmlBrowser)host.formByName("HtmlForm");
		// With no proxy URL, the form is shown first and the URL goes to setProxy. Otherwise the
		// URL is loaded before the form is shown.
		if (ProxyFetcher.proxyUrl == null) {
			host.showForm(htmlForm);
			htmlForm.refresh();
			htmlForm.setProxy(url);
		} else {
			htmlForm.loadUrl(url);
			host.showForm(htmlForm);
			htmlForm.refresh();
		}
	}

	/**
	 * The book's magic string picks the reader form; for an unknown magic, nothing is shown and
	 * null is returned.
	 */
	public final BaseForm openBookForm(Book book) {
		BaseForm form = null;
		String magic = book.getMagic();

		if (magic.equals("MJRLIT")) {
			ChapterListForm chapterForm = (ChapterListForm)host.formByName("ChapterForm");
			chapterForm.setCurrentBook(book);
			form = chapterForm;
		} else if (magic.equals("MJBOOK")) {
			PageViewer magazineForm = (PageViewer)host.formByName("MagazineForm");
			magazineForm.setMagazine(book);
			form = magazineForm;
		} else if (magic.equals("MJCLIT")) {
			ComicForm comicForm = (ComicForm)host.formByName("ComicForm");
			comicForm.setCurrentBook(book);
			form = comicForm;
		}

		if (form != null) {
			host.showForm(form);
		}
		return form;
	}

	/**
	 * Text and magazine readers restore the bookmarked position; comics receive only the book.
	 */
	public final BaseForm openLinkForm(BookmarkEntry bookmark) {
		BaseForm form = null;
		Book book = bookmark.book;
		String magic = book.getMagic();

		if (magic.equals("MJRLIT")) {
			ChapterView textForm = (ChapterView)host.formByName("TextForm");
			textForm.restoreBookmark(bookmark);
			form = textForm;
		} else if (magic.equals("MJBOOK")) {
			PageViewer magazineForm = (PageViewer)host.formByName("MagazineForm");
			magazineForm.restoreBookmark(bookmark);
			form = magazineForm;
		} else if (magic.equals("MJCLIT")) {
			ComicForm comicForm = (ComicForm)host.formByName("ComicForm");
			comicForm.setCurrentBook(book);
			form = comicForm;
		}
		
		if (form != null) {
			host.showForm(form);
		}
		return form;
	}

	public final int getContentHeight() {
		// The content area is the screen height minus the command bar at the bottom.
		return getHeight() - menubarImage.getHeight();
	}

	public final int getContentWidth() {
		return getWidth();
	}
	
	
	/**
	 * @return device screen height
	 */
	public final int getHeight() {
		return host.getCanvas().getHeight();
	}
	
	/**
	 * @return device screen width
	 */
	public final int getWidth() {
		return host.getCanvas().getWidth();
	}

	////////////////////////
	// Event handling methods
	///////////////////////////

	public final boolean handlePointer(int x, int y) {
		// a tap on the command bar area
		if (y > getContentHeight()) {
			// left half toggles the menu, right half goes back
			if (x < getContentWidth() / 2) {
				// A tap below the content area is always consumed: the left half acts as the left
				// soft key and the right half as back.
				toggleMenu();
			} else {
				handleBack();
			}
			return true;
		}
		
		return false;
	}

	public final boolean isSwipeEnabled() {
		return false;
	}

	public final boolean isLongPressEnabled() {
		return false;
	}

	public final boolean isDoubleTapEnabled() {
		return false;
	}

	public final boolean handleKeyAction(int keyCode) {
		// Soft keys are handled before anything else, so they still work while a message is
		// showing.
		if (keyCode == KeyCodes.SOFT_LEFT) {
			toggleMenu();
			return true;
		} 
		
		if (keyCode == KeyCodes.SOFT_RIGHT) {
			handleBack();
			return true;
		} 
		
		// ignore key events while message box is showing
		if (messageType != 0) {	
			return true;
		}
			
		if (isMenuOpen()) {
			if (keyCode == KeyCodes.UP) {
				// UP runs the frames that slide from +10 and DOWN the frames from −10; either way
				// the index wraps around through slideMenu.
				slideMenu(selectedIndex - 1, false);
				refresh();
			} else if (keyCode == KeyCodes.DOWN) {
				slideMenu(selectedIndex + 1, true);
				refresh();
			} else if (keyCode == KeyCodes.FIRE) {
				Option selected = visibleItems[selectedIndex];
				// When the selected item has children, the menu is closed and repainted, then
				// reopened. The reopen loads the root group, so visibleItems is then replaced with
				// the submenu and the selection reset.
				Option[] newItems = getItemsByGroup(selected.code);
				if (newItems != null) {
					setMenuOpen(false);
					refresh();

					setMenuOpen(true);
					visibleItems = newItems;
					selectedIndex = 0;
					refresh();
				} else {
					handleCommand(selected);
				}	
			}
			
			return true;
		} 

		// Returns false only when the menu is closed and no message is showing, leaving the key
		// unhandled.
		return false;
	}

	public final boolean isScrollable() {
	return false;
    }

	public final boolean isFullScreen() {
		return false;
	}

	public final boolean isModal() {
		return false;
	}

	public final boolean isMessageShowing() {
		if (messageType != 0) {
			return true;
		}
		return false;
	}

	public final void showMessage(int messageType, String messageTitle,
			String messageBody, DialogCallback msgListener) {
		// Any open menu is closed so the message takes the overlay.
		setMenuOpen(false);
		// Questions get yes/no soft keys; every other type gets a blank left key and back on the
		// right.
		if (messageType == 4) {
			leftItem = new Option(0, "$yes");
			rightItem = new Option(0, "$no");
		} else {
			leftItem = new Option(0, "");
			rightItem = new Option(0, "$back");
		}
		this.messageType = messageType;
		this.messageTitle = messageTitle;
		this.messageBody = messageBody;
		this.messageListener = msgListener;
		refresh();
	}

	// Component life cycle
	//////////////////////////////

	public final void paintComponents(Graphics g) {
		for (int i = 0; i < components.count; i++) {
			Object next = components.get(i);
			if (next == null) {
				continue;
			}

			Drawable component = (Drawable) next;
			// Only components reporting isFinished are painted.
			if (component.isFinished()) {
				component.paint(g);
			}
		}
	}

	public final void addComponent(Drawable component) {
		components.add(component);
	}

	public final int getComponentCount() {
		return components.count;
	}

	public final void clearComponents() {
		components.clear();
	}

	public void updateComponents() {
		boolean requestRefresh = false;
		// The count is read once, so components added during an update are not updated until the
		// next call.
		int count = components.count;
		for (int i = 0; i < count; i++) {
			Object next = components.get(i);
			if (next == null) {
				continue;
			}

			Drawable component = (Drawable) next;
			component.update();
			requestRefresh |= component.isFinished();
		}

		if (requestRefresh) {
			// refreshing is true only during this repaint, so isRefreshing tells paint code that
			// the repaint came from a component update.
			refreshing = true;
			refresh();
			refreshing = false;
		}
	}

	public final void paintMenuOnly(Graphics g) {
		paintMenu(g);
	}

	public final void paintMessageOnly(Graphics g) {
		paintMessage(g);
	}

}
