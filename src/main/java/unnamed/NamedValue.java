package unnamed;

public final class NamedValue {
	public String value;

	/**
	 * The value a form sends; value is the text shown.
	 */
	public String name;

	public NamedValue(final String name, final String value) {
		this.name = name;
		this.value = value;
	}
}
