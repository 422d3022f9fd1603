/*
 * Provides the raw PCM bytes of a bundled demo track through a single enum instance. getPCM reuses
 * a cached demo.pcm temp file. When that file is missing, it copies the bundled mp3 to a temp
 * file, runs FFMPEG to decode it into headerless audio, and then deletes the mp3. Failures are
 * logged rather than thrown, and getPCM returns null when the file cannot be read.
 */
package org.jallavex.player;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.convert.FFMPEG;
import org.jallavex.util.EventTimer;

public enum DemoFile {
    instance;

    private static final Log log = LogFactory.getLog(DemoFile.class);

    public byte[] getPCM() {

        File pcmFile = Directories.getTempFile("demo.pcm", Duration.ofDays(1));
        // Marked for deletion at JVM exit, so the decoded file is reused only within one run.
        pcmFile.deleteOnExit();

        if (!pcmFile.exists())
            this.createPCMFile(pcmFile);

        byte[] data = null;
        try {
            data = FileUtils.readFileToByteArray(pcmFile);
        } catch (IOException e) {
            log.error("Failed to read PCM file", e);
        }

        return data;
    }

    // Copies the bundled demo resource to a temp file
    private File getMP3File() {
        File mp3File = Directories.getTempFile("demo.mp3", Duration.ofDays(1));

        String resourceName = "player/demo.mp3";
        // A relative name, so Class.getResourceAsStream resolves it under the package of Audible.
        try (InputStream is = Audible.class.getResourceAsStream(resourceName)) {
            if (is == null) {
                log.error("Failed to find resource:" + resourceName);
                return null;
            }
            Files.copy(
                    is,
                    mp3File.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            log.error("error:" + resourceName, e);
        }
        // Also returned after a copy that failed with a logged exception.
        return mp3File;
    }


    // Converts the demo mp3 to raw 16-bit stereo 44.1kHz PCM
    private File createPCMFile(File pcmFile) {
        EventTimer evt = new EventTimer();
        File mp3File = getMP3File();

        ArrayList<String> args = new ArrayList<>();
        args.add(FFMPEG.getExecutable());
        args.add("-i");
        args.add(mp3File.getAbsolutePath());
        // No container header is written, so one second of audio takes 44100 × 2 channels × 2
        // bytes = 176400 bytes.
        args.add("-f");
        args.add("s16le");
        args.add("-acodec");
        args.add("pcm_s16le");
        args.add("-ar");
        args.add("44100");
        args.add("-ac");
        args.add("2");
        args.add("-sample_fmt");
        args.add("s16");
        args.add(pcmFile.getAbsolutePath());
        try {
            FFMPEG.run(args);
            assert (pcmFile.exists());
            log.info(evt.report("Created PCM file"));
            return pcmFile;
        } catch (Throwable th) {
            log.error("Failed to create PCM file", th);
        } finally {
            // The temporary mp3 is removed whether or not the decode succeeded.
            mp3File.delete();
        }
        return null;
    }

}
