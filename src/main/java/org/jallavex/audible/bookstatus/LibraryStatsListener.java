package org.jallavex.audible.bookstatus;

/**
 * Told by LibraryStatusManager when the library counts shown in the status panel changed.
 */
public interface LibraryStatsListener {
    void statusUpdated();
}
