package org.jallavex.progress;

/**
 * Receives the progress of a long running piece of work and tells it whether it was canceled.
 * Implementations show it in a dialog, in the job panel or nowhere at all.
 */
public interface IProgressTask {

    /** The main text, with an optional detail line below it. */
    void setTask(String task, String subTask);

    /** The main text only. */
    default void setTask(String task) {
        setTask(task, "");
    }

    /** The detail line. */
    void setSubTask(String subTask);

    void setMinimum(int min);

    void setMaximum(int max);

    void setSelection(int value);

    /** Progress can not be measured from here on (a busy indicator rather than a bar). */
    void setIndeterminate();

    /**
     * True when enough time has passed since the last update to be worth showing another. Loops
     * ask this before building detail text they would otherwise throw away.
     */
    boolean needUpdate();

    boolean wasCanceled();

    /** Ends the work at the next check point once it was canceled. */
    default void throwCanceled() throws TaskCanceledException {
        if (wasCanceled())
            throw new TaskCanceledException();
    }
}
