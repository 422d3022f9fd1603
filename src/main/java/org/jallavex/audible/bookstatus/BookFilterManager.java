package org.jallavex.audible.bookstatus;

import org.jallavex.util.EventNotifier;

/**
 * Holds the current book filter and tells listeners (the book list, the status panel) when it
 * changes. Choosing another view mode drops the status filter.
 */
public class BookFilterManager extends EventNotifier<BookFilterListener> {
    public static final BookFilterManager instance = new BookFilterManager();

    private BookFilter filter = new BookFilter(ViewMode.Audiobooks, null);

    public synchronized BookFilter getFilter() {
        return filter;
    }

    /** Null clears the status filter. */
    public void setStatus(LibraryStat s) {
        BookFilter f;
        synchronized (this) {
            f = new BookFilter(filter.viewMode, s);
        }
        changed(f);
    }

    public void setViewMode(ViewMode m) {
        changed(new BookFilter(m, null));
    }

    /** Back to the default: audiobooks, no status filter. */
    public void clear() {
        changed(new BookFilter(ViewMode.Audiobooks, null));
    }

    private void changed(BookFilter f) {
        synchronized (this) {
            filter = f;
        }
        for (BookFilterListener l : getListeners()) {
            l.bookFilterChanged(f);
        }
    }
}
