package org.jallavex.audible.bookstatus;

/**
 * Told by BookFilterManager when the book filter changed.
 */
public interface BookFilterListener {
    void bookFilterChanged(BookFilter filter);
}
