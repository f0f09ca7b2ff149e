package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks a gzip-compressed chapter entry; the constructor throws on data that is not gzip.
 */
public final class Decompressor extends GZIPInputStream {
    public Decompressor(InputStream in) throws IOException {
        super(in);
    }
}
