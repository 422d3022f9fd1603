package org.jallavex.progress;

/**
 * A daemon thread for work that reports no visible progress. Its task is canceled when the thread
 * is interrupted, so the work stops at its next cancel check.
 */
public abstract class BackgroundProgressThread extends Thread {

    private final IProgressTask task = new NullProgressTask() {
        @Override
        public boolean wasCanceled() {
            return isInterrupted();
        }
    };

    protected BackgroundProgressThread() {
        setName(getClass().getSimpleName());
        setDaemon(true);
    }

    public IProgressTask getTask() {
        return task;
    }

    @Override
    public abstract void run();
}
