/*
 * A single word with its timing; start and end are mutable ints that both constructors leave at 0.
 */
package org.jallavex.transcription;

/** A word has a time offset in a book */
public class Word extends Part {
    public final String word;
    public int start;
    public int end;

    public Word(long offset, long length, String word) {
        super(offset, length);
        this.word = word;
    }

    /**
     * No times are known here, so the length is the word's character count, e.g. "book" gives 4.
     */
    public Word(String word) {
        super(0, word.length());
        this.word = word;
    }

    @Override
    public String toString() {
        return "Word: " + super.toString() + " " + word;
    }
}
