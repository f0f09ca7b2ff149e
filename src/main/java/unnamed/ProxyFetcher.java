/*
 * Runs HTTP requests through HttpFetchThread with an optional proxy and keeps a list of the
 * asynchronous ones, which a background thread prunes once they finish. Loading the class reads
 * the "proxy" setting and starts that thread. As the default listener, the shared instance records
 * the proxy reported by the first header or redirect callback when none was configured, and
 * ignores progress, completion and errors.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public final class ProxyFetcher implements Runnable, FetchListener {
    public static StringList requests = new StringList();
    public static boolean stopped;
    public static Thread worker;
    public static ProxyFetcher instance;

    public static String proxyUrl;
    public static boolean proxyDisabled;
    /**
     * Non-null until a header or redirect callback stores a proxy; setting it to null makes that
     * happen only once.
     */
    public static ByteArrayOutputStream proxyLog;

    static {
        proxyUrl = null;
        proxyDisabled = false;
        proxyLog = new ByteArrayOutputStream();

        proxyUrl = Settings.get("proxy", null);

        ProxyFetcher.instance = new ProxyFetcher();
        ProxyFetcher.worker = new Thread(instance);
        ProxyFetcher.worker.start();
    }

    public static void loadProxyConfig(StringList keys, StringList values) {
        // Reads the proxy file for the current language code and lets TextUtil.splitPairs fill the
        // two lists, splitting on '='.
        String[] lines = TextUtil.readLines("/project/resources/wap_proxy." + Localization.languageCode);
        TextUtil.splitPairs(lines, '=', '#', keys, values);
    }

    // A null listener runs the request synchronously; otherwise it runs in its own thread
    public static synchronized HttpFetchThread request(String url, String postData, OutputStream dos, FetchListener listener) {
        // GET when there is no body, POST otherwise; without a listener the shared instance
        // receives the callbacks.
        HttpFetchThread fetch = new HttpFetchThread(postData == null ? "GET" : "POST", url, proxyUrl, listener == null ? instance : listener, dos, postData);

        if (listener == null) {
            fetch.run();
        } else {
            fetch.start();

            synchronized (requests) {
                // Only started fetches are tracked, so the worker can drop them when they end.
                requests.add(fetch);
            }
        }

        return fetch;
    }

    public final void run() {
        while (!stopped) {
            synchronized (requests) {
                // Walks from the end so that removing a finished fetch does not shift entries
                // still to be checked; this repeats once a second until stopped is set.
                for (int i = requests.count - 1; i >= 0; --i) {
                    HttpFetchThread thread = (HttpFetchThread) requests.get(i);

                    if (!thread.isAlive()) {
                        requests.remove(thread);
                    }
                }
            }

            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    public final boolean onHeaders(HttpFetchThread fetch) {
        if (!proxyDisabled) {
            if (proxyLog != null) {
                if (proxyUrl == null) {
                    // Records fetch.proxy, or an empty string when it is null, and later requests
                    // pass it on as proxyUrl.
                    proxyUrl = fetch.proxy == null ? "" : fetch.proxy;
                    proxyLog = null;
                }
            }

            return false;
        } else {
            // Returns true only when the proxy is disabled, and false otherwise. onRedirect behaves
            // the same way.
            return true;
        }
    }

    public final boolean onProgress(int done, int total) {
        return true;
    }

    public final boolean onRedirect(HttpFetchThread fetch, String url) {
        if (!proxyDisabled) {
            if (proxyLog != null) {
                if (proxyUrl == null) {
                    proxyUrl = fetch.proxy == null ? "" : fetch.proxy;
                    proxyLog = null;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public final void onComplete() {
    }

    public final void onEnd(HttpFetchThread fetch, OutputStream out) {
    }

    public final void onIoError() {
    }

    public final void onTimeout() {
    }
}
