package org.jallavex.desktop.swt.manager.views;

import java.util.Comparator;

import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.swt.i8n.Translate;

/**
 * Columns of the book table. Each column names the book element it shows (null for the computed
 * status column), its default width in characters, and whether it shows by default for audiobooks
 * and for podcast episodes.
 */
public enum BookTableColumn {
    title(BookElement.title, 30, true, true),
    author(BookElement.author, 16, true, false),
    narrated_by(BookElement.narrated_by, 16, true, false),
    series_name(BookElement.series_name, 16, false, false),
    duration(BookElement.duration, 9, true, true),
    release_date(BookElement.release_date, 11, true, true),
    purchase_date(BookElement.purchase_date, 11, true, false),
    genre(BookElement.genre, 14, false, false),
    rating_average(BookElement.rating_average, 6, false, false),
    status(null, 16, true, true);

    /**
     * The element shown, or null for the status column.
     */
    public final BookElement element;
    public final int defaultWidthChars;
    public final boolean defaultVisibleBooks;
    public final boolean defaultVisibleEpisodes;

    BookTableColumn(BookElement element, int widthChars, boolean books, boolean episodes) {
        this.element = element;
        this.defaultWidthChars = widthChars;
        this.defaultVisibleBooks = books;
        this.defaultVisibleEpisodes = episodes;
    }

    public boolean defaultVisible(boolean episodes) {
        return episodes ? defaultVisibleEpisodes : defaultVisibleBooks;
    }

    public String displayName() {
        if (element != null) return element.displayName();
        return Translate.instance.getTranslation("BOOK_TABLE_STATUS", "Status");
    }

    /**
     * Numeric and date columns are right aligned.
     */
    public boolean isNumeric() {
        return this == duration || this == rating_average;
    }

    public static BookTableColumn fromName(String name) {
        for (BookTableColumn c : values()) {
            if (c.name().equals(name)) return c;
        }
        return null;
    }

    /**
     * Text shown in the cell. The status text comes from the caller, since it depends on the library.
     */
    public String getText(Book b, String statusText) {
        switch (this) {
            case title:
                return nn(b.getFullTitle());
            case author:
                return nn(b.getAuthor());
            case narrated_by:
                return nn(b.getNarratedBy());
            case duration:
                return formatDuration(b.getDurationSeconds());
            case release_date:
                return nn(b.getReleaseDateSortable());
            case purchase_date:
                return nn(b.getPurchaseDateSortable());
            case genre:
                return nn(b.getGenre());
            case rating_average: {
                double r = rating(b);
                return r > 0 ? String.format(Translate.instance.getLocale(), "%.1f", r) : "";
            }
            case status:
                return nn(statusText);
            default:
                return b.has(element) ? nn(String.valueOf(b.get(element))) : "";
        }
    }

    /**
     * Ascending order for this column. Ties are broken by title, then by key, so the order is
     * stable across refreshes. The status column compares the status texts given by the function.
     */
    public Comparator<Book> comparator(java.util.function.Function<Book, String> statusText) {
        Comparator<Book> c;
        switch (this) {
            case duration:
                c = Comparator.comparingLong(Book::getDurationSeconds);
                break;
            case rating_average:
                c = Comparator.comparingDouble(BookTableColumn::rating);
                break;
            case status:
                c = Comparator.comparing(b -> nn(statusText.apply(b)), String.CASE_INSENSITIVE_ORDER);
                break;
            default:
                c = Comparator.comparing(b -> getText(b, ""), String.CASE_INSENSITIVE_ORDER);
                break;
        }
        if (this != title) {
            c = c.thenComparing(b -> nn(b.getFullTitle()), String.CASE_INSENSITIVE_ORDER);
        }
        return c.thenComparing(b -> nn(String.valueOf(b.getKey())));
    }

    /**
     * Seconds as h:mm:ss, e.g. 3725 gives "1:02:05". Zero or less gives an empty cell.
     */
    public static String formatDuration(long seconds) {
        if (seconds <= 0) return "";
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        return String.format("%d:%02d:%02d", h, m, s);
    }

    static double rating(Book b) {
        if (!b.has(BookElement.rating_average)) return 0;
        try {
            return Double.parseDouble(String.valueOf(b.get(BookElement.rating_average)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String nn(String s) {
        return s == null || "null".equals(s) ? "" : s;
    }
}
