package unnamed;

/**
 * Where the Logger keeps its entries between runs.
 */
public abstract class LogSink {
    public abstract void append(ResourceKey entry) throws Exception;

    /**
     * Entries stored so far, including those from earlier runs.
     */
    public abstract ResourceKey[] readEntries();
}
