package org.jallavex.util.queues;

import org.jallavex.progress.IProgressTask;

/**
 * The progress task a queued job reports to. It keeps the job's latest text and position, passes
 * every change on to the queue's listeners, and reads as canceled once the queue canceled the job
 * or quit.
 *
 * @param <T> the queue's item type
 */
public class JobProgress<T> implements IProgressTask {
    /** needUpdate answers true at most this often. */
    static final long UPDATE_INTERVAL_MS = 250;

    private final ThreadedQueue<T> queue;
    private final IQueueJob job;
    private final T item;

    private volatile String task = "";
    private volatile String subTask = "";
    private volatile int minimum = 0;
    private volatile int maximum = 100;
    private volatile int selection = 0;
    private volatile boolean indeterminate = false;
    private long lastUpdate = 0;

    public JobProgress(ThreadedQueue<T> queue, IQueueJob job, T item) {
        this.queue = queue;
        this.job = job;
        this.item = item;
    }

    public T getItem() {
        return item;
    }

    public IQueueJob getJob() {
        return job;
    }

    public String getTask() {
        return task;
    }

    public String getSubTask() {
        return subTask;
    }

    /**
     * Position between minimum and maximum as 0 to 100. Indeterminate progress, or an empty
     * range, is 0.
     */
    public double getPercent() {
        int min = minimum, max = maximum, sel = selection;
        if (indeterminate || max <= min) return 0;
        double p = 100.0 * (sel - min) / (max - min);
        return Math.max(0, Math.min(100, p));
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    /** A null task keeps the current main text. */
    @Override
    public void setTask(String task, String subTask) {
        if (task != null) this.task = task;
        this.subTask = subTask == null ? "" : subTask;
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
        if (now - lastUpdate < UPDATE_INTERVAL_MS) return false;
        lastUpdate = now;
        return true;
    }

    @Override
    public boolean wasCanceled() {
        return queue.isCanceled(item);
    }

    private void changed() {
        queue.fireJobProgress(job, item, this);
    }

    @Override
    public String toString() {
        return task + (subTask.isEmpty() ? "" : " " + subTask) + (indeterminate ? "" : String.format(" %.0f%%", getPercent()));
    }
}
