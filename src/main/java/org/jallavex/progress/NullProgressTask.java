package org.jallavex.progress;

/**
 * A progress task that shows nothing and is never canceled. Used where work runs without anyone
 * watching; subclasses override wasCanceled to hook in their own stop condition.
 */
public class NullProgressTask implements IProgressTask {

    @Override
    public void setTask(String task, String subTask) {
    }

    @Override
    public void setSubTask(String subTask) {
    }

    @Override
    public void setMinimum(int min) {
    }

    @Override
    public void setMaximum(int max) {
    }

    @Override
    public void setSelection(int value) {
    }

    @Override
    public void setIndeterminate() {
    }

    /** Nothing is shown, so no detail text is worth building. */
    @Override
    public boolean needUpdate() {
        return false;
    }

    @Override
    public boolean wasCanceled() {
        return false;
    }
}
