package org.jallavex.queues;

import java.util.Locale;

import org.jallavex.books.Book;

/**
 * One job of a queue as the job panel shows it: its book, its text, how far it is and whether it
 * finished. Updated by the JobProgressManager from the job's thread.
 */
public class JobStatus {
    public final Book book;
    volatile String label = "";
    volatile double percent = 0;
    public volatile boolean done = false;
    public volatile boolean error = false;
    /** when the last progress change was passed on to the listeners */
    long lastNotified = 0;

    JobStatus(Book book) {
        this.book = book;
    }

    /** The job's own text, e.g. "Converting ...", or empty when it set none. */
    public String getLabel() {
        return label;
    }

    /** 0 to 100. */
    public double getPercent() {
        return percent;
    }

    /** Neither done nor failed. */
    boolean isRunning() {
        return !done && !error;
    }

    /** The job's line in the summary text: its label (else the book's title) and percent. */
    String line() {
        String name = !label.isEmpty() ? label : book != null ? book.getFullTitle() : "";
        return name + " " + String.format(Locale.ROOT, "%.2f", percent) + "%";
    }
}
