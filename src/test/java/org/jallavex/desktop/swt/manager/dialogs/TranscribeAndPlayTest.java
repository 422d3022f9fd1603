package org.jallavex.desktop.swt.manager.dialogs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.manager.UiDriver;
import org.jallavex.Audible;
import org.jallavex.books.Book;
import org.jallavex.books.BookNotifier;
import org.jallavex.books.Chapter;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.ImportBooks;
import org.jallavex.desktop.swt.manager.player.MiniPlayerView;
import org.jallavex.desktop.swt.manager.player.Player;
import org.jallavex.desktop.swt.manager.player.PlayerCmd;
import org.jallavex.desktop.swt.manager.player.PlayerIcon;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.queues.AudibleQueues;
import org.jallavex.transcribe.TranscribeQueue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/**
 * From the program's start: a two-chapter book spoken by espeak-ng is imported, transcribed through
 * the Try_Transcribe command (whisper-cli stand-in, pocketsphinx), shown in the transcript window that
 * follows the player, and played on the paced sound device stand-in (pause, chapter skip, speed).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TranscribeAndPlayTest {
    static File meta;
    static Display display;
    static Book book;
    static final long CHAPTER_2 = 5500;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("OA_WHISPER_CLI", new File("stubs/whisper/whisper-cli").getAbsolutePath());
        System.setProperty("OA_WHISPER_MODELS", new File("stubs/whisper/models").getAbsolutePath());
        meta = Files.createTempDirectory("jallavex_transcribe_test").toFile();
        UiDriver.program(meta, prefs -> {
            prefs.transcribe.concurrentChapters = 2;
            prefs.transcribe.setFormats(List.of("srt", "txt"));
        }).startUp();
        display = Display.getDefault();

        File src = new File(meta, "in/Spoken Book.m4b");
        speak(src, "Chapter one. The old man walked to the river every morning.",
                "Chapter two. This is a test of the system. The weather is nice today.");
        book = ImportBooks.getInstance().importFile(src, new NullProgressTask()).get(0);
    }

    /** A book of two spoken chapters, the second starting at CHAPTER_2 ms. */
    static void speak(File dest, String one, String two) throws Exception {
        File dir = Files.createTempDirectory("spoken").toFile();
        run("espeak-ng", "-v", "en-us+klatt2", "-s", "140", "-w", dir + "/1.wav", one);
        run("espeak-ng", "-v", "en-us+klatt2", "-s", "140", "-w", dir + "/2.wav", two);
        FileUtils.writeStringToFile(new File(dir, "meta.txt"), ";FFMETADATA1\ntitle=Spoken Book\nartist=Espeak Author\ngenre=Audiobook\n"
                + "[CHAPTER]\nTIMEBASE=1/1000\nSTART=0\nEND=" + CHAPTER_2 + "\ntitle=One\n"
                + "[CHAPTER]\nTIMEBASE=1/1000\nSTART=" + CHAPTER_2 + "\nEND=12000\ntitle=Two\n", StandardCharsets.UTF_8);
        dest.getParentFile().mkdirs();
        run("ffmpeg", "-v", "error", "-y", "-i", dir + "/1.wav", "-i", dir + "/2.wav", "-i", dir + "/meta.txt",
                "-filter_complex", "[0]apad=whole_dur=" + CHAPTER_2 / 1000.0 + "[a];[a][1]concat=n=2:v=0:a=1",
                "-map_metadata", "2", "-map_chapters", "2", "-c:a", "aac", "-b:a", "64k", dest.getPath());
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), String.join(" ", cmd) + ": " + out);
    }

    static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            while (display.readAndDispatch()) {
            }
            Thread.sleep(20);
        }
    }

    static long position() {
        return Player.getInstance().getPosition(); // one file: its position is the book's
    }

    static String currentLine() {
        TranscriptWindow w = TranscriptWindow.instance;
        return w == null || w.current < 0 ? "" : w.transcript.lines.get(w.current).text();
    }

    @AfterAll
    static void stop() throws Exception {
        Player.quit();
        FileUtils.forceDeleteOnExit(meta);
    }

    @Test
    @Order(1)
    void tryTranscribeWritesTimedTranscriptBesideTheAudio() throws Exception {
        BookNotifier.getInstance().selectBook(book);
        CommandCenter.instance.execute(Command.Try_Transcribe); // no Welcome book: the selection
        waitFor(() -> TranscriptWindow.instance != null, 60000); // opened once the transcript is written
        // A book lying loose in the library folder was given a folder of its own first.
        File audio = new File(Audible.instance.getPlayableFile(book).getPath());
        assertEquals("Spoken Book", audio.getParentFile().getName());
        File srt = new File(audio.getPath() + ".srt");
        assertTrue(new File(audio.getPath() + ".txt").isFile());
        String text = FileUtils.readFileToString(srt, StandardCharsets.UTF_8);
        // Chapter two's cues are shifted by its start in the book.
        int river = text.indexOf("river"), system = text.indexOf("system");
        assertTrue(river > 0 && system > river, text);
        String cue2 = text.substring(text.lastIndexOf("-->", system) - 13, text.lastIndexOf("-->", system));
        assertTrue(cue2.compareTo("00:00:05,500") >= 0 && cue2.compareTo("00:00:07,000") < 0, text);
    }

    @Test
    @Order(2)
    void transcriptWindowFollowsThePlayer() throws Exception {
        Player.getInstance().play(book, CHAPTER_2 + 1500);
        waitFor(() -> currentLine().contains("system"), 5000);
        assertTrue(currentLine().contains("system"), currentLine());
        Player.getInstance().stop();
        waitFor(() -> !Player.getInstance().isPlaying(), 3000);
    }

    @Test
    @Order(3)
    void playPauseChapterSkipAndSpeed() throws Exception {
        Player player = Player.getInstance();
        List<Chapter> chapters = book.getChapters().flatten();
        player.play(book, chapters.get(0));
        waitFor(() -> player.isPlaying() && position() > 1000, 5000);
        player.execute(PlayerCmd.pause_audio);
        waitFor(() -> !player.isPlaying(), 2000);
        long paused = position();
        Thread.sleep(500);
        assertEquals(paused, position(), "the device holds its position while paused");
        assertTrue(paused >= 1000 && paused < 2500, "" + paused);

        player.execute(PlayerCmd.next_chapter); // a seek while paused also resumes
        waitFor(() -> player.isPlaying() && position() >= CHAPTER_2 + 1000, 5000);
        // The position time and the title show in full beside the player's buttons.
        Shell main = MiniPlayerView.instance.getShell();
        for (String text : List.of("0:0", "Spoken Book")) {
            Label l = (Label) UiDriver.find(MiniPlayerView.instance, text);
            Rectangle r = display.map(l.getParent(), main, l.getBounds());
            assertTrue(l.getSize().x >= l.computeSize(SWT.DEFAULT, SWT.DEFAULT).x && r.x + r.width <= main.getClientArea().width, text + " at " + r);
        }
        long t0 = System.currentTimeMillis(), p0 = position();
        assertTrue(p0 >= CHAPTER_2 + 1000 && p0 < CHAPTER_2 + 2500, "" + p0);

        player.setSpeed(2f);
        Thread.sleep(1500);
        long covered = position() - p0, elapsed = System.currentTimeMillis() - t0;
        assertTrue(covered > elapsed * 1.4, covered + " ms of book in " + elapsed + " ms");
        player.setVolume(0.2f);
        assertEquals(PlayerIcon.low, player.getVolumeIcon());
        player.stop();
    }

    @Test
    @Order(4)
    void withAnotherProgramALineOfTheTranscriptPlaysInIt() throws Exception {
        File played = new File(meta, "played.txt"), script = new File(meta, "player.sh");
        FileUtils.writeStringToFile(script, "#!/bin/sh\necho \"$1|$2\" > '" + played + ".part'; mv '" + played + ".part' '" + played + "'\n", StandardCharsets.UTF_8);
        assertTrue(script.setExecutable(true));
        Prefs prefs = AudibleGUI.instance.prefs;
        prefs.player_enabled = false; // Play with another program
        prefs.playFileCmd = script + " --start=%s";
        try {
            TranscriptWindow w = TranscriptWindow.instance;
            int line = 0;
            while (w.transcript.lines.get(line).from() < CHAPTER_2) line++;
            w.table.setSelection(line);
            w.table.notifyListeners(SWT.DefaultSelection, new Event());
            waitFor(played::isFile, 5000);
            File audio = new File(Audible.instance.getPlayableFile(book).getPath());
            assertEquals("--start=" + w.transcript.lines.get(line).from() / 1000 + "|" + audio, FileUtils.readFileToString(played, StandardCharsets.UTF_8).trim());
            assertFalse(Player.getInstance().isPlaying());
        } finally {
            prefs.player_enabled = true;
        }
    }

    @Test
    @Order(5)
    void cancelAllJobsEndsARunningTranscriptionAtOnceWhileTheJobsWindowShowsIt() throws Exception {
        File wav = new File(meta, "in/long.wav"), src = new File(meta, "in/Long Book.m4b");
        run("espeak-ng", "-v", "en-us", "-w", wav.getPath(), "The old man walked to the river every morning. ".repeat(30));
        run("ffmpeg", "-v", "error", "-y", "-i", wav.getPath(), "-c:a", "aac", src.getPath());
        Book longBook = ImportBooks.getInstance().importFile(src, new NullProgressTask()).get(0);
        TranscribeQueue q = AudibleQueues.instance.transcribeQueue;
        AudibleGUI.instance.transcribe(List.of(longBook));
        waitFor(() -> q.jobsInProgress() > 0, 10000);
        waitFor(() -> false, 3000); // the recognition is under way
        // The Jobs window (autoShowProgress) shows it and leaves the main window in use.
        Shell jobs = Arrays.stream(display.getShells()).filter(s -> s.getText().equals("Jobs")).findFirst().orElseThrow();
        assertEquals(0, jobs.getStyle() & SWT.APPLICATION_MODAL);
        assertNotSame(jobs, display.getActiveShell());
        CommandCenter.instance.execute(Command.Cancel_All_Jobs);
        waitFor(() -> q.itemsRemaining() == 0 && jobs.isDisposed(), 5000);
        assertEquals(0, q.itemsRemaining(), "the queue empties within seconds of the cancel");
        assertTrue(jobs.isDisposed(), "the Jobs window closes with the jobs");
    }
}
