/*
 * Tests the static helpers of TranscriptWindow without a display: SRT and WebVTT cues parsed into
 * timed lines, lines joined into paragraph text with character offsets, and a line found by text
 * offset or by play time.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import java.util.List;

import org.jallavex.desktop.swt.manager.dialogs.TranscriptWindow.Line;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Reading subtitle transcripts, building paragraphs and finding the line being played. */
class TranscriptWindowTest {

    @Test
    void readsSrtAndVttCues() {
        // Cue numbers and blank lines are dropped, text is trimmed and a cue's lines are joined
        // with a space; 00:01:02,500 becomes 62500 ms.
        List<Line> srt = TranscriptWindow.parseCues(List.of(
                "1", "00:00:00,000 --> 00:00:05,280", " Chapter 1", "",
                "2", "00:00:05,280 --> 00:01:02,500", "It was a dark", "and stormy night.", ""));
        assertEquals(List.of(new Line(0, 5280, "Chapter 1"), new Line(5280, 62500, "It was a dark and stormy night.")), srt);

        // The WEBVTT header is skipped, times without hours are read (01:00.000 is 60000 ms) and
        // the settings after the end time are ignored.
        List<Line> vtt = TranscriptWindow.parseCues(List.of(
                "WEBVTT", "", "01:00.000 --> 01:02.250 align:start", "Hello"));
        assertEquals(List.of(new Line(60000, 62250, "Hello")), vtt);
    }

    @Test
    void paragraphsAndPlayingLine() {
        List<Line> lines = List.of(new Line(0, 1000, "One."), new Line(1000, 2000, "Two."), new Line(5000, 6000, "Three."));
        int[] starts = new int[3];
        // A silence of two seconds or more starts a new paragraph.
        assertEquals("One. Two.\n\nThree.", TranscriptWindow.paragraphText(lines, starts));
        // "One. " takes 5 characters, so Two. starts at 5; "Two.\n\n" takes 6 more, so Three.
        // starts at 11.
        assertArrayEquals(new int[]{0, 5, 11}, starts);
        // Offset 7 lies between 5 and 11, inside Two.
        assertEquals(1, TranscriptWindow.lineAtOffset(starts, 7));

        // A time before any line gives -1.
        assertEquals(-1, TranscriptWindow.indexAt(lines, -1));
        assertEquals(1, TranscriptWindow.indexAt(lines, 3000)); // in the silence after line 1
        assertEquals(2, TranscriptWindow.indexAt(lines, 99000));
    }
}
