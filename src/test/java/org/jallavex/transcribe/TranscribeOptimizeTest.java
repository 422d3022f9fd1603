/*
 * Runs the speed sweep from start to end on a real spoken clip. The test sets the whisper program
 * property and the model folder, synthesizes one sentence into an AAC file, and calls
 * TranscribeOptimize.optimize with a tiny sweep. It then checks the suggestion, the report text
 * and the temp folder, and finally runs optimize against a folder with no model. The system
 * property and Directories are process-wide, so they stay set after the test.
 */
package org.jallavex.transcribe;

import java.io.File;
import java.nio.file.Files;

import org.jallavex.Directories;
import org.jallavex.desktop.swt.prefs.TranscribePrefs;
import org.jallavex.progress.NullProgressTask;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Optimize for Speed: the sweep over chapters at once, run with the whisper-cli stand-in. */
class TranscribeOptimizeTest {

    @Test
    void sweepSuggestsChaptersAtOnce() throws Exception {
        File dir = Files.createTempDirectory("optimize").toFile();
        // Directories.init roots the app's folders in the temp dir, which puts the tmp folder
        // checked near the end under it.
        Directories.init(dir, false);
        System.setProperty("OA_WHISPER_CLI", new File("stubs/whisper/whisper-cli").getAbsolutePath());
        TranscribePrefs p = new TranscribePrefs();
        p.modelDir = new File("stubs/whisper/models").getAbsolutePath();

        File audio = new File(dir, "speech.m4a");
        // Needs bash, espeak-ng and ffmpeg on the PATH; the speech goes to stdout and ffmpeg
        // encodes it to AAC straight from the pipe ("-i -").
        Process proc = new ProcessBuilder("bash", "-c", "espeak-ng -v en-us+klatt2 -s 140 --stdout 'This is a test of the system.'"
                + " | ffmpeg -v error -y -i - -c:a aac '" + audio + "'").inheritIO().start();
        assertEquals(0, proc.waitFor());

        TranscribeOptimize.Options o = new TranscribeOptimize.Options();
        // With max 2 the suggestion can only be 1 or 2, which is what the assertion below accepts.
        o.max = 2;
        o.rounds = 1;
        o.clipSeconds = 2;
        TranscribeOptimize.Result r = TranscribeOptimize.optimize(audio, p, new NullProgressTask(), o);
        // An empty error string means success; r.toString() serves as the failure message.
        assertEquals("", r.error, r.toString());
        assertTrue(r.suggested == 1 || r.suggested == 2, r.toString());
        assertTrue(r.report.contains("Suggested \"Chapters transcribed at once\": " + r.suggested), r.report);
        assertEquals(0, new File(dir, "tmp").listFiles(f -> f.getName().startsWith("transcribe_optimize")).length, "no timing outputs are left");

        // Without a model there is nothing to time.
        p.modelDir = dir.getAbsolutePath();
        // The temp dir holds no model file, so optimize stops with an error before timing
        // anything.
        assertTrue(TranscribeOptimize.optimize(audio, p, new NullProgressTask(), o).error.startsWith("No speech model"));
    }
}
