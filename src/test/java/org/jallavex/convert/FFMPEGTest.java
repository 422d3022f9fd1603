package org.jallavex.convert;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.jallavex.Directories;
import org.jallavex.util.Platform;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** --ffmpeg runs ffmpeg from the program's bin folder when it has one, else from the PATH. */
class FFMPEGTest {
    @TempDir
    File dir;

    /** Runs the program with --ffmpeg in a working folder; its exit code, then its output. */
    static String[] ffmpegFlag(File workDir) throws Exception {
        String java = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
        Process p = new ProcessBuilder(List.of(java, "-cp", System.getProperty("java.class.path"),
                "org.jallavex.desktop.Application", "--ffmpeg")).directory(workDir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[]{"" + p.waitFor(), out};
    }

    @Test
    void ffmpegFlagReportsTheFFmpegItFinds() throws Exception {
        String[] r = ffmpegFlag(dir);
        assertEquals("0", r[0], r[1]);
        assertTrue(r[1].contains("FFMPEG: ffmpeg version") && r[1].contains("All tests passed!"), r[1]);

        // A copy in bin/<platform> wins over the PATH; one that fails makes the check fail.
        File bin = Directories.getBinDir(new File(dir, "bin"), Platform.getPlatform());
        assertTrue(bin.mkdirs());
        File ffmpeg = new File(bin, "ffmpeg");
        Files.writeString(ffmpeg.toPath(), "#!/bin/sh\necho 'ffmpeg version 0.1-bundled'\n");
        assertTrue(ffmpeg.setExecutable(true));
        r = ffmpegFlag(dir);
        assertEquals("0", r[0], r[1]);
        assertTrue(r[1].contains("FFMPEG: ffmpeg version 0.1-bundled"), r[1]);

        Files.writeString(ffmpeg.toPath(), "#!/bin/sh\necho broken >&2\nexit 3\n");
        r = ffmpegFlag(dir);
        assertEquals("1", r[0], r[1]);
        assertTrue(r[1].contains("ERROR: ffmpeg -version failed: broken"), r[1]);
    }
}
