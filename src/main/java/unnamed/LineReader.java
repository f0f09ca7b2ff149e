/*
 * Splits a byte stream into lines chunk by chunk: feed returns how many bytes it used, and once
 * lineComplete is set getText gives the line without its terminator.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * 行读取对象
 * 
 */
public final class LineReader {
	public LineReader() {
		lineComplete = false;
		buffer = new ByteArrayOutputStream();
		lastByte = 0;
	}

	/**
	 * 获取读取的文本
	 * 
	 * @return 以UTF-8解码的行文本
	 */
	public final String getText() {
		try {
			byte b[] = buffer.toByteArray();
			if (b == null || b.length == 0) {
				return "";
			}
			return new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * 读取行
	 * 
	 * @param bytes  要读取的字节数组
	 * @param offset 本次读取的起始位置
	 * @param limit  本次读取的长度
	 * @return 本次消耗的字节数
	 */
	public final int feed(byte bytes[], int offset, int limit) {
		// 如果是一个新行读取，创建缓存字节对象
		if (lineComplete) {
			lineComplete = false;
			lastByte = 0;
			buffer = new ByteArrayOutputStream();
		}

		// 读取行新行
		int startPos;
		// A CRLF or LFCR pair is consumed whole; a lone CR or LF ends the line only when the next
		// byte arrives, which is left unconsumed. lastByte carries across calls, so a split pair
		// still matches. For ab LF cd, c ends the line and 3 is returned.
		for (startPos = 0; startPos < limit && !lineComplete; startPos++) {
			byte current = bytes[offset + startPos];
			switch (current) {
			case '\n':
				switch (lastByte) {
				case '\n':
					startPos--;
					// fall through

				case '\r':
					lineComplete = true;
					break;
				}
				break;

			case '\r':
				switch (lastByte) {
				case '\n':
					lineComplete = true;
					break;

				case '\r':
					--startPos;
					lineComplete = true;
					break;
				}
				break;

			default:
				switch (lastByte) {
				case '\n':
				case '\r':
					--startPos;
					lineComplete = true;
					break;
				}
				break;
			}
			lastByte = current;
		}

		int readBytes;
		// Terminator bytes at the end of the chunk stay out of the buffer.
		if ((readBytes = lineComplete ? startPos : limit) > 0) {
			int pos;
			for (pos = readBytes - 1; pos >= 0 && (bytes[offset + pos] == '\n' || bytes[offset + pos] == '\r'); pos--)
				;
			if (pos >= 0) {
				buffer.write(bytes, offset, pos + 1);
			}
		}
		return readBytes;
	}

	public ByteArrayOutputStream buffer;
	public byte lastByte;
	public boolean lineComplete;
}
