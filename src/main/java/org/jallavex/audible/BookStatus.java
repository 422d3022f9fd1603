package org.jallavex.audible;

import org.jallavex.books.Book;

/**
 * A book's state with the text shown for it and an optional detail (an error message, a
 * chapter count...).
 */
public class BookStatus {
    public final Book book;
    public BookState state = null;
    public String stateString = "";
    public String more = "";

    public BookStatus(Book book) {
        this.book = book;
    }

    /** Sets the state and returns this, so a check can end with "return status.set(...)". */
    public BookStatus set(BookState s) {
        state = s;
        return this;
    }

    public void setMore(String s) {
        more = s == null ? "" : s;
    }

    public void setMore(Object o) {
        setMore(o == null ? null : o.toString());
    }

    /** e.g. "STATE_DOWNLOAD_ERROR: Download error (disk full)". */
    @Override
    public String toString() {
        String out = state == null ? "" : state.name();
        if (!stateString.isEmpty()) out += ": " + stateString;
        if (!more.isEmpty()) out += " (" + more + ")";
        return out;
    }
}
