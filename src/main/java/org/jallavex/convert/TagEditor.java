/*
 * Holds the fixed list of book elements that can be edited, built once when the enum singleton is
 * created.
 */
package org.jallavex.convert;

import java.util.ArrayList;
import java.util.List;

import org.jallavex.books.BookElement;

/**
 * Lists the book elements whose tags may be edited.
 */
public enum TagEditor {
	instance;

	/**
	 * getEditableElements returns this list object itself, so a change made through it is seen by
	 * every caller.
	 */
	private final List<BookElement> editableElements;

	/**
	 * Adds 23 elements, and the ArrayList keeps the order in which they are added here.
	 */
	TagEditor() {
		editableElements = new ArrayList<>();
		editableElements.add(BookElement.title);
		editableElements.add(BookElement.title_short);
		editableElements.add(BookElement.info_link);
		editableElements.add(BookElement.author);
		editableElements.add(BookElement.author_link);
		editableElements.add(BookElement.narrated_by);
		editableElements.add(BookElement.product_id);
		editableElements.add(BookElement.asin);
		editableElements.add(BookElement.release_date);
		editableElements.add(BookElement.purchase_date);
		editableElements.add(BookElement.publisher);
		editableElements.add(BookElement.genre);
		editableElements.add(BookElement.copyright);
		editableElements.add(BookElement.series_name);
		editableElements.add(BookElement.series_link);
		editableElements.add(BookElement.series_sequence);
		editableElements.add(BookElement.language);
		editableElements.add(BookElement.abridged);
		editableElements.add(BookElement.podcast);
		editableElements.add(BookElement.rating_average);
		editableElements.add(BookElement.rating_count);
		editableElements.add(BookElement.read_status);
		editableElements.add(BookElement.locked);
	}

	public List<BookElement> getEditableElements() {
		return editableElements;
	}

}
