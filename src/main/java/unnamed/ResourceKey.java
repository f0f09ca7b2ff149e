/*
 * Immutable pair of message and detail strings. It serializes to two modified-UTF strings, reads
 * back the same way, and caches its serialized form after first use. toString joins the two with a
 * slash, or gives the message alone when detail is empty.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ResourceKey {
  public final String message;
  public final String detail;
  /**
   * Built on the first toBytes call. Every later call returns this same array, so a caller that
   * changes it changes later results.
   */
  private byte[] cachedBytes;

  /**
   * Null arguments become empty strings.
   */
  public ResourceKey(String message, String detail) {
    if (message == null) {
      message = "";
    }
    if (detail == null) {
      detail = "";
    }
    this.message = message;
    this.detail = detail;
  }

  public final byte[] toBytes() throws IOException {
    if (cachedBytes == null) {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);
      writeTo(dataStream);
      dataStream.close();
      byteStream.close();
      cachedBytes = byteStream.toByteArray();
    }
    return cachedBytes;
  }

  /**
   * For example, ("load","x") gives "load/x" and ("load","") gives "load".
   */
  public final String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(message);
    if (detail.length() > 0) {
      sb.append("/").append(detail);
    }
    return sb.toString();
  }

  /**
   * The layout is two modified-UTF strings, message then detail, which is the same order readFrom reads
   * them back.
   */
  private void writeTo(DataOutputStream dos) throws IOException {
    dos.writeUTF(message);
    dos.writeUTF(detail);
  }

  public static ResourceKey fromBytes(byte[] bytes) throws IOException {
    ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
    DataInputStream dataStream = new DataInputStream(byteStream);
    // Only the two strings are read; any bytes after them are ignored.
    ResourceKey key = readFrom(dataStream);
    dataStream.close();
    return key;
  }

  private static ResourceKey readFrom(DataInputStream dataStream) throws IOException {
    String message = dataStream.readUTF();
    String detail = dataStream.readUTF();
    return new ResourceKey(message, detail);
  }
}
