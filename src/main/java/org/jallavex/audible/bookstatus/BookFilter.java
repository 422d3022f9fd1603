package org.jallavex.audible.bookstatus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.jallavex.Audible;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;

/**
 * What the book list shows: one kind of title (view mode) and, optionally, only the books counted
 * under one status panel row. Without a status, ignored books are hidden; the Ignored row shows
 * only them.
 */
public class BookFilter {
    public final ViewMode viewMode;
    /** Null: no status filter. */
    public final LibraryStat status;

    private Set<Book> duplicates = null;

    public BookFilter(ViewMode viewMode, LibraryStat status) {
        this.viewMode = viewMode == null ? ViewMode.Audiobooks : viewMode;
        this.status = status;
    }

    /**
     * Whether the book passes. Books and Podcasts rows pick the kind themselves; the other rows
     * apply to books of every kind, as their counts do.
     */
    public boolean matches(Book b) {
        if (b == null) return false;
        if (status == null || !status.canFilterByStatusType()) {
            return !b.isIgnored() && viewMode.includes(b);
        }
        if (status == LibraryStat.Ignored) return b.isIgnored();
        if (b.isIgnored()) return false;

        Audible a = Audible.instance;
        switch (status) {
            case Books:
                return ViewMode.Audiobooks.includes(b);
            case Podcasts:
                return ViewMode.Podcasts.includes(b);
            case AYCE:
                return b.is_ayce();
            case Can_Upgrade:
                return LibraryHealth.instance.getUpgrades().contains(b);
            case Removed_From_Audible:
                return LibraryHealth.instance.getRemoved().contains(b);
            default:
                break;
        }
        if (a == null) return false;

        switch (status) {
            case MP3_Files:
                return a.hasMP3(b);
            case M4A_Files:
                return a.hasM4A(b);
            case M4B_Files:
                return a.hasM4B(b);
            case AAX_Files:
                return a.hasAAX(b);
            case PDFs:
                return a.hasPDF(b);
            case Has_Transcripts:
                return a.hasFile(FileType.TRANSCRIPT, b);
            case Missing_Links:
                return a.stats.isMissing(b);
            case To_Download:
                return a.stats.inDownloadSet(b);
            case To_Convert:
                return a.stats.inConvertSet(b);
            case Downloading:
                return a.queues.downloadQueue.contains(b) || a.queues.downloadPDFQueue.contains(b);
            case Converting:
                return a.queues.convertQueue.contains(b);
            case Duplicates:
                return getDuplicates(a).contains(b);
            default:
                return true;
        }
    }

    /**
     * Books sharing an ASIN with another book, or the same title and author (ignoring case).
     * Worked out once per filter.
     */
    private synchronized Set<Book> getDuplicates(Audible a) {
        if (duplicates == null) {
            HashMap<String, Book> seen = new HashMap<>();
            Set<Book> out = new HashSet<>();
            for (Book b : a.getBooks()) {
                if (b.isIgnored()) continue;
                String t = b.getFullTitle().toLowerCase(Locale.ROOT);
                String[] keys = {b.hasAsin() ? "asin:" + b.getAsin() : null,
                        t.isEmpty() ? null : "title:" + t + "|" + b.getAuthor().toLowerCase(Locale.ROOT)};
                for (String k : keys) {
                    if (k == null) continue;
                    Book other = seen.putIfAbsent(k, b);
                    if (other != null && other != b) {
                        out.add(other);
                        out.add(b);
                    }
                }
            }
            duplicates = out;
        }
        return duplicates;
    }

    @Override
    public String toString() {
        return viewMode + (status == null ? "" : ":" + status);
    }
}
