package unnamed;

/**
 * Told of the lines wrapped so far by TextUtil.wrapText; returning false stops the wrapping.
 */
public interface WrapListener {
    /**
     * lines holds every line so far, not just the newest.
     */
    public boolean onLine(StringList lines);
}
