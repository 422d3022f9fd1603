package org.jallavex;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.audible.BookState;
import org.jallavex.audible.BookStatus;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.swt.manager.DetermineBookStatus;
import org.jallavex.library.BookLibrary;
import org.jallavex.library.LibraryRecord;
import org.jallavex.queues.AudibleQueues;
import org.jallavex.util.Util;

/**
 * The active library: a BookLibrary plus the job queues that work on its books. LibraryManager
 * builds one per opened library; AudibleGUI.setAudible makes it Audible.instance (null while no
 * library is open).
 */
public class Audible extends BookLibrary {
    private static final Log LOG = LogFactory.getLog(Audible.class);

    public static Audible instance = null;

    public final AudibleQueues queues;

    public Audible(AudibleQueues queues, LibraryRecord r) {
        super(r);
        this.queues = queues;
    }

    /**
     * True when the download queue would accept the book now: it has no audio yet, has a link or
     * ASIN, is allowed for this account, and so on (see DownloadAAXQueue.canAdd).
     */
    public boolean canDownload(Book b) {
        if (b == null || b.isIgnored()) return false;
        return queues.downloadQueue.canAdd(b).isEmpty();
    }

    /** Null for a null book. */
    public BookStatus getBookStatus(Book b) {
        return new DetermineBookStatus(this).getStatus(b);
    }

    public BookState getBookState(Book b) {
        BookStatus s = getBookStatus(b);
        return s == null ? null : s.state;
    }

    /**
     * Handles a download link clicked in the browser: the book it names (by product_id or asin
     * argument) gets the link, or is created from the link's arguments when the library lacks it,
     * and is queued for download when the queue accepts it.
     */
    public void importFromDownloadLink(String url) {
        HashMap<String, String> args = Util.urlGetArgs(url);
        String pid = arg(args, "product_id");
        String asin = arg(args, "asin");

        Book b = null;
        if (!pid.isEmpty()) b = findByProductIDOrASIN(pid);
        if (b == null && !asin.isEmpty()) b = findByASIN(asin);

        if (b == null) {
            b = new Book();
            b.setProductId(pid);
            b.setAsin(asin);
            b.setFullTitle(arg(args, "title"));
            b.set(BookElement.download_link, url);
            String err = takeBook(b);
            if (!err.isEmpty()) {
                LOG.warn("Unable to add book from download link: " + err);
                return;
            }
        } else {
            b.set(BookElement.download_link, url);
            setNeedSave();
        }

        String why = queues.downloadQueue.canAdd(b);
        if (why.isEmpty()) {
            queues.downloadQueue.add(b);
        } else {
            LOG.info("Not downloading " + b + ": " + why);
        }
    }

    private static String arg(HashMap<String, String> args, String name) {
        String v = args.get(name);
        if (v == null || "null".equals(v)) v = args.get(name.toUpperCase());
        return (v == null || "null".equals(v)) ? "" : v.trim();
    }
}
