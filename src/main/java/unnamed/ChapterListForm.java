/*
 * Lists a book's text chapters and opens the chosen one in the text form. setCurrentBook fills the
 * list from the book's entry names, and the fire key maps the cursor back to an entry index for
 * ChapterView.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChapterListForm extends ListForm {

    private Book book;
    /**
     * Entry index of the first chapter: 1 when entry 0 is a background entry, otherwise 0; it is
     * added to the cursor when a chapter is opened.
     */
    private int startIndex = 0;

    public ChapterListForm(Navigator navigator) {
        super(navigator);
    }

    public final void setCurrentBook(Book book) {
        this.book = book;
        resetItems();

        String fileExtension = ".txt.utf8";

        if (book.getPageCount() > 0) {
            this.startIndex = book.getEntryName(0).startsWith("background.") ? 1 : 0;

            // Listing stops at the first entry without the extension, so chapters must come before
            // any other entries.
            for (int i = startIndex; i < book.getPageCount(); i++) {
                String s = book.getEntryName(i);
                int ix = s.indexOf(fileExtension);

                if (ix < 0) {
                    break;
                }

                // For example, "01Intro.txt.utf8" is listed as "Intro"; each name needs at least
                // two characters before the extension.
                s = s.substring(2, ix); // chop off the two-character prefix at start
                addListItem(s);
            }
        }

        updateLayout();

        if (itemCount() > 0) {
            selectItem(0);
        }
    }

    public final int getHeaderHeight() {
        return Font.getDefaultFont().getHeight() + 2;
    }

    public final void drawHeader(Graphics g, int x, int y) {
        g.setColor(0);
        g.drawString(book.getTitle() + "/" + book.author, x, y + 1, Graphics.LEFT | Graphics.TOP);
    }

    public final boolean onKeyPressed(int key) {
        if (key == KeyCodes.FIRE) {
            if (cursor >= 0 && cursor < itemCount()) {
                ChapterView textForm = (ChapterView) host.formByName("TextForm");
                // With a background entry present, cursor 0 opens entry 1.
                textForm.showChapter(book, cursor + startIndex);
                host.showForm(textForm);
                return true;
            }
        }

        return super.onKeyPressed(key);
    }
}
