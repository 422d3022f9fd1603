package org.jallavex.desktop.swt.manager.views;

import java.util.ArrayList;
import java.util.List;

import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Row rules of the book and podcast tables: sorting by column, which books each mode shows, podcast rows. */
class BookTableTest {

    private static Book book(String key, String title, long seconds) {
        Book b = new Book();
        b.set(BookElement.key, key);
        b.setFullTitle(title);
        b.setDurationSeconds(seconds);
        return b;
    }

    private static Book episode(String key, String parentAsin, String released) {
        Book b = book(key, "Episode " + key, 60);
        b.setPodcast(true);
        b.set(BookElement.parent_asin, parentAsin);
        b.set(BookElement.release_date, released);
        return b;
    }

    private static Book podcast(String key, String asin, String title) {
        Book b = book(key, title, 0);
        b.setPodcast(true);
        b.setPodcastParent(true);
        b.setAsin(asin);
        return b;
    }

    @Test
    void columnsSortByTheirValueThenByTitle() {
        Book beta = book("1", "beta", 600);
        Book alpha = book("2", "Alpha", 600);
        Book longOne = book("3", "gamma", 5000);
        Book shortOne = book("4", "delta", 90);

        // Durations compare as numbers (5000 after 600), equal durations by title ignoring case.
        List<Book> list = new ArrayList<>(List.of(longOne, beta, alpha, shortOne));
        list.sort(BookTableColumn.duration.comparator(b -> ""));
        assertEquals(List.of(shortOne, alpha, beta, longOne), list);

        list.sort(BookTableColumn.title.comparator(b -> ""));
        assertEquals(List.of(alpha, beta, shortOne, longOne), list);

        // The status column sorts by the status text it is given.
        list.sort(BookTableColumn.status.comparator(b -> b == longOne ? "A" : "B"));
        assertEquals(longOne, list.get(0));

        assertEquals("1:02:05", BookTableColumn.formatDuration(3725));
        assertEquals("", BookTableColumn.formatDuration(0));
    }

    @Test
    void modesShowBooksOrTheChosenPodcastsEpisodes() {
        Book show = podcast("p", "P1", "Show");
        Book ep1 = episode("e1", "P1", "2024-01-02");
        Book ep2 = episode("e2", "P2", "2024-01-03");
        Book audiobook = book("a", "Book", 100);

        // Podcast parents are never rows; the PodcastTable lists them.
        assertFalse(BookTable.inMode(show, false, null));
        assertFalse(BookTable.inMode(show, true, null));

        assertTrue(BookTable.inMode(audiobook, false, null));
        assertFalse(BookTable.inMode(audiobook, true, null));

        assertTrue(BookTable.inMode(ep1, true, show));
        assertFalse(BookTable.inMode(ep2, true, show));
        assertTrue(BookTable.inMode(ep2, true, null));
    }

    @Test
    void movieRunHidesRowsOnlyOnceItGoesAheadAndLeavesTheBooksAlone() {
        Book noGenre = book("1", "No genre", 60);
        noGenre.setPurchaseDate("2024-01-05");
        Screenshot.instance.movie = true; // --movie, not yet confirmed at "Run Screenshots?"
        try {
            assertEquals(List.of(noGenre), BookTable.buildRows(List.of(noGenre), false, null, b -> true, BookTableColumn.title, true, b -> ""));
            Screenshot.instance.goingAhead = true;
            assertEquals(List.of(), BookTable.buildRows(List.of(noGenre), false, null, b -> true, BookTableColumn.title, true, b -> ""));
            assertEquals("2024-01-05", noGenre.getPurchaseDate());
        } finally {
            Screenshot.instance.movie = false;
            Screenshot.instance.goingAhead = false;
        }
    }

    @Test
    void podcastRowsCountEpisodesAndKeepTheNewestDate() {
        Book a = podcast("pa", "PA", "A show");
        Book b = podcast("pb", "PB", "B show");
        Book ignored = podcast("pc", "PC", "C show");
        ignored.set(BookElement.ignored, true);
        List<Book> books = List.of(a, b, ignored,
                episode("1", "PA", "2024-03-01"), episode("2", "PA", "2024-05-01"), episode("3", "PA", "2024-04-01"),
                episode("4", "PB", "2023-01-01"), episode("5", "PX", "2025-01-01"), book("x", "Audiobook", 10));

        List<PodcastTable.Row> rows = PodcastTable.buildRows(books, PodcastTable.Col.episodes, false);
        assertEquals(2, rows.size());
        assertEquals(a, rows.get(0).podcast);
        assertEquals(3, rows.get(0).episodes);
        assertEquals("2024-05-01", rows.get(0).latest);
        assertEquals(1, rows.get(1).episodes);
    }
}
