/*
 * Builds a fresh Book on each call and fills it through setAsin and set with fixed values for
 * author, title, release date, average rating and genre.
 */
package org.jallavex.books;

public class SampleBook {

    public static Book getSampleBook() {
        Book b = null;

        if (b == null) {
            b = new Book();
            b.setAsin("B000000000");
            b.set(BookElement.author, "John Smith, Frank Jones");
            b.set(BookElement.title, "The Great Book");
            b.set(BookElement.release_date, "2020-01-01");
            b.set(BookElement.rating_average, "3.141592");
            b.set(BookElement.genre, "Science Fiction");
        }

        return b;


    }


}
