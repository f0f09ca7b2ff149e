package unnamed;

import java.io.OutputStream;

/**
 * Told by HttpFetchThread how a fetch goes.
 */
public interface FetchListener {
    /** Headers are in; false aborts the body. */
    public boolean onHeaders(HttpFetchThread fetch);

    /** A Location header came; true follows it. */
    public boolean onRedirect(HttpFetchThread fetch, String url);

    /** false aborts. */
    public boolean onProgress(int done, int total);

    /** The body is complete. */
    public void onComplete();

    /** An I/O error. */
    public void onIoError();

    /** The connection stalled for 60 s. */
    public void onTimeout();

    /** Always called at the end. */
    public void onEnd(HttpFetchThread fetch, OutputStream out);
}
