package org.jallavex.audible.bookstatus;

import org.jallavex.books.Book;

/**
 * Which kind of titles the book list shows.
 */
public enum ViewMode {
    Audiobooks,
    Podcasts;

    /** Podcast episodes and podcast parents are Podcasts; everything else is Audiobooks. */
    public boolean includes(Book b) {
        boolean podcast = b.isPodcast() || b.isPodcastParent();
        return this == Podcasts ? podcast : !podcast;
    }
}
