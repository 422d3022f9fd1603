package org.jallavex.library;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.bookfiles.DirectoryType;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.util.MoveFile;

/**
 * Gives a book a new file name and moves its files to match. A plan lists the moves first
 * without touching the disk; executing it moves the files, renames the book and updates the
 * library's file cache. If a move fails, the moves already done are undone, so the book's files
 * stay where they were.
 */
public class BookMover {
    private static final Log log = LogFactory.getLog(BookMover.class);

    /**
     * Collision variants tried by moveToOwnDirectory.
     */
    static final int MAX_DIRECTORY_VARIANTS = 10;

    /**
     * One file or directory going from src to dest.
     */
    public static class Move {
        public final File src;
        public final File dest;
        public final boolean isDirectory;

        Move(File src, File dest) {
            this.src = src;
            this.dest = dest;
            this.isDirectory = src.isDirectory();
        }

        /**
         * The paths differ only in letter case, so on a case-insensitive drive dest is src itself.
         */
        public boolean isCaseOnly() {
            String s = src.getAbsolutePath();
            String d = dest.getAbsolutePath();
            return !s.equals(d) && s.equalsIgnoreCase(d);
        }

        @Override
        public String toString() {
            return src.getAbsolutePath() + " -> " + dest.getAbsolutePath();
        }
    }

    /**
     * What a rename of one book does. moves is empty when no file needs to move, for example when
     * the book has no files yet.
     */
    public static class MovePlan {
        public final Book book;
        public final String oldFilename;
        public final String newFilename;
        public final List<Move> moves;

        MovePlan(Book book, String oldFilename, String newFilename, List<Move> moves) {
            this.book = book;
            this.oldFilename = oldFilename;
            this.newFilename = newFilename;
            this.moves = Collections.unmodifiableList(moves);
        }

        /**
         * True when neither the name nor any file changes.
         */
        public boolean isNoop() {
            return moves.isEmpty() && oldFilename.equals(newFilename);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(oldFilename + " -> " + newFilename);
            for (Move m : moves) {
                sb.append("\n  ").append(m);
            }
            return sb.toString();
        }
    }

    public static MovePlan plan(BookLibrary lib, Book b, String newFilename) throws Exception {
        return plan(lib, b, newFilename, true);
    }

    /**
     * Lists the moves that renaming b to newFilename needs, using the same layout the library uses
     * to find files (FileDestination). A directory book moves its directory, plus its cover, thumb
     * and AAX files kept outside it; a single-file book moves each file, and a transcript follows
     * its audio file. Throws when the name is empty. With checkDestinations it also throws when
     * another book has the name or a file is already at a destination that no move of this plan
     * frees; without it (a preview, where other books may still move away) those are left to the
     * caller.
     */
    public static MovePlan plan(BookLibrary lib, Book b, String newFilename, boolean checkDestinations) throws Exception {
        if (newFilename == null || newFilename.isEmpty()) {
            throw new Exception("Empty file name for " + b);
        }
        String oldFilename = b.getFilename();
        String newName = newFilename.replace('\\', '/');
        DirectoryType dt = lib.getDirectoryType(b);
        // Directory books keep their name with a trailing '/'.
        if (dt != null && !newName.endsWith("/")) newName += "/";

        Book holder = lib.fileNameMap.findBookByName(newName);
        if (checkDestinations && holder != null && holder != b) {
            throw new Exception("The file name " + newName + " is already used by " + holder);
        }

        // The destinations are those of a copy that carries the new name. The copy is never
        // added to the library.
        Book renamed = new Book(b);
        renamed.setFilename(newName);

        List<FileEntry> files = new ArrayList<>(lib.getMediaFiles(b));
        List<Move> moves = new ArrayList<>();

        FileEntry dir = null;
        if (dt != null) {
            dir = lib.getDirectory(b);
            File destDir = new File(lib.getRoot(b.isPodcast() ? FileRootKind.PODCASTS : FileRootKind.BOOKS), newName);
            if (dir != null && dir.exists()) addMove(moves, dir, destDir);
        }

        for (FileEntry f : files) {
            if (f.isDir() || f.getFileType() == FileType.TRANSCRIPT) continue;
            if (dir != null && isUnder(f, dir)) continue;
            if (f.getFileType() == null) {
                log.warn("File without a type stays in place: " + f);
                continue;
            }
            File dest = lib.bookFiles.getMediaFile(f.getFileType(), renamed, false);
            if (dest == null) throw new IOException("No destination for " + f.getAbsolutePath());
            addMove(moves, f, dest);
        }

        // A transcript is named after its audio file ("Book.m4b.srt"), so it takes the audio
        // file's new name plus its own suffix.
        for (FileEntry t : files) {
            if (t.getFileType() != FileType.TRANSCRIPT || (dir != null && isUnder(t, dir))) continue;
            for (Move m : new ArrayList<>(moves)) {
                String audio = m.src.getAbsolutePath();
                if (!m.isDirectory && t.getAbsolutePath().startsWith(audio + ".")) {
                    String suffix = t.getAbsolutePath().substring(audio.length());
                    addMove(moves, t, new File(m.dest.getAbsolutePath() + suffix));
                    break;
                }
            }
        }

        if (checkDestinations) checkDestinations(moves);
        return new MovePlan(b, oldFilename, newName, moves);
    }

    private static void addMove(List<Move> moves, File src, File dest) {
        // A file already where the new name puts it stays.
        if (!src.getAbsolutePath().equals(dest.getAbsolutePath())) {
            moves.add(new Move(src, dest));
        }
    }

    private static boolean isUnder(File f, File dir) {
        return f.getAbsolutePath().startsWith(dir.getAbsolutePath() + File.separator);
    }

    private static void checkDestinations(List<Move> moves) throws IOException {
        Set<String> sources = new HashSet<>();
        for (Move m : moves) sources.add(m.src.getAbsolutePath());

        Set<String> dests = new HashSet<>();
        for (Move m : moves) {
            String d = m.dest.getAbsolutePath();
            if (!dests.add(d)) {
                throw new IOException("Two files would move to " + d);
            }
            if (!m.isCaseOnly() && m.dest.exists() && !sources.contains(d)) {
                throw new IOException("A file is already at " + d);
            }
        }
    }

    /**
     * Moves the files, renames the book and updates the file cache. On a failed move the moves
     * already done are undone and the error is thrown; the book keeps its name.
     */
    public static void execute(BookLibrary lib, MovePlan plan) throws Exception {
        Book b = plan.book;
        List<FileEntry> before = new ArrayList<>(lib.getMediaFiles(b));

        List<Move> done = new ArrayList<>();
        try {
            for (Move m : plan.moves) {
                moveOne(m.src, m.dest, m.isCaseOnly());
                done.add(m);
            }
        } catch (IOException e) {
            log.error("Move failed for " + b + ", undoing " + done.size() + " move(s)", e);
            undo(done);
            throw e;
        }

        String old = b.getFilename();
        b.setFilename(plan.newFilename);
        lib.fileNameMap.bookRenamed(b, old, plan.newFilename);

        if (!plan.moves.isEmpty()) {
            SortedFileEntryList gone = new SortedFileEntryList();
            for (FileEntry e : before) {
                for (Move m : plan.moves) {
                    if (e.equals(m.src) || isUnder(e, m.src)) {
                        gone.add(e);
                        break;
                    }
                }
            }
            lib.filesDeleted(b, gone);
            for (Move m : plan.moves) {
                lib.fileAdded(b, m.dest);
            }
        }
        lib.setNeedSave();
        log.info("Moved " + b + ": " + plan);
    }

    /**
     * A rename that changes only letter case goes through a temporary name, so that a
     * case-insensitive drive really renames the file.
     */
    private static void moveOne(File src, File dest, boolean caseOnly) throws IOException {
        if (caseOnly) {
            File tmp = new File(src.getParentFile(), src.getName() + ".moving");
            MoveFile.move(src, tmp);
            MoveFile.move(tmp, dest);
        } else {
            MoveFile.move(src, dest);
        }
    }

    private static void undo(List<Move> done) {
        for (int i = done.size() - 1; i >= 0; i--) {
            Move m = done.get(i);
            try {
                moveOne(m.dest, m.src, m.isCaseOnly());
            } catch (IOException e) {
                log.error("Unable to move back " + m.dest.getAbsolutePath() + " to " + m.src.getAbsolutePath(), e);
            }
        }
    }

    public static void move(BookLibrary lib, Book b, String newFilename) throws Exception {
        execute(lib, plan(lib, b, newFilename));
    }

    /**
     * Moves a single-file book into a directory of its own, named after it: "Title" becomes
     * "Title/Title". When that directory already exists anywhere the book's files would go,
     * "Title_1/Title", "Title_2/Title" and so on are tried. A directory book, or a book already in
     * a subdirectory, gets a no-op plan and nothing moves.
     */
    public static MovePlan moveToOwnDirectory(BookLibrary lib, Book b) throws Exception {
        String name = b.getFilename().replace('\\', '/');
        if (lib.getDirectoryType(b) != null || name.contains("/")) {
            return new MovePlan(b, name, name, new ArrayList<>());
        }

        for (int x = 0; x < MAX_DIRECTORY_VARIANTS; x++) {
            String candidate = (x == 0 ? name : name + "_" + x) + "/" + name;
            if (lib.fileNameMap.containsName(candidate)) continue;

            MovePlan p = plan(lib, b, candidate);
            boolean fresh = true;
            for (Move m : p.moves) {
                if (m.dest.getParentFile().exists()) fresh = false;
            }
            if (!fresh) continue;

            execute(lib, p);
            return p;
        }
        throw new Exception("No free directory name for " + b);
    }
}
