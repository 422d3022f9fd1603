/*
 * Holds the outcome of one library scan: the books found, the books skipped by download
 * permissions, new and updated counts, and an optional list of books missing from the library.
 */
package org.jallavex.audible;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jallavex.books.Book;

public class LibraryResults {
    /**
     * Set when the scan fails; the public library call rethrows it.
     */
    Exception e = null;

    public final HashSet<Book> books = new HashSet<>();
    public final HashSet<Book> skipped = new HashSet<>();
    public int newBooks = 0, updatedBooks = 0;

    private List<Book> missingFromLibrary = null;

    public void check() {
        synchronized (books) {
            for (Book b : books) {
                assert b != null;
            }
        }
    }

    public Set<Book> getBooks() {
        return books;
    }

    public List<Book> getMissingFromLibrary() {
        return missingFromLibrary;
    }

    public void setMissingFromLibrary(List<Book> missingFromLibrary) {
        this.missingFromLibrary = missingFromLibrary;
    }

}
