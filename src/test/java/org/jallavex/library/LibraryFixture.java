package org.jallavex.library;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.queues.AudibleQueues;
import org.jallavex.util.SimpleProcess;
import org.junit.jupiter.api.Assumptions;

/**
 * A library opened the way LibraryManager opens one, in a test folder that is also the program's
 * settings and library base (as on a first run), and short audio files made with ffmpeg.
 */
public class LibraryFixture {

    /** Sets the program's folders to dir (once per JVM) and opens the library there as Audible.instance. */
    public static Audible open(File dir) throws Exception {
        Directories.ignoreEnvBase = true;
        dir.mkdirs();
        try {
            Directories.assertInitialized();
            // Set up by an earlier test of this JVM: pointed at this test's folder instead.
            Directories.setPath(Directories.META, dir.getAbsolutePath());
            Directories.reinit(dir);
        } catch (IllegalStateException notYet) {
            Directories.init(dir);
        }
        if (AudibleGUI.instance == null) {
            Prefs prefs = Directories.loadPrefs();
            prefs.format = "M4B"; // as Application sets it on a first run
            new AudibleGUI(prefs);
        }
        return reopen();
    }

    /** Opens the library at the base folder again from its books.json. */
    public static Audible reopen() throws Exception {
        LibraryRecord r = new LibraryRecord();
        r.setLibrary_path(Directories.BASE.getDir().getAbsolutePath());
        Audible a = new Audible(AudibleQueues.instance, r);
        Audible.instance = a;
        a.load(new NullProgressTask());
        return a;
    }

    /** Waits for the file cache refreshes that an import starts in the background. */
    public static void settle() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("FileCacheUpdate")) t.join(10_000);
    }

    /**
     * An mp3 of secs seconds of tone with the tags title, album and artist (null: left out), and
     * with cover a 300x450 picture attached.
     */
    public static File mp3(File f, int secs, String title, String album, String artist, boolean cover) throws Exception {
        f.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + secs));
        if (cover) cmd.addAll(List.of("-f", "lavfi", "-i", "color=c=red:s=300x450:d=1", "-frames:v", "1", "-map", "0:a", "-map", "1:v",
                "-c:v", "mjpeg", "-disposition:v", "attached_pic", "-id3v2_version", "3"));
        cmd.addAll(List.of("-c:a", "libmp3lame", "-b:a", "32k"));
        String[][] tags = {{"title", title}, {"album", album}, {"artist", artist}};
        for (String[] t : tags) if (t[1] != null) cmd.addAll(List.of("-metadata", t[0] + "=" + t[1]));
        cmd.add(f.getAbsolutePath());
        SimpleProcess.Results r;
        try {
            r = SimpleProcess.run(cmd);
        } catch (java.io.IOException noFfmpeg) {
            Assumptions.abort("needs ffmpeg");
            return null;
        }
        if (r.result != 0 || !f.isFile()) throw new IllegalStateException("ffmpeg failed: " + r.getErrorString());
        return f;
    }
}
