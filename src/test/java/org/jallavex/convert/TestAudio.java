package org.jallavex.convert;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jallavex.util.SimpleProcess;
import org.json.JSONArray;
import org.json.JSONObject;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Audio made for the tests with ffmpeg (a sine tone, tagged, with chapters from an ffmetadata file), and ffprobe checks. */
final class TestAudio {
    private TestAudio() {
    }

    /**
     * Writes a tone of the given chapter lengths (seconds) to out, with a title tag and one chapter
     * per length, "Chapter 1", "Chapter 2", ...; .m4b/.m4a get AAC, .mp3 gets MP3.
     */
    static File make(File out, String title, int... chapterSeconds) throws Exception {
        return make(out, title, title, chapterSeconds);
    }

    /** As make, with an album tag (none when null). */
    static File make(File out, String title, String album, int... chapterSeconds) throws Exception {
        StringBuilder meta = new StringBuilder(";FFMETADATA1\ntitle=" + title + "\nartist=Test Author\n");
        if (album != null) meta.append("album=").append(album).append('\n');
        long start = 0;
        for (int i = 0; i < chapterSeconds.length; i++) {
            long end = start + chapterSeconds[i] * 1000L;
            meta.append("\n[CHAPTER]\nTIMEBASE=1/1000\nSTART=").append(start).append("\nEND=").append(end)
                    .append("\ntitle=Chapter ").append(i + 1).append('\n');
            start = end;
        }
        File metaFile = new File(out.getParentFile(), out.getName() + ".meta.txt");
        Files.writeString(metaFile.toPath(), meta, StandardCharsets.UTF_8);
        boolean mp3 = out.getName().endsWith(".mp3");
        List<String> cmd = new ArrayList<>(List.of(FFMPEG.getExecutable(), "-v", "error", "-y", "-f", "lavfi",
                "-i", "sine=frequency=440:sample_rate=8000:duration=" + start / 1000, "-i", metaFile.getAbsolutePath(),
                "-map", "0:a", "-map_metadata", "1", "-map_chapters", "1", "-ac", "1"));
        cmd.addAll(mp3 ? List.of("-c:a", "libmp3lame", "-b:a", "32k") : List.of("-c:a", "aac", "-b:a", "16k", "-f", "mp4"));
        cmd.add(out.getAbsolutePath());
        SimpleProcess.Results r = SimpleProcess.run(cmd);
        assertEquals(0, r.result, r.getErrorString());
        metaFile.delete();
        return out;
    }

    /** The file's duration in seconds, its chapter count and its title tag, as ffprobe reads them. */
    static double seconds(File f) throws Exception {
        // The audio stream's own length: the file's may be the longer one of a chapter track.
        JSONArray streams = FFProbe.probe(f).getJSONArray("streams");
        for (int i = 0; i < streams.length(); i++)
            if ("audio".equals(streams.getJSONObject(i).optString("codec_type"))) return streams.getJSONObject(i).getDouble("duration");
        throw new AssertionError("no audio in " + f);
    }

    static int chapters(File f) throws Exception {
        return FFProbe.probe(f).getJSONArray("chapters").length();
    }

    static String tag(File f, String name) throws Exception {
        JSONObject tags = FFProbe.probe(f).getJSONObject("format").optJSONObject("tags");
        return tags == null ? "" : tags.optString(name, "");
    }
}
