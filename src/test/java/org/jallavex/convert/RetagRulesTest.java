package org.jallavex.convert;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jallavex.Directories;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.util.SimpleProcess;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The tag mapping that Get Info's retag rests on: book elements to ffmpeg metadata and back
 * from ffprobe, and how UpdateMetaData builds and runs the ffmpeg command.
 */
class RetagRulesTest {
    static File dir;

    @BeforeAll
    static void directories() throws Exception {
        dir = Files.createTempDirectory("jallavex_retag").toFile();
        FileUtils.forceDeleteOnExit(dir);
        // Set up once per JVM; when another test did it first, pointed at this folder.
        try {
            Directories.assertInitialized();
            Directories.setPath(Directories.META, dir.getAbsolutePath());
            Directories.reinit(dir);
        } catch (IllegalStateException notYet) {
            Directories.ignoreEnvBase = true;
            Directories.init(dir, false);
        }
    }

    static Book book() {
        Book b = new Book();
        b.setFullTitle("A=B; #1");
        b.setAuthor("Ada Tone");
        b.set(BookElement.narrated_by, "Nora Reader");
        b.set(BookElement.summary, "Line one\nline two");
        b.setChapters(new Chapters(List.of(new Chapter("One", 0, 1500), new Chapter("Two", 1500, 1500))));
        return b;
    }

    static void ffmpeg(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-y", "-v", "error"));
        cmd.addAll(List.of(args));
        assertEquals(0, SimpleProcess.run(cmd).result);
    }

    @Test
    void bookElementsBecomeTagsAndChaptersOfTheMetadataFile() {
        String m4b = new MetaTags(book(), FileType.M4B).createMetaData();
        assertTrue(m4b.startsWith(";FFMETADATA1\n"));
        // The title goes to title and album, the author to artist and album artist, the narrator
        // to composer, the summary to comment and description; the metadata format's special
        // characters are escaped.
        for (String line : List.of("title=A\\=B\\; \\#1", "album=A\\=B\\; \\#1", "artist=Ada Tone", "album_artist=Ada Tone",
                "composer=Nora Reader", "comment=Line one\\\nline two", "description=Line one\\\nline two", "media_type=2"))
            assertTrue(m4b.contains("\n" + line + "\n"), line);
        // Elements the book doesn't have are left out, so the file keeps its own.
        assertFalse(m4b.contains("genre="));
        assertTrue(m4b.contains("[CHAPTER]\nTIMEBASE=1/1000\nSTART=1500\nEND=3000\ntitle=Two\n"));
        // Only MP4 files are marked as audiobooks.
        assertFalse(new MetaTags(book(), FileType.MP3).createMetaData().contains("media_type"));
    }

    @Test
    void probedTagsFillOnlyWhatTheBookLacks() {
        JSONObject probe = new JSONObject("{\"format\":{\"duration\":\"3.5\",\"tags\":{\"ARTIST\":\"Probe Artist\","
                + "\"genre\":\"Fiction\",\"composer\":\"  \",\"encoder\":\"Lavf\"}},"
                + "\"chapters\":[{\"start_time\":\"0.0\",\"end_time\":\"2.0\",\"tags\":{\"title\":\"Intro\"}},"
                + "{\"start_time\":\"2.0\",\"end_time\":\"3.5\"}]}");
        Book b = new Book();
        b.setAuthor("Kept Author");
        FFProbeToBook.probeToBook(probe, b);
        assertEquals("Kept Author", b.getAuthor());
        assertEquals("Fiction", b.get(BookElement.genre));
        assertEquals("", b.get(BookElement.narrated_by), "a blank tag sets nothing");
        Chapters c = b.getChapters();
        assertEquals(2, c.size());
        assertEquals("Chapter 2", c.get(1).getTitle());
        assertEquals(1500, c.get(1).length_ms);

        // When retagging, the tags made from the book win over the file's; the file's others stay.
        UpdateMetaData u = new UpdateMetaData(book(), new File(dir, "x.m4b"), null, null, new NullProgressTask());
        u.takeProbeData(new JSONObject("{\"format\":{\"tags\":{\"artist\":\"Old\",\"genre\":\"Kept\"}}}"));
        assertEquals("Ada Tone", u.tags.tags.get("artist"));
        assertEquals("Kept", u.tags.tags.get("genre"));
    }

    @Test
    void retagWritesTheBookAndReplacesAnMp3sOldCover() throws Exception {
        File oldCover = new File(dir, "old.png"), newCover = new File(dir, "new.png"), mp3 = new File(dir, "book.mp3");
        ffmpeg("-f", "lavfi", "-i", "color=c=red:s=64x64", "-frames:v", "1", oldCover.getPath());
        ffmpeg("-f", "lavfi", "-i", "color=c=blue:s=32x32", "-frames:v", "1", newCover.getPath());
        ffmpeg("-f", "lavfi", "-i", "sine=duration=3", "-i", oldCover.getPath(), "-map", "0:a", "-map", "1:v",
                "-c:a", "libmp3lame", "-c:v", "copy", "-id3v2_version", "3", "-metadata", "artist=Old", mp3.getPath());

        File out = new UpdateMetaData(book(), mp3, newCover, null, new NullProgressTask()).retagAudioFile();
        JSONObject probe = FFProbe.probe(out);
        JSONObject tags = probe.getJSONObject("format").getJSONObject("tags");
        assertEquals("Ada Tone", tags.getString("artist"));
        assertEquals("A=B; #1", tags.getString("title"));
        assertEquals(2, probe.getJSONArray("streams").length());
        assertEquals(32, probe.getJSONArray("streams").getJSONObject(1).getInt("width"), "the new cover");
        assertEquals(3000, FFProbe.getDuration(probe), 100);

        // A cover can only be put into MP3 and MP4 files.
        File aax = new File(dir, "book.aax");
        FileUtils.copyFile(mp3, aax);
        UpdateMetaData u = new UpdateMetaData(book(), aax, newCover, null, new NullProgressTask());
        IOException e = assertThrows(IOException.class, u::retagAudioFile);
        assertEquals("unsupported format", e.getMessage());
    }
}
