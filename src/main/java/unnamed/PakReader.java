/*
 * Reads a packed archive from a stream: a header, then fixed-size entry records, then file data.
 * readFile copies that data and decodes it with the header's cipher. The header holds a 6-char
 * signature, a version, a long table field, two cipher bytes, a 32-char id and a skipped long, 98
 * bytes in all. Calls must follow the stream order, because readFile reads from wherever the
 * stream currently is.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class PakReader {
  /**
   * Each char is read as two big-endian bytes; an early end of stream throws.
   */
  private static char[] readChars(DataInputStream dis, int length) throws Exception {
    char[] result = new char[length];
    for (int i = 0; i < length; i++) {
      result[i] = dis.readChar();
    }
    return result;
  }

  /**
   * Each entry is 30 UTF-16 chars of name, then a long stored in size, then a long that is skipped.
   * That is 76 bytes per entry.
   */
  public final NamedRecord[] readEntries(DataInputStream dis, int count) throws Exception {
    NamedRecord[] records = new NamedRecord[count];
    for (int i = 0; i < count; i++) {
      NamedRecord entry = new NamedRecord();
      entry.setName(readChars(dis, 30));
      entry.size = dis.readLong();
      dis.readLong();
      records[i] = entry;
    }
    return records;
  }

  public final DatabaseHeader readHeader(DataInputStream dis) throws Exception {
    DatabaseHeader header = new DatabaseHeader();
    char[] signature = readChars(dis, 6);
    header.setSignature(signature);
    header.version = dis.readInt();
    header.tableEntries = dis.readLong();
    header.cipherAction = dis.readByte();
    header.cipherValue = dis.readByte();
    char[] uniqueId = readChars(dis, 32);
    header.setUniqueId(uniqueId);
    dis.readLong();
    return header;
  }

  public final byte[] readFile(DataInputStream dis, DatabaseHeader header, NamedRecord entry) throws Exception {
    // The entry's size is the file length. It must fit in an int.
    long fileLength = entry.size;
    if (fileLength < 0 || fileLength > Integer.MAX_VALUE) {
      throw new IOException("PakUtil.readFileFromPak : invalid fileLength = " + fileLength);
    }
    int length = (int) fileLength;
    // Chunks are at most 8192 bytes. A zero-length entry never enters the loop and returns an
    // empty array.
    int chunkSize = Math.min(length, 8192);
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int pos = 0;
    while (pos < length) {
      int read = dis.read(chunk, 0, Math.min(chunkSize, length - pos));
      // An early end of stream stops the loop and keeps the bytes read so far; a shortfall of two
      // or more bytes is logged.
      if (read <= 0) {
        break;
      }
      out.write(chunk, 0, read);
      pos += read;
    }
    byte[] data = out.toByteArray();
    if (pos + 1 < length) {
      Logger.log("PakUtil.readFileFromPak : pos = " + pos + " fileLength = " + length);
    }
    decode(data, data.length, header);
    return data;
  }

  /**
   * Decodes in place. Action 0 subtracts the value from each byte and action 1 adds it, both
   * modulo 256, so with value 3 and action 0, byte 0x01 becomes 0xFE. Any other action leaves the
   * data unchanged.
   */
  private static void decode(byte[] data, int length, DatabaseHeader header) {
    int action = header.cipherAction;
    int value = header.cipherValue;
    for (int i = 0; i < length; i++) {
      switch (action) {
        case 0:
          data[i] = (byte) (data[i] - value);
          break;
        case 1:
          data[i] = (byte) (data[i] + value);
          break;
        default:
      }
    }
  }
}
