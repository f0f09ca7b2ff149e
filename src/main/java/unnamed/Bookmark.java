/*
 * Converts a name and an integer index to a byte array and back. The layout is the
 * DataOutputStream one: a modified-UTF string followed by a four-byte big-endian int. fromBytes
 * reads exactly what toBytes writes, and matches checks only the leading string of such a record
 * without building an object.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Bookmark {
    private String name;
    public int index;

    public Bookmark(String bookmarkName, int bookmarkIndex) {
        this.name = bookmarkName;
        this.index = bookmarkIndex;
    }

    private Bookmark() {
    }

    public final String label() {
        return '@' + Integer.toString(this.index);
    }

    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        dataStream.writeUTF(this.name);
        dataStream.writeInt(this.index);
        byteStream.close();
        dataStream.close();
        return byteStream.toByteArray();
    }

    public static Bookmark fromBytes(byte[] data) throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        Bookmark bookmark = new Bookmark();
        bookmark.name = dataStream.readUTF();
        bookmark.index = dataStream.readInt();
        byteStream.close();
        dataStream.close();
        return bookmark;
    }

    /**
     * Only the leading name string is read. Mode 101 tests exact equality, 102 a prefix, 103 a
     * suffix, and 104 equality after lowercasing both sides. Any other mode returns false without
     * reading the data.
     */
    public static boolean matches(byte[] data, String query, int matchMode) throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        if (matchMode == 101) {
            return dataStream.readUTF().equals(query);
        }
        if (matchMode == 102) {
            return dataStream.readUTF().startsWith(query);
        }
        if (matchMode == 103) {
            return dataStream.readUTF().endsWith(query);
        }
        if (matchMode == 104) {
            return dataStream.readUTF().toLowerCase().equals(query.toLowerCase());
        }
        return false;
    }
}
