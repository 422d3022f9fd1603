package org.jallavex.desktop.swt.manager.views;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.progress.TaskCanceledException;

/**
 * Small inline progress bar, with an optional task label above it and an optional Cancel button
 * beside it. Setters may be called from any thread; the long-running work polls
 * {@link #throwCanceled()} to stop once Cancel was pressed.
 */
public class MiniProgressBar extends GridComposite {
    private static final Log LOG = LogFactory.getLog(MiniProgressBar.class);

    final ProgressBar bar;
    final Label taskLabel;
    final Button cancelButton;
    private volatile boolean canceled = false;
    private volatile int maximum = 100;

    /**
     * @param showCancel adds a Cancel button after the bar
     * @param showLabel  adds a label showing the task text
     * @param style      style of the progress bar (e.g. SWT.BORDER)
     */
    public MiniProgressBar(GridComposite parent, boolean showCancel, boolean showLabel, int style) {
        super(parent, SWT.NONE, showCancel ? 2 : 1, false, GridData.FILL_HORIZONTAL);

        if (showLabel) {
            taskLabel = new Label(this, SWT.NONE);
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalSpan = showCancel ? 2 : 1;
            taskLabel.setLayoutData(gd);
        } else {
            taskLabel = null;
        }

        bar = new ProgressBar(this, SWT.HORIZONTAL | style);
        bar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        bar.setMaximum(maximum);

        if (showCancel) {
            cancelButton = new Button(this, SWT.PUSH);
            cancelButton.setText(Translate.instance.buttonName("CANCEL"));
            cancelButton.addListener(SWT.Selection, e -> {
                canceled = true;
                cancelButton.setEnabled(false);
            });
        } else {
            cancelButton = null;
        }
    }

    private void gui(Runnable r) {
        SWTAsync.run(() -> {
            if (!isDisposed()) r.run();
        });
    }

    /**
     * Clears the cancel flag, the selection and the task text for a new run.
     */
    public void reset() {
        canceled = false;
        gui(() -> {
            bar.setSelection(bar.getMinimum());
            bar.setState(SWT.NORMAL);
            if (taskLabel != null) taskLabel.setText("");
            if (cancelButton != null) cancelButton.setEnabled(true);
        });
    }

    public void setMaximum(int max) {
        maximum = max;
        gui(() -> bar.setMaximum(max));
    }

    public int getMaximum() {
        return maximum;
    }

    public void setMinimum(int min) {
        gui(() -> bar.setMinimum(min));
    }

    public void setSelection(int value) {
        gui(() -> bar.setSelection(value));
    }

    /**
     * SWT.NORMAL, SWT.PAUSED or SWT.ERROR.
     */
    public void setState(int state) {
        gui(() -> bar.setState(state));
    }

    public void setTask(String task) {
        setTask(task, null);
    }

    /**
     * Shows "task: subtask" (or only the task) in the label and as the bar's tooltip.
     */
    public void setTask(String task, String subtask) {
        String t = task == null ? "" : task;
        if (subtask != null && !subtask.isEmpty()) t = t.isEmpty() ? subtask : t + ": " + subtask;
        final String text = t;
        gui(() -> {
            if (taskLabel != null) taskLabel.setText(text);
            bar.setToolTipText(text.isEmpty() ? null : text);
        });
    }

    @Override
    public void setVisible(boolean visible) {
        if (!SWTAsync.inDisplayThread()) {
            gui(() -> setVisible(visible));
            return;
        }
        Object ld = getLayoutData();
        if (ld instanceof GridData) ((GridData) ld).exclude = !visible;
        super.setVisible(visible);
        getParent().layout(true, true);
    }

    public boolean wasCanceled() {
        return canceled;
    }

    /**
     * Throws once the user pressed Cancel.
     */
    public void throwCanceled() throws TaskCanceledException {
        if (canceled) {
            LOG.info("progress canceled");
            throw new TaskCanceledException();
        }
    }
}
