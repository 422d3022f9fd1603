/*
 * Checks three steps of chapter-wise transcription with no whisper run. ChapterPlan turns chapter
 * metadata into time spans and TranscribeJob builds the whisper command line. TranscriptMerge
 * joins per-chapter output files into one, shifting every time by its chapter's start offset.
 * buildCommand's list is only inspected, never started, and the merge inputs are written by hand
 * into a temp folder.
 */
package org.jallavex.transcribe;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jallavex.books.Chapter;
import org.jallavex.desktop.swt.prefs.TranscribePrefs;
import org.jallavex.subtitle.Format;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Chapter plans, the whisper command line, and merging chapter transcripts at their offsets. */
class TranscribeRulesTest {

    @Test
    void chapterPlans() throws Exception {
        // Sorted by start; the last chapter ends at the file's end; an empty chapter is skipped.
        List<ChapterPlan.Span> spans = ChapterPlan.plan(List.of(new Chapter("B", 60000, 50000),
                new Chapter("A", 0, 60000), new Chapter("empty", 60000, 0)), 95000);
        assertEquals(2, spans.size(), spans.toString());
        assertEquals(0, spans.get(0).startMs);
        assertEquals(60000, spans.get(0).durationMs);
        assertEquals(60000, spans.get(1).startMs);
        assertEquals(35000, spans.get(1).durationMs);
        assertEquals(95000, ChapterPlan.totalMs(spans));

        // One chapter or none: one span over the whole file.
        List<ChapterPlan.Span> one = ChapterPlan.plan(List.of(new Chapter("A", 5000, 1000)), 95000);
        assertEquals(1, one.size());
        assertEquals(0, one.get(0).startMs);
        assertEquals(95000, one.get(0).durationMs);

        ChapterPlan.validate(one);
        // With no chapters the single span covers the whole length, MAX_CHAPTER_MS + 1, one over
        // the limit, so validate throws.
        assertThrows(Exception.class, () -> ChapterPlan.validate(ChapterPlan.plan(List.of(), ChapterPlan.MAX_CHAPTER_MS + 1)));
    }

    @Test
    void commandWritesOneJsonAndReadsStdin() throws Exception {
        // buildCommand reads its program path from this property, which is why the first argument
        // is checked against it.
        System.setProperty("OA_WHISPER_CLI", "/opt/whisper-cli");
        TranscribePrefs p = new TranscribePrefs();
        p.wordTimings = true;
        p.gpu = false;
        TranscribeJob job = new TranscribeJob(new TranscribeRequest(null, List.of(new File("a.m4b")), List.of(Format.srt, Format.j, Format.jf)), p);
        List<String> cmd = job.buildCommand(new File("ggml-base.en.bin"), 3, new File("/tmp/out"), false);
        assertEquals("/opt/whisper-cli", cmd.get(0));
        // Both JSON formats (j and jf) are requested, yet only one -oj flag may appear, -ojf, so
        // whisper writes a single JSON file.
        assertEquals(1, cmd.stream().filter(a -> a.startsWith("-oj")).count(), cmd.toString());
        // gpu is off above, and the list must hold -ng.
        assertTrue(cmd.contains("-ojf") && cmd.contains("-osrt") && cmd.contains("-ng"), cmd.toString());
        // The command ends with the output prefix and "-f -", so the audio is fed on standard
        // input rather than named as a file.
        assertEquals(List.of("-of", "/tmp/out", "-f", "-"), cmd.subList(cmd.size() - 4, cmd.size()));
    }

    @Test
    void mergeShiftsChapterTimesByTheirOffsets() throws Exception {
        File dir = Files.createTempDirectory("merge").toFile();
        // Each chapter's outputs share a prefix; a format's file is the prefix plus its extension,
        // as write() and read() build it.
        File ch0 = new File(dir, "t.ch0000"), ch1 = new File(dir, "t.ch0001");
        for (File ch : List.of(ch0, ch1)) {
            write(ch, ".srt", "1\n00:00:01,500 --> 00:00:02,000\n hello\n\n");
            write(ch, ".txt", " hello\n");
            write(ch, ".json", "{\"model\":{\"type\":\"base\"},\"transcription\":[{\"timestamps\":{\"from\":\"00:00:01,500\",\"to\":\"00:00:02,000\"},"
                    + "\"offsets\":{\"from\":1500,\"to\":2000},\"text\":\" hello\",\"tokens\":[{\"text\":\" hello\",\"offsets\":{\"from\":1500,\"to\":2000}}]}]}");
        }
        File merged = new File(dir, "t");
        // The second chapter starts at 3,600,000 ms, one hour in; mergeAll returns the extensions
        // it merged, in the order asserted.
        assertEquals(List.of(".json", ".srt", ".txt"), TranscriptMerge.mergeAll(List.of(ch0, ch1), List.of(0L, 3_600_000L), merged));

        // SRT cues are renumbered across chapters, and 1.5 s plus one hour gives 01:00:01,500.
        assertEquals("1\n00:00:01,500 --> 00:00:02,000\n hello\n\n2\n01:00:01,500 --> 01:00:02,000\n hello\n\n", read(merged, ".srt"));
        // Plain text chapters are joined with one blank line between them.
        assertEquals(" hello\n\n hello\n", read(merged, ".txt"));
        // All whitespace is stripped first, so JSON layout and the leading space of " hello" don't
        // affect the matches below.
        String json = read(merged, ".json").replaceAll("\\s", "");
        // Numeric offsets shift as well, 1500 + 3,600,000 = 3,601,500, in both the segment and its
        // tokens.
        assertTrue(json.contains("\"offsets\":{\"from\":3601500,\"to\":3602000},\"text\":\"hello\""), json);
        assertTrue(json.contains("{\"text\":\"hello\",\"offsets\":{\"from\":3601500,\"to\":3602000}}"), json);
        assertTrue(json.contains("\"from\":\"01:00:01,500\""), json);
        // The first chapter's model header stays at the top of the merged JSON.
        assertTrue(json.startsWith("{\"model\":{\"type\":\"base\"}"), json);

        // A chapter that lacks one of the first chapter's formats fails the merge.
        new File(ch1.getPath() + ".txt").delete();
        // The first chapter sets the expected formats, and ch1 now lacks .txt.
        assertThrows(IOException.class, () -> TranscriptMerge.mergeAll(List.of(ch0, ch1), List.of(0L, 1000L), merged));
    }

    /**
     * Appends the extension to the prefix's path, so "t.ch0000" with ".srt" names "t.ch0000.srt";
     * read() does the same.
     */
    static void write(File prefix, String ext, String text) throws IOException {
        FileUtils.writeStringToFile(new File(prefix.getPath() + ext), text, StandardCharsets.UTF_8);
    }

    static String read(File prefix, String ext) throws IOException {
        return FileUtils.readFileToString(new File(prefix.getPath() + ext), StandardCharsets.UTF_8);
    }
}
