package org.jallavex.desktop.swt.gui.progress;

import org.jallavex.progress.IProgressTask;

/**
 * Work shown in a ProgressDialog. run() is called on a background thread; it reports through the
 * IProgressTask setters (any thread may call them) and checks wasCanceled()/throwCanceled() to
 * stop when the user presses Cancel. A failure is kept with setError() and read by the caller
 * after ProgressDialog.doProgressTask returns; an exception escaping run() is kept the same way.
 */
public abstract class ProgressTask implements IProgressTask, Runnable {
    /**
     * Minimum time between two updates that needUpdate() lets through.
     */
    static final long UPDATE_INTERVAL_MS = 250;

    private final String title;
    private volatile String task;
    private volatile String subTask = "";
    private volatile int minimum = 0;
    private volatile int maximum = 100;
    private volatile int selection = 0;
    private volatile boolean indeterminate = true;
    private volatile boolean canceled = false;
    private volatile Throwable error;
    /**
     * Bumped on every change, so the dialog redraws only when something changed.
     */
    private volatile int version = 0;
    private long lastUpdate = 0;

    public ProgressTask(String title) {
        this.title = title;
        this.task = title;
    }

    /**
     * The work; runs on a background thread.
     */
    @Override
    public abstract void run();

    /**
     * Whether the dialog offers a Cancel button.
     */
    public boolean canCancel() {
        return true;
    }

    /**
     * Called (on the display thread) when the user presses Cancel or closes the dialog. Marks the
     * task canceled.
     */
    public void userCanceled() {
        canceled = true;
        changed();
    }

    @Override
    public boolean wasCanceled() {
        return canceled;
    }

    /**
     * A null task keeps the current main text; a null subTask keeps the detail line.
     */
    @Override
    public void setTask(String task, String subTask) {
        if (task != null)
            this.task = task;
        if (subTask != null)
            this.subTask = subTask;
        changed();
    }

    @Override
    public void setSubTask(String subTask) {
        this.subTask = subTask == null ? "" : subTask;
        changed();
    }

    @Override
    public void setMinimum(int min) {
        minimum = min;
        indeterminate = false;
        changed();
    }

    @Override
    public void setMaximum(int max) {
        maximum = max;
        indeterminate = false;
        changed();
    }

    @Override
    public void setSelection(int value) {
        selection = value;
        indeterminate = false;
        changed();
    }

    @Override
    public void setIndeterminate() {
        indeterminate = true;
        changed();
    }

    @Override
    public synchronized boolean needUpdate() {
        long now = System.currentTimeMillis();
        if (now - lastUpdate >= UPDATE_INTERVAL_MS) {
            lastUpdate = now;
            return true;
        }
        return false;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    private void changed() {
        version++;
    }

    // Read by the dialog. Package-private, so they don't clash with the methods of the classes
    // that declare tasks as inner classes.

    String title() {
        return title;
    }

    String taskText() {
        return task;
    }

    String subTaskText() {
        return subTask;
    }

    int minimum() {
        return minimum;
    }

    int maximum() {
        return maximum;
    }

    int selection() {
        return selection;
    }

    boolean indeterminate() {
        return indeterminate;
    }

    int version() {
        return version;
    }
}
