/*
 * Wraps a chapter body to a pixel width on whatever thread runs it, with the view as TextUtil's
 * listener for partial results, then stores the lines and calls onLoadComplete.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class WrapTask implements Runnable {
	public String chapterBody;
	public Font font;
	public int maxWidth;
	public int maxPageHeight;

	public ChapterView listener;
	public String[] wrappedLines;

	public WrapTask(ChapterView view, String chapterBody, Font font,
			int maxWidth, int pageHeight, ChapterView listener) {
		this.chapterBody = chapterBody;
		this.font = font;
		this.maxWidth = maxWidth;
		this.maxPageHeight = pageHeight;
		this.listener = listener;
	}

	public final void run() {
		wrappedLines = TextUtil.wrapText(chapterBody, font, maxWidth,
				maxPageHeight, listener);

		listener.onLoadComplete();
	}

}
