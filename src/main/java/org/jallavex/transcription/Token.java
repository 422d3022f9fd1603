/*
 * Holds a piece of text with a start and end time, and prints as the text followed by both times.
 */
package org.jallavex.transcription;

public class Token extends Part {
    public final String text;

    public Token(long offset, long length, String text) {
        super(offset, length);
        this.text = text;
    }

    public String toString() {
        return text + " " + from + " " + to;
    }
}
