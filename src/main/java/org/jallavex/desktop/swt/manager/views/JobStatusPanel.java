/*
 * Shows the progress of queued jobs as a fixed set of label rows, and each row keeps its JobStatus
 * under the "jobstatus" data key. The panel registers with the job progress manager and receives
 * either a whole status list or a single changed status; both go through SWTAsync.run before any
 * label is touched. The list form maps jobs to rows by position and hides the rest, while the
 * single form updates the row that already holds that job or takes the first row that is still
 * blank. Clicking a row selects its book through BookNotifier.
 */
package org.jallavex.desktop.swt.manager.views;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.jallavex.books.Book;
import org.jallavex.books.BookNotifier;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.IThemeListener;
import org.jallavex.desktop.swt.layout.Style;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.queues.AudibleQueues;
import org.jallavex.queues.JobProgressListener;
import org.jallavex.queues.JobProgressManager;
import org.jallavex.queues.JobStatus;

public class JobStatusPanel extends GridComposite implements JobProgressListener, IThemeListener {
    private static final Log log = LogFactory.getLog(JobStatusPanel.class);
    Style backgroundStyle = Style.background2;
    Theme theme = Theme.instance;

    final String downloading = Translate.instance.getTranslation("LABEL_DOWNLOADING");
    final String converting = Translate.instance.getTranslation("LABEL_CONVERTING");
    /**
     * Longest row name before it is cut; lowered to 16 on displays narrower than 800 pixels.
     */
    int maxBookNameLength = 32;
    final int progressWidthChars = 40;
    /**
     * Created once in the constructor and never resized, so jobs beyond the row count are not
     * shown.
     */
    List<Label> rows = new ArrayList<>();

    public JobStatusPanel(Composite parent) {
        super(parent, SWT.NONE, 1, false, GridData.FILL_BOTH);

        Display d = Display.getCurrent();
        if (d != null) {
            int w = d.getBounds().width;
            if (w < 800) {
                maxBookNameLength = 16;
            }
        }
        int count = AudibleQueues.instance.downloadQueue.getConcurrentJobs() + AudibleQueues.instance.downloadQueue.getConcurrentJobs();
        count = Math.max(count, 10); // show at least 10 rows

        for (int x = 0; x < count; x++) {
            Label progressLabel = new Label(this, SWT.NONE);
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.heightHint = PaintShop.mult2x() * 16; // make the image large enough
            progressLabel.setLayoutData(gd);
            progressLabel.addListener(SWT.MouseDown, e -> bookClickListener(progressLabel));
            progressLabel.addPaintListener(new ProgressPaintListener(progressLabel));

            setMinCharWidth(progressLabel, progressWidthChars);
            rows.add(progressLabel);
        }
        JobProgressManager jpm = AudibleQueues.instance.jobProgressManager;
        // The first fill is deferred with SWTAsync.runLater, and the listener is removed on
        // dispose so the manager stops calling a disposed panel.
        SWTAsync.runLater(() -> _update(jpm.getJobStatusList()));

        jpm.addListener(this);
        addDisposeListener(e -> jpm.removeListener(JobStatusPanel.this));
    }


    /**
     * Rows with no job, or with a job that has no book, ignore clicks.
     */
    void bookClickListener(Control c) {
        JobStatus j = (JobStatus) c.getData("jobstatus");
        if (j == null) return;

        if (j.book != null)
            BookNotifier.getInstance().selectBook(j.book);
    }

    /**
     * Falls back from the full title to the short title when the full one is longer than
     * maxBookNameLength - 2. With the default 32, a short title still over 30 characters is cut to
     * its first 31 characters plus "..".
     */
    private String bookName(Book b) {
        String n = b.getFullTitle();
        if (n.length() > maxBookNameLength - 2) {
            n = b.getShortTitle();
            if (n.length() > maxBookNameLength - 2) {
                n = n.substring(0, maxBookNameLength - 1) + "..";
            }
        }
        return n;
    }

    /**
     * Uses the job's own label when it has one, cut the same way as book names; an empty label
     * names the row after the book.
     */
    private String rowName(JobStatus j) {
        String label = j.getLabel();
        if (label.isEmpty())
            return bookName(j.book);

        if (label.length() > maxBookNameLength - 2)
            label = label.substring(0, maxBookNameLength - 1) + "..";
        return label;
    }

    /**
     * An error takes precedence over done, and only running jobs show a percentage. Locale.ROOT
     * keeps a dot as the decimal mark, so 45.5 shows as "Name 45.50%" in every locale.
     */
    private String getProgressText(JobStatus j) {
        if (j == null) return "";
        String text = rowName(j) + " ";
        if (j.error)
            return text + Translate.instance.getTranslation("JOB_ERROR");

        if (j.done)
            return text + " " + Translate.instance.getTranslation("JOB_COMPLETED");

        return text + String.format(Locale.ROOT, "%.2f", j.getPercent()) + "%";
    }


    /**
     * Row x shows the x-th job. With 12 jobs and 10 rows the last two jobs are left out, and with
     * 3 jobs rows 3 to 9 are hidden.
     */
    public void _update(List<JobStatus> list) {
        if (isDisposed()) return; // edge condition where we are closing the application
        for (int x = 0; x < rows.size(); x++) {
            Label r = rows.get(x);
            JobStatus j = x < list.size() ? list.get(x) : null;
            set(r, j);
        }
    }

    /**
     * If no row holds this job and no row is blank, the status is not shown until the next full
     * list arrives.
     */
    public void _update(JobStatus j) {
        if (isDisposed()) return; // edge condition where we are closing the application
        // If job is already running, update it
        for (Label l : rows) {
            if (j.equals(l.getData("jobstatus"))) {
                set(l, j);
                return;
            }
        }

        // else, if we have any rows left, show it
        for (Label l : rows) {
            if (l.getText().isEmpty()) {
                set(l, j);
                return;
            }
        }

    }

    /**
     * Null hides the row and clears its job so clicks on it do nothing; the text is left as it
     * was.
     */
    void set(Label label, JobStatus j) {
        label.setData("jobstatus", j);
        if (j == null) { // hide unused rows
            label.setVisible(false);
        } else {
            String txt = getProgressText(j);
            label.setText(txt);
            label.setVisible(true);
            label.redraw();
        }
    }

    // possible listeners
    @Override
    public void updateJobProgress(List<JobStatus> list) {
        // Listener callbacks only schedule the work; _update runs later and first checks
        // isDisposed.
        SWTAsync.run(() -> _update(list));
    }

    @Override
    public void jobStatusProgress(JobStatus j) { // progress changed
        SWTAsync.run(() -> _update(j));
    }

    @Override
    public void themeChanged() {
        // The background is read again from the theme for backgroundStyle on each theme change.
        setBackground(theme.getColor(backgroundStyle));
    }
}
