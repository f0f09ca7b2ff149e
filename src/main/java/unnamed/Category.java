/*
 * Describes one category parsed from a line of categories.txt: a keyword for each filter in
 * CategoryRegistry, an icon resource path and a label. getBooks collects from BookManager every
 * book whose title matches any of the keywords.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Category {
    public String icon;
    public int x;
    public int y;
    public int width;
    public String label;
    public int height;
    public String[] keywords;

    public final String getCurrentKeyword() {
        return this.keywords[CategoryRegistry.getCurrentFilterIndex()];
    }

    public final StringList getBooks() {
        StringList result = new StringList();

        for (int i = 0; i < BookManager.count(); ++i) {
            Book book = BookManager.getBook(i);

            if (this.matches(book)) {
                result.add(book);
            }
        }

        return result;
    }

    public final Image getIcon() {
        try {
            return Image.createImage(this.icon);
        } catch (IOException ex) {
            Logger.logMessage("Category.getOriginalIcon", ex);
            return null;
        }
    }

    public Category(String line) {
        // Fields are split on ';': with two filters, "a;b;c;d" gives keywords a and b, icon c and
        // label d. CategoryRegistry's filters must be loaded first.
        String[] parts = TextUtil.split(line, ';');
        int filterCount = CategoryRegistry.getFilterCount();
        this.keywords = new String[filterCount];

        for (int j = 0; j < filterCount; ++j) {
            this.keywords[j] = parts[j];
        }

        this.icon = parts[filterCount];
        this.label = parts[filterCount + 1];
    }

    public final boolean matches(Book book) {
        for (int i = 0; i < this.keywords.length; ++i) {
            // Case-insensitive equality against every filter's keyword, not only the current one.
            if (book.title.toLowerCase().equals(this.keywords[i].toLowerCase())) {
                return true;
            }
        }

        return false;
    }
}
