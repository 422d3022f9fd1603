/*
 * Splits a transcription into time windows and lays out each window's words as wrapped text,
 * keeping the Word behind every character in a parallel list. newChunk loads the words from a
 * start time to seconds × 1000 later and calls format. format fills text and textWords and may set
 * nextChunk, the point where the display moves on. setPosition decides when a new window is
 * needed, and getChunk calls it, then returns a TextChunk that marks the current word's characters
 * within text.
 */
package org.jallavex.player;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.transcription.Part;
import org.jallavex.transcription.Transcription;
import org.jallavex.transcription.Word;

public class Chunker {
    private static final Log log = LogFactory.getLog(Chunker.class);

    final Transcription transcription;
    final int seconds;
    List<Word> cur;
    long start, end;
    int maxCols = 80;
    int newChunkLine = 3;
    int maxLines = 4;
    /**
     * Start time of the word that opens the third line (newChunkLine) minus 1; 0 means no jump is
     * pending.
     */
    long nextChunk = 0;
    String text = "";
    /**
     * One entry per character of text, holding the Word it came from, and null for each space and
     * newline, so both have the same length.
     */
    List<Word> textWords = new ArrayList<>();
    TextChunk lastChunk;

    public Chunker(Transcription t, int seconds) {
        this.transcription = t;
        this.seconds = seconds;
    }

    public void seek(long p) {
        newChunk(p);
        // Drops the jump point that format may have set, so after a seek the window changes only
        // when the position leaves start..end.
        nextChunk = 0;
    }

    public void newChunk(long p) {
        nextChunk = 0;
        start = p;
        end = p + seconds * 1000L;

        cur = transcription.getWords(p, end);
        format();
    }

    public String format() {
        // wrap text to max column width.

        text = "";
        textWords.clear();

        int lineLength = 0;
        int lines = 0;
        Word prev = null;
        for (Word w : cur) {
            String word = w.word;
            lineLength += word.length();

            // Line lengths count word characters only, not the spaces between words.
            boolean nl = lineLength > maxCols;

            // (int)(80 * .75) is 60, so beyond 60 columns a line also breaks after a word that
            // ends in a period.
            if (lineLength > (int) (maxCols*.75)) {
                if (prev != null && prev.word.endsWith(".")) {
                    nl = true;
                }
            }

            if (nl) {
                text += "\n";
                textWords.add(null);
                lineLength = word.length();
                lines++;

                if (lines == newChunkLine) {
                    nextChunk = w.from - 1;
                }
                // When more than maxLines breaks are needed, layout stops with the newline already
                // added and the current word left out.
                if (lines > maxLines) {
                    break;
                }
            }

            boolean d = false;// for debugging
            String debug = "";
            if (prev != null) {
                int delta = (int) (w.from - prev.to);
                if (delta < -500) {
                    debug += " p:" + (prev.to - w.from);
                }
            }
            if (w.duration() < 50) {
                debug += " d:" + w.duration();
            }

            // The debug suffix maps to the same Word, which keeps the length check below true.
            word += debug;

            text += word + " ";
            for (int i = 0; i < word.length(); i++) {
                textWords.add(w);
            }
            textWords.add(null);
            // end grows to the last laid-out word's end time, so setPosition treats the window as
            // ending there.
            end = w.to;
            prev = w;
        }

        if (text.length() != textWords.size()) {
            log.error( "text.length()!=textWords.size() " + text.length() + " " + textWords.size());
            assert (false);
        }

        return text;
    }


    public void setPosition(long p) {
        boolean needChunk = false;

        // Once playback passes the jump point, the next window starts at the beginning of the
        // third line.
        if (nextChunk != 0 && p > nextChunk) {
            newChunk(nextChunk);
            return;
        }

        // end is 0 before any window has been loaded.
        if (end == 0 || p < start || p > end) {
            needChunk = true;
        }

        if (needChunk)
            newChunk(p);
    }

    public TextChunk getChunk(long p) {
        if (lastChunk != null && lastChunk.contains(p)) {
            return lastChunk;
        }

        setPosition(p);

        Word curWord = (Word) Part.find(p, cur);
        if (curWord != null) {


            int start = 0;
            int end = 0;
            for (int i = 0; i < textWords.size(); i++) {
                Word w = textWords.get(i);
                // Compared by identity to find the word's first character; end covers the word
                // itself but not any debug suffix.
                if (w == curWord) {
                    start = i;
                    end = i + w.word.length();
                    break;
                }
            }
            return new TextChunk(this.text, start, end);
        }

        return new TextChunk(this.text);
    }


}
