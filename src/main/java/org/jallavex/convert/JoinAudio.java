package org.jallavex.convert;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.Directories;
import org.jallavex.bookfiles.FileType;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.books.Book;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.SimpleProcess;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Joins audio files into one book with ffmpeg: the files in name order, one chapter per file (titled
 * by its title tag, else its name), the tags of the book or of the first file.
 */
public class JoinAudio {
    private static final Log log = LogFactory.getLog(JoinAudio.class);
    public static final JoinAudio instance = new JoinAudio();

    /** The audio files of a folder, in name order. */
    static List<File> audioFiles(File dir) {
        File[] files = dir.listFiles(f -> f.isFile() && FileTypeUtils.getFileType(f) != null
                && FileTypeUtils.isOutputFormat(FileTypeUtils.getFileType(f)));
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        list.sort(null);
        return list;
    }

    /** MP3 when every audio file of the folder is one, else M4B. */
    public static FileType expectedOutputKind(File dir) {
        List<File> files = audioFiles(dir);
        for (File f : files) if (FileTypeUtils.getFileType(f) != FileType.MP3) return FileType.M4B;
        return files.isEmpty() ? FileType.M4B : FileType.MP3;
    }

    /** Joins the audio files of a folder; a folder as destination gets a file named after the source folder. */
    public File join(File dir, File dest, IProgressTask task) throws Exception {
        if (dest.isDirectory()) dest = new File(dest, dir.getName() + expectedOutputKind(dir).getExtensionWithDot());
        List<File> files = audioFiles(dir);
        files.remove(dest); // the output of an earlier join in this folder is not one of its parts
        if (files.isEmpty()) throw new IOException("No audio files to join in " + dir.getAbsolutePath());
        join(files, dest, null, task);
        return dest;
    }

    public void join(List<File> files, File dest, Book book, IProgressTask task) throws Exception {
        if (files.isEmpty()) throw new IOException("No audio files to join");
        task.setTask("Joining " + files.size() + " files", dest.getName());
        List<Chapter> chapters = new ArrayList<>();
        JSONObject first = null;
        long pos = 0;
        boolean sameType = true;
        FileType out = FileTypeUtils.fromExtension("." + extension(dest));
        task.setMaximum(files.size() + 1);
        for (int i = 0; i < files.size(); i++) {
            task.throwCanceled();
            File f = files.get(i);
            task.setSubTask("Reading " + f.getName());
            JSONObject probe = FFProbe.probe(f);
            if (first == null) first = probe;
            long ms = FFProbe.getDuration(probe);
            String title = new MetaTags(probe, null).tags.getOrDefault("title", "").trim();
            if (title.isEmpty()) title = FileTypeUtils.removeExtension(f.getName());
            chapters.add(new Chapter(title, pos, ms));
            pos += ms;
            if (FileTypeUtils.getFileType(f) != out && !(out == FileType.M4B && FileTypeUtils.getFileType(f) == FileType.M4A))
                sameType = false;
            task.setSelection(i + 1);
        }
        MetaTags tags = book != null ? new MetaTags(book, out) : new MetaTags(first, out);
        // The first file's title names only its part; the book is named by its album, else the file it becomes.
        if (book == null) tags.setTag("title", tags.tags.getOrDefault("album", "").isBlank() ? FileTypeUtils.removeExtension(dest.getName()) : tags.tags.get("album"));
        tags.setChapters(new Chapters(chapters));

        File list = Directories.TMP.getFile("join_" + System.nanoTime() + ".txt");
        File meta = Directories.TMP.getFile("join_" + System.nanoTime() + "_meta.txt");
        StringBuilder sb = new StringBuilder();
        for (File f : files) sb.append("file '").append(f.getAbsolutePath().replace("'", "'\\''")).append("'\n");
        Files.writeString(list.toPath(), sb.toString(), StandardCharsets.UTF_8);
        Files.writeString(meta.toPath(), tags.createMetaData(), StandardCharsets.UTF_8);
        ArrayList<String> args = new ArrayList<>(List.of(FFMPEG.getExecutable(), "-y", "-v", "error"));
        // Files of the output's kind are read as one stream and copied. Others may differ in codec, which
        // the concat demuxer can't join: each is an input of ffmpeg's concat filter and is encoded.
        if (sameType) args.addAll(List.of("-f", "concat", "-safe", "0", "-i", list.getAbsolutePath()));
        else for (File f : files) args.addAll(List.of("-i", f.getAbsolutePath()));
        String metaIndex = sameType ? "1" : "" + files.size();
        args.addAll(List.of("-i", meta.getAbsolutePath(), "-map_metadata", metaIndex, "-map_chapters", metaIndex));
        if (sameType) args.addAll(List.of("-map", "0:a", "-c", "copy"));
        else {
            StringBuilder filter = new StringBuilder();
            for (int i = 0; i < files.size(); i++) filter.append('[').append(i).append(":a]");
            args.addAll(List.of("-filter_complex", filter + "concat=n=" + files.size() + ":v=0:a=1[a]", "-map", "[a]"));
            args.addAll(out == FileType.MP3 ? List.of("-c:a", "libmp3lame", "-q:a", "4") : List.of("-c:a", "aac", "-b:a", "64k"));
        }
        if (out == FileType.M4B) args.addAll(List.of("-f", "mp4"));
        args.add(dest.getAbsolutePath());
        try {
            task.setSubTask("Writing " + dest.getName());
            SimpleProcess.Results r = FFMPEG.run(task, args);
            if (task.wasCanceled()) {
                dest.delete();
                task.throwCanceled();
            }
            if (r.result != 0) {
                dest.delete();
                throw new IOException("Unable to join into " + dest.getName() + ": " + r.getErrorString());
            }
            task.setSelection(files.size() + 1);
            log.info("joined " + files.size() + " files into " + dest.getAbsolutePath());
        } finally {
            list.delete();
            meta.delete();
        }
    }

    private static String extension(File f) {
        String n = f.getName();
        return n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : "m4b";
    }
}
