package org.jallavex.transcription;

import org.jallavex.Audible;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.books.Book;
import org.jallavex.subtitle.Format;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Finds the transcripts written beside a book's audio files ("<audio file><format extension>"). */
public class TranscriptFiles {
    /** The transcripts of one audio file. */
    public static List<File> find(File audio) {
        List<File> out = new ArrayList<>();
        for (Format f : Format.values()) {
            File t = new File(audio.getAbsolutePath() + f.getExtension());
            if (t.isFile() && !out.contains(t)) out.add(t);
        }
        return out;
    }

    /** The transcripts of every media file of a book. */
    public static List<File> find(Book b) {
        List<File> out = new ArrayList<>();
        if (Audible.instance == null) return out;
        for (FileEntry fe : Audible.instance.getMediaFiles(b)) {
            if (!fe.isDir()) out.addAll(find((File) fe));
        }
        return out;
    }
}
