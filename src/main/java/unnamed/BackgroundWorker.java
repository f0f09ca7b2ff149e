package unnamed;

import java.util.Vector;

/**
 * Runs queued tasks one at a time on its own thread, in enqueue order.
 */
public final class BackgroundWorker implements Runnable {
	public BackgroundWorker() {
		new Thread(this).start();
		// note: the thread is not set as daemon thread
	}

	private volatile boolean running = true;

	private final Vector queue = new Vector();

	public final void enqueue(BrowserEvent task) {
		queue.addElement(task);
		synchronized (this) {
			notify();
		}
	}

	public final void stop() {
		running = false;
		synchronized (this) {
			notify();
		}
	}

	public final void run() {
		while (running) {
			while (queue.size() > 0) {
				try {
					BrowserEvent task = (BrowserEvent) queue.firstElement();
					// A failing task is skipped; the task stays first in the queue until it
					// finishes, then is removed.
					task.execute();
				} catch (Exception ex) {
				}
				queue.removeElementAt(0);
			}

			// The queue and running are checked again under the lock that enqueue and stop notify
			// with, so no notify is lost.
			synchronized (this) {
				try {
					if (running && queue.size() == 0) {
						this.wait();
					}
				} catch (InterruptedException ex) {
				}
			}
		}
	}
}
