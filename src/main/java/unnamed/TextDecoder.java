/*
 * Turns bytes into a String, using a Big5 lookup table when the charset is BIG5 in any case and
 * UTF-8 for any other charset, null included.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class TextDecoder {
  /**
   * map is a string of pairs, each source char followed by its replacement; chars not found are
   * returned unchanged.
   */
  private static char lookupBig5Char(String map, char ch) {
    for (int i = 0; i < map.length(); i += 2) {
      if (ch == map.charAt(i)) {
        return map.charAt(i + 1);
      }
    }

    return ch;
  }

  public static String decode(byte[] data, String charset) {
    if ("BIG5".equals(String.valueOf(charset).toUpperCase())) {
      return decodeBig5(new ByteArrayInputStream(data));
    } else {
      try {
        return new String(data, "UTF-8");
      } catch (UnsupportedEncodingException ex) {
        return ex.getMessage();
      }
    }
  }

  private static String decodeBig5(InputStream in) {
    String map = TextUtil.readText("/com/melvezo/common/big5-unicode.map");
    StringBuffer buffer = new StringBuffer();

    try {
      int b;
      while ((b = in.read()) != -1) {
        // Bytes below 128 are single characters; any other byte joins the next one into a 16-bit
        // code for lookup.
        if (b < 128) {
          buffer.append((char) b);
        } else {
          char ch = (char) (b << 8 | in.read());
          buffer.append(lookupBig5Char(map, ch));
        }
      }
    } catch (IOException ex) {
      Logger.logError(ex);
    }

    System.gc();
    String result = buffer.toString();
    Logger.log(result);
    return result;
  }
}
