/*
 * Holds a name in a fixed 30-char array with a size, and prints both.
 */
package unnamed;

/**
 * 带名称和编号的记录
 * 
 */
public final class NamedRecord {

	public char[] name = new char[30];
	public long size;

	public NamedRecord() {
		size = 0;
	}

	/**
	 * nameStr must have at most 30 chars; the rest is zero-filled, and toString's trim drops those
	 * zeros.
	 */
	public final void setName(char[] nameStr) {
		for (int i = 0; i < nameStr.length; i++) {
			this.name[i] = nameStr[i];
		}
		for (int i = nameStr.length; i < this.name.length; i++) {
			this.name[i] = 0; // no trace of a longer earlier name
		}
	}

	public final String toString() {
		return new StringBuffer().append("\t\ufffd\u013c\ufffd\ufffd\ufffd:").append((new String(name)).trim()).append(
			"\t\ufffd\u013c\ufffd\ufffd\ufffd\u0421:").append(size).toString();
	}
}
