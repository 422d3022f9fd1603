package org.jallavex.desktop.swt.gui.progress;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.gui.GUI;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.progress.TaskCanceledException;

/**
 * Modal progress window for a ProgressTask. doProgressTask runs the task on a background thread,
 * keeps the window's texts and bar in step with the task, and returns when the task has ended
 * (the display keeps handling events meanwhile, so the task may use SWTAsync.block). Called off
 * the display thread, it shows the window through the display thread and waits as well.
 * openProgressTask shows a modeless window instead and returns at once.
 */
public class ProgressDialog {
    private static final Log LOG = LogFactory.getLog(ProgressDialog.class);

    /**
     * How often the window reads the task's state, in milliseconds.
     */
    static final int REFRESH_MS = 100;

    /**
     * Work given as a lambda; it receives the task to report progress to.
     */
    @FunctionalInterface
    public interface TaskBody {
        void run(ProgressTask task) throws Exception;
    }

    /**
     * Work run on a helper thread by runAndPumpEvents.
     */
    @FunctionalInterface
    public interface PumpBody {
        void run() throws Exception;
    }

    final ProgressTask task;
    final Shell parent;
    /**
     * Null for the modal window that runTask waits on. Else the window is modeless, closes by itself
     * when the task has ended, and then runs this.
     */
    final Runnable ended;
    Shell shell;
    Label taskLabel, subTaskLabel;
    Composite barHolder;
    ProgressBar bar;
    boolean barIndeterminate;
    Button cancelButton;
    int shownVersion = -1;

    ProgressDialog(Shell parent, ProgressTask task, Runnable ended) {
        this.parent = parent;
        this.task = task;
        this.ended = ended;
    }

    public static void doProgressTask(ProgressTask task) {
        doProgressTask((Shell) null, task);
    }

    /**
     * Runs task with a progress window over parent (null: the active window). Errors stay in
     * task.getError().
     */
    public static void doProgressTask(Shell parent, ProgressTask task) {
        if (!SWTAsync.inDisplayThread()) {
            SWTAsync.block(() -> doProgressTask(parent, task));
            return;
        }
        new ProgressDialog(parent, task, null).runTask();
    }

    private static ProgressTask task(String title, TaskBody body) {
        return new ProgressTask(translate(title)) {
            @Override
            public void run() {
                try {
                    body.run(this);
                } catch (Throwable th) {
                    setError(th);
                }
            }
        };
    }

    /**
     * Runs body as a task titled title (a translation key or text). A failure of body, including
     * a TaskCanceledException after Cancel, is thrown to the caller.
     */
    public static void doProgressTask(String title, TaskBody body) throws Exception {
        ProgressTask t = task(title, body);
        doProgressTask(t);
        Throwable err = t.getError();
        if (err == null)
            return;
        if (err instanceof Exception e)
            throw e;
        if (err instanceof Error e)
            throw e;
        throw new Exception(err);
    }

    /**
     * Like doProgressTask(String, TaskBody), but a failure is logged and shown in an error box
     * instead of thrown. Cancelling shows nothing.
     */
    public static void doProgressTaskShowError(String title, TaskBody body) {
        try {
            doProgressTask(title, body);
        } catch (Throwable th) {
            showError(title, th);
        }
    }

    private static void showError(String title, Throwable th) {
        if (th instanceof TaskCanceledException)
            LOG.info("Canceled: " + title);
        else
            MessageBoxFactory.showError(null, title, "", th);
    }

    /**
     * Runs body as a task titled title in a modeless window over the main window, and returns at
     * once (on the display thread). When the task has ended, the window closes, a failure is shown
     * as doProgressTaskShowError shows it, and ended runs.
     */
    public static void openProgressTask(String title, TaskBody body, Runnable ended) {
        ProgressTask t = task(title, body);
        new ProgressDialog(GUI.shell, t, () -> {
            if (t.getError() != null)
                showError(title, t.getError());
            ended.run();
        }).start(Display.getCurrent());
    }

    /**
     * Runs body on a helper thread while the display thread keeps handling events (so windows
     * repaint and progress shows), and returns when it is done, throwing its failure. Off the
     * display thread, body simply runs on the calling thread.
     */
    public static void runAndPumpEvents(String name, PumpBody body) throws Exception {
        if (!SWTAsync.inDisplayThread()) {
            body.run();
            return;
        }
        Display display = Display.getCurrent();
        AtomicBoolean done = new AtomicBoolean(false);
        AtomicReference<Throwable> err = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Throwable th) {
                err.set(th);
            } finally {
                done.set(true);
                display.wake();
            }
        }, name);
        t.setDaemon(true);
        t.start();
        pumpUntil(display, done);
        Throwable th = err.get();
        if (th instanceof Exception e)
            throw e;
        if (th instanceof Error e)
            throw e;
    }

    /**
     * Dispatches events until done is set. A repeating timer makes sure sleep() wakes up to look.
     */
    static void pumpUntil(Display display, AtomicBoolean done) {
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (!done.get() && !display.isDisposed())
                    display.timerExec(REFRESH_MS, this);
            }
        };
        display.timerExec(REFRESH_MS, tick);
        while (!done.get() && !display.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
    }

    /**
     * Opens the window, runs the task on a background thread and returns when it has ended.
     */
    void runTask() {
        Display display = Display.getCurrent();
        AtomicBoolean done = start(display);
        try {
            pumpUntil(display, done);
        } finally {
            if (!shell.isDisposed())
                shell.dispose();
        }
        logEnd();
    }

    /**
     * Opens the window and runs the task on a background thread; returns the flag set when it has
     * ended (a modeless window closes by itself then, and ended runs).
     */
    private AtomicBoolean start(Display display) {
        AtomicBoolean done = new AtomicBoolean(false);
        LOG.info("Starting progress task: " + task.title());

        createShell(display);

        Thread worker = new Thread(() -> {
            try {
                task.run();
            } catch (Throwable th) {
                LOG.error("Error in progress task " + task.title(), th);
                task.setError(th);
            } finally {
                done.set(true);
                display.wake();
            }
        }, "ProgressTask " + task.title());
        worker.setDaemon(true);
        worker.start();

        Runnable refresher = new Runnable() {
            @Override
            public void run() {
                if (shell.isDisposed())
                    return;
                if (!done.get()) {
                    refresh();
                    display.timerExec(REFRESH_MS, this);
                } else if (ended != null) {
                    shell.dispose();
                    logEnd();
                    ended.run();
                }
            }
        };
        display.timerExec(REFRESH_MS, refresher);
        return done;
    }

    private void logEnd() {
        if (task.getError() != null)
            LOG.info("Progress task " + task.title() + " ended with " + task.getError());
        else
            LOG.info("Progress task ended: " + task.title());
    }

    private void createShell(Display display) {
        Shell owner = parent;
        if (owner == null || owner.isDisposed())
            owner = display.getActiveShell();
        if ((owner == null || owner.isDisposed()) && GUI.shell != null && !GUI.shell.isDisposed())
            owner = GUI.shell;

        int style = SWT.TITLE | SWT.BORDER | (ended == null ? SWT.APPLICATION_MODAL : SWT.MODELESS) | (task.canCancel() ? SWT.CLOSE : 0);
        shell = owner != null ? new Shell(owner, style) : new Shell(display, style);
        shell.setText(task.title() == null ? "" : task.title());
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 12;
        layout.marginHeight = 12;
        layout.verticalSpacing = 8;
        shell.setLayout(layout);

        taskLabel = new Label(shell, SWT.NONE);
        taskLabel.setLayoutData(labelData());
        subTaskLabel = new Label(shell, SWT.NONE);
        subTaskLabel.setLayoutData(labelData());

        barHolder = new Composite(shell, SWT.NONE);
        barHolder.setLayout(new FillLayout());
        barHolder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        createBar(task.indeterminate());

        if (task.canCancel()) {
            cancelButton = new Button(shell, SWT.PUSH);
            cancelButton.setText(IDialogConstants.CANCEL_LABEL);
            GridData gd = new GridData(SWT.END, SWT.CENTER, false, false);
            gd.widthHint = Math.max(90, cancelButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
            cancelButton.setLayoutData(gd);
            cancelButton.addListener(SWT.Selection, e -> cancel());
        }
        // The close box cancels (when allowed) instead of closing; the window closes when the
        // task ends.
        shell.addListener(SWT.Close, e -> {
            e.doit = false;
            if (task.canCancel())
                cancel();
        });
        // Escape would close the shell too.
        shell.addListener(SWT.Traverse, e -> {
            if (e.detail == SWT.TRAVERSE_ESCAPE) {
                e.doit = false;
                if (task.canCancel())
                    cancel();
            }
        });

        refresh();
        shell.pack();
        center(owner);
        // The modeless window leaves the activation (the keyboard) with the window in use.
        if (ended == null)
            shell.open();
        else
            shell.setVisible(true);
    }

    private static GridData labelData() {
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = 420;
        return gd;
    }

    private void createBar(boolean indeterminate) {
        if (bar != null)
            bar.dispose();
        bar = new ProgressBar(barHolder, indeterminate ? SWT.INDETERMINATE : SWT.SMOOTH | SWT.HORIZONTAL);
        barIndeterminate = indeterminate;
        barHolder.layout(true);
    }

    private void center(Shell owner) {
        Rectangle area = owner != null ? owner.getBounds() : shell.getDisplay().getPrimaryMonitor().getClientArea();
        Rectangle r = shell.getBounds();
        shell.setLocation(area.x + (area.width - r.width) / 2, area.y + (area.height - r.height) / 3);
    }

    private void cancel() {
        if (task.wasCanceled())
            return;
        LOG.info("User canceled " + task.title());
        task.userCanceled();
        if (cancelButton != null && !cancelButton.isDisposed())
            cancelButton.setEnabled(false);
        refresh();
    }

    /**
     * Copies the task's state into the widgets when it has changed.
     */
    void refresh() {
        if (shell == null || shell.isDisposed())
            return;
        int v = task.version();
        if (v == shownVersion)
            return;
        shownVersion = v;

        String t = task.taskText();
        if (task.wasCanceled())
            t = Translate.instance.getTranslation("CANCELING", "Canceling...");
        setText(taskLabel, t);
        setText(subTaskLabel, task.subTaskText());

        boolean ind = task.indeterminate();
        if (ind != barIndeterminate)
            createBar(ind);
        if (!ind) {
            int min = task.minimum();
            int max = Math.max(task.maximum(), min + 1);
            bar.setMinimum(min);
            bar.setMaximum(max);
            bar.setSelection(Math.max(min, Math.min(max, task.selection())));
        }
    }

    private static void setText(Label l, String s) {
        String text = s == null ? "" : s.replace("&", "&&");
        if (!text.equals(l.getText()))
            l.setText(text);
    }

    private static String translate(String s) {
        if (s == null)
            return "";
        if (!s.matches("[A-Z][A-Z0-9_]*"))
            return s;
        return Translate.instance.getTranslation(s, s);
    }
}
