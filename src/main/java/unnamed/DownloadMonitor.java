/*
 * Follows one book download for an HtmlBrowser. It moves the browser's progress bar as bytes
 * arrive. When the fetch ends, it closes the output, then either opens the finished book and asks
 * the user about it, or releases the partial file and reports a failure. The browser's wait loop
 * polls the finished flag.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class DownloadMonitor implements FetchListener {
    public String fileName;
    public boolean finished;
    /**
     * Bytes the destination can hold. onHeaders checks the announced length against it, and onEnd
     * uses it to tell a lack of space apart from other failures.
     */
    public long expectedSize;
    public final HtmlBrowser owner;

    public DownloadMonitor(HtmlBrowser owner, String fileName, long expectedSize) {
        this.owner = owner;
        finished = false;
        this.fileName = fileName;
        this.expectedSize = expectedSize;
    }

    /**
     * Sets finished, then returns true only when the announced length plus a 1024-byte margin is
     * below expectedSize. For example, with 1,048,576 expected and 1,047,000 announced, the sum is
     * 1,048,024, which passes.
     */
    public boolean onHeaders(HttpFetchThread f) {
        finished = true;
        if ((f.contentLength + 1024) < expectedSize) {
            return true;
        }
        return false;
    }

    public void onComplete() {
    }

    public boolean onProgress(int done, int total) {
        // Maps the fetch onto 100..1000 of the browser's scale, leaving 0..100 to the wait loop.
        // Done 450 of 900 gives 450 * 900 / 900 + 100 = 550, shown as 55%. The bar only moves
        // forward.
        int newProgress = done * (900) / total + 100;
        if (newProgress > HtmlBrowser.getProgress(owner)) {
            HtmlBrowser.setProgress(owner, newProgress);
            owner.refresh();
        }
        return true;
    }

    public void onIoError() {
    }

    public boolean onRedirect(HttpFetchThread f, String url) {
        return true;
    }

    /**
     * The output is closed before Book.open reads the file or record store, so the book is read
     * only after its stream is finished.
     */
    public void onEnd(HttpFetchThread f, OutputStream out) {
        System.out.println("DownloadMonitor.onFinished");
        finished = true;
        HtmlBrowser.setLoading(owner, false);
        owner.refresh();
        try {
            out.close();
        } catch (IOException e) {
            Logger.logMessage("DownloadMonitor.onFinished", e);
        }

        // A transfer counts as complete only when the bytes read equal the announced length.
        if (f.bytesRead == f.contentLength) {
            System.out.println("Downloaded:" + fileName);
            Book book = Book.open(fileName);
            HtmlBrowser.delegatePromptDownload(owner, book);

        } else {
            StreamOpener.releaseStream(fileName);
            // After a cancel, the partial stream is released and no message is shown.
            if (f.cancelled) {
                return;
            }

            if (f.contentLength > expectedSize) {
                owner.showMessage(3, Localization.translate("$error"),
                        Localization.translate("$no_enough_space"), null);
            } else {
                owner.showMessage(3, Localization.translate("$error"),
                        Localization.translate("$download_fails"), null);
            }
        }
    }

    public void onTimeout() {
    }
}
