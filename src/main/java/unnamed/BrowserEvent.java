package unnamed;

/**
 * A task run on the BackgroundWorker thread.
 */
public interface BrowserEvent {
    /**
     * The task's work; it runs on the BackgroundWorker thread, not the caller's.
     */
    public void execute();
}
