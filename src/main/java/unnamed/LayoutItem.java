/*
 * Holds one positioned piece of a laid-out page and keeps two static structures under the class
 * lock: a free list that create draws from and recycle returns to, and the image queue. loadImage
 * makes one ImageEntry per URL in ImageCache.entries; network URLs go into pending, and a
 * ProxyFetcher request writes into the entry's buffer. When the fetch ends, onEnd decodes the
 * bytes and takes the entry out of pending. resetQueue cancels whatever is still pending and drops
 * those entries from the cache.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One laid-out piece of a page: text (type 0), image (1) or form control (2). Instances are
 * pooled, and images are fetched in the background into ImageCache.entries.
 */
public final class LayoutItem {
    public int type;
    public int x, y, width, height;
    public int id;
    public String text;
    public String url;
    public String imageSrc;
    public int color;
    public Font font;
    public ListItem widget;
    public ObjectPool line;
    private LayoutItem next;

    private static LayoutItem pool;
    private static StringList pending = new StringList();

    /**
     * Every field is set because a pooled item still carries the values of its last use; type
     * starts as text (0) and id as -1.
     */
    public static synchronized LayoutItem create(int x, int y, int w, int h, Font font, ObjectPool line) {
        LayoutItem item = pool;
        if (item != null) {
            pool = item.next;
        } else {
            item = new LayoutItem();
        }
        item.next = null;
        item.type = 0;
        item.x = x;
        item.y = y;
        item.width = w;
        item.height = h;
        item.id = -1;
        item.text = null;
        item.url = null;
        item.imageSrc = null;
        item.color = 0;
        item.font = font;
        item.widget = null;
        item.line = line;
        return item;
    }

    /**
     * The item goes on the front of the free list. The caller must not use it afterwards, because
     * a later create hands it out again.
     */
    public static synchronized void recycle(LayoutItem item) {
        item.next = pool;
        pool = item;
    }

    /**
     * An image input keeps its URL in widget.imageUrl.
     */
    public final Image getImage() {
        // For a form control (type 2) the URL comes from its widget, otherwise from imageSrc; with
        // neither there is no image.
        String src = (type == 2 && widget != null) ? widget.imageUrl : imageSrc;
        if (src == null) {
            return null;
        }
        return loadImage(src).getBitmap();
    }

    /**
     * Returns the cache entry of url, queueing its fetch the first time; resource:// images are
     * read from the jar at once.
     */
    public static synchronized ImageEntry loadImage(String url) {
        ImageEntry entry = (ImageEntry) ImageCache.entries.get(url);
        if (entry == null) {
            entry = new ImageEntry();
            entry.url = url;
            ImageCache.entries.put(url, entry);
            if (url.toLowerCase().startsWith("resource://")) {
                entry.bitmap = ImageUtil.loadImage("/" + url.substring(11));
            } else {
                // This happens while the class lock is held; finished needs the same lock, so it
                // removes the entry only after this method returns.
                pending.add(entry);
                entry.fetch = ProxyFetcher.request(url, null, entry.data, entry);
            }
        }
        return entry;
    }

    public static synchronized int pendingImageCount() {
        return pending.count;
    }

    /**
     * Cancels the fetches still under way and forgets their entries, so a later visit asks again.
     */
    public static synchronized void resetQueue() {
        // Works from the front until the queue is empty. Each entry leaves pending here, so its
        // later finished call finds nothing to remove.
        while (pending.count > 0) {
            ImageEntry entry = (ImageEntry) pending.get(0);
            pending.remove(0);
            entry.fetch.cancel();
            ImageCache.entries.remove(entry.url);
        }
    }

    public static void clearCache() {
        resetQueue();
        ImageCache.clear();
    }

    private static synchronized void finished(ImageEntry entry) {
        pending.remove(entry);
    }

    /**
     * A fetched image; its bitmap is HtmlBrowser.brokenImage until the bytes decode.
     */
    public static final class ImageEntry implements FetchListener {
        public String url;
        public Image bitmap;
        public HttpFetchThread fetch;
        public ByteArrayOutputStream data = new ByteArrayOutputStream();

        public final Image getBitmap() {
            return bitmap != null ? bitmap : HtmlBrowser.brokenImage;
        }

        public final boolean onHeaders(HttpFetchThread f) {
            return true;
        }

        public final boolean onRedirect(HttpFetchThread f, String url) {
            return true;
        }

        public final boolean onProgress(int done, int total) {
            return true;
        }

        public final void onComplete() {
        }

        public final void onIoError() {
        }

        public final void onTimeout() {
        }

        public final void onEnd(HttpFetchThread f, OutputStream out) {
            // Decoding runs only for a fetch that was not cancelled and produced bytes. Otherwise,
            // or if decoding throws, bitmap stays null and getBitmap gives the broken image.
            byte[] bytes = data.toByteArray();
            try {
                if (!f.cancelled && bytes.length > 0) {
                    bitmap = Image.createImage(bytes, 0, bytes.length);
                }
            } catch (Exception e) {
                Logger.logMessage("LayoutItem.onEnd " + f.url, e);
            }
            // The buffer is dropped once read, and finished takes the entry off the pending queue.
            data = null;
            finished(this);
        }
    }
}
