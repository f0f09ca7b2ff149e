package unnamed;

/**
 * A container for an HTML-cell.
 *
 */
public final class MarkupElement {

	public static final int TEXT = 0;
	public static final int TAG = 1;
	public int type = TEXT;
	public String name;
	public boolean closing = false;
	public String text = "";

	public MarkupElement() {
	}
	
	public MarkupElement(int kind, String element, String content) {
		type = kind;
		text = content;
		name = element;
	}
	
	public final String toString() {
		return "elt " + (type == TEXT? "TEXT": "TAG") + ": " + text;
	}
	
	/**
	 * Decodes a block of text to handle all unicode entities.
	 *
	 * @param raw the raw text to parse; may contain embedded entities.
	 * @return a properly decoded text block.
	 */
	public static String decodeEntities(String raw) {
		if (raw == null) return "";
		char curChar;
		int i = 0, length = raw.length();
		entityBuffer.delete(0, entityBuffer.length());
		while (i < length) {
			curChar = raw.charAt(i++);
			if (curChar == '&') {
				int end;
				char chr;
				// Numeric entities are decimal only; a non-numeric body leaves '!' in the output.
				if (raw.startsWith("#", i)) {
					curChar = '!';
					chr = (char) 0;
					for (end = i + 1; end < length; ++end) {
						chr = raw.charAt(end);
						if (!Character.isDigit(chr)) break;
					}
					try {
						curChar = (char) Integer.parseInt(raw.substring(i + 1, end));
					} catch (Exception ex) {
					}
					entityBuffer.append(curChar);
					// The semicolon is optional; "&#65x" still gives 'A' and keeps 'x'.
					if (chr == ';') ++end;
					i = end;
				} else {
					char ch = (char) 0;
					for (end = i; end < length; ++end) {
						ch = raw.charAt(end);
						if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".indexOf(ch) == -1) break;
					}
					// Names are matched by prefix, case-insensitively, and the whole letter run is
					// consumed, so "&amplifier;" becomes "&".
					if ("AMP".regionMatches(true, 0, raw, i, 3)) {
						entityBuffer.append("&");
					} else if ("LT".regionMatches(true, 0, raw, i, 2)) {
						entityBuffer.append("<");
					} else if ("GT".regionMatches(true, 0, raw, i, 2)) {
						entityBuffer.append(">");
					} else if ("QUOT".regionMatches(true, 0, raw, i, 4)) {
						entityBuffer.append("\"");
					} else if ("COPY".regionMatches(true, 0, raw, i, 4)) {
						entityBuffer.append('\u00a9');
					} else if ("NBSP".regionMatches(true, 0, raw, i, 4)) {
						entityBuffer.append(" ");
					} else {
						entityBuffer.append(curChar);
						continue;
					}
					if (ch == ';') ++end;
					i = end;
				}
			} else {
				entityBuffer.append(curChar);
			}
		}
		return entityBuffer.toString();
	}

	/**
	 * Retrieves the text value of the next XML element.
	 * 
	 * @param raw the raw text source to read from.
	 * @param offset the offset to begin parsing at.
	 * @return the offset immediately past the extracted cell.
	 */
	public final int parseNext(String raw, int offset) {
		char curChar;
		int i = offset, length = raw.length();
		curChar = raw.charAt(i);
		// At the last character the next one is treated as a space, so a trailing '<' is text.
		char nextChar = (i == length - 1)? (char) 0x20: raw.charAt(i + 1);
		if (curChar == '<' && !isWhitespace(nextChar)) {
			i++; 
			int endTag;
			// A tag lacking '>' runs to the end of the input.
			if ((endTag = raw.indexOf('>', i)) == -1) endTag = length;
			int space;
			// The name ends at the first space before '>', the attributes start after it; with no
			// space both sit at '>'.
			int chunkEnd = (((space = raw.indexOf(' ', i)) >= 0)? ((space < endTag)? space: endTag): endTag);
			int attribOffset = ((space >= 0)? ((space + 1 < endTag)? (space + 1): endTag): endTag);
			// For a closing tag the slash is excluded from the name.
			if (raw.charAt(i) == '/') {
				closing = true;
				++i;
			} else {
				closing = false;
			}
			String elementName = raw.substring(i, chunkEnd);
			String innerText = raw.substring(attribOffset, endTag);
			type = TAG;
			name = elementName;
			text = innerText;
			// The returned offset is just past '>', never beyond the input length.
			if (++endTag >= length) return length;
			return endTag;
		} else {
			entityBuffer.delete(0, entityBuffer.length());
			char ch;
			while (i < length) {
				curChar = raw.charAt(i++);
				if (curChar == '&') {
					int end;
					if (raw.startsWith("#", i)) {
						curChar = '!';
						ch = (char) 0;
						for (end = i + 1; end < length; ++end) {
							ch = raw.charAt(end);
							if (!Character.isDigit(ch)) break;
						}
						try {
							curChar = (char) Integer.parseInt(raw.substring(i + 1, end));
						} catch (Exception ex) {
						}
						entityBuffer.append(curChar);
						if (ch == ';') ++end;
						// Unlike decodeEntities, an unknown named entity here is dropped along
						// with its letters.
						i = end;
					} else {
						ch = (char) 0;
						for (end = i; end < length; ++end) {
							ch = raw.charAt(end);
							if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".indexOf(ch) == -1) break;
						}
						if ("AMP".regionMatches(true, 0, raw, i, 3)) {
							entityBuffer.append("&");
						} else if ("LT".regionMatches(true, 0, raw, i, 2)) {
							entityBuffer.append("<");
						} else if ("GT".regionMatches(true, 0, raw, i, 2)) {
							entityBuffer.append(">");
						} else if ("QUOT".regionMatches(true, 0, raw, i, 4)) {
							entityBuffer.append("\"");
						} else if ("COPY".regionMatches(true, 0, raw, i, 4)) {
							entityBuffer.append('\u00a9');
						} else if ("NBSP".regionMatches(true, 0, raw, i, 4)) {
							entityBuffer.append(" ");
						}
						if (ch == ';') ++end;
						i = end;
					}
				} else if (curChar == '<') {
					// a '<' followed by whitespace is dropped; otherwise it starts the next tag
					if (!isWhitespace((i >= length)? (char) 0x20: raw.charAt(i))) {
						// Steps back so the next call starts on the '<' of the following tag.
						--i;
						break;
					}
				} else {
					entityBuffer.append(curChar);
				}
			}
			type = TEXT;
			name = null;
			text = entityBuffer.toString();
			// The text cell ends at a tag start or at the input end; returning i lets callers loop
			// until the length is reached.
			return i;
		}
	}
	
	/**
	 * Extracts the value of a specific attribute from this element.
	 *
	 * @param name the name of the attribute to find.
	 * @param ignoreCase whether the case of the search string should be ignored.
	 * @return the extracted value of the extracted attribute; <code>null</code> if no matching attribute exists.
	 * @see #parseNext(String, int)
	 */
	public final String getAttribute(String name, boolean ignoreCase) {
		if (text == null) return null;
		char ch;
		int state = 0, i = 0, length = text.length();
		valueBuffer.delete(0, valueBuffer.length());
		nameBuffer.delete(0, nameBuffer.length());
		while (i < length) {
			// States: 0 skip space, 1 name, 2 after name, 3 after '=', 4 bare value, 5 quoted
			// value, 6 compare and reset.
			switch (state) {
			case 0:
				if (isWhitespace(ch = text.charAt(i++))) continue;
				nameBuffer.append(ch);
				valueBuffer.delete(0, valueBuffer.length());
				state = 1;
				break;
				
			case 1:
				if (isWhitespace(ch = text.charAt(i++))) {
					state = 2;
				} else if (ch == '=') {
					state = 3;
				} else {
					nameBuffer.append(ch);
				}
				break;
				
			case 2:
				if ((ch = text.charAt(i++)) == '=') {
					state = 3;
				} else if (isWhitespace(ch)) {
				} else {
					// A new name after whitespace means the previous attribute had no value; the
					// character is reread once state 6 resets.
					--i;
					state = 6;
				}
				break;
				
			case 3:
				if (isWhitespace(ch = text.charAt(i++))) {
				} else if (ch == '"' || ch == '\'') {
					quoteChar = ch;
					state = 5;
				} else {
					valueBuffer.append(ch);
					state = 4;
				}
				break;
				
			case 4:
				if (isWhitespace(ch = text.charAt(i++))) {
					state = 6;
				} else {
					valueBuffer.append(ch);
				}
				break;
				
			case 5:
				if ((ch = text.charAt(i++)) == quoteChar) {
					state = 6;
				} else {
					valueBuffer.append(ch);
				}
				break;
				
			// State 6 consumes no character, so the next loop pass resumes scanning.
			case 6:
				if (name.length() == nameBuffer.length() && name.regionMatches(ignoreCase, 0, nameBuffer.toString(), 0, name.length())) return valueBuffer.toString();
				valueBuffer.delete(0, valueBuffer.length());
				nameBuffer.delete(0, nameBuffer.length());
				state = 0;
			}
		}
		// The last attribute is checked here because the loop ends before reaching state 6.
		if (name.length() == nameBuffer.length() && name.regionMatches(ignoreCase, 0, nameBuffer.toString(), 0, name.length())) return valueBuffer.toString();
		return null;
	}

	/**
	 * Shared parse buffers make these methods unsafe to call from several threads at once.
	 */
	private static StringBuffer nameBuffer = new StringBuffer();
	private static StringBuffer valueBuffer = new StringBuffer();
	private char quoteChar;
	private static StringBuffer entityBuffer = new StringBuffer();
	
	private static boolean isWhitespace(char chr) {
		return (chr == ' ' || chr == '\r' || chr == '\n' || chr == '\t');
	}
	
	/**
	 * Compares two strings over the length of the longer one, ignoring case.
	 *
	 * @param src the raw string to match.
	 * @param start a request string to compare with.
	 * @return whether both strings are equal, ignoring case.
	 */
	public static boolean startsWithIgnoreCase(String src, String start) {
		// Despite the name, both strings must match over the longer length, so "ab" and "abc"
		// differ.
		int len = Math.max(src.length(), start.length());
		return (src == null || start == null)? false: src.regionMatches(true, 0, start, 0, len);
	}

	/**
	 * Extracts the origin from an url.
	 * 
	 * This can be used for specialized tasks to check if urls match. For an http url, everything up to the first '/' after the host is
	 * returned.
	 * 
	 * @param url the url to check.
	 * @return the origin of the url.
	 */
	public static String getOrigin(String url) {
		// All resource URLs share one origin.
		if ("resource://".regionMatches(true, 0, url, 0, 11)) return "resource://";
		if ("http://".regionMatches(true, 0, url, 0, 7)) {
			int start = url.indexOf("//");
			start += 2;
			int end;
			if ((end = url.indexOf("/", start)) != -1) return url.substring(0, end);
			return url;
		}
		return url;
	}
	
	/**
	 * Extracts the dir from an url.
	 * 
	 * This can be used for specialized tasks to check if urls match. Everything before the last '/' that precedes the query is returned.
	 * 
	 * @param url the url to check.
	 * @return the dir of the url.
	 */
	public static String getDirectory(String url) {
		int end;
		// Without a query the last character is the search start, so a URL ending in '/' drops
		// that slash.
		if ((end = url.indexOf('?')) == -1) end = url.length() - 1;
		int start = url.indexOf("//");
		start += 2;
		int firstIdx;
		firstIdx = url.lastIndexOf('/', end);
		if ("resource://".regionMatches(true, 0, url, 0, 11)) {
			// A slash inside the scheme's "//" does not count, so a bare host returns the URL
			// unchanged.
			return ((firstIdx != -1 && firstIdx > start)? url.substring(0, firstIdx): "resource://");
		} else {
			return ((firstIdx != -1 && firstIdx > start)? url.substring(0, firstIdx): url);
		}
	}

}
