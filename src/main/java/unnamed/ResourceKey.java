package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ResourceKey {
  public final String dir;
  public final String name;
  private byte[] cachedBytes;

  /**
   * Null arguments become empty strings. The first argument is stored in dir and the second in
   * name.
   */
  public ResourceKey(String fileName, String dirName) {
    if (fileName == null) {
      fileName = "";
    }
    if (dirName == null) {
      dirName = "";
    }
    this.dir = fileName;
    this.name = dirName;
  }

  /**
   * The serialised form is computed once and cached. The fields are final, so the cached bytes
   * stay valid.
   */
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

  public final String toString() {
    StringBuffer sb = new StringBuffer();
    String file = dir;
    sb.append(file);
    String dir = this.name;
    if (dir.length() > 0) {
      sb.append("/").append(dir);
    }
    return sb.toString();
  }

  /**
   * The layout is two modified-UTF strings, dir then name, which is the same order readFrom reads
   * them back.
   */
  private void writeTo(DataOutputStream dos) throws IOException {
    String file = dir;
    dos.writeUTF(file);
    String dir = this.name;
    dos.writeUTF(dir);
  }

  public static ResourceKey fromBytes(byte[] bytes) throws IOException {
    ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
    DataInputStream dataStream = new DataInputStream(byteStream);
    ResourceKey key = readFrom(dataStream);
    dataStream.close();
    return key;
  }

  private static ResourceKey readFrom(DataInputStream dataStream) throws IOException {
    String fileField = dataStream.readUTF();
    String dirField = dataStream.readUTF();
    return new ResourceKey(fileField, dirField);
  }
}
