/*
 * Queues books so that each gets a job downloading its aax file, with the given number of threads.
 * canAdd runs its checks in a fixed order and returns the first reason found, or defers to the
 * base queue when none applies. add turns a podcast parent into its non-parent children before
 * queueing. A failed job is handled by the base queue first, then its error is checked for
 * disk-space trouble.
 */
package org.jallavex.download;

import java.util.List;

import org.jallavex.Audible;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.AudibleUtils;
import org.jallavex.audible.DownloadPermissions;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.util.DiskSpace;
import org.jallavex.util.queues.IQueueJob;
import org.jallavex.util.queues.JobProgress;
import org.jallavex.util.queues.ThreadedQueue;

/**
 * Queue for downloading the aax files of books.
 */
public class DownloadAAXQueue extends ThreadedQueue<Book> {

    /**
     * The thread count goes straight to the base queue; the drain message is looked up through
     * Translate, so it follows the user's language.
     */
    public DownloadAAXQueue(int concurrentThreads) {
        super(concurrentThreads);
        setDrainTaskString(Translate.instance.getString("DRAIN_DOWNLOADS"));
        setVerbose(true);
    }

    /**
     * Create downloader job for a book.
     *
     * @param b book
     * @return new downloader
     */
    @Override
    public IQueueJob createJob(Book b) {

        // Each job gets a JobProgress tied to this queue, the job and the book, so the job's
        // progress is reported against this queue.
        DownloadJob aaxDownloader = new DownloadAAXJob(b);
        aaxDownloader.setProgress(new JobProgress<>(this, aaxDownloader, b));
        return aaxDownloader;
    }

    /**
     * can we add this item to the queue?
     *
     * @param b Book
     * @return empty String if we can add, otherwise a string representing the
     * reason why we can't add it.
     */
    @Override
    public String canAdd(Book b) {
        // An existing aax file is checked first, so an already downloaded book reports that even
        // when it also lacks an ASIN or link.
        if (Audible.instance.hasAAX(b)) {
            return "already have aax file";
        }
        if (!b.has(BookElement.download_link) && !b.hasAsin()) {
            return "No ASIN or download link for book";
        }
        // Podcast parents are always refused here with "podcast parent"; add handles them by
        // queueing their children instead.
        if (b.isPodcastParent()) {
            {
                boolean oneOrMore = false;
                if (!oneOrMore) return "podcast parent";
                return "";
            }
        }
        String mismatchString = "account mismatch: book belongs to another account";

        if (Audible.instance.hasAnyConverted(b)) {
            return "has converted file";
        }

        String dl = b.getDownloadLink();

        // The mismatch is computed once and used twice: all-you-can-eat, podcast and periodical
        // books are refused on it right after the permission check, and other books only when
        // their download link contains "Key-Pair".
        boolean accountMismatch = APIManager.instance.accountMismatch(b);
        if (b.is_ayce() || b.isPodcast() || b.isPeriodical()) {
            if (!DownloadPermissions.ayceAllowed()) {
                return "ayce download not allowed";
            }
            if (accountMismatch) {
                return mismatchString;
            }
        }

        // Unlike the other reasons, which are fixed English strings, this one is translated.
        if (b.isPodcast() && !Audible.instance.libraryRecord().enablePodcasts()) {
            return Translate.instance.getString("PODCASTS_DISABLED");
        }

        if (accountMismatch) {
            if (dl.contains("Key-Pair")) {
                return mismatchString;
            } else {
                // legacy download links
                long now = System.currentTimeMillis();
            }
        }

        if (AudibleUtils.isPartialDownloadURL(dl)) {
            return "partial download link";
        }

        return super.canAdd(b);
    }

    @Override
    public boolean add(final Book item) {

        // For a parent with children A, B and C, where C is itself a parent, only A and B are
        // offered to the base queue. The result is true if either was accepted and false if
        // neither was. Nested parents are skipped, not expanded.
        if (item.isPodcastParent()) {
            boolean oneOrMore = false;
            List<Book> children = Audible.instance.getChildren(item);
            for (Book c : children) {
                if (!c.isPodcastParent()) {
                    boolean b = super.add(c);
                    if (b) oneOrMore = b;
                }
            }
            return oneOrMore;
        }
        return super.add(item);
    }

    @Override
    public String getName() {
        return "DownloadQueue";
    }

    @Override
    public void jobError(ThreadedQueue<Book> queue, IQueueJob job, Book item, Throwable th) {
        // The base queue handles the error first; the throwable is then passed on for the
        // disk-space check.
        super.jobError(queue, job, item, th);
        DiskSpace.instance.checkError(th);
    }
}
