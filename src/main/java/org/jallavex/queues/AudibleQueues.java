package org.jallavex.queues;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.Audible;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.books.BookNotifier;
import org.jallavex.convert.ConvertQueue;
import org.jallavex.convert.SplitQueue;
import org.jallavex.desktop.swt.gui.GUI;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.download.DownloadAAXQueue;
import org.jallavex.download.DownloadPDFQueue;
import org.jallavex.progress.TaskCanceledException;
import org.jallavex.subtitle.SubtitleQueue;
import org.jallavex.transcribe.TranscribeQueue;
import org.jallavex.util.queues.IQueueJob;
import org.jallavex.util.queues.IQueueListener;
import org.jallavex.util.queues.JobProgress;
import org.jallavex.util.queues.ThreadedQueue;
import org.json.JSONObject;

/**
 * The program's job queues, shared by every library, and the JobProgressManager that follows
 * their jobs for the job panel.
 */
public class AudibleQueues {
    private static final Log LOG = LogFactory.getLog(AudibleQueues.class);

    /** The spinner in the preferences goes up to these. */
    static final int MAX_DOWNLOADS = 10;
    static final int MAX_CONVERSIONS = Math.max(4, Runtime.getRuntime().availableProcessors());

    public static final AudibleQueues instance = new AudibleQueues();

    public final JobProgressManager jobProgressManager = new JobProgressManager();

    /** Runs as many downloads at once as the preferences ask for (concurrentDownloads). */
    public final DownloadAAXQueue downloadQueue = new DownloadAAXQueue(MAX_DOWNLOADS) {
        @Override
        public int getConcurrentJobs() {
            Prefs p = prefs();
            return p != null ? p.concurrentDownloads : super.getConcurrentJobs();
        }

        /** A finished download is converted right away when the preferences ask for it (autoConvert). */
        @Override
        public void jobCompleted(ThreadedQueue<Book> queue, IQueueJob job, Book item) {
            super.jobCompleted(queue, job, item);
            Prefs p = prefs();
            if (p != null && p.autoConvert) convertQueue.add(item);
        }
    };

    /** Runs as many conversions at once as the preferences ask for (concurrentConversions). */
    public final ConvertQueue convertQueue = new ConvertQueue(MAX_CONVERSIONS) {
        @Override
        public int getConcurrentJobs() {
            Prefs p = prefs();
            return p != null ? p.concurrentConversions : super.getConcurrentJobs();
        }

        /** A converted book gets its companion PDF when the preferences ask for it (autoPDF). */
        @Override
        public void jobCompleted(ThreadedQueue<Book> queue, IQueueJob job, Book item) {
            super.jobCompleted(queue, job, item);
            Prefs p = prefs();
            if (p != null && p.autoPDF) downloadPDFQueue.add(item);
        }
    };

    public final DownloadPDFQueue downloadPDFQueue = new DownloadPDFQueue(2);
    public final TranscribeQueue transcribeQueue = new TranscribeQueue();
    public final SubtitleQueue subtitleQueue = new SubtitleQueue();
    public final SplitQueue splitQueue = new SplitQueue();
    /** Makes the cover thumbnails of books. */
    public final ThreadedQueue<Book> imageQueue = new ImageQueue();

    /** The progress window is open for the queued jobs (autoShowProgress). */
    private final AtomicBoolean progressShown = new AtomicBoolean();

    /**
     * What the preferences ask for as the jobs go, while the program's window runs: with
     * autoShowProgress, a starting job opens the progress window (modeless, the program stays in
     * use), which follows the book queues until they are empty (its Cancel cancels them); with
     * soundEffects, the system sound tells of a failed job and of the end of the last one.
     */
    private final IQueueListener<Book> prefsListener = new IQueueListener<Book>() {
        @Override
        public void jobStarted(ThreadedQueue<Book> queue, IQueueJob job, Book item) {
            Prefs p = prefs();
            if (p == null || !p.autoShowProgress || GUI.display == null) return;
            if (!progressShown.compareAndSet(false, true)) return; // already open
            SWTAsync.runLater(() -> ProgressDialog.openProgressTask("JOBS_PROGRESS", task -> {
                while (bookQueues().stream().anyMatch(q -> q.size() > 0))
                    for (ThreadedQueue<Book> q : bookQueues()) if (q.size() > 0) q.drain(task);
            }, () -> progressShown.set(false)));
        }

        @Override
        public void jobCompleted(ThreadedQueue<Book> queue, IQueueJob job, Book item) {
            jobEnded(queue, false);
        }

        @Override
        public void jobError(ThreadedQueue<Book> queue, IQueueJob job, Book item, Throwable th) {
            jobEnded(queue, queue.hasError(item) != null); // a cancel is no failure
        }

        void jobEnded(ThreadedQueue<Book> queue, boolean failed) {
            Prefs p = prefs();
            if (p == null || !p.soundEffects || GUI.display == null) return;
            if (failed || queue.queueSize() == 0 && jobProgressManager.getStatus().jobInProgress == 0) {
                LOG.info("sound effect: " + queue.getName() + (failed ? " job failed" : " jobs ended"));
                SWTAsync.runLater(() -> GUI.display.beep());
            }
        }
    };

    /** A failed job's book is told as updated, so that its row shows the failure and its message. */
    private final IQueueListener<Book> failedRow = new IQueueListener<Book>() {
        @Override
        public void jobError(ThreadedQueue<Book> queue, IQueueJob job, Book item, Throwable th) {
            BookNotifier.getInstance().bookUpdated(item);
        }
    };

    private AudibleQueues() {
        // The job panel follows the jobs that work on books for a while.
        for (ThreadedQueue<Book> q : bookQueues()) {
            q.addListener(jobProgressManager);
            q.addListener(prefsListener);
            q.addListener(failedRow);
        }
    }

    private List<ThreadedQueue<Book>> bookQueues() {
        return List.of(downloadQueue, downloadPDFQueue, convertQueue, transcribeQueue, subtitleQueue);
    }

    private List<ThreadedQueue<?>> allQueues() {
        return List.of(downloadQueue, downloadPDFQueue, convertQueue, imageQueue, transcribeQueue, subtitleQueue, splitQueue);
    }

    private static Prefs prefs() {
        AudibleGUI gui = AudibleGUI.instance;
        return gui != null ? gui.prefs : null;
    }

    /** Items waiting or in a job, over all queues. */
    public int totalItems() {
        int n = 0;
        for (ThreadedQueue<?> q : allQueues()) n += q.size();
        return n;
    }

    /** Drops the waiting items of every queue and stops every running job. */
    public void cancelAll(String why) {
        for (ThreadedQueue<?> q : allQueues()) {
            try {
                q.cancelAll(why);
            } catch (Throwable th) {
                LOG.error("cancelAll " + q.getName(), th);
            }
        }
    }

    /** Empties every queue, e.g. when the disk is full. */
    public void clearAll() {
        cancelAll("clearing all queues");
    }

    /**
     * Empty when no queue has work, otherwise e.g. "DownloadQueue: 2 running, 5 waiting" for each
     * busy queue, separated by "; ".
     */
    public String jobsInProgress() {
        StringBuilder sb = new StringBuilder();
        for (ThreadedQueue<?> q : allQueues()) {
            if (q.size() == 0) continue;
            if (sb.length() > 0) sb.append("; ");
            sb.append(q.getName()).append(": ").append(q.jobsInProgress()).append(" running, ")
                    .append(q.queueSize()).append(" waiting");
        }
        return sb.toString();
    }

    /** Size, running jobs, waiting items and errors of each queue, by queue name. */
    public JSONObject toJSON() {
        JSONObject out = new JSONObject();
        for (ThreadedQueue<?> q : allQueues()) {
            JSONObject j = new JSONObject();
            j.put("size", q.size());
            j.put("running", q.jobsInProgress());
            j.put("waiting", q.queueSize());
            j.put("errors", q.getErrors().size());
            j.put("concurrent", q.getConcurrentJobs());
            out.put(q.getName(), j);
        }
        return out;
    }

    /**
     * Where the book stands in each book queue: "in progress", "queued", "error: ..." or, when
     * it is in none of these, whether the queue would take it ("can add" or the reason not).
     */
    public JSONObject inspect(Book b) {
        JSONObject out = new JSONObject();
        for (ThreadedQueue<Book> q : List.of(downloadQueue, downloadPDFQueue, convertQueue, imageQueue, transcribeQueue)) {
            String state;
            try {
                Throwable th = q.hasError(b);
                if (q.inJob(b)) state = "in progress";
                else if (q.isQueued(b)) state = "queued";
                else if (th != null) state = "error: " + th.getMessage();
                else {
                    String why = q.canAdd(b);
                    state = why.isEmpty() ? "can add" : why;
                }
            } catch (Throwable th) {
                state = "inspect failed: " + th;
            }
            out.put(q.getName(), state);
        }
        return out;
    }

    /**
     * Makes a book's thumbnail from its cover, for books that have a cover but no thumbnail yet.
     */
    static class ImageQueue extends ThreadedQueue<Book> {
        ImageQueue() {
            super(2);
        }

        @Override
        public String canAdd(Book b) {
            Audible a = Audible.instance;
            if (a == null) return "no library";
            if (a.getImageFile(b) == null) return "no cover image";
            if (a.getMediaFile(FileType.THUMB, b) != null) return "already has a thumbnail";
            return super.canAdd(b);
        }

        @Override
        public IQueueJob createJob(Book b) {
            return new ThumbnailJob(this, b);
        }

        @Override
        public String getName() {
            return "ImageQueue";
        }
    }

    static class ThumbnailJob implements IQueueJob {
        final Book book;
        final JobProgress<Book> progress;

        ThumbnailJob(ImageQueue q, Book b) {
            book = b;
            progress = new JobProgress<>(q, this, b);
        }

        @Override
        public void processJob() throws Exception {
            Audible a = Audible.instance;
            if (a == null) throw new IOException("No library for the thumbnail of " + book);
            // createThumbnails gives null when the task was canceled before it began.
            if (a.createThumbnails(Collections.singletonList(book), progress) == null)
                throw new TaskCanceledException();
            if (a.getMediaFile(FileType.THUMB, book) == null)
                throw new IOException("No thumbnail was made for " + book);
        }

        @Override
        public String toString() {
            return "Thumbnail " + book;
        }
    }
}
