package org.jallavex.transcribe;

import org.jallavex.books.Book;
import org.jallavex.subtitle.Format;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What to transcribe: a book's audio files (one or more parts) and the formats to write. Each output
 * lies beside its audio file, named after it with the format's extension, e.g. "Book.m4b.srt".
 */
public class TranscribeRequest {
    public final Book book;
    public final List<File> inputFiles;
    public final List<Format> formats;
    /** The main format: the first one asked for. */
    public final Format format;

    public TranscribeRequest(Book book, File inputFile, Format format) {
        this(book, List.of(inputFile), List.of(format));
    }

    public TranscribeRequest(Book book, List<File> inputFiles, List<Format> formats) {
        this.book = book;
        this.inputFiles = new ArrayList<>(inputFiles);
        this.formats = new ArrayList<>(formats.isEmpty() ? List.of(Format.srt) : formats);
        this.format = this.formats.get(0);
    }

    public File inputFile() {
        return inputFiles.get(0);
    }

    public File outputFor(File input, Format f) {
        return new File(input.getAbsolutePath() + f.getExtension());
    }

    /** The main format's output for one input. */
    public File outputFile(File input) {
        return outputFor(input, format);
    }

    public List<File> outputsFor(File input) {
        List<File> out = new ArrayList<>();
        for (Format f : formats) out.add(outputFor(input, f));
        return out;
    }

    /** The full JSON with word times, written when word timings are on. */
    public File wordTimingFile(File input) {
        return outputFor(input, Format.jf);
    }
}
