/*
 * Plays a comic on a worker thread and asks whether to replay it when playback ends.
 * setCurrentBook must come first, since run calls playAll on the viewer it builds; updateBackItem
 * starts the worker and onEnter stops it and drops the viewer. Key events set dirty until
 * consumeDirty reads and clears it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 漫画页面类
 * 
 */
public final class ComicForm extends BaseForm implements Runnable,
DialogCallback {
	public ComicViewer reader;
	private Thread worker;
	private boolean stopped = false;
	private boolean ready = false;
	public boolean dirty;

	/**
	 * 设置当前阅读的漫画
	 * 
	 * @param book 要阅读的漫画
	 */
	public final void setCurrentBook(Book book) {
		Logger.logWithMemory("setCurrentBook.1");
		// Cached images are released before the new viewer, sized to the content area, is built.
		ImageCache.release();
		reader = new ComicViewer(book, this, getContentWidth(),
		getContentHeight());

		Logger.logWithMemory("setCurrentBook.2");
	}

	public ComicForm(Navigator navigator) {
		super(navigator);
	}

	public final synchronized boolean onKeyPressed(int keyCode) {
		dirty = true;
		return super.onKeyPressed(keyCode);
	}

	public final void run() {
		// Flags are reset on each start, so a run begun by restartLoader clears the stopped flag
		// that ended the previous one.
		ready = false;
		stopped = false;
		dirty = false;

		try {
			reader.playAll();
		} catch (Exception e) {
			Logger.logMessage("ComicForm.run", e);
		}

		if (!stopped) {
			// 播放结束，询问是否重播
			showMessage(4,
			Localization.translate("$question"), Localization
			.translate("$prompt_replay"), this);
		}
	}

	/**
	 * 关闭当前漫画窗口，释放资源
	 */
	public final void onEnter() {

		// Set before the wait so a worker finishing meanwhile skips its replay question.
		stopped = true;

		// 等待播放线程结束（最多 10 × 50 毫秒：它的 tick 可能正等着本事件线程重绘）
		for (int i = 0; i < 10 && worker != null && worker.isAlive(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		ready = false;
		reader = null;
		System.gc();

		super.onEnter();
	}

	public final void updateBackItem() {
		super.updateBackItem();
		restartLoader();
	}

	private void restartLoader() {

		// Unlike onEnter this waits without limit, interrupting the old worker and sleeping 1 s
		// between checks, before a new thread plays from the start.
		stopped = true;

		// 等待后台线程结束
		while (worker != null && worker.isAlive()) {
			try {
				worker.interrupt();
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}

		// 启动播放线程
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * 绘制漫画画面
	 */
	public final void paintForm(Graphics g) {
		if (reader != null && !isBusy()) {
			reader.paint(g);
		}
	}

	public final void paintOverlay(Graphics g) {
		if (reader != null && reader.pages != null && reader.pages.length > 0) {
			// Text is page-frame/frames, 1-based, with the frame count from the current page's
			// pathPoints length: page 0, frame 2 of 5 gives 1-3/5.
			paintSoftKeys(g, new StringBuffer().append(reader.pageIndex + 1).append("-").append(
					reader.frameIndex + 1).append("/").append(
							reader.pages[reader.pageIndex].pathPoints.length).toString());
		}
		super.paintOverlay(g);
	}

	public final void tick() {
		if (stopped) {
			return;
		}

		if (!ready) {
			refresh();
		}
	}

	/**
	 * 判断当前漫画是否中断停止
	 */
	public final boolean isStopped() {

		return stopped;
	}

	public final boolean isBusy() {
		return ready || menuOpen || isMessageShowing();
	}

	public final void onAnswer(int button) {

		if (button == 2) {
			// 重新开始阅读
			restartLoader();
		} else {
			refresh();
		}
	}

	/**
	 * 是否脏了，重刷屏
	 */
	public final boolean consumeDirty() {
		if (dirty) {
			dirty = false;
			return true;
		}

		return false;
	}

	public final boolean onKeyReleased(int keyCode) {
		dirty = true;
		return super.onKeyReleased(keyCode);
	}
}
