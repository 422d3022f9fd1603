/*
 * Keeps a word-wrapped window of transcript text: accept appends words and breaks the line when a
 * word would push the line past cols, newLine drops the oldest row once there are more than rows
 * breaks, and getText joins the words and locates the highlighted word.
 */
package org.jallavex.player;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.jallavex.transcription.Sentence;
import org.jallavex.transcription.Word;

/*
Convert a chunk of transcription data to text.
*/
public class TextChunker implements Consumer<Sentence> {
    /**
     * One shared newline Word, so line breaks are found by identity.
     */
    static final Word newline = new Word("\n");
    final int rows;
    final int cols;

    ArrayList<Word> text = new ArrayList<>();
    int lineLength = 0;
    int index;
    int rowCount = 0;

    TextChunker(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
    }

    /**
     * Matches by reference, not equals.
     */
    int indexOf(Word w) {
        for (int i = 0; i < text.size(); i++)
            if (text.get(i) == w) return i;
        return -1;
    }

    void newLine() {
        text.add(newline);
        lineLength = 0;
        rowCount++;

        if (rowCount > rows) {

            // The first newline ends the oldest row; removing ch+1 items from the front drops that
            // row and its break. Example: [a, b, newline, c] gives ch 2 and removes three items.
            int ch = indexOf(newline);
            assert (ch != -1);
            // remove the oldest row, including its line break

            for (; ch >= 0; ch--)
                text.remove(0);
            rowCount--;
        }

    }

    public TextChunk getText(Word highlight) {
        int start = 0;
        int end = 0;

        StringBuilder sb = new StringBuilder();
        for (Word w : text) {
            sb.append(w.word);
            if (w == highlight) {
                // start skips the word's leading spaces: word " the" ending at length 20 gives
                // start 17, end 20.
                start = sb.length()-w.word.trim().length();
                end = sb.length();
            }

        }
        return new TextChunk(sb.toString(), start, end);
    }

    @Override
    //todo: pass through WordFilter
    public void accept(Sentence sentence) {

        for (Word w : sentence.words) {
            // A word longer than cols still goes whole onto a new line.
            if (lineLength + w.word.length() > cols) {
                newLine();
            }
            text.add(w);
            lineLength += w.word.length();
        }
    }

    public void clear() {
        lineLength = 0;
        rowCount = 0;
        text.clear();
    }
}
