package org.jallavex.filenaming;

import org.jallavex.books.Book;

public interface IFileNameStrategy {
    // expected file path to a particular file, as proposed by this strategy
    default String getExpectedFilePath(Book b) {
        // The expected path is always the collision-0 proposal.
        return getFilePath(b, 0);
    }

    /**
     * Callers pass 0 first. Higher numbers yield alternative names for when earlier ones are
     * taken.
     */
    String getFilePath(Book b, int collisionNumber);

    String getSplitDirectory(Book b, int collisionNumber);

    // Return error if not valid. Return "" if valid.
    default String verify() {
        return "";
    }
}
