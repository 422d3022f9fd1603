/*
 * Builds one Book from a folder marked as an audiobook directory. process names the book after the
 * folder, probes its audio children in sorted order through FFProbe, turns each probe into a
 * per-file Book, and copies only the attributes on which every file agrees. Chapters come from the
 * single file's own list or, for several files, one chapter per file laid end to end. The total
 * length of those chapters then sets the duration.
 */
package org.jallavex.library;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.bookfiles.DirectoryType;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.jallavex.convert.AudibleProbe;
import org.jallavex.convert.FFProbe;
import org.jallavex.convert.FFProbeToBook;
import org.jallavex.progress.IProgressTask;

/**
 * Manual process to convert a directory structure into a Book.
 */
public class DirectoryToBook {
    private final static Log log = LogFactory.getLog(DirectoryToBook.class);

    final FileEntry dir;
    final IProgressTask task;

    DirectoryToBook(FileEntry dir, IProgressTask task) {
        this.dir = dir;
        this.task = task;
    }

    /**
     * Appended to the relative path so the book's filename ends as a directory.
     */
    final String separator = "/";

    public static Book directoryToBook(FileEntry dir, IProgressTask task) throws Exception {
        DirectoryToBook dtb = new DirectoryToBook(dir, task);
        return dtb.process();
    }


    /**
     * Returns the first child reporting itself as an image, in getChildren order, or null if none
     * does. With assertions off, a non-directory simply yields null.
     */
    public static FileEntry getImage(FileEntry dir) {
        assert (dir.isDir());
        FileEntry image = null;

        if (dir.isDir()) {
            for (FileEntry c : dir.getChildren()) {
                if (c.isImage()) {
                    return c;
                }
            }
        }
        return image;

    }
    private Book process() throws Exception {
        if (!dir.isDir()) {
            throw new Exception("Not a directory: " + dir);
        }
        if (dir.getDirectoryType() != DirectoryType.audiobook) {
            throw new Exception("Not set as a audiobook directory: " + dir + " type=" + dir.getDirectoryType());

        }

        Book b = new Book();
        String rel = dir.relativePath();

        // Set a title based on the directory name.
        b.set(BookElement.title, dir.getFile().getName());
        // Example: relative path "Sci-Fi/Dune" gives the filename "Sci-Fi/Dune/".
        String filename = rel + separator;
        b.setFilename(filename);
        b.set(BookElement.directory_type, dir.getDirectoryType().name());

        SortedFileEntryList children = dir.getChildren();
        ArrayList<File> files = new ArrayList<>();
        for (FileEntry c : children) {
            if (c.isAudio()) {
                files.add(c);
            }

        }
        if (files.isEmpty()) {
            throw new Exception("No audio files found in directory: " + dir);
        }
        // Sorting by File natural order fixes the file sequence handed to the probe, which the
        // chapters later follow.
        Collections.sort(files);

        List<AudibleProbe> probes = FFProbe.audibleProbeFiles(files, task);

        // Convert each probe result into a Book.
        ArrayList<Book> dirBooks = new ArrayList<>();
        for (AudibleProbe p : probes) {
            Book cb = FFProbeToBook.probeToBook(p.probe, new Book());
            // fix the filenames based on the directory we opened
            FileEntry fe = (FileEntry) p.file;
            String rp = fe.relativePath();
            // remove extension
            rp = FileTypeUtils.removeExtension(rp);
            cb.setFilename(rp);
            dirBooks.add(cb);

        }

        // Merge all of the attributes, if there is a conflict, drop them.
        for (BookElement e : BookElement.values()) {
            // key and filename describe single files, so they are never merged; b keeps the
            // folder-based filename set above.
            if (e == BookElement.key || e == BookElement.filename) // skip
                continue;

            Object v = checkForMatch(e, dirBooks);
            if (v != null) {
                b.set(e, v.toString());

            }
        }
        Chapters chapters = createChapters(probes);
        b.setChapters(chapters);
        // A book of several files lasts as long as its parts together.
        if (probes.size() > 1 && chapters != null) b.setDurationSeconds(chapters.duration() / 1000);

        return b;
    }

    /**
     * Example: "01.mp3" at 600000 ms and "02.mp3" at 900000 ms become chapter "01" at 0 lasting
     * 600000 and chapter "02" at 600000 lasting 900000. Any file whose duration reads zero makes
     * the whole result null, so the book gets no chapters.
     */
    private Chapters createChapters(List<AudibleProbe> probes) {
        long pos = 0;
        if (probes.size() == 1) {
            return probes.get(0).getChapters();
        }

        Chapters chapters = new Chapters();
        for (AudibleProbe p : probes) {
            String title = p.file.getName();
            // Only the last extension is stripped, so "a.b.mp3" becomes "a.b".
            if (title.contains(".")) {
                title = title.substring(0, title.lastIndexOf("."));
            }

            long duration = FFProbeToBook.durationMilliseconds(p.probe);
            assert (duration != 0);
            if (duration == 0)
                return null;

            Chapter c = new Chapter(title, pos, duration);

            pos += duration;
            chapters.add(c);
        }
        return chapters;

    }


    /**
     * Books are compared in order; leading null values are skipped until one book supplies a
     * non-null reference value. A later null then counts as a mismatch, because
     * current.equals(null) is false. The method returns null for an empty list, for all-null
     * values, or at the first disagreement.
     */
    private Object checkForMatch(BookElement e, ArrayList<Book> dirBooks) {
        Object current = null;

        for (Book b : dirBooks) {
            if (current == null) {
                current = b.getObject(e);
            } else {
                Object other = b.getObject(e);
                if (!current.equals(other)) {
                    log.info("Mismatched " + e + "  " + current + " != " + other);
                    return null;

                }
            }
        }
        return current;
    }


}
