/*
 * Shows a read-only JSON report for one book in a styled text area that starts with a "fetching"
 * message. The report is built on the first activate, on a background thread, and the text is then
 * set on the UI thread through SWTAsync. Later activations do nothing, because needReport is
 * cleared before the thread starts.
 */
package org.jallavex.desktop.swt.manager.editor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.json.JSONObject;
import org.jallavex.BookReport;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.progress.BackgroundProgressThread;
import org.jallavex.progress.IProgressTask;

public class DetailsView extends GridComposite implements ITagView {
    final Book book;
    StyledText summary;
    private static final Log log = LogFactory.getLog(DetailsView.class);
    /**
     * Always false, so populate never re-arms needReport.
     */
    final boolean preloadReport = false;
    /**
     * Starts true. It is cleared before the task starts, so repeated activation runs the report
     * once, even if that run fails.
     */
    boolean needReport = true;
    public DetailsView(Composite parent, Book b) {
        super(parent, SWT.NONE, 1, false, GridData.FILL_HORIZONTAL);
        book = b;
        summary = createStyledText(this);
        summary.setLayoutData(new GridData(GridData.FILL_BOTH));
        summary.setEditable(false);
        addKeyListener(summary);
        summary.setText(Translate.instance.getText("FETCHING_BOOK_REPORT"));
    }


    @Override
    public void fetch(Book updatedBook) {
    }

    @Override
    public void autoFill(Book apiBook) {

        long start = System.currentTimeMillis();

    }




    /**
     * Runs on the worker thread. The report is built there, and only setting the text is posted to
     * the UI thread. The disposed check covers the view being closed before the report finishes.
     */
    private JSONObject getBookReport(Book b, IProgressTask task ) {
        JSONObject j = BookReport.instance.bookReport(b, true, task);

        SWTAsync.run(new SWTAsync("pop") {
            @Override
            public void task() {
                if (summary.isDisposed())
                    return;
                System.out.println(j);
                // The JSON is indented by one space per nesting level.
                summary.setText(j.toString(1));
            }
        });
        return j;
    }

    @Override
    public void populate() {
        if (preloadReport)
            needReport = true;
    }

    @Override
    public void activate() {
        if (needReport) {
            needReport = false;

            PopulateTask task = new PopulateTask();
            task.start();
        }
    }

    class PopulateTask extends BackgroundProgressThread {

        @Override
        public void run() {
            try {
                SWTAsync.assertNot();
                getBookReport(book, getTask());
            } catch (Exception e) {
                log.error("Error generating book report", e);
            }
        }
    }


}
