package org.jallavex.audible.importExport;

import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;

import java.util.ArrayList;
import java.util.List;

/** The columns of a book list export: the books' elements, then the files each book has, with their headers. */
public class ExportData {
    static final List<BookElement> EXPORTED = List.of(BookElement.title, BookElement.author, BookElement.narrated_by,
            BookElement.duration, BookElement.series_name, BookElement.series_sequence, BookElement.release_date,
            BookElement.purchase_date, BookElement.publisher, BookElement.genre, BookElement.rating_average,
            BookElement.rating_count, BookElement.read_status, BookElement.asin, BookElement.product_id,
            BookElement.filename, BookElement.summary, BookElement.description, BookElement.info_link,
            BookElement.series_link, BookElement.author_link, BookElement.image_url, BookElement.pdf_url,
            BookElement.language, BookElement.abridged, BookElement.region);
    static final List<FileType> FILES = List.of(FileType.M4B, FileType.M4A, FileType.MP3, FileType.PDF, FileType.AAX);

    public final List<Book> list;
    public final List<BookElement> elems = new ArrayList<>(EXPORTED);
    public final List<FileType> fileTypes = new ArrayList<>(FILES);
    public final List<String> header = new ArrayList<>();

    public ExportData(List<Book> books) {
        list = new ArrayList<>(books);
        for (BookElement e : elems) header.add(e.displayName());
        for (FileType f : fileTypes) header.add(f.displayName());
    }
}
