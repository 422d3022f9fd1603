package org.jallavex.download;

import org.jallavex.Audible;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.util.DiskSpace;
import org.jallavex.util.queues.IQueueJob;
import org.jallavex.util.queues.JobProgress;
import org.jallavex.util.queues.ThreadedQueue;

/**
 * Queue for downloading the companion PDFs of books.
 */
public class DownloadPDFQueue extends ThreadedQueue<Book> {

    public DownloadPDFQueue(int concurrentThreads) {
        super(concurrentThreads);
        setDrainTaskString(Translate.instance.getString("DRAIN_DOWNLOADS"));
    }

    @Override
    public IQueueJob createJob(Book b) {
        DownloadJob job = new DownloadPDFJob(b);
        job.setProgress(new JobProgress<>(this, job, b));
        return job;
    }

    /** Only books with a PDF link and no PDF yet. */
    @Override
    public String canAdd(Book b) {
        Audible a = Audible.instance;
        if (a == null) return "no library";
        if (b != null && !a.canGetPDF(b)) return a.hasPDF(b) ? "already have pdf" : "no pdf link";
        return super.canAdd(b);
    }

    @Override
    public String getName() {
        return "DownloadPDFQueue";
    }

    @Override
    public void jobError(ThreadedQueue<Book> queue, IQueueJob job, Book item, Throwable th) {
        super.jobError(queue, job, item, th);
        DiskSpace.instance.checkError(th);
    }
}
