/*
 * Turns links into absolute URLs against a page address, and form-encodes text for query strings.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class UrlResolver {
    /**
     * A reference with a scheme, or one without a base, is returned as it is.
     */
    public static String resolve(String base, String ref) {
        if (ref == null || base == null || ref.indexOf("://") != -1) {
            return ref;
        }
        // A root-relative reference is appended to whatever MarkupElement.getOrigin returns for
        // base. Any other reference is joined to the base's directory with a slash.
        if (ref.startsWith("/")) {
            return MarkupElement.getOrigin(base) + ref;
        }
        return MarkupElement.getDirectory(base) + "/" + ref;
    }

    /**
     * Form URL-encoding of the UTF-8 bytes of s.
     */
    public static String encode(String s) {
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                // Other bytes become %XX in upper-case hex; for example, é is UTF-8 C3 A9 and
                // gives "%C3%A9".
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return sb.toString();
    }
}
