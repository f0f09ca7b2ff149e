package unnamed;

/**
 * Fixed-point string parsing and integer parsing helpers.
 *
 * Raw fixed-point values use 16 fractional bits (65536 = 1.0).
 */
public final class FixedPoint {

    /** Reset to 0 by the parsing methods. */
    public static int parseStatus = 0;

    private static final long[] powersOfTen;

    static {
        // The index is the number of fractional digits, at most 10; more digits are cut.
        powersOfTen = new long[] {
            1, 10, 100, 1000, 10000, 100000, 1000000,
            10000000, 100000000, 1000000000, 10000000000L
        };
    }

    // ── String parsing ────────────────────────────────────────────────────────

    /**
     * Parse a decimal string into a 24.8 fixed-point integer.
     */
    public static final int parseFixed(String s) {
        // The whole string is parsed; surrounding whitespace is trimmed later.
        char[] chars = s.toCharArray();
        return parseFixedChars(chars, 0, chars.length);
    }

    /**
     * Parse a decimal string starting at {@code offset} with {@code length} characters
     * into a 24.8 fixed-point integer.
     */
    public static final int parseFixedChars(char[] chars, int offset, int length) {
        // Dividing by 256 turns 16.16 into 24.8. Example: "1.5" gives 98304, and 98304 / 256 =
        // 384.
        return parseFixedDecimal(chars, offset, length) / 256;
    }

    /**
     * Parse a decimal string into a 16.16 fixed-point integer.
     */
    public static final int parseFixedDecimal(char[] chars, int offset, int length) {
        // Only reset here; nothing in these methods sets it to anything else.
        parseStatus = 0;
        String s        = new String(chars, offset, length).trim();
        int dotIndex    = s.indexOf('.');
        if (dotIndex < 0) {
            // An integer without a dot is shifted into 16.16. Values of 32768 or more in magnitude
            // do not fit once the result is cast to int.
            return (int)(Long.parseLong(s) << 16);
        }
        String digits;
        if (s.length() - dotIndex - 1 > 10) {
            s = s.substring(0, dotIndex + 11);
        }
        if (dotIndex == 0) {
            digits = s.substring(dotIndex + 1, s.length());
        } else {
            // Removing the dot gives one integer. Example: "1.5" becomes "15", 15 << 16 = 983040,
            // and dividing by 10 gives 98304 (1.5).
            digits = new StringBuffer(s.substring(0, dotIndex))
                          .append(s.substring(dotIndex + 1, s.length()))
                          .toString();
        }
        long scaled    = Long.parseLong(digits) << 16;
        // The divisor index is the count of digits after the dot.
        long divisor   = powersOfTen[s.length() - dotIndex - 1];
        return (int)(scaled / divisor);
    }

    // ── Integer parsing ───────────────────────────────────────────────────────

    /** Parse a radix integer from {@code chars[offset..offset+length-1]}. */
    public static int parseIntRadix(char[] chars, int offset, int length, int radix) {
        // Integer.parseInt throws NumberFormatException on bad input. parseStatus is not changed
        // by a failure.
        parseStatus  = 0;
        String numStr = new String(chars, offset, length).trim();
        return Integer.parseInt(numStr, radix);
    }
}
