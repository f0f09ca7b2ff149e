package unnamed;

/**
 * Answer of a message box or a selection list: 2 for yes (left soft key), 3 for back or no, or
 * the selected row.
 */
public interface DialogCallback {
    /**
     * One method serves both message boxes and selection lists.
     */
    public void onAnswer(int answer);
}
