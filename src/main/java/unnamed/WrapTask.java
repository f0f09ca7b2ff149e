package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Wraps chapter text on its own thread and hands the result to the listener when done.
 */
public final class WrapTask implements Runnable {
	public String chapterBody;
	public Font font;
	public int maxwidth;
	public int maxPageHeight;

	public ChapterView listener;
	public String[] wrappedLines;

	public WrapTask(ChapterView articleBody, String chapterBody, Font font,
			int maxWidth, int pageHeight, ChapterView listener) {
		this.chapterBody = chapterBody;
		this.font = font;
		this.maxwidth = maxWidth;
		this.maxPageHeight = pageHeight;
		this.listener = listener;
	}

	/**
	 * wrappedLines is set before onLoadComplete runs, which reads it.
	 */
	public final void run() {
		wrappedLines = TextUtil.wrapText(chapterBody, font, maxwidth,
				maxPageHeight, listener);

		listener.onLoadComplete();
	}

}
