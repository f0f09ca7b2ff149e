package unnamed;

public final class NamedValue {
	public String value;

	/**
	 * The name argument is not stored.
	 */
	public NamedValue(final String name, final String value) {
		this.value = value;
	}
}
