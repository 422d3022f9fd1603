package org.jallavex.subtitle;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.jallavex.Directories;
import org.jallavex.books.Book;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.transcription.ParseFullJSON;
import org.jallavex.transcription.Transcription;
import org.jallavex.transcription.Word;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The older subtitle job: whisper's "main" (the stand-in) beside its models folder, in the folder that OA_WHISPER_DIR names, writes the full JSON beside the audio. */
class SubtitleJobTest {

    @Test
    void writesWordTimedJsonBesideTheAudio() throws Exception {
        File dir = Files.createTempDirectory("subtitle").toFile();
        Directories.init(dir, false);
        File bin = new File(dir, "whisper");
        new File(bin, "models").mkdirs();
        Files.createSymbolicLink(new File(bin, "main").toPath(), new File("stubs/whisper/whisper-cli").getAbsoluteFile().toPath());
        Files.copy(new File("stubs/whisper/models/ggml-base.en.bin").toPath(), new File(bin, "models/ggml-base.en.bin").toPath());
        System.setProperty("OA_WHISPER_DIR", bin.getPath());

        File audio = new File(dir, "speech.m4a");
        Process p = new ProcessBuilder("bash", "-c", "espeak-ng -v en-us+klatt2 -s 140 --stdout 'The old man walked to the river every morning.'"
                + " | ffmpeg -v error -y -i - -c:a aac '" + audio + "'").inheritIO().start();
        assertEquals(0, p.waitFor());
        Book b = new Book();
        b.setDurationSeconds(4);

        SubtitleJob job = new SubtitleJob(new SubtitleRequest(b, audio, null));
        job.setProgress(new NullProgressTask());
        job.processJob();

        File json = new File(audio.getPath() + Format.jf.getExtension());
        Transcription t = ParseFullJSON.parse(json);
        List<Word> words = t.sentences.stream().flatMap(s -> s.words.stream()).toList();
        Word river = words.stream().filter(w -> w.word.equals("river")).findFirst().orElseThrow(() -> new AssertionError(words));
        assertTrue(river.from > 1000 && river.to < 3500, river.toString());
        assertFalse(new File(Directories.getTmpDir(), "speech.m4a.wav").exists(), "the extracted wav is removed");
    }
}
