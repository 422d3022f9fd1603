/*
 * Contract for one editor tab: populate fills its controls, fetch writes the edits into a book,
 * autoFill loads product data, and optional hooks report changes and commands.
 */
package org.jallavex.desktop.swt.manager.editor;

import org.jallavex.books.Book;

public interface ITagView {
    int TARGET_WIDTH = 800;
    int SUMMARY_HEIGHT = 600;
    int CHAPTER_HEIGHT = 550;

    void populate();
    default String isChanged() {
        return "";
    }

    default void activate() {
    }

    void fetch(Book updatedBook);

    void autoFill(Book book);

    default void play() {
    }

    default boolean enabled(GetInfoCmd cmd) {
        return false;
    }

    default void refreshButtons() {
    }
}
