package org.jallavex.desktop.swt.manager.player;

import java.io.File;

import org.jallavex.books.Book;

/**
 * One file of a book queued for playing. start_ms is where playing starts within the file;
 * file_position_ms is where the file begins within the book, so a position in the file plus
 * file_position_ms gives the position in the book.
 */
public class PlayQueueItem {
    public final Book book;
    public final File file;
    public final long start_ms;
    public final long file_position_ms;

    public PlayQueueItem(Book book, File file, long start_ms, long file_position_ms) {
        this.book = book;
        this.file = file;
        this.start_ms = start_ms;
        this.file_position_ms = file_position_ms;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String toString() {
        return "PlayQueueItem{" + (file != null ? file.getName() : "null") + " start_ms=" + start_ms + " file_position_ms=" + file_position_ms + "}";
    }
}
