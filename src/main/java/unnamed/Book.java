package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.microedition.lcdui.Image;

/**
 * A book package.
 *
 * <p>Fields:
 * <ul>
 *   <li>{@link #entries} — index table entries (pages, manifest, cover).</li>
 *   <li>{@link #manifest} — raw manifest text (first lines give {@link #title} / {@link #author}).</li>
 *   <li>{@link #header}  — decoded {@link DatabaseHeader}.</li>
 *   <li>{@link #path}    — file path used for re-opening.</li>
 * </ul>
 */
public class Book {
    // ── File data ─────────────────────────────────────────────────────────────
    public PakReader       reader;
    public DatabaseHeader  header;
    public NamedRecord[]   entries;
    public String          manifest;   // manifest text
    public String          author;
    public String          title;      // human-readable title
    public String          path;       // storage path (origin)
    public boolean         hasCover = true;

    // ── State ─────────────────────────────────────────────────────────────────
    public int currentPage;
    public boolean   keepOpen;
    public DataInputStream stream;

    /**
     * Shared by every readAll call as a 4096-byte read chunk.
     */
    private static byte[] buffer = new byte[4096];

    // ── Constructor ───────────────────────────────────────────────────────────

    public Book() {
        // -1 means no page has been selected yet.
        currentPage = -1;
    }

    // ── Format detection ──────────────────────────────────────────────────────

    /**
     * Walk the {@link CategoryRegistry} and return the first category whose
     * {@link Category#matches(Book)} returns {@code true} for this book.
     *
     * @return the matching category, or {@code null} if none matches
     */
    public final Category findCategory() {
        for(int idx = 0; idx < CategoryRegistry.getCategoryCount(); idx++) {
            Category candidate = CategoryRegistry.getCategory(idx);
            if(candidate.matches(this))
                return candidate;
        }
        return null;
    }

    /**
     * Return the display title.
     * Returns the matching category's {@link Category#getCurrentKeyword()} if one is found; otherwise
     * returns the raw {@link #title} field stored during {@link #open(String)}.
     */
    public final String getTitle() {
        Category matched = findCategory();
        if(matched == null) return title;
        return matched.getCurrentKeyword();
    }

    /**
     * Return the magic string from the header.
     */
    public final String getMagic() {
        return new String(header.signature);
    }

    /**
     * Return the unique id string from the header.
     */
    public final String getSignature() {
        return new String(header.uniqueId);
    }

    // ── Open ──────────────────────────────────────────────────────────────────

    /**
     * Open a book from a file path.
     *
     * @return a fully-initialised {@code Book} with manifest parsed (but page
     *         content not yet loaded), or {@code null} on failure.
     */
    public static Book open(String path) {
        Book    book   = new Book();
        // keepOpen is false here, so the finally block always closes the stream and book.stream is
        // not set by open.
        book.keepOpen = false;
        book.path     = path;
        DataInputStream in = null;

        try {
            in = StreamOpener.openDataStream(path);
            if(in != null) {
                // ── DRM check ──────────────────────────────────────────────────
                // .mjbd files: first UTF string is the required device ID.
                if(path.toLowerCase().endsWith(".mjbd")) {
                    // The first UTF string must equal the "device_id" setting, or open returns
                    // null.
                    String requiredDrm = in.readUTF();
                    Logger.log(new StringBuffer(path).append(" is DRM protected (DID=").append(requiredDrm).append(")!").toString());
                    boolean drmOk = requiredDrm != null
                                 && requiredDrm.equals(Settings.get("device_id", "-"));
                    if(!drmOk) {
                        return null;
                    }
                    Logger.log("DRM OK!");
                }

                // ── Mark for reset ─────────────────────────────────────────────
                if(in.markSupported()) {
                    // Marking lets readEntry reset to the start of the file. The limit must cover
                    // the whole file, because every read goes back through the header.
                    in.mark(150994943);  // ~144 MB limit
                    Logger.log(new StringBuffer(path).append(" markSupported ").toString());
                }

                // ── PAK header ─────────────────────────────────────────────────
                book.reader  = new PakReader();
                book.header  = book.reader.readHeader(in);

                // The signature is accepted only when it is 6 bytes long and starts with 'M', 'J'.
                if(   book.header.signature != null
                   && book.header.signature.length == 6
                   && book.header.signature[0] == 'M'
                   && book.header.signature[1] == 'J')
                {
                    // Entry 0 must be the manifest, and entry 1 is read unconditionally below, so
                    // at least two entries are required.
                    book.entries = book.reader.readEntries(in, (int) book.header.tableEntries);

                    // Decode the manifest entry (entry[0])
                    byte[] manifestData = book.reader.readFile(in, book.header, book.entries[0]);
                    book.manifest = new String(manifestData, "UTF-8");
                    // Strip a leading BOM (U+FEFF).
                    if(book.manifest.length() > 1 && book.manifest.charAt(0) == 0xFEFF)
                        book.manifest = book.manifest.substring(1);

                    // Parse first two lines: title (line 0), author (line 1).
                    String[] metaLines = TextUtil.splitLines(book.manifest);
                    book.title        = metaLines.length > 0 ? metaLines[0] : "";
                    book.author       = metaLines.length > 1 ? metaLines[1] : "";

                    // Check whether index [1] is a cover image or a page
                    book.hasCover = new String(book.entries[1].name).toLowerCase().startsWith("cover.");
                } else {
                    book = null;  // Invalid PAK magic
                }
            } else {
                book = null;
            }
        } catch (Exception e) {
            // Any exception, including a truncated file or a missing entry, makes open return
            // null.
            Logger.logMessage(new StringBuffer("Book.fromUrl(").append(path).append(")").toString(), e);
            book = null;
        } finally {
            if(in != null && (book == null || !book.keepOpen)) {
                try { in.close(); } catch (IOException e) { Logger.logMessage("Book.fromUrl.1", e); }
            }
        }

        if(book != null && book.keepOpen) book.stream = in;
        return book;
    }

    // ── Page count ────────────────────────────────────────────────────────────

    /**
     * Number of navigable pages (excludes manifest and optional cover entry).
     */
    public final int getPageCount() {
        // Subtracts entry 0 (the manifest) and, when present, the cover entry.
        return entries.length - (hasCover ? 2 : 1);
    }

    // ── Page content ──────────────────────────────────────────────────────────

    /**
     * Read a text page by zero-based {@code pageIndex}.
     * The content is decompressed and decoded as UTF-8.
     *
     * @return page text, or {@code null} on error
     */
    public final String readString(int pageIndex) {
        byte[] raw = readEntry(pageIndex);
        try {
            // If decompression throws, raw keeps the undecompressed bytes, which are still decoded
            // as text below.
            ByteArrayInputStream src = new ByteArrayInputStream(raw);
            GZIPInputStream decomp = new GZIPInputStream(src);
            raw = readAll(decomp);
        } catch (Exception e) {
            Logger.logMessage("Book.getStringFromIndex.1", e);
        }

        try {
            // If readEntry returned null, this throws and the method returns null.
            String text = new String(raw, "UTF-8");
            // Strip a leading BOM (U+FEFF)
            if(text.length() > 1 && text.charAt(0) == 0xFEFF)
                text = text.substring(1);
            return text;
        } catch (Exception e) {
            Logger.logMessage("Book.getStringFromIndex.2", e);
        }

        return null;
    }

    // ── Content access ────────────────────────────────────────────────────────

    /**
     * Return the stored filename for the page at {@code pageIndex}.
     */
    public final String getEntryName(int pageIndex) {
        // Same mapping as readEntry: page 0 is entry 2 with a cover, otherwise entry 1.
        return new String(entries[pageIndex + (hasCover ? 2 : 1)].name);
    }

    /**
     * Return the zero-based page index for entry filename {@code entryName}.
     *
     * @return index, or {@code -1} if not found
     */
    public final int indexOfEntry(String entryName) {
        String needle = entryName.trim().toLowerCase();
        // Matching ignores case and surrounding whitespace, and returns the first hit.
        for(int i = 0; i < getPageCount(); i++) {
            if(needle.equals(getEntryName(i).trim().toLowerCase()))
                return i;
        }
        return -1;
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /**
     * Close the persistent stream if {@link #keepOpen} is {@code true}.
     * No-op if not keeping the stream open.
     */
    public final void close() {
        if(keepOpen && stream != null) {
            try { stream.close(); } catch (IOException e) { Logger.logMessage("Book.close", e); }
            stream = null;
        }
    }

    /**
     * Ensure the internal {@link #stream} is open and positioned at the start.
     * Retries while {@link BookManager#releaseOthers(Book)} allows it.
     */
    public final void reopen() {
        while(true) {
            try {
                if(!keepOpen) return;
                if(stream == null) {
                    stream = StreamOpener.openDataStream(path);
                    // The mark is set right after opening so the reset below returns to the file
                    // start.
                    if(stream.markSupported())
                        stream.mark(150994943);
                } else if(stream.markSupported()) {
                    stream.reset();
                } else {
                    // A stream that cannot be reset cannot be reused, so the loop stops without
                    // retrying.
                    break;  // stream is unusable
                }
                return;
            } catch (Exception e) {
                Logger.logMessage("Book.open.1", e);
                // Only exceptions retry, and only while BookManager.releaseOthers allows it.
                if(!BookManager.releaseOthers(this)) return;
            }
        }
    }

    /**
     * Core content reader: find {@code pageIndex} in the index and return its raw bytes.
     * Note: the returned bytes are NOT decompressed — the caller must handle that.
     *
     * @return raw entry data, or {@code null} on error
     */
    public final byte[] readEntry(int pageIndex) {
        byte[]         data   = null;
        DataInputStream src   = null;
        InputStream stream = null;
        try {
            try {
                if(this.stream == null) {
                    if(keepOpen) {
                        reopen();
                        stream = this.stream;
                    } else {
                        stream = StreamOpener.openStream(path);
                    }
                } else {
                    stream = this.stream;
                    // Rewinds to the mark set at open. The header and entry table are then read
                    // again to reach the data.
                    stream.reset();
                }
            } catch (IOException e) {
                Logger.logMessage(new StringBuffer("Book.getContentFromIndex(").append(path).append(")").toString(), e);
                return null;
            }

            src = new DataInputStream(stream);

            // Skip device-ID header for .mjbd packages before re-reading the PAK header
            if(path.toLowerCase().endsWith(".mjbd"))
                src.readUTF();

            // The return values are discarded. These calls only advance the stream past the header
            // and table.
            reader.readHeader(src);
            reader.readEntries(src, (int) header.tableEntries);

            // +2 offset: entry[0] is the manifest, entry[1] is a cover or the first page
            int entryIndex = pageIndex + (hasCover ? 2 : 1);

            // Skip to the requested entry by draining each preceding entry's byte count
            for(int i = 0; i <= entryIndex - 1; i++) {
                // Each preceding entry's data is skipped by its size. skip may stop short, so it is
                // repeated, reading a byte where it skips none.
                for(long left = entries[i].size; left > 0; ) {
                    long n = src.skip(left);
                    if(n <= 0) {
                        src.readByte();
                        n = 1;
                    }
                    left -= n;
                }
            }

            data = reader.readFile(src, header, entries[entryIndex]);

            // Streams that cannot be reset, and streams opened for this read alone, are closed;
            // the book's resettable stream stays open for the next reset.
            if(!stream.markSupported() || stream != this.stream) {
                src.close();
            }
        } catch (Exception e) {
            Logger.logMessage("Book.getContentFromIndex", e);
            try {
                if(stream != null && stream != this.stream) stream.close();
            } catch (IOException e2) { }
            return null;
        }
        return data;
    }

    // ── Image access ──────────────────────────────────────────────────────────

    /**
     * Return the book's cover image, or {@code null} if none is bundled.
     */
    public final Image getCover() {
        // readImage(-1) maps to entry 1, the cover.
        return hasCover ? readImage(-1) : null;
    }

    /**
     * Remove the cached book cover entries from {@link ImageCache}.
     */
    public static void clearCoverCache() {
        ImageCache.removeWithPrefix("book_cover_cache_");
    }

    /**
     * Decode a raw image entry into an {@link Image}.
     *
     * @param pageIndex zero-based index, or {@code -1} for the cover image
     * @return decoded image, or {@code null} on error
     */
    public final Image readImage(int pageIndex) {
        byte[] compressed = readEntry(pageIndex);
        Image   image      = null;
        try {
            // Image.createImage is given the raw entry bytes; no decompression is applied here.
            image = (compressed == null) ? null
                : Image.createImage(compressed, 0, compressed.length);
        } catch (Exception e) {
            Logger.logMessage("Book.getRawImageFromIndex", e);
        }

        // Forces a collection after decoding, since the raw bytes are no longer referenced.
        System.gc();
        return image;
    }

    // ── Helper ────────────────────────────────────────────────────────────────

    /** Drain {@code src} completely and return all bytes as an array. */
    public static byte[] readAll(InputStream src) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int bytesRead;
        // Reads until read returns -1. Each chunk goes through the shared static buffer.
        while((bytesRead = src.read(buffer)) >= 0) {
            buf.write(buffer, 0, bytesRead);
        }
        return buf.toByteArray();
    }
}
