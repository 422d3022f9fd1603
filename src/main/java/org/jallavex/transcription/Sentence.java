/*
 * Represents a timed sentence that holds an unmodifiable list of timed words, and finds which word
 * covers a given millisecond. getWord first asks Part.find and can fall back to the next word that
 * starts at or after the time. When debugging is switched on through setDebug, getWord records
 * each lookup in a debug list and flags any lookup whose word index goes backwards. inspect builds
 * a multi-line text dump of the sentence and its words relative to an optional time. Equality and
 * hashing depend on the text alone.
 */
package org.jallavex.transcription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** a sentence contains multiple words */
public class Sentence extends Part {
    private static final Log log = LogFactory.getLog(Sentence.class);
    public final String text;
    public final List<Word> words;
    public ArrayList<Token> tokens;
    List<String> debugLog;
    /**
     * Index of the word returned by the previous debug-enabled lookup; -1 means there was none
     * yet, so the first lookup is never flagged.
     */
    int prev = -1;

    public Sentence(long offset, long length, String text, List<Word> words) {
        super(offset, length);
        this.text = text;
        this.words = Collections.unmodifiableList(words);
    }

    public String toString() {
        return "Sentence " + super.toString() + " " + text;
    }

    // Find the word at ms within the sentence, or optionally the next word after ms.
    public Word getWord(long ms, boolean closest) {
        Word w = (Word) Part.find(ms, words);

        // The fallback scans in list order and picks the first word whose start is at or after ms,
        // so a time in a gap between words maps to the following word; a time past the last word
        // still gives null.
        if (w == null && closest) {
            for (Word word : words) {
                if (word.from >= ms) {
                    w = word;
                    break;
                }
            }
        }

        if (debugLog != null) {
            boolean err = false;

            long offset = ms - from;
            // These asserts run only in debug mode and only when the JVM has assertions enabled;
            // they expect ms to lie between the sentence start and start plus duration.
            assert (offset >= 0);
            assert (offset <= duration());

            String d = "Sentence: " + text + " ms=" + ms + " word=" + w;

            if (w != null) {
                int index = words.indexOf(w);

                // An index lower than the previous lookup's means positions were queried out of
                // order, e.g. index 2 after index 5.
                if (prev != -1 && index < prev) {
                    d += " ERROR: index=" + index + " prev=" + prev;
                    err = true;
                }
                prev = index;

                // Negative when ms already lies inside the word, e.g. a word starting at 1200 with
                // ms 1500 gives -300.
                long sentenceOffset = w.from - ms;
                d += " " + w.word + " " + w.start + "-" + w.end + " index=" + words.indexOf(w) + " sentOffset=" + sentenceOffset;

            }

            // Locks on the list itself so that concurrent lookups can add entries one at a time.
            synchronized (debugLog) {
                debugLog.add(d);
                if (err) {
                    log.info("error with " + d);
                }
            }
        }

        return w;
    }

    @SuppressWarnings("unused")
    public String inspect(long ms) {
        String debug = this + " word_count=" + words.size() + " duration=" + duration() + "\n";

        // Passing -1 skips every time-specific detail and lists only the words.
        if (ms != -1) {
            debug += "ms=" + ms + " contains=" + contains(ms) + " ms_offset=" + (ms - from) + "\n";
            if (ms < from) debug += "ms is before sentence\n";
            if (ms > to) debug += "ms is after sentence\n";
        }

        for (Word word : words) {
            debug += word;

            if (ms != -1)
                debug += " ms=" + ms + " contains=" + word.contains(ms) + " to_offset=" + (ms - word.from);

            debug += "\n";
        }

        return debug;
    }

    public void setDebug(boolean b) {
        // Enabling keeps an existing log; disabling discards everything collected so far.
        if (b) {
            if (debugLog == null) {
                debugLog = new ArrayList<>();
            }
        } else {
            debugLog = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two sentences with the same text are equal whatever their timing or words, which matches
        // hashCode, since it also uses only the text.
        if (o instanceof Sentence) {
            Sentence s = (Sentence) o;
            return s.text.equals(text);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return text == null ? 0 : text.hashCode();
    }
}
