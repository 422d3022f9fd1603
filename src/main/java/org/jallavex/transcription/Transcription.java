/*
 * Wraps an ordered, unmodifiable list of sentences whose span runs from the first sentence's start
 * to the last one's end, and offers word counts and time-based lookups of sentences and words.
 */
package org.jallavex.transcription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Simple wrapper class for list of sentences */
public class Transcription extends Part {
    public final List<Sentence> sentences;

    public Transcription(List<Sentence> sentences) {
        // The first and last sentences set the span, so an empty list throws
        // IndexOutOfBoundsException here.
        super(sentences.get(0).from, sentences.get(sentences.size() - 1).to);
        this.sentences = Collections.unmodifiableList(sentences);
    }

    public long wordcount() {
        long wc = 0;
        for (Sentence s : sentences) {
            wc += s.words.size();
        }
        return wc;
    }

    public Sentence find(long ms) {
        return (Sentence) Part.find(ms, sentences);
    }

    // loads potentially very large list.
    List<Word> getWords() {
        ArrayList<Word> words = new ArrayList<>();
        for (Sentence s : sentences) {
            words.addAll(s.words);
        }
        return words;
    }

    public List<Word> getWords(long from, long to) {
        ArrayList<Word> words = new ArrayList<>();
        // Scanning starts at the sentence that Part.indexOf returns for from, and stops at the
        // first sentence that starts after to. Only words lying wholly inside from..to are kept,
        // so a word at 900-1100 is dropped for the range 1000-5000.
        int index = Part.indexOf(from, sentences);
        if (index == -1) return words;
        for (int x = 0; index + x < sentences.size(); x++) {
            Sentence s = sentences.get(index + x);
            if (s.from > to) break;
            for (Word w : s.words) {
                if (w.from >= from && w.to <= to) {
                    words.add(w);
                }
            }
        }
        return words;
    }
}
