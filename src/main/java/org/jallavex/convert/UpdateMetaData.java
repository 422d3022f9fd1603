/*
 * Rewrites an audio file's tags, chapters and optionally its cover by running ffmpeg with stream
 * copy into a separate output file. The constructor detects the format, builds the MetaTags, picks
 * the output and metadata-text paths, and deletes stale copies of both. takeProbeData can merge in
 * tags read from the source before retagging. retagAudioFile writes the metadata text, builds the
 * argument list through getConversionArgs and getCommonConversionArgs, runs ffmpeg, and cleans up.
 * The metadata file must be written before the arguments are built, because
 * getCommonConversionArgs refuses to run without it.
 */
package org.jallavex.convert;

import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.Directories;
import org.jallavex.bookfiles.FileType;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.SimpleProcess;

public class UpdateMetaData {
    private static final Log log = LogFactory.getLog(UpdateMetaData.class);
    final Book book;
    final File inputFile;
    final File temp; // write to temp as ffmpeg can't overwrite.
    final File imageFile;
    final IProgressTask task;
    final MetaTags tags;
    final FileType format;
    /**
     * Text file in the TMP directory, named after the book, that ffmpeg reads as input 1 for
     * global tags and chapters.
     */
    final File metaDataFile;
    private final Process proc = null; // maybe higher level task needs to know this so they can destroy it on quit.
    /**
     * When true after ffmpeg has returned, retagAudioFile throws a cancellation IOException
     * instead of returning the output file.
     */
    boolean quit = false;

    public UpdateMetaData(Book book, File inputFile, File imageFile, File outputFile, IProgressTask task) {
        this.book = book;
        this.inputFile = inputFile;
        this.imageFile = imageFile;

        this.task = task;

        // The detected input format decides the default output extension and which cover-art
        // options are added.
        format = FileTypeUtils.getFileType(null, inputFile);

        tags = new MetaTags(book, format);

        metaDataFile = Directories.TMP.getFile(book.getFilename() + "_meta.txt");
        // With no output file given, a TMP file with the input's extension is used, so ffmpeg
        // writes the same container type.
        if (outputFile == null)
            outputFile = Directories.TMP.getFile(book.getFilename() + "_temp" + format.getExtensionWithDot());

        temp = outputFile;
        temp.delete();
        // Removing any leftover metadata file here means the existence check in
        // getCommonConversionArgs can only pass after this run has written one.
        metaDataFile.delete();
    }

    /**
     * Expects ffprobe-style JSON with a "format" object holding a "tags" object. Tags already in
     * MetaTags win: a probed title is ignored if a title is set, while a probed key not yet
     * present is copied in. Null JSON or a missing "format" changes nothing.
     */
    public void takeProbeData(JSONObject j) {
        if (j != null && j.has("format")) {
            JSONObject format = j.optJSONObject("format");

            JSONObject tgs = format.optJSONObject("tags");
            if (tgs != null) {
                for (String k : tgs.keySet()) {
                    if (!tags.containsKey(k)) {
                        // only add probed tags that are not already set
                        tags.tags.put(k, tgs.optString(k));
                    }
                }
            }
        }
    }

    /**
     * Input indexes matter to the options below: 0 is the audio, 1 is the metadata text, and 2 is
     * the image, which is present only when the image file exists.
     */
    ArrayList<String> getCommonConversionArgs() throws Exception {
        ArrayList<String> c = new ArrayList<>();

        c.add(FFMPEG.getExecutable());

        c.add("-i"); // first input file is inputFile
        c.add(inputFile.getAbsolutePath());

        if (!metaDataFile.exists()) throw new Exception("no meta file ");

        c.add("-i");
        c.add(metaDataFile.getAbsolutePath());

        if (imageFile != null && imageFile.exists()) {
            c.add("-i");
            c.add(imageFile.getAbsolutePath());
        }
        // Global tags and chapters are taken from input 1, the metadata text, rather than from the
        // audio's own.
        c.add("-map_metadata");
        c.add("1");

        c.add("-map_chapters");
        c.add("1");

        // Streams are copied without re-encoding, so only the container's metadata and cover
        // change.
        c.add("-codec");
        c.add("copy");

        if (imageFile != null && imageFile.exists()) {
            // The audio of input 0 and the cover of input 2: left to ffmpeg's default choice, an
            // MP3's old cover (a default stream) would be kept instead of the new one.
            c.add("-map");
            c.add("0:a");
            c.add("-map");
            c.add("2:v");

            // For MP3, the cover stream gets a title and comment, and ID3v2.3 tags are written.
            if (format == FileType.MP3) {
                c.add("-metadata:s:v");
                c.add("title=Album cover");

                c.add("-metadata:s:v");
                c.add("comment=Cover (front)");

                c.add("-id3v2_version");
                c.add("3");
            } else if (format == FileType.M4A || format == FileType.M4B) {
                // For M4A and M4B, the first video stream is marked as an attached picture so
                // players treat it as cover art.
                c.add("-c:v");
                c.add("copy");

                c.add("-disposition:v:0");
                c.add("attached_pic");
            } else {
                throw new IOException("unsupported format");
            }
        }
        return c;
    }

    ArrayList<String> getConversionArgs() throws Exception {
        ArrayList<String> c = getCommonConversionArgs();
        // The output path goes last, after all options, as ffmpeg expects.
        c.add(temp.getAbsolutePath());
        return c;
    }

    /**
     * Returns the retagged file. On failure, the output is deleted and an IOException, or the
     * exception from FFMPEG.run, propagates.
     */
    public File retagAudioFile() throws Exception {
        boolean success = false;
        String meta = tags.createMetaData();
        metaDataFile.delete();
        // This must happen before getConversionArgs, which throws if the metadata file does not
        // exist.
        FileUtils.writeStringToFile(metaDataFile, meta, Charsets.UTF_8);

        ArrayList<String> c = getConversionArgs();
        try {
            SimpleProcess.Results results = FFMPEG.run(task, c);
            log.info("retag " + book + " to file: " + temp.getAbsolutePath() + " from source " + inputFile.getAbsolutePath() + " length=" + inputFile.length() + " result=" + results.result);
            if (results.result != 0) {
                log.error("ffmpeg retag failed " + results.inspect() + "\nfor command " + results.cmd + " error " + results.result);
                throw new IOException("ffmpeg retag failed. Check File: Log Window for details.");
            }
            success = true;
        } finally {
            if (!success) {
                if (proc != null)
                    proc.destroy();
                temp.delete();
            }

            if (metaDataFile.exists()) {
                // Keeps hard drive clean. Remove next line to Keep metadata file for dev/test.
                metaDataFile.delete();
            }
        }
        // Checked only after ffmpeg has finished and cleanup has run. A set flag turns a finished
        // run into a cancellation exception.
        if (quit)
            throw new IOException("Conversion canceled");
        return temp;
    }

    /**
     * Book fields that modifyTestTags prefixes with "CHANGE_".
     */
    static BookElement[] testTagsToModify = {BookElement.author, BookElement.title, BookElement.summary, BookElement.title_short,};

    // Marks test tags and chapter titles as changed so retagging can be verified.
    public static void modifyTestTags(Book b) {
        for (BookElement e : testTagsToModify) {
            String v = b.get(e);
            // Plain string concatenation: title "Dune" becomes "CHANGE_Dune", and a null value
            // becomes "CHANGE_null".
            v = "CHANGE_" + v;
            b.set(e, v);
        }
        Chapters chaps = b.getChapters();

        // The titles are edited on a Chapters built from the current ones, which is then installed
        // with setChapters. Every chapter in the flattened list gets " changed" appended.
        Chapters newChaps = new Chapters(chaps);

        for (Chapter c : newChaps.flatten()) {
            c.setTitle(c.getTitle() + " changed");
        }

        b.setChapters(newChaps);
    }

}
