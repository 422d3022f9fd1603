package org.jallavex.util;

import java.io.File;

import org.jallavex.bookfiles.FileEntry;
import org.jallavex.books.Book;

/**
 * One cover thumbnail to make: srcFile scaled to siz pixels and written to destFile for book.
 * ImageUtils.createThumbnail does the work and leaves any failure in exception.
 */
public class ThumbnailTask {
    public final File srcFile;
    public final File destFile;
    public final int siz;
    public final Book book;
    /**
     * Null unless making the thumbnail failed.
     */
    public Exception exception;

    public ThumbnailTask(FileEntry srcFile, File destFile, int siz, Book book) {
        this.srcFile = srcFile;
        this.destFile = destFile;
        this.siz = siz;
        this.book = book;
    }
}
