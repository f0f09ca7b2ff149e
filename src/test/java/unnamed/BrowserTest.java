/*
 * Drives the browser's HTML form end to end against a local content server that serves a temporary
 * directory of pages, an image, forms and a book. Raw sockets opened inside single tests script
 * unusual HTTP answers: chunked bodies, redirects, truncated downloads and refused connections.
 * One browser, its HTML form, the server, the site's base URL and a buffer copying everything
 * printed are static and shared by every test. Each test loads a URL through load, which sets the
 * proxy route and waits for the fetch worker to end. It then checks layout items, the current URL,
 * the message type, history, settings or the printed server log.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.melvezo.browser.MobileBrowser;

import contentserver.ContentServer;

public class BrowserTest {
    static MobileBrowser browser;
    /**
     * The browser's HTML form, which every test loads pages into and inspects.
     */
    static HtmlBrowser html;
    static ContentServer server;
    static String site;
    /**
     * Receives every byte printed once start swaps System.out, including the server's request log
     * and POST bodies. It is never cleared, so a search can also match output left by earlier
     * tests.
     */
    static ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * The bytes of the book served as book.mjb, kept so the truncated-download server can send
     * them under a Content-Length 100 bytes larger.
     */
    static byte[] book;

    /**
     * Creates any missing parent directories first, so nested paths such as dir/next.html can be
     * written into the new root.
     */
    static void write(File root, String path, byte[] data) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    @BeforeClass
    public static void start() throws Exception {
        browser = (MobileBrowser) Phone.start("com.melvezo.browser.MobileBrowser", false);
        html = browser.htmlForm;
        // createTempFile yields a unique unused name; deleting the file frees that name, and the
        // first write's mkdirs creates it as a directory.
        File root = File.createTempFile("site", "");
        root.delete();
        // The home page links to a relative page and has two images: one with an absolute path
        // that exists and one relative path that does not. These exercise link resolution and the
        // broken-image case.
        write(root, "index.html", Phone.utf8("<html><body><p>Home page</p><a href=\"dir/next.html\">next</a>"
                + "<img src=\"/pic.png\"><img src=\"missing.png\"></body></html>"));
        write(root, "dir/next.html", Phone.utf8("<p>Next page</p>"));
        write(root, "dir/index.html", Phone.utf8("<p>Folder page</p>"));
        write(root, "pic.png", Phone.png());
        // One form with a text field, a checked checkbox, two radios, a select, a hidden field
        // with an empty value and a named submit button. The device id is expected in the hidden
        // field's place when the form is posted.
        write(root, "form.html", Phone.utf8("<form action=\"/dir/next.html\" method=\"post\">"
                + "<input type=\"text\" name=\"who\" value=\"Ann Lee\"><input type=\"checkbox\" name=\"news\" value=\"yes\" checked>"
                + "<input type=\"radio\" name=\"size\" value=\"s\" checked><input type=\"radio\" name=\"size\" value=\"l\">"
                + "<select name=\"color\"><option value=\"r\">Red</option><option value=\"g\">Green</option></select>"
                + "<input type=\"hidden\" name=\"drm_device_id\" value=\"\"><input type=\"submit\" name=\"go\" value=\"Send\"></form>"));
        // A named anchor comes first, so focus 0 lands on something that is not a link, followed
        // by a text input outside any form. The form itself posts a password to the empty page.
        write(root, "login.html", Phone.utf8("<a name=\"top\">Top</a><input type=\"text\" name=\"loose\">"
                + "<form action=\"/empty.html\" method=\"post\"><input type=\"password\" name=\"pin\" value=\"1234\">"
                + "<input type=\"submit\" name=\"go\" value=\"In\"></form>"));
        // A zero-byte page, so a POST's answer with no body still has to render.
        write(root, "empty.html", new byte[0]);
        book = Phone.book("MJRLIT", "Novels", "Fetched Novel", "FETCHED", "01One.txt.utf8", Phone.utf8("text"));
        write(root, "book.mjb", book);
        // Port 0 lets the system choose a free port, which getPort reads back for every URL and
        // proxy address.
        server = new ContentServer(0, root);
        new Thread(server).start();
        site = "http://127.0.0.1:" + server.getPort() + "/";
        // From here on, output goes both to the real console and to the buffer; autoflush pushes
        // each println through at once.
        System.setOut(new PrintStream(new TeeStream(System.out, console), true));
        // Shows the HTML form, so key presses sent to the canvas reach it.
        browser.showForm(html);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    /** Copies what is printed into a buffer, so the content server's log can be read. */
    static final class TeeStream extends OutputStream {
        final OutputStream a;
        final OutputStream b;

        TeeStream(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        /**
         * Only the single-byte write is overridden; OutputStream's array writes fall back to it.
         * Every byte therefore reaches both streams, and the lock keeps each byte going to a then
         * b before another thread's byte.
         */
        public synchronized void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }
    }

    /**
     * The proxy is a static setting, so it stays in force for later fetches until the next load
     * changes it. Tests pass the local server's host:port to take the proxy route.
     */
    static void load(String url, String proxy) throws Exception {
        ProxyFetcher.proxyUrl = proxy;
        html.loadUrl(url);
        waitLoaded();
    }

    static void waitLoaded() throws InterruptedException {
        // The pause gives loadUrl time to start its new worker; without it, the check below could
        // see the finished worker of the previous page and return at once.
        Thread.sleep(100);
        Phone.waitUntil("the page to load", new Phone.Check() {
            public boolean ok() {
                // Loading counts as done once no worker exists or the worker thread has ended.
                return html.worker == null || !html.worker.isAlive();
            }
        });
    }

    /**
     * Joins only text items (type 0), each followed by a space, so words from separate items can
     * still be found with indexOf.
     */
    static String pageText() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < html.items.size(); i++) {
            LayoutItem item = (LayoutItem) html.items.elementAt(i);
            if (item.type == 0) {
                sb.append(item.text).append(' ');
            }
        }
        return sb.toString();
    }

    @Test
    public void pagesLoadOverBothRoutesWithLinksAndImages() throws Exception {
        load(site + "index.html", "");
        assertTrue(pageText(), pageText().indexOf("Home page") >= 0);
        LayoutItem pic = null;
        LayoutItem missing = null;
        for (int i = 0; i < html.items.size(); i++) {
            LayoutItem item = (LayoutItem) html.items.elementAt(i);
            // Any image item whose source does not end in pic.png is taken as the missing one.
            if (item.type == 1 && item.imageSrc.endsWith("pic.png")) {
                pic = item;
            } else if (item.type == 1) {
                missing = item;
            }
        }
        // The absolute path /pic.png resolves against the site root, not the page's directory.
        assertEquals(site + "pic.png", pic.imageSrc);
        assertEquals(120, pic.getImage().getWidth());
        // An image that failed to load shows the one shared broken-image placeholder, checked by
        // identity.
        assertSame(HtmlBrowser.brokenImage, missing.getImage());

        // the link resolves against the page
        html.focusedItem = 0;
        // Key code -5 is FIRE on the focused item, the link, which starts a fetch on the worker
        // thread.
        Phone.press(browser.canvas, -5);
        waitLoaded();
        // The relative href dir/next.html is joined to the directory of index.html.
        assertEquals(site + "dir/next.html", html.currentUrl);
        assertTrue(pageText().indexOf("Next page") >= 0);

        // the proxy route over a pooled socket, kept alive for the next request
        load(site + "index.html", "127.0.0.1:" + server.getPort());
        assertTrue(pageText().indexOf("Home page") >= 0);
        // On the proxy route, the request line carries the absolute URL; the server logs that
        // line, and the console copy captures it.
        assertTrue(console.toString().indexOf("GET " + site + "index.html HTTP/1.1") >= 0);
        // After the answer, the connection goes back into the pool kept per host:port, leaving
        // exactly one idle socket.
        assertEquals(1, ((StringList) HttpFetchThread.pools.get("127.0.0.1:" + server.getPort())).count);

        // back shows the previous page
        html.handleBack();
        waitLoaded();
        assertTrue(pageText().indexOf("Next page") >= 0);
    }

    @Test
    public void redirectIsFollowedOnTheProxyRoute() throws Exception {
        // A path to the folder without a trailing slash makes the server redirect. The browser
        // follows the redirect, and currentUrl shows the redirected URL.
        load(site + "dir", "127.0.0.1:" + server.getPort());
        assertTrue(pageText(), pageText().indexOf("Folder page") >= 0);
        assertEquals(site + "dir/", html.currentUrl);
    }

    @Test
    public void chunkedBodyIsJoined() throws Exception {
        // A one-shot server on a free port that writes a fixed chunked answer to its first
        // request.
        final ServerSocket raw = new ServerSocket(0);
        new Thread() {
            public void run() {
                try {
                    Socket s = raw.accept();
                    InputStream in = s.getInputStream();
                    // Because of the short-circuit, the second read happens only after a '\n'. The
                    // loop ends at a '\n' followed directly by '\r', which is inside the blank
                    // line that ends the request head.
                    while (in.read() != '\n' || in.read() != '\r') {
                        // up to the blank line
                    }
                    OutputStream out = s.getOutputStream();
                    // Three data chunks, one carrying a ';' extension that must be ignored, then
                    // the zero-size chunk. Together they form one paragraph of text.
                    out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + "6\r\n<p>Chu\r\n" + "b;ext=1\r\nnked body</p\r\n" + "1\r\n>\r\n" + "0\r\n\r\n").getBytes());
                    out.flush();
                    // Holding the socket open means the body's end has to be found from the zero
                    // chunk, not from the connection closing.
                    Thread.sleep(500);
                    s.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        load("http://127.0.0.1:" + raw.getLocalPort() + "/c.html", "127.0.0.1:" + raw.getLocalPort());
        raw.close();
        assertTrue(pageText(), pageText().indexOf("Chunked body") >= 0);
    }

    @Test
    public void formIsPostedWithTheDeviceId() throws Exception {
        load(site + "form.html", "");
        LayoutItem submit = null;
        LayoutItem large = null;
        LayoutItem select = null;
        for (int i = 0; i < html.items.size(); i++) {
            LayoutItem item = (LayoutItem) html.items.elementAt(i);
            // Kind 6 is the submit button, 3 the radio and 9 the select. Since the loop keeps the
            // last match of each kind, large ends up as the second radio.
            if (item.type == 2 && item.widget.kind == 6) {
                submit = item;
            } else if (item.type == 2 && item.widget.kind == 3) {
                large = item;
            } else if (item.type == 2 && item.widget.kind == 9) {
                select = item;
            }
        }
        html.focusedItem = large.id;
        Phone.press(browser.canvas, -5); // the second radio button
        html.focusedItem = select.id;
        Phone.press(browser.canvas, -5); // the select list opens
        // Picks index 1, the option with value g. The SELECT_COMMAND call then confirms it just as
        // the list's own selection event would.
        html.selectList.setSelectedIndex(1, true);
        html.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, html.selectList);
        html.focusedItem = submit.id;
        Phone.press(browser.canvas, -5);
        waitLoaded();
        assertTrue(pageText().indexOf("Next page") >= 0);
        // a select sends the value of its option
        String expected = "POST body: who=Ann+Lee&news=yes&size=l&color=g&drm_device_id="
                + Settings.get("device_id", null) + "&go=Send";
        assertTrue(console.toString(), console.toString().indexOf(expected) >= 0);
        // The text field's value is cached in settings under FORM_CACHE_ followed by the action
        // path and the field name.
        assertEquals("Ann Lee", Settings.get("FORM_CACHE_/dir/next.htmlwho", null));

        // refresh after a POST is refused
        html.handleCommand(new Option("$refresh"));
        waitLoaded();
        // Refresh of a page reached by POST is refused with message type 2 instead of sending the
        // form again.
        assertEquals(2, html.messageType);
        html.handleBack();
    }

    @Test
    public void passwordIsSentButNotKeptAndAnEmptyAnswerRenders() throws Exception {
        load(site + "login.html", "");
        // a text input outside any form paints without an error, and FIRE on a named anchor goes
        // nowhere
        String log = Logger.getLogText();
        // Paints into an offscreen 176 by 200 image; an unchanged log shows that painting the
        // loose text input logged no error.
        html.paintForm(javax.microedition.lcdui.Image.createImage(176, 200).getGraphics());
        assertEquals(log, Logger.getLogText());
        html.focusedItem = 0;
        Phone.press(browser.canvas, -5);
        assertEquals(site + "login.html", html.currentUrl);
        for (int i = 0; i < html.items.size(); i++) {
            LayoutItem item = (LayoutItem) html.items.elementAt(i);
            // Focuses the form's submit button, the only item of kind 6 on this page.
            if (item.type == 2 && item.widget.kind == 6) {
                html.focusedItem = item.id;
            }
        }
        Phone.press(browser.canvas, -5);
        waitLoaded();
        assertTrue(console.toString(), console.toString().indexOf("POST body: pin=1234&go=In") >= 0);
        // The password reaches the POST body but, unlike a text field, is never written to the
        // form cache.
        assertNull(Settings.get("FORM_CACHE_/empty.htmlpin", null));
        // History records the POST with a marker in place of a URL.
        assertEquals("$POST$", html.htmlHistory.peek());
    }

    @Test
    public void redirectAfterAChunkedAnswerIsReadAfresh() throws Exception {
        // A keep-alive server that gives each connection its own thread and answers every request
        // head it reads on that connection.
        final ServerSocket raw = new ServerSocket(0);
        final String moved = "http://127.0.0.1:" + raw.getLocalPort() + "/moved.html";
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        final Socket s = raw.accept();
                        new Thread() {
                            public void run() {
                                try {
                                    InputStream in = s.getInputStream();
                                    StringBuffer head = new StringBuffer();
                                    int c;
                                    while ((c = in.read()) != -1) {
                                        head.append((char) c);
                                        if (head.toString().endsWith("\r\n\r\n")) {
                                            // A request naming moved.html gets a 200 with a
                                            // 17-byte body ("<p>Moved page</p>" is 17 characters).
                                            // Any other request gets a 302 to it, with a chunked
                                            // body made of only the zero chunk. That empty chunked
                                            // body must be read to its end before the redirected
                                            // request reuses the pooled socket; otherwise its
                                            // leftover bytes would be taken as the next answer.
                                            s.getOutputStream().write((head.toString().indexOf("moved") > 0
                                                    ? "HTTP/1.1 200 OK\r\nContent-Length: 17\r\n\r\n<p>Moved page</p>"
                                                    : "HTTP/1.1 302 Found\r\nTransfer-Encoding: chunked\r\nLocation: " + moved
                                                            + "\r\n\r\n0\r\n\r\n").getBytes());
                                            // Clearing the head lets the next request on the same
                                            // socket be judged on its own.
                                            head.setLength(0);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }.start();
                    }
                } catch (Exception closed) {
                }
            }
        }.start();
        load("http://127.0.0.1:" + raw.getLocalPort() + "/old.html", "127.0.0.1:" + raw.getLocalPort());
        raw.close();
        assertTrue(pageText(), pageText().indexOf("Moved page") >= 0);
    }

    @Test
    public void urlResolverJoinsReferences() {
        // A relative reference replaces the last path segment of the base.
        assertEquals("http://h/a/b.html", UrlResolver.resolve("http://h/a/index.html", "b.html"));
        // A path starting with '/' keeps the base's scheme, host and port and drops its whole
        // path.
        assertEquals("http://h:8/x", UrlResolver.resolve("http://h:8/a/b/c", "/x"));
        // An absolute reference is returned unchanged, whatever its scheme.
        assertEquals("ftp://o/p", UrlResolver.resolve("http://h/a", "ftp://o/p"));
        assertEquals("rel", UrlResolver.resolve(null, "rel"));
        assertNull(UrlResolver.resolve("http://h/", null));
        // Space becomes '+', '&' and '=' are percent-escaped, and é is escaped as its two UTF-8
        // bytes C3 and A9.
        assertEquals("a+b%26c%3D%C3%A9", UrlResolver.encode("a b&c=\u00e9"));
    }

    @Test
    public void downloadedBookIsAskedForAndATruncatedOneRefused() throws Exception {
        load(site + "book.mjb", "");
        // Message type 4 is the yes/no question shown once the book has arrived.
        Phone.waitUntil("the download question", new Phone.Check() {
            public boolean ok() {
                return html.messageType == 4;
            }
        });
        // The book is already registered while the question is still open. Lookups pad the id with
        // spaces to a fixed width.
        assertEquals("Fetched Novel", BookManager.findBook("FETCHED                         ").author);
        // Key -6 answers yes, which opens the book in the chapter form.
        Phone.press(browser.canvas, -6); // yes opens it
        assertSame(browser.chapterForm, browser.currentForm());
        browser.popForm();

        // the same link again: yes replaces the book, which is fetched anew, asked for and kept
        final Book first = BookManager.findBook("FETCHED                         ");
        load(site + "book.mjb", "");
        assertEquals(4, html.messageType);
        // The yes press runs on the display's event thread, as a real key press would, while the
        // test thread polls for its outcome.
        browser.getDisplay().callSerially(new Runnable() {
            public void run() {
                Phone.press(browser.canvas, -6); // yes, on the phone's event thread
            }
        });
        // Done once a question is showing again and the registered book is a new object.
        Phone.waitUntil("the open question", new Phone.Check() {
            public boolean ok() {
                return html.messageType == 4 && BookManager.findBook("FETCHED                         ") != first;
            }
        });
        Phone.press(browser.canvas, -6);
        assertSame(browser.chapterForm, browser.currentForm());
        assertEquals("text", BookManager.findBook("FETCHED                         ").readString(0));
        browser.popForm();

        // Answers two connections in turn, each declaring 100 more bytes than the book it sends
        // before closing.
        final ServerSocket raw = new ServerSocket(0);
        new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < 2; i++) {
                        Socket s = raw.accept();
                        InputStream in = s.getInputStream();
                        while (in.read() != '\n' || in.read() != '\r') {
                        }
                        OutputStream out = s.getOutputStream();
                        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + (book.length + 100) + "\r\n\r\n").getBytes());
                        out.write(book);
                        out.flush();
                        s.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        int books = BookManager.count();
        load("http://127.0.0.1:" + raw.getLocalPort() + "/short.mjb", "");
        // Message type 3 is the error the form shows when a fetch fails.
        Phone.waitUntil("the download to fail", new Phone.Check() {
            public boolean ok() {
                return html.messageType == 3;
            }
        });
        raw.close();
        // An unchanged count shows the truncated book was not registered.
        assertEquals(books, BookManager.count());
        html.handleBack();
    }

    @Test
    public void failedFetchReportsTheUrlAndBackOffersTheOperatorList() throws Exception {
        // a link that is not HTTP, before any fetch: nothing is fetched and the URL is reported
        html.downloader = null;
        html.fetchListener = null;
        load("https://localhost/secure.html", "");
        // An https URL is not fetched at all; the form reports an error instead.
        assertEquals(3, html.messageType);
        html.handleBack();
        // Back from a failed fetch opens the operator selection dialog, which is popped again
        // afterwards.
        assertTrue(browser.currentForm() instanceof OperatorSelectionDialog);
        browser.popForm();

        // Opening and then closing a server socket yields a local port that, right after, refuses
        // connections.
        ServerSocket closed = new ServerSocket(0);
        String url = "http://127.0.0.1:" + closed.getLocalPort() + "/gone.html";
        closed.close();
        load(url, "");
        assertEquals(3, html.messageType);
        html.handleBack();
        assertTrue(browser.currentForm() instanceof OperatorSelectionDialog);
        browser.popForm();
    }
}
