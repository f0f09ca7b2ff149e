package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

/**
 * Collection of static utility methods for parsing strings.
 *
 */
public final class TextUtil {

	/**
	 * Parses a string into an array of tokens. A token consists of all characters between the specified delimiters.
	 *
	 * @param line a string to parse
	 * @param token the set of delimiters which split the tokens
	 * @return an array of tokens contained by the string parameter, including empty strings for sequential delimiters.
	 */
	public static String[] split(String line, char token) {
		int i, p = 0;
		char[] chars = line.toCharArray();
		StringList items = null;
		for (i = 0; i < chars.length; ++i) {
			if (chars[i] == token) {
				if (items == null) items = new StringList();
				items.add(new String(chars, p, i - p));
				p = i + 1;
			}
		}
		// With no delimiter found, the original string is returned as the sole token, without a
		// copy.
		if (items == null) {
			String[] result = new String[1];
			result[0] = line;
			return result;
		}
		items.add(new String(chars, p, chars.length - p));
		return (String[])items.toArray(new String[items.count]);
	}

	/**
	 * Returns a copy of a string that fits the specified width and height on the screen using the current font; if the string doesn't fit
	 * inside the supplied width and height, then it can be split into several lines according to the following rules: If it contains line
	 * breaks: Then the existing line breaks are used so no lines are extra wide. It keeps splitting until it either fits inside all the
	 * dimensions demanded or has only one word per line. If it doesn't contain line breaks: It adds the words until one word too many has been
	 * written, and then the text is split there. The current word is transferred to the following line. Words must not be split apart and
	 * there may be no empty line. Line breaks are indicated by the '\n' character.
	 */
	public static String[] wrapText(String theString, Font f, int maxWidth, int maxHeight, WrapListener listener) {
		if (!(maxWidth > 0) || !(maxHeight > 0)) {
			Logger.log("INVALID LINE WIDTH FOR SPLITTING " + maxWidth + " / " + maxHeight + " ( for string " + theString + ")");
			String[] ret = new String[1];
			ret[0] = theString;
			return ret;
		}
		boolean containsBreaks = theString.indexOf('\n') != -1;
		// Single characters are never split, even if wider than maxWidth.
		if ((f.stringWidth(theString) <= maxWidth && !containsBreaks) || theString.length() <= 1) {
			String[] ret = new String[1];
			ret[0] = theString;
			return ret;
		} else {
			StringList lines = new StringList();
			if (containsBreaks) {
				char[] chars = theString.toCharArray();
				int i = 0, lineStartOffs = 0, lineWidth;
				// a line made only of characters from 0xFF up is measured as font height per character
				boolean allWide = true;
				for (i = 0; i < chars.length; i++) {
					char c;
					if ((c = chars[i]) < 0xFF) allWide = false;
					if (c == '\n' || i == chars.length - 1) {
						String line = i == chars.length - 1? new String(chars, lineStartOffs, (i + 1) - lineStartOffs): new String(chars, lineStartOffs, i - lineStartOffs);
						// For all-wide lines the width estimate is height times length, e.g. 3
						// characters at height 12 give 36.
						lineWidth = allWide? (f.getHeight() * line.length()): f.stringWidth(line);
						if (lineWidth <= maxWidth) {
							lines.add(line);
							allWide = true;
							// A listener returning false stops wrapping; lines gathered so far are
							// still returned.
							if (listener != null && !listener.onLine(lines)) break;
						} else {
							wrapWords(line, f, maxWidth, maxHeight, lines, listener);
						}
						lineStartOffs = i + 1;
						// After the first line maxWidth becomes maxHeight, so later lines are
						// measured against the height value.
						maxWidth = maxHeight;
					}
				}
			} else {
				wrapWords(theString, f, maxWidth, maxHeight, lines, listener);
			}
			return (String[])lines.toArray(new String[lines.count]);
		}
	}

	private static void wrapWords(String line, Font f, int maxWidth, int maxHeight, StringList lines, WrapListener listener) {
		char curChar;
		char[] chars = line.toCharArray();
		int currentIndex = 0, lineStartOffset = 0, lastSpaceIndex = -1, tempWidth, lastSpaceWidth = 0, width = 0;
		for (currentIndex = 0; currentIndex < chars.length; currentIndex++) {
			curChar = chars[currentIndex];
			width += f.charWidth(curChar);
			if (curChar == '\n') {
				lines.add(new String(chars, lineStartOffset, currentIndex - lineStartOffset));
				if (listener != null && !listener.onLine(lines)) return;
				lastSpaceIndex = -1;
				lineStartOffset = currentIndex + 1;
				width = 0;
				maxWidth = maxHeight;
				// currentIndex is set to the next line's start and then incremented by the loop,
				// so that first character is skipped from the width sum.
				currentIndex = lineStartOffset;
				continue;
			}
			if (width >= maxWidth) {
				if (lastSpaceIndex == -1) {
					// With no space on the line, the break falls before the overflowing character,
					// which starts the next line; a character wider than a whole line gets one alone.
					if (currentIndex == lineStartOffset) {
						++currentIndex;
					}
					tempWidth = currentIndex - lineStartOffset;
					lines.add(new String(chars, lineStartOffset, tempWidth));
					if (listener != null && !listener.onLine(lines)) return;
					lineStartOffset = currentIndex;
					--currentIndex; // char too big.. Need to put it back..
					width = 0;
				} else {
					// Breaking at the last space keeps the width of the characters after it, which
					// now begin the new line.
					width -= lastSpaceWidth;
					lines.add(new String(chars, lineStartOffset, lastSpaceIndex - lineStartOffset));
					if (listener != null && !listener.onLine(lines)) return;
					lineStartOffset = lastSpaceIndex + 1;
					lastSpaceIndex = -1;
				}
				maxWidth = maxHeight;
			} else if (curChar == ' ' || curChar == '\t') {
				lastSpaceIndex = currentIndex;
				lastSpaceWidth = width;
			}
		}
		// Whatever remains after the last break, possibly empty, is always added as the final
		// line.
		lines.add(new String(chars, lineStartOffset, chars.length - lineStartOffset));
		if (listener != null && !listener.onLine(lines)) return;
	}

	/**
	 * Replaces all occurences of the search-string in the source String by the substitute string.
	 * 
	 * @param src from where all instance should get replaced.
	 * @param search string to search for.
	 * @param replacement the replacement string.
	 */
	public static String replaceAll(String src, String search, String replacement) {
		// find first occurence
		int idx = src.indexOf(search);
		if (idx != -1) {
			StringBuffer buf = new StringBuffer();
			int lastIdx = 0;
			do {
				// append everything between last replacement and new one
				buf.append(src.substring(lastIdx, idx)).append(replacement);
				// position after the found string
				lastIdx = idx + search.length();
			} while ((idx = src.indexOf(search, lastIdx)) != -1);
			buf.append(src.substring(lastIdx));
			// set the final string
			src = buf.toString();
		}
		return src;
	}

	public static ObjectHashMap parseProperties(String[] s) {
		ObjectHashMap properties = new ObjectHashMap();
		fillProperties(s, '=', '#', properties, false);
		return properties;
	}

	private static void fillProperties(String[] s, char pairSeperatorToken, char commentToken, ObjectHashMap properties, boolean ignoreInvalid) {
		for (int i = 0; i < s.length; i++) {
			// Lines are trimmed first, so indented comments are also skipped; values keep their
			// trailing spaces after the separator.
			String propLine = s[i].trim();
			// Ignoring comments
			if (propLine.length() == 0 || propLine.charAt(0) == commentToken) {
				continue;
			}
			int p = propLine.indexOf(pairSeperatorToken);
			// Without ignoreInvalid a line lacking the separator aborts the whole parse.
			if (p == -1) {
				if (!ignoreInvalid) {
					throw new IllegalArgumentException("The line [" + propLine + "] contains an invalid property definition: " + "missing separator-character" + " (\"" + pairSeperatorToken + "\").");
				}
				continue;
			}
			String propName = propLine.substring(0, p).trim();
			String propValue = propLine.substring(p + 1);
			properties.put(propName, propValue);
		}
	}

	/**
	 * Splits lines containing pairs into key/value elements.
	 * 
	 * @param lines the lines to split
	 * @param pairSeperatorToken the character between key and value
	 * @param commentToken lines starting with this character are skipped
	 * @param keys receives the keys
	 * @param values receives the values
	 */
	public static void splitPairs(String[] lines, char pairSeperatorToken, char commentToken, StringList keys, StringList values) {
		for (int i = 0; i < lines.length; i++) {
			int p;
			String line = lines[i].trim();
			// Ignoring comments
			if (line.length() == 0 || line.charAt(0) == commentToken) continue;
			// Lines without a separator are silently dropped, keeping keys and values aligned by
			// index.
			if ((p = line.indexOf(pairSeperatorToken)) != -1) {
				String key = line.substring(0, p).trim();
				String value = line.substring(p + 1);
				keys.add(key);
				values.add(value);
			}
		}
	}

	public static String readText(String url) {
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			InputStream is = StreamOpener.openStream(url);
			int l;
			// Reading stops on the first read returning 0 or less, not only at end of stream.
			while ((l = is.read(buffer)) > 0) {
				bos.write(buffer, 0, l);
			}
			is.close();
			System.gc();
			// Bytes are decoded as UTF-8 only after the whole stream is read, so multibyte
			// characters are never split across chunks.
			return new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			Logger.logMessage("TextUtil.getTextFromUrl", e);
			System.gc();
			return null;
		}
	}

	public static String[] readLines(String url) {
		return splitLines(readText(url));
	}

	public static String[] splitLines(String text) {
		if (text == null) return null;
		String[] rawLines = TextUtil.split(text, '\n');
		for (int i = 0, n = rawLines.length; i < n; ++i) {
			int len = rawLines[i].length() - 1;
			while (len >= 0 && rawLines[i].charAt(len) == '\r') --len;
			rawLines[i] = (len < 0) ? "" : rawLines[i].substring(0, len + 1);
		}
		return rawLines;
	}
}
