package org.jallavex.util;

import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.TaskCanceledException;

/**
 * Shows the running byte count of a copy or download on a progress task, and turns a cancel of
 * the task into a TaskCanceledException that stops the copy.
 */
public class ByteReporterProgressTask implements ByteReporter {
    final IProgressTask task;
    /**
     * Expected byte count; 0 or less when unknown (e.g. a download without a content length).
     */
    final long total;
    private final String totalString;

    public ByteReporterProgressTask(IProgressTask task, long total) {
        this.task = task;
        this.total = total;
        totalString = total > 0 ? Util.instance.byteCountToString(total) : "";
        if (total > 0) {
            task.setMinimum(0);
            task.setMaximum(100);
            task.setSelection(0);
        } else {
            task.setIndeterminate();
        }
    }

    /**
     * With a known total the bar shows the percentage and the text "x of y"; otherwise the text
     * shows the bytes so far.
     */
    @Override
    public void bytesCopied(long copied) throws TaskCanceledException {
        String text = Util.instance.byteCountToString(copied);
        if (total > 0) {
            task.setSelection((int) Math.min(100, copied * 100 / total));
            text += " of " + totalString;
        }
        task.setSubTask(text);
        task.throwCanceled();
    }
}
