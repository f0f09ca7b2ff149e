package unnamed;

public final class NamedValue {
	public String text;

	/**
	 * The value a form sends; text is what is shown.
	 */
	public String value;

	public NamedValue(final String value, final String text) {
		this.value = value;
		this.text = text;
	}
}
