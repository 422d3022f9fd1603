/*
 * Immutable display text with a highlighted span given as character offsets from start to end;
 * equality compares text and span, and the one-argument constructor gives an empty span.
 */
package org.jallavex.player;

public class TextChunk {
    public final String text;
    public final int start;
    public final int end;

    public TextChunk(String text, int start, int end) {
        this.text = text;
        this.start = start;
        this.end = end;
    }

    public TextChunk(String text) {
        this.text = text;
        start = 0;
        end = 0;
    }

    /**
     * Inclusive at both ends: span 3..7 contains 3 and 7.
     */
    public boolean contains(long position) {
        return position >= start && position <= end;
    }

    public int duration() {
        return end - start;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TextChunk c) {
            return (c.start == start && c.end == end && c.text.equals(text));
        }
        return false;
    }
}
