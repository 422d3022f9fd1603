package org.jallavex.player;

import java.util.ArrayList;
import java.util.List;

import org.jallavex.transcription.Sentence;
import org.jallavex.transcription.Transcription;
import org.jallavex.transcription.Word;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Cutting a word-timed transcript into the chunks of text shown while a book plays. */
class TextChunkingTest {

    /** Sentences of ten 12-letter words, each word 500 ms. */
    static Transcription transcript(int sentences) {
        List<Sentence> out = new ArrayList<>();
        long t = 0;
        for (int s = 0; s < sentences; s++) {
            List<Word> words = new ArrayList<>();
            long from = t;
            for (int w = 0; w < 10; w++, t += 500) words.add(new Word(t, t + 500, String.format("w%02d%02dxxxxxxx" + (w == 9 ? "." : ""), s, w)));
            out.add(new Sentence(from, t, "", words));
        }
        return new Transcription(out);
    }

    @Test
    void chunkWrapsLinesAndHighlightsTheWordPlaying() {
        Chunker c = new Chunker(transcript(6), 30);
        c.getChunk(0); // playing from the start
        TextChunk chunk = c.getChunk(1600); // the fourth word of the first sentence
        assertEquals("w0003xxxxxxx", chunk.text.substring(chunk.start, chunk.end));
        String[] lines = chunk.text.split("\n");
        assertTrue(lines.length > 1 && lines.length <= 5, chunk.text);
        for (String l : lines) assertTrue(l.trim().length() <= 80 + 13, l);
        assertTrue(lines[0].startsWith("w0000"));

        // Playing on into the fourth line starts the next chunk at the word opening it.
        long next = c.nextChunk;
        assertTrue(next > 0);
        TextChunk later = c.getChunk(next + 2);
        assertTrue(later.text.startsWith(lines[3].substring(0, 5)), later.text);
        // A seek builds the chunk from there.
        c.seek(25_000);
        TextChunk there = c.getChunk(25_100);
        assertTrue(there.text.startsWith("w0500"), there.text);
        assertEquals(0, there.start);
    }

    @Test
    void textChunkerKeepsTheLastRows() {
        TextChunker t = new TextChunker(2, 20);
        for (Sentence s : transcript(2).sentences) t.accept(s);
        Word last = transcript(2).sentences.get(1).words.get(9);
        String text = t.getText(null).text;
        assertEquals(2, text.chars().filter(ch -> ch == '\n').count(), text); // two complete rows before the current one
        assertTrue(text.endsWith("w0109xxxxxxx."), text);
        assertEquals(new TextChunk(text, 0, 0), t.getText(last)); // a word of another transcript is not highlighted
    }
}
