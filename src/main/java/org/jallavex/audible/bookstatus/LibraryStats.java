/*
 * Computes the library counters in one pass over the books and holds the results for the status
 * manager and the UI. updateStats sorts each non-ignored book into the download, convert, PDF and
 * missing-link sets. It leaves out books that the matching queue already holds or has an error
 * for, then publishes unmodifiable views of the new sets together with plain counts. The getters
 * return the last published sets, and clear resets everything to empty.
 */
package org.jallavex.audible.bookstatus;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.Audible;
import org.jallavex.bookfiles.DirectoryType;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.convert.ConvertQueue;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.download.DownloadAAXQueue;
import org.jallavex.download.DownloadPDFQueue;
import org.jallavex.library.SortedFileEntryList;
import org.jallavex.queues.AudibleQueues;
import org.jallavex.util.EventTimer;
import org.jallavex.util.queues.ThreadedQueue;

public class LibraryStats {
    private static final Log log = LogFactory.getLog(LibraryStats.class);

    /**
     * These sets are replaced by updateStats and clear and never mutated in this class, so a
     * caller holding an earlier set keeps a stable snapshot.
     */
    private Set<Book> toDownload = new HashSet<>();
    private Set<Book> toPDFDownload = new HashSet<>();

    private Set<Book> toConvert = new HashSet<>();
    private Set<Book> missingLinks = new HashSet<>();


    public boolean inDownloadSet(Book b) {
        return toDownload.contains(b);
    }

    public boolean inConvertSet(Book b) {
        return toConvert.contains(b);
    }


    public Set<Book> toDownload() {
        return toDownload;
    }

    public Set<Book> toPDFs() {
        return toPDFDownload;
    }

    public Set<Book> toConvert() {
        return toConvert;
    }

    /**
     * The formatted total hours from the last updateStats, built by getTotalDurationString.
     */
    public String durationString = "";

    public int missingLinkCount() {
        return missingLinks.size();
    }

    public boolean isMissing(Book b) {
        return missingLinks.contains(b);
    }

    public Set<Book> missingLinks() {
        return missingLinks;
    }

    public int getDownloadCount() {
        return toDownload.size();
    }

    public int getConvertCount() {
        return toConvert.size();
    }

    private int pdfCount = 0;
    private int ayceCount = 0;

    private int podcastCount = 0;

    private int bookCount = 0;

    public int ignoredCount = 0;

    /**
     * After clear, this one empty set backs all four sets.
     */
    HashSet<Book> empty = new HashSet<>(0);

    public synchronized void clear() {

        toDownload = empty;
        toConvert = Collections.unmodifiableSet(empty);
        missingLinks = Collections.unmodifiableSet(empty);
        toPDFDownload = Collections.unmodifiableSet(empty);

        ayceCount = 0;
        pdfCount = 0;
        podcastCount = 0;
        bookCount = 0;
        ignoredCount = 0;
        durationString = "";
    }

    public int hasPDFCount() {
        return pdfCount;
    }

    public int ayceCount() {
        return ayceCount;
    }

    public int getPodcastCount() {
        return podcastCount;
    }

    /**
     * Converts seconds to hours, keeping one decimal below 100 hours and rounding to whole hours
     * from 100 up. 5400 s gives 1.5 and then "1.5". 400000 s gives 111.1 and then "111". 0 s gives
     * "0.0".
     */
    public String getTotalDurationString(long secs) {
        float hours = secs / 3600.0f;
        String val;
        if (hours < 100) {
            val = "" + (double) Math.round(hours * 10.0f) / 10.0;
        } else {
            val = "" + Math.round(hours);
        }
        return val;
    }

    /**
     * A book counts for a queue only when the queue has no recorded error for it and does not
     * already contain it, so queued or failed books are not offered again.
     */
    private boolean ok(Book b, ThreadedQueue<Book> q) {
        return q.hasError(b) == null && !q.contains(b);
    }

    public void updateStats(Collection<Book> books, Audible a) {
        EventTimer evt = new EventTimer();

        // This only logs and the scan still runs, which would hold the display thread for the
        // whole pass.
        if (SWTAsync.inDisplayThread()) {
            log.warn("Warning, update stats called in GUI thread");
        }


        // Results collect in fresh local sets and counters and are assigned only after the loop,
        // so the published sets are never half filled.
        HashSet<Book> canDownload = new HashSet<>();
        HashSet<Book> canConvert = new HashSet<>();
        HashSet<Book> missingLink = new HashSet<>();
        HashSet<Book> missingPDF = new HashSet<>();

        int size = books.size();


        int pdf = 0;
        int ayce = 0;
        int ignored = 0;
        long dur = 0;
        int podcasts = 0;
        int audiobooks = 0;

        // Each queue is read once, so every book in this pass is checked against the same queue
        // objects.
        DownloadAAXQueue dlq = AudibleQueues.instance.downloadQueue; // obtain ONCE
        ConvertQueue cq = AudibleQueues.instance.convertQueue;         // obtain ONCE
        DownloadPDFQueue pdq = AudibleQueues.instance.downloadPDFQueue;         // obtain ONCE


        for (Book b : books) {
            // Ignored books are counted but add nothing to the duration, the sets or the other
            // counts.
            if (b.isIgnored()) {
                ignored++;
                continue;
            }


            SortedFileEntryList mediaFiles = a.getMediaFiles(b);

            dur += b.getDurationSeconds();

            boolean anyConverted = mediaFiles.hasAnyConverted();

            if (a.canDownload(b) && ok(b, dlq))
                canDownload.add(b);

            // Convertible means an AAX file is present, nothing has been converted yet, the book
            // has no directory type, and the convert queue neither holds it nor has an error for
            // it.
            if (!anyConverted &&
                    mediaFiles.hasAAX() && b.getDirectoryType() == null && ok(b, cq))
                canConvert.add(b);


            if (a.shouldGetPDF(b) && ok(b, pdq))
                missingPDF.add(b);

            if (b.has(BookElement.pdf_url)) pdf++;

            if (b.isPodcast())
                podcasts++;
            else
                audiobooks++;

            if (b.is_ayce())
                ayce++;

            // Exclude podcasts, otherwise they all are!
            boolean isMissing = false;

            // A book with any converted or AAX file is never missing. With a directory type, it is
            // missing if it has no media files or has an info_link_error. Without one, it is
            // missing unless the download link starts with http, it has an ASIN, it is a podcast
            // or is_ayce is true.
            if (!anyConverted && !mediaFiles.hasAAX()) { // can't be missing if we have files...
                DirectoryType dt = b.getDirectoryType();

                if (dt != null) {
                    // probably an MP3 in our library
                    if (mediaFiles.isEmpty()) // we don't have those files...
                        isMissing = true;
                    else if (b.has(BookElement.info_link_error))
                        isMissing = true; // didn't get download URL... possible issue here...
                } else {

                    // directory type null means not in our library

                    String dl = b.get(BookElement.download_link);

                    if (dl.startsWith("http") || b.hasAsin() || b.isPodcast() || b.is_ayce()) {
                        // downloadLink is set, it is downloadable! (or is a podcast). All good.
                    } else
                        isMissing = true;// no download link, no m4b/m4a/mp3 files. Missing.
                }
            }

            if (isMissing)
                missingLink.add(b);
        }

        // Every result is assigned here after the full pass, replacing the previous sets and
        // counts.
        toDownload = Collections.unmodifiableSet(canDownload);
        toConvert = Collections.unmodifiableSet(canConvert);
        missingLinks = Collections.unmodifiableSet(missingLink);
        toPDFDownload = Collections.unmodifiableSet(missingPDF);
        ayceCount = ayce;

        pdfCount = pdf;
        bookCount = audiobooks;
        podcastCount = podcasts;
        ignoredCount = ignored;

        durationString = getTotalDurationString(dur);


        // Timing is logged only for slow passes, those above 2000 by EventTimer.duration().
        if (evt.duration() > 2000)
            log.info(evt.report("updateStats for " + size + " books"));

    }

    public int getAudiobookCount() {
        return bookCount;
    }
}
