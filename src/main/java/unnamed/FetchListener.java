package unnamed;

import java.io.OutputStream;

/**
 * Told by HttpFetchThread how a fetch goes.
 */
public interface FetchListener {
    /** Headers are in; false aborts the body. */
    public boolean onError(HttpFetchThread fetch);

    /** A Location header came; true follows it. */
    public boolean onFailure(HttpFetchThread fetch, String url);

    /** false aborts. */
    public boolean onProgress(int done, int total);

    /** The body is complete. */
    public void onStart();

    /** An I/O error. */
    public void onFinish();

    /** The connection stalled for 60 s. */
    public void onCancel();

    /** Always called at the end. */
    public void onData(HttpFetchThread fetch, OutputStream out);
}
