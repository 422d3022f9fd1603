/*
 * Holds a book, its source media file and the planned output file; format stays null unless it is
 * assigned later.
 */
package org.jallavex.subtitle;

import java.io.File;

import org.jallavex.books.Book;

public class SubtitleRequest {
    final Book book;
    final File inputFile;
    final File outputFile;
    Format format = null;

    public SubtitleRequest(Book book, File inputFile, File outputFile) {
        this.book = book;
        this.inputFile = inputFile;
        this.outputFile = outputFile;
    }
}
