/*
 * A menu entry: a localization key label and a code packing a group above an 8-bit id.
 */
package unnamed;

/**
 * 菜单的一项子菜单
 * 
 */
public final class Option {
	public int code;
	public String label;

	/**
	 * 构造子菜单对象，默认菜单ID为-1
	 * 
	 * @param label 子菜单名称
	 */
	public Option(String label) {
		code = -1;
		this.label = label;
	}

	/**
	 * 构造子菜单对象
	 * 
	 * @param code  子菜单ID
	 * @param label 子菜单名称
	 */
	public Option(int code, String label) {
		this.code = code;
		this.label = label;
	}

	/**
	 * Code 0x0305 gives id 5 and group 3; the default -1 gives id 255 and group -1.
	 */
	public final int getId() {
		return code & 0xFF;
	}

	public final int getGroup() {
		return code >> 8;
	}

	/**
	 * An empty translation falls back to the raw key.
	 */
	public final String getLabel() {
		String translated;
		if ((translated = Localization.translate(label)).length() == 0) {
			return label;
		}
		return translated;
	}

	public final boolean matches(String label) {
		if (label == null) {
			return false;
		}
		return label.equals(this.label);
	}
}
