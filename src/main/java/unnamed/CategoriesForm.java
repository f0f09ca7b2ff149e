/*
 * Shows the category icons as a grid and lets the user move a highlight and open a category. The
 * grid is scaled once into the shared ImageCache.primaryBuffer and kept in framebuffer. Later
 * paints only copy that buffer and draw the highlight. Any path that frees the cache (onEnter,
 * updateBackItem, leaving for the book list or the HTML page) sets framebuffer to null, so the
 * next paint rebuilds it. Arrow keys move selectedCategory with wrap-around. FIRE either opens the
 * book list filtered to that category or, when the category has no books, asks before showing its
 * HTML page. The options menu holds fixed items plus a group with one entry per language.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final
class CategoriesForm extends BaseForm {
    /**
     * Index into CategoryRegistry of the highlighted icon, kept in range by setSelectedIndex.
     */
    public int selectedCategory;
    /**
     * Group id returned by addItem for the language entry; handleCommand compares each option's
     * group against it.
     */
    public int languageIndex;
    /**
     * Pixel buffer holding the painted grid, with a row stride of ImageCache.width; null means the
     * grid is rebuilt on the next paint.
     */
    public int[] framebuffer;
    /**
     * Set when the grid had to shrink to fit. The highlight is then drawn as a full-size copy of
     * the icon over its cell instead of a plain frame.
     */
    public boolean zoomed;

    public final void handleCommand(Option item) {
        // Languages are matched by label: the position of the chosen label in languageNames picks
        // the code at the same position in languageCodes.
        if (item.getGroup() == this.languageIndex) {
            for (int i = 0; i < Localization.languageNames.count; ++i) {
                if (Localization.languageNames.get(i).equals(item
                        .getLabel())) {
                    Localization.setLanguage(Localization.languageCodes
                            .get(i).toString());
                }
            }

            this.setMenuOpen(false);
            this.refresh();
        } else if (item.matches("$operator_selection")) {
            HtmlBrowser htmlBrowser = (HtmlBrowser) host
                    .formByName("HtmlForm");
            htmlBrowser.setProxy(null);
        } else {
            super.handleCommand(item);
        }
    }

    public final void paintForm(Graphics g) {
        this.paintPages(g);
        super.paintForm(g);
    }

    private void paintPages(Graphics g) {
        // The grid is laid out and scaled only when no cached buffer exists; every later paint
        // reuses it.
        if (this.framebuffer == null) {
            this.framebuffer = ImageCache.primaryBuffer;
            this.drawBackground(this.framebuffer);
            // The background image reference is dropped once it has been drawn into the buffer,
            // and gc is requested before icons are loaded one by one.
            BaseForm.backgroundImage = null;
            System.gc();
            // Rows are pages and columns are items per page. The cell size starts as the first
            // category's icon size, and every icon is scaled to that one size.
            int itemsPerPage = CategoryRegistry.getItemsPerPage();
            int pageCount = CategoryRegistry.getPageCount();
            int catIndex = 0;
            Category cat = CategoryRegistry.getCategory(0);
            Image srcImage = cat.getIcon();
            int destHeight = srcImage.getHeight();
            int destWidth = srcImage.getWidth();
            // backgroundScale is reserved above the first row and counted into the grid height.
            int topOffset = BaseForm.backgroundScale;
            int totalHeight = destHeight * pageCount + topOffset;
            int totalWidth = destWidth * itemsPerPage;
            this.zoomed = this.getContentHeight() < totalHeight
                    || this.getContentWidth() < totalWidth;
            if (this.zoomed) {
                // shrink the icons so the whole grid fits on screen
                // The fit ratios are compared cross-multiplied, so ratios below 1 are not cut to 0.
                if ((this.getContentHeight() - topOffset) * itemsPerPage * destWidth < this
                        .getContentWidth()
                        * pageCount
                        * destHeight) {
                    // Height is the tighter fit: the cell height fills the space below topOffset,
                    // less 5 pixels per row, and the width keeps the icon's aspect ratio.
                    destHeight = (this.getContentHeight() - topOffset) / pageCount - 5;
                    destWidth = destWidth * destHeight
                            / srcImage.getHeight();
                } else {
                    // Width is the tighter fit. For example, content 240x300, topOffset 20, 3
                    // items per page, 4 pages and 100x80 icons give totalHeight 340 > 300, so the
                    // grid is zoomed. Then 280*3*100 = 84000 is not below 240*4*80 = 76800, so
                    // destWidth = 240/3-5 = 75 and destHeight = 80*75/100 = 60.
                    destWidth = this.getContentWidth() / itemsPerPage - 5;
                    destHeight = destHeight * destWidth
                            / srcImage.getWidth();
                }

                totalHeight = destHeight * pageCount + topOffset;
                totalWidth = destWidth * itemsPerPage;
            }

            // Leftover space is split into equal gaps around and between cells. Continuing the
            // example, xgap = (240-225)/4 = 3, ygap = (300-260)/5 = 8, and the first row starts at
            // y 28.
            int xgap = (this.getContentWidth() - totalWidth) / (itemsPerPage + 1);
            int ygap = (this.getContentHeight() - totalHeight) / (pageCount + 1);
            int y = ygap + topOffset;
            // Clamped so the first row never starts above the buffer when the computed gap is
            // negative.
            if (y < 0) {
                y = 0;
            }

            // Both loops also stop when the categories run out, so the last row may be partly
            // filled.
            for (int page = 0; page < pageCount
                    && catIndex < CategoryRegistry.getCategoryCount(); ++page) {
                int x = xgap;

                for (int itemIdx = 0; itemIdx < itemsPerPage
                        && catIndex < CategoryRegistry.getCategoryCount(); ++itemIdx, ++catIndex) {
                    ImageUtil.grabScaledImage(this.framebuffer, 0,
                            ImageCache.width, srcImage, 0, 0,
                            srcImage.getWidth(), srcImage.getHeight(), x,
                            y, destWidth, destHeight, 1);
                    // The cell rectangle is stored on the category so later paints can frame or
                    // enlarge the selection without redoing the layout.
                    cat.x = x;
                    cat.y = y;
                    cat.width = destWidth;
                    cat.height = destHeight;
                    x += destWidth + xgap;
                    // The next category is fetched one step ahead. A null after the last one
                    // leaves srcImage as it is, and the loop condition ends the pass.
                    cat = CategoryRegistry.getCategory(catIndex + 1);
                    if (cat != null) {
                        System.gc();
                        srcImage = cat.getIcon();
                    }
                }

                y += destHeight + ygap;
            }
        }

        // The cached grid is copied to the screen on every paint, and the highlight is then drawn
        // over it.
        g.drawRGB(this.framebuffer, 0, ImageCache.width, 0, 0, ImageCache.width,
                ImageCache.height, false);
        Category cat = CategoryRegistry.getCategory(this.selectedCategory);
        // 255 is blue in the RGB value setColor takes. Both highlight styles draw two nested
        // rectangles, forming a 2-pixel border just outside the cell.
        g.setColor(255);
        if (this.zoomed) {
            // draw the selected icon at its original size, kept inside the screen
            Image srcImage = cat.getIcon();
            int destWidth = srcImage.getWidth();
            int destHeight = srcImage.getHeight();
            // The full-size icon is centered on its cell, then pushed back inside the content area
            // with a 2-pixel margin on each side.
            int destX = cat.x
                    + (cat.width - destWidth) / 2;
            int destY = cat.y
                    + (cat.height - destHeight) / 2;
            if (destX < 2) {
                destX = 2;
            } else if (destX + destWidth > this.getContentWidth() - 2) {
                destX = this.getContentWidth() - 2 - destWidth;
            }

            if (destY < 2) {
                destY = 2;
            } else if (destY + destHeight > this.getContentHeight() - 2) {
                destY = this.getContentHeight() - 2 - destHeight;
            }

            g.drawImage(srcImage, destX, destY, Graphics.TOP | Graphics.LEFT);
            g.drawRect(destX - 2, destY - 2, destWidth + 3, destHeight + 3);
            g.drawRect(destX - 1, destY - 1, destWidth + 1, destHeight + 1);
            System.gc();
        } else {
            g.drawRect(cat.x - 2,
                    cat.y - 2,
                    cat.width + 3,
                    cat.height + 3);
            g.drawRect(cat.x - 1,
                    cat.y - 1,
                    cat.width + 1,
                    cat.height + 1);
        }

    }

    public final void paintOverlay(Graphics g) {
        super.paintOverlay(g);
        this.paintBottomBar(g);
    }

    /**
     * LEFT and RIGHT move by one cell, UP and DOWN by one row, all wrapping through
     * setSelectedIndex. FIRE opens the category, and any other key goes to the base form. True is
     * returned for every key handled here.
     */
    public final boolean onKeyPressed(int key) {
        if (key == KeyCodes.LEFT) {
            this.setSelectedIndex(this.selectedCategory - 1);
            this.refresh();
        } else if (key == KeyCodes.RIGHT) {
            this.setSelectedIndex(this.selectedCategory + 1);
            this.refresh();
        } else if (key == KeyCodes.UP) {
            this.setSelectedIndex(this.selectedCategory
                    - CategoryRegistry.getItemsPerPage());
            this.refresh();
        } else if (key == KeyCodes.DOWN) {
            this.setSelectedIndex(this.selectedCategory
                    + CategoryRegistry.getItemsPerPage());
            this.refresh();
        } else {
            if (key != KeyCodes.FIRE) {
                return super.onKeyPressed(key);
            }

            // A category with no books gets a question dialog. Only answer code 2 frees the grid
            // buffer and shows the category's HTML page.
            Category cat;
            if ((cat = CategoryRegistry.getCategory(this.selectedCategory))
                    .getBooks().count == 0) {
                this.showMessage(
                        4,
                        Localization.translate("$question"),
                        Localization.translateFormat(
                                "$prompt_update_category",
                                new String[]{cat.getCurrentKeyword()}),
                        new DialogCallback() {
                            public final void onAnswer(int code) {
                                if (code == 2) {
                                    framebuffer = null;
                                    ImageCache.release();
                                    Category category = CategoryRegistry.getCategory(selectedCategory);
                                    showHtmlText(category.label);
                                    System.gc();
                                }
                            }
                        });
            } else {
                // The grid buffer and image cache are released before switching to the book list;
                // coming back rebuilds the grid because framebuffer is null.
                this.framebuffer = null;
                ImageCache.release();
                RollingBookListForm bookList = (RollingBookListForm) host
                        .formByName("RollingBookListForm");
                bookList.setFilter(cat);
                host.showForm(bookList);
                bookList.refresh();
                System.gc();
            }
        }

        return true;
    }

    /**
     * Entering the form drops the cached grid so the next paint lays it out again.
     */
    public final void onEnter() {
        super.onEnter();
        this.framebuffer = null;
        ImageCache.release();
    }

    /**
     * Adds the fixed menu items, then one sub-item per language name under the group id returned
     * for the language entry.
     */
    public CategoriesForm(Navigator navigator) {
        super(navigator);
        this.selectedCategory = 0;
        this.framebuffer = null;
        this.zoomed = false;
        this.addItem("$help");
        this.addItem("$more_magazines");
        this.addItem("$subscribe_service");
        this.addItem("$recommand");
        this.addItem("$my_favorites");
        this.addItem("$bonus");
        this.addItem("$more");
        this.addItem("$operator_selection");
        this.languageIndex = this.addItem("$choose_language");

        for (int i = 0; i < Localization.languageNames.count; ++i) {
            this.addGroupItem(this.languageIndex,
                    Localization.languageNames.get(i).toString());
        }

    }

    /**
     * Out-of-range values wrap around once: with 10 categories, -1 becomes 9 and 12 becomes 2.
     */
    private void setSelectedIndex(int value) {
        int count = CategoryRegistry.getCategoryCount();
        if (value < 0 || value >= count) {
            value = (value + count) % count;
        }

        this.selectedCategory = value;
    }

    /**
     * Invalidates the cached grid and calls ImageCache.allocate before the base class handling
     * runs.
     */
    public final void updateBackItem() {
        this.framebuffer = null;
        ImageCache.allocate(1);
        super.updateBackItem();
    }
}
