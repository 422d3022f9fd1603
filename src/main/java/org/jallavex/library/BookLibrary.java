/*
 * Keeps the in-memory index of a book library rooted at one directory and persists it as
 * books.json. Books are indexed by key in books; books that aren't directories, plus podcast
 * parents, are also indexed by ASIN and product ID, and fileNameMap tracks their file names under
 * the current naming strategy. A second two-way index, bookFileMap with fileEntryBookMap, ties
 * each book key to the file entries that bookFiles has cached from disk; updateFileCache, takeBook
 * and fileAdded fill it, and the delete paths empty it. load refreshes the file cache before
 * adding the parsed books so their files can be accounted, and saveIf later writes the index
 * through a temp file and a backup copy. Reorganize, heal and orphan routines move files or create
 * books through BookMover, DirectoryToBook and ImportBooks, then bring the indexes back in line
 * with the disk.
 */
package org.jallavex.library;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.audible.AudibleUtils;
import org.jallavex.audible.FileNameMap;
import org.jallavex.audible.bookstatus.LibraryStats;
import org.jallavex.audible.bookstatus.LibraryStatusManager;
import org.jallavex.bookfiles.BookFiles;
import org.jallavex.bookfiles.DirectoryEntry;
import org.jallavex.bookfiles.DirectoryType;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.FileType;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.bookfiles.Kind;
import org.jallavex.bookfiles.OrphanFiles;
import org.jallavex.bookfiles.OutputFormats;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.books.BookJSON;
import org.jallavex.books.BookNotifier;
import org.jallavex.convert.BookMerge;
import org.jallavex.convert.FFProbeToBook;
import org.jallavex.convert.LookupKey;
import org.jallavex.convert.UpdateMetaData;
import org.jallavex.desktop.swt.gui.GUI;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.progress.ProgressTask;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Diagnostics;
import org.jallavex.desktop.swt.manager.HintManager;
import org.jallavex.desktop.swt.manager.ImportBooks;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.player.Player;
import org.jallavex.filenaming.BookFileNameStrategy;
import org.jallavex.filenaming.DefaultNamingStrategy;
import org.jallavex.filenaming.FilenameUtils;
import org.jallavex.filenaming.IFileNameStrategy;
import org.jallavex.filenaming.PreviewStrategyChange;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.TaskCanceledException;
import org.jallavex.util.EventTimer;
import org.jallavex.util.FileSystemLimits;
import org.jallavex.util.HTMLUtil;
import org.jallavex.util.ImageUtils;
import org.jallavex.util.Platform;
import org.jallavex.util.ThumbnailTask;

/**
 * Library of books, saved to books.json.
 */
public class BookLibrary {
    private static final Log log = LogFactory.getLog(BookLibrary.class);
    /**
     * The record this library was built from; its library path fixes base, and its books and
     * podcasts paths choose the naming strategy.
     */
    final LibraryRecord prefs;
    final File base;                // base library directory. Contains books.json

    final File booksFile;           // current list of all books in library
    final File booksBackupFile;     // backup list of all books


    final String windowsFileSeparator = "\\";
    final String posixFileSeparator = "/";

    /**
     * Separator used inside stored book file names; directory books keep a trailing "/" on their
     * filename, as checkFileNameField and getDirectory require.
     */
    public final static String fileSeparator = "/";


    // Current target format for conversion.
    private FileType convertFormat = FileType.M4B;

    private final boolean verbose = false;

    public boolean busy = false;
    /**
     * Counters that close and clearLibrary reset.
     */
    public final LibraryStats stats = new LibraryStats();

    /**
     * Read through enableSubdirectories; when false, canAddOrphan refuses audiobook directories.
     */
    final boolean supportsSubdirectories = true;

    /**
     * Primary index, keyed by Book.getKey(). Its monitor is the lock that account, unaccount,
     * findBook and findByASIN hold around asinMap and productIDMap too. A book's key must stay
     * fixed while it is in this map, as updateBookAndRetag asserts.
     */
    protected final HashMap<String, Book> books = new HashMap<>();
    /**
     * Holds only books that mapASIN accepts and that have a non-empty ASIN; when two such books
     * share an ASIN, the one accounted later takes the entry.
     */
    private final HashMap<String, Book> asinMap = new HashMap<>();
    /**
     * Same rules as asinMap, keyed by product ID.
     */
    private final HashMap<String, Book> productIDMap = new HashMap<>();
    /**
     * Book key to the sorted list of that book's cached file entries; together with
     * fileEntryBookMap it forms a two-way index, and both are read and changed under this map's
     * monitor.
     */
    private final HashMap<String, SortedFileEntryList> bookFileMap = new HashMap<>();
    /**
     * Reverse of bookFileMap: each accounted file entry to its owning book, used to tell owned
     * files from orphans.
     */
    private final HashMap<FileEntry, Book> fileEntryBookMap = new HashMap<>();
    /**
     * Computes and records each book's file name with the current naming strategy, finds books by
     * name and reports name collisions.
     */
    public FileNameMap fileNameMap;
    /**
     * Cache of file entries found under base; the file maps here hold entries it produced.
     */
    public final BookFiles bookFiles;

    public LibraryRecord libraryRecord() {
        return prefs;
    }

    /**
     * Returns a custom strategy only when both paths are non-empty and neither starts with the
     * default "books/" or "podcasts/" prefix; null means use the default. Example: books_path
     * "books/x" with a custom podcasts path still yields null, so both trees fall back together.
     */
    public IFileNameStrategy getCustomFileNamingFormat(LibraryRecord r) {
        if (r.books_path == null || r.books_path.isEmpty()) return null;
        if (r.podcasts_path == null || r.podcasts_path.isEmpty()) return null;

        if (r.books_path.startsWith("books/")) return null;
        if (r.podcasts_path.startsWith("podcasts/")) return null;
        return new BookFileNameStrategy(r);
    }

    /**
     * Installs the chosen strategy in fileNameMap so later getFileName calls use it, and returns
     * it.
     */
    public IFileNameStrategy setFileNamingStrategy(LibraryRecord r) {
        IFileNameStrategy namingStrategy = getCustomFileNamingFormat(r);
        // On the default strategy both record paths are blanked, so getCustomFileNamingFormat
        // reads the record as default on later calls.
        if (namingStrategy == null) {
            namingStrategy = new DefaultNamingStrategy();

            // default strategy: clear the custom paths.
            r.books_path = "";
            r.podcasts_path = "";
        }
        fileNameMap.setNamingStrategy(namingStrategy);
        return namingStrategy;
    }

    public void setFileNamingStrategy(IFileNameStrategy s) {
        fileNameMap.setNamingStrategy(s);
    }

    public IFileNameStrategy getFileNamingStrategy() {
        return fileNameMap.getFileNamingStrategy();
    }

    /**
     * Derives every on-disk location from the record's library path and starts with the same
     * strategy choice as setFileNamingStrategy, but leaves the record's paths untouched.
     */
    public BookLibrary(LibraryRecord r) {
        prefs = r;
        base = new File(r.getLibrary_path());

        assert base.isDirectory();
        bookFiles = new BookFiles(this, base);

        booksFile = new File(base, "books.json");
        booksBackupFile = new File(base, "books_backup.json");

        IFileNameStrategy namingStrategy = getCustomFileNamingFormat(r);
        if (namingStrategy == null) namingStrategy = new DefaultNamingStrategy();

        fileNameMap = new FileNameMap(namingStrategy);
    }

    public File getBaseDirectory() {
        return base;
    }

    public boolean enableSubdirectories() {
        return supportsSubdirectories;
    }


    volatile boolean closed = false;

    /**
     * Marks the library closed and closes bookFiles. In development builds with fewer than 5000
     * books it first removes every book and logs an error if any index still holds entries, which
     * checks that removeBook undoes account.
     */
    public void close(IProgressTask task) {
        assert !closed;  // shouldn't close twice!
        if (Version.isDev && getBookCount() < 5000) {
            // Notifications are switched off while books are removed one by one, and the earlier
            // setting is restored afterwards.
            boolean saved = BookNotifier.getInstance().isEnabled();
            BookNotifier.getInstance().setEnabled(false);
            task.setSubTask("Development only: Removing books");
            // getBooks returns a copy, so removing books during this loop does not disturb the
            // iteration.
            for (Book b : getBooks()) removeBook(b);
            synchronized (books) {
                int bs = books.size();
                int as = asinMap.size();
                int ps = productIDMap.size();
                int fs = fileNameMap.size();

                if (bs != 0 || as != 0 || ps != 0 || fs != 0) {
                    log.error("maps not zero: " + bs + "," + as + "," + ps + "," + fs);
                }
            }

            BookNotifier.getInstance().setEnabled(saved);
        }
        stats.clear();

        // volatile so wasClosed on another thread sees the change.
        closed = true;
        bookFiles.close();
    }

    public boolean wasClosed() {
        return closed;
    }


    public FileType convertFormat() {
        return convertFormat;
    }

    /**
     * Collects the AAX entries of books that also have a converted file, rechecking both files on
     * disk since the cache may lag behind deletions. Returns an empty set when no book qualifies.
     */
    public Set<FileEntry> getAAXFilesToDelete() {
        Set<FileEntry> aaxFinished = new HashSet<>();

        for (Book b : getBooks()) {
            if (hasAAX(b) && hasConverted(b)) {
                FileEntry a = getMediaFile(FileType.AAX, b);
                File c = getConvertDestination(b);
                if (a.exists() && c.exists()) {
                    aaxFinished.add(a);
                }
            }
        }
        return aaxFinished;
    }

    /**
     * fileNameMap computes the name for the book and records it before returning.
     */
    public String getFileName(Book b) {
        assert b != null;
        return fileNameMap.getFileNameAndSet(b);
    }


    /**
     * Passes mkdirs true, so the parent directories of the converted file are created if missing.
     */
    public File getConvertDestination(Book b) {
        assertNotDirectory(b);
        return getMediaFileDest(convertFormat, b, true);
    }

    /**
     * Only logs; callers go on with the single-file destination.
     */
    private void assertNotDirectory(Book b) {
        if (b.getDirectoryType() != null) {
            log.warn("book is a directory: Not a single file: " + b);
        }
    }


    /**
     * Picks the first cached entry of the current convertFormat, then of each type in
     * FileTypeUtils.allowedFormats order. Example: a book with cached M4B and MP3 files and
     * convertFormat M4B gets the M4B.
     */
    public FileEntry getPlayableFile(Book b) {
        FileEntry f = null;
        SortedFileEntryList files = getMediaFiles(b);

        // getMediaFiles returns the shared empty list instead of null, so this branch is always
        // taken.
        if (files != null) {
            f = files.getFirst(convertFormat);

            if (f == null) {
                for (FileType d : FileTypeUtils.allowedFormats) {
                    f = files.getFirst(d);
                    if (f != null) break;
                }
            }
        }

        if (f == null) {
            // see if a book needs to be downloaded before it can be played.
            String dl = b.get(BookElement.download_link);
            // A '#' in the download link selects the cached AAX entry, which is still null when no
            // AAX file is cached.
            if (dl.contains("#")) {
                f = getMediaFile(FileType.AAX, b);
            }
        }

        return f; // can be null.
    }


    public File getAAXFileDest(Book b) {
        return getMediaFileDest(FileType.AAX, b);
    }

    public File getPDFFileDest(Book b) {
        return getMediaFileDest(FileType.PDF, b);

    }

    /**
     * ART destination with mkdirs true, like the other single-type destination helpers here.
     */
    public File getImageFileDest(Book b) {
        return getMediaFileDest(FileType.ART, b);
    }

    public boolean hasImage(Book b) {
        return hasFile(FileType.ART, b);
    }


    /**
     * Empties every index and the file cache. The notifier stays off during the per-book removals,
     * and a single booksUpdated fires in finally even if a removal throws.
     */
    public void clearLibrary() {
        BookNotifier.getInstance().setEnabled(false);
        try {
            for (Book b : getBooks()) removeBook(b);
            bookFiles.clear();
            asinMap.clear();
            productIDMap.clear();
            fileNameMap.clear();
            // Both file maps are cleared under their shared lock, so no reader sees one cleared
            // without the other.
            synchronized (bookFileMap) {
                bookFileMap.clear();
                fileEntryBookMap.clear();
            }
            stats.clear();
        } finally {
            BookNotifier.getInstance().setEnabled(true);
            BookNotifier.getInstance().booksUpdated();
        }
    }


    /**
     * Resolves the on-disk directory of a directory book as base/podcasts or base/books plus its
     * filename, returning null for single-file books. Example: a podcast with filename "Show/"
     * maps to base/podcasts/Show/.
     */
    public FileEntry getDirectory(Book b) {
        DirectoryType dt = b.getDirectoryType();
        if (dt == null) {
            if (b != null && b.getDirectoryType() != null) {
                return null;
            }
            return null;
        }
        String f = b.getFilename();

        // A filename missing the trailing separator is repaired on the book itself, so later
        // lookups by name use the fixed form.
        if (!f.endsWith("/")) {
            log.error("Expected filename to end with file separator: " + f);
            f = f + "/";
            b.setFilename(f);
        }
        String root = b.isPodcast() ? "podcasts" : "books";
        File dir = new File(base, root + File.separator + f);
        SortedFileEntryList files;
        synchronized (bookFileMap) {
            files = bookFileMap.get(b.getKey());
        }

        // Prefers the entry already in the book's file list, matched by path, so callers get the
        // cached instance; otherwise a new audiobook directory entry is built.
        if (files != null) {
            for (FileEntry fe : files) {
                if (fe.equals(dir)) {
                    assert fe.isDir();
                    return fe;
                }
            }
        }

        return bookFiles.toDirectoryEntry(dir, DirectoryType.audiobook);
    }


    /**
     * delete book and its files from disk and from library.
     * May throw exception if a file cannot be deleted from disk. (open or in use?)
     *
     * @param book the book to delete
     * @throws IOException if a file cannot be deleted
     */
    public void deleteBook(Book book) throws IOException {
        // Goes through the batch version so the cache deferral, save flag and single notification
        // apply here too.
        deleteBooks(List.of(book));
    }

    private void _deleteBook(Book b) throws IOException {
        // Copied because filesDeleted removes entries from the book's live list while this method
        // works through it.
        SortedFileEntryList files = getMediaFiles(b).copy();
        for (File f : files) {
            if (f.isDirectory()) {
                // should not occur!
                continue;
            } else {
                // delete also returns false for a file that is already gone; the exists check lets
                // that case pass. Throwing here stops before the book is removed, leaving it in
                // the library with whatever files were not yet deleted.
                boolean ok = f.delete();
                if (!ok && f.exists()) {
                    throw new IOException("Unable to delete file " + f.getAbsolutePath() + " of " + b + ". Is it open in another program?");
                }
            }
        }

        // Directory books then lose their whole directory tree.
        File dir = getDirectory(b);
        if (dir != null) {
            log.info("delete book directory " + dir.getAbsolutePath());
            FileUtils.deleteDirectory(dir);
        }

        // Files are unaccounted before removeBook drops the book, since unaccount finds the book's
        // list by its key.
        filesDeleted(b, files);
        removeBook(b);
        setNeedSave();
    }

    public void deleteBooks(Collection<Book> toDel) throws IOException {
        try {
            // Defers cache updates for the whole batch; the finally block turns them back on, sets
            // the save flag and notifies once, even when a deletion throws and the rest of toDel
            // is skipped.
            bookFiles.deferFileCacheUpdates(true);
            for (Book b : toDel) {
                _deleteBook(b);
            }
        } finally {
            bookFiles.deferFileCacheUpdates(false);
            setNeedSave();
            BookNotifier.getInstance().booksUpdated();
        }
    }

    /**
     * Linear scan in title order; the first book whose product ID or ASIN equals s wins, and s
     * must not be null.
     */
    public Book findByProductIDOrASIN(String s) {
        for (Book b : getBooks()) {
            if (s.equals(b.getProductId())) return b;
            if (s.equals(b.getAsin())) return b;
        }
        return null;
    }

    /**
     * Reads the size without the books lock, so the count can be briefly stale under concurrent
     * changes.
     */
    public int getBookCount() {
        return books.size();
    }

    /**
     * Snapshot copy, filtered and sorted by full title, so callers can iterate while the library
     * changes.
     */
    public List<Book> getBooksSkipIgnored() {
        ArrayList<Book> list = new ArrayList<>(books.size());
        synchronized (books) {
            for (Book b : books.values()) {
                if (!b.isIgnored()) {
                    list.add(b);
                }
            }
        }
        list.sort(Comparator.comparing(Book::getFullTitle));

        return list;
    }

    /**
     * Snapshot sorted by full title; methods that remove books while looping rely on this being a
     * copy.
     */
    public List<Book> getBooks() {
        ArrayList<Book> list = new ArrayList<>();
        synchronized (books) {
            list.addAll(books.values());
        }
        list.sort(Comparator.comparing(Book::getFullTitle));

        return list;
    }

    /**
     * A null or empty ASIN returns null at once; account only maps non-empty ASINs.
     */
    public Book findByASIN(String asin) {
        if (asin == null || asin.isEmpty()) return null;
        Book book;
        synchronized (books) {
            book = asinMap.get(asin);
        }
        return book;
    }

    /**
     * Lookup order is key, then ASIN and product ID for books that mapASIN accepts, then stored
     * filename. Example: an audiobook directory keyed by its path is found only by key or by
     * filename.
     */
    public Book findBook(Book b) {
        if (b == null) return null;

        synchronized (books) {
            Book existing = books.get(b.getKey()); // key could be asin, or product ID. This is just in case.
            if (existing != null) return existing;

            // Directory books skip this step because account leaves them out of the ASIN and
            // product ID maps.
            if (mapASIN(b)) {
                existing = asinMap.get(b.getAsin());
                if (existing != null) return existing;

                existing = productIDMap.get(b.getProductId());
                if (existing != null) return existing;
            }

            existing = fileNameMap.findBookByName(b.getFilename());
            if (existing == null) return null;

            log.info("Found book by filename... existing=" + existing + " and " + b);
            return existing;
        }
    }

    /**
     * Parses the stored directory_type element; null means a single-file book. Development builds
     * log when a filename ends with "/" but no type is set.
     */
    public DirectoryType getDirectoryType(Book b) {
        DirectoryType dt = DirectoryType.fromString(b.get(BookElement.directory_type));
        if (Version.isDev) {
            String fn = b.getFilename();
            if (fn.endsWith("/") && (dt == null)) {
                log.error("Directory type not set for " + b);
            }
        }
        return dt;
    }


    public boolean hasBook(Book b) {

        return findBook(b) != null;

    }

    private Book normalizeBook(Book b) {
        // Prefer "series" pages over "pd" pages.
        String s = b.get(BookElement.series_link);
        // Example: a link containing "/pd/" gets "/series/" in that spot; other links are left
        // alone.
        if (s.contains("/pd/")) {
            s = s.replace("/pd/", "/series/");
            b.set(BookElement.series_link, s);
        }

        fileNameMap.getFileNameAndSet(b);

        checkFileNameField(b);

        // Audible has some strange conventions like:
        // Cosmere: Stormlight, Book 3: Unabridged
        // We don't want the ': Unabridged' at the end as it confuses normal readers.
        BookElement[] titles = {BookElement.title, BookElement.title_short};
        // Only titles that removeUnabridged actually changes are written back.
        for (BookElement e : titles) {
            String t = b.get(e);
            String n = AudibleUtils.removeUnabridged(t);

            if (!t.equals(n)) {
                b.set(e, n);
            }
        }

        // handle subgenre.
        String sg = b.get(BookElement.sub_genre);
        String g = b.get(BookElement.genre);
        // Folds the sub-genre into the genre as "genre:sub", so "Fiction" and "Fantasy" become
        // "Fiction:Fantasy"; if the genre already has a colon, the sub-genre is dropped. Either
        // way sub_genre ends up empty.
        if (!sg.isEmpty()) {
            if (!g.contains(":")) {
                b.setGenre(g + ":" + sg);
            }
            b.set(BookElement.sub_genre, "");
        }


        // strip HTML from the copyright.
        String cp = b.get(BookElement.copyright);
        // The replaceHTML result is stored even when nothing was stripped.
        b.set(BookElement.copyright, HTMLUtil.replaceHTML(cp));

        return b;
    }

    // Add file separator to directory's filename. Set unique filename.
    public void checkFileNameField(Book b) {
        // For directory books, makes the stored filename end with "/"; for single-file books whose
        // filename is empty or equal to the key, stores the name fileNameMap computes.
        String fn1 = b.getFilename();
        DirectoryType dt = b.getDirectoryType();
        if (dt != null) {
            assert !fn1.isEmpty();
            // directories need to end with file separator
            if (!fn1.endsWith("/")) {
                if (Platform.isWindows() && (fn1.endsWith("/"))) {
                    fn1 = fn1.substring(0, fn1.length() - 1);
                } else if (fn1.endsWith("\\")) {
                    fn1 = fn1.substring(0, fn1.length() - 1);
                } else {
                    log.warn("Directory name does not end with file separator: " + fn1);
                }

                fn1 = fn1 + "/";   // backups to restore may not have file separator.
                b.setFilename(fn1);
            }
        }

        // Runs for directory books too, so their name is recorded in fileNameMap before they
        // return.
        String fn2 = fileNameMap.getFileNameAndSet(b);

        if (dt != null) return; // directories keep their name.

        File m = hasConverted(b) ? getConvertDestination(b) : null;
        File a = hasAAX(b) ? getAAXFileDest(b) : null;


        // Collision detection results in filename not matching key... Don't change filename as it was likely
        // set to get around a filename collision.
        if (!fn1.isEmpty() && !fn1.equals(b.getKey())) return;

        // Reached only when the stored name is empty or equals the key. Example: key "X" with
        // filename "X" and a computed name "Author/Title" gets "Author/Title".
        if (!fn1.equals(fn2)) {
            log.info("Updating filename tag from " + fn1 + " to " + fn2);
            b.setFilename(fn2);
        }
    }

    /**
     * Counts the elements that are set on a book.
     */
    int countElements(Book b) {
        int count = 0;
        for (BookElement e : BookElement.values()) {
            if (b.has(e)) count++;
        }
        return count;
    }

    /**
     * Same as the full overload with userEdit false.
     */
    public Book updateBookAndRetag(Book b, Book existing, File imageFile, boolean replaceFiles, IProgressTask task) throws Exception {
        return updateBookAndRetag(b, existing, imageFile, replaceFiles, task, false);
    }

    /**
     * Merges proposed book b into the stored book existing, whose key must not change, then copies
     * in a new cover if asked and rewrites the tags of each cached output-format audio file.
     * Returns b, not existing, and announces b.
     */
    public Book updateBookAndRetag(Book b, Book existing, File imageFile, boolean replaceFiles, IProgressTask task, boolean userEdit) throws Exception {
        // b is the proposed new book.
        // replace the existing book in all maps.
        log.info("updateBookAndRetag " + b + " image:" + imageFile);
        String key = existing.getKey();
        assert books.containsKey(key);

        task.setTask("Update " + b.toString(), "");

        // When asin, product_id and filename all match, a plain merge is enough; otherwise the
        // secondary maps are rekeyed first.
        boolean keysChanged = keysChanged(b, existing);
        if (!keysChanged) {
            BookMerge.instance.merge(existing, b, userEdit);
        } else {
            // Throws before any map is touched, so a rejected rename leaves the indexes unchanged.
            boolean filenameChanged = !b.getFilename().equals(existing.getFilename());
            if (filenameChanged) {
                throw new IOException("fileName change not yet implemented.");
            }

            String oldASIN = existing.getAsin();
            String newASIN = b.getAsin();
            // The old ASIN entry is dropped only when it was set and differs; a non-empty new ASIN
            // is then written to existing and mapped to it.
            if (!oldASIN.equals(newASIN) && !oldASIN.isEmpty()) {
                // book key changed.
                Book a = asinMap.remove(oldASIN);
                assert existing.equals(a);
            }

            if (!newASIN.isEmpty()) {
                existing.set(BookElement.asin, newASIN);
                asinMap.put(newASIN, existing);
            }

            String oldPID = existing.getProductId();
            String newPID = b.getProductId();
            // Product ID follows the same pattern as the ASIN above.
            if (!oldPID.equals(newPID) && !oldPID.isEmpty()) {
                // book key changed.
                Book a = productIDMap.remove(oldPID);
                assert existing.equals(a);

                if (!newPID.isEmpty()) {
                    productIDMap.put(newPID, existing);
                }
            }

            if (!newPID.isEmpty()) {
                existing.set(BookElement.product_id, newPID);
                productIDMap.put(newPID, existing);
            }

            // books is keyed by getKey(), so the merged book must keep its key or later lookups
            // would miss it.
            assert existing.getKey().equals(key);

            task.setSubTask("Merging book info");
            // merge! set whatever we've got.
            BookMerge.instance.merge(existing, b, userEdit);

            assert existing.getKey().equals(key);

        }

        assert books.containsKey(key);
        assert existing.getKey().equals(key);
        setNeedSave();

        task.setSubTask("Merging book info");
        // The destination is computed from the proposed book b, with mkdirs true.
        File imageDest = getImageFileDest(b);

        // Only an existing image outside the destination counts as a change, so passing the
        // destination itself does nothing here.
        boolean fileChanged = (imageFile != null && imageFile.exists() && !imageFile.equals(imageDest));

        if (fileChanged && replaceFiles) {
            // using imageFile from outside the library
            if (imageDest.exists()) {
                boolean ok = imageDest.delete();  // will not delete if file is in use.
                if (!ok) {
                    throw new IOException("Unable to replace " + imageDest.getAbsolutePath() + ". File in use?");
                }
            }

            // The third argument keeps the source's modification date; fileAdded then registers
            // the copy and queues a thumbnail for it.
            FileUtils.copyFile(imageFile, imageDest, true);
            fileAdded(b, imageDest);
        }

        // now can point image file at the destination in the library
        if (imageFile == null || !imageFile.exists()) {
            // Falls back to the library's own cover so retagging still embeds art; the null below
            // means retagging without a cover.
            imageFile = getImageFileDest(b);
        }

        if (!imageFile.exists()) {
            imageFile = null;
        }

        // Each cached output file is retagged into a temp file, both files are probed to log a
        // comparison, then the temp replaces the original.
        for (FileType d : OutputFormats.list) {
            File converted = getMediaFile(d, b);
            if (converted != null && converted.exists()) {
                task.setTask("Updating meta data for " + b, converted.getName());

                UpdateMetaData updateMetaData = new UpdateMetaData(b, converted, imageFile, null, task);
                File temp = updateMetaData.retagAudioFile();

                Book origBook = FFProbeToBook.probeToBook(converted);
                Book checkBook = FFProbeToBook.probeToBook(temp);
                String cmp = BookMerge.instance.compare(origBook, checkBook);

                log.info("Created new book: " + b + " and " + checkBook + " compared:\n" + cmp);

                // only copy back if a retagged temp file was written.
                if (temp.exists()) {
                    task.setSubTask("copying file:" + converted.getName());

                    // The original is removed before the retagged temp is copied over it, and the
                    // temp is removed last.
                    converted.delete();
                    FileUtils.copyFile(temp, converted);
                    temp.delete();
                }
            }
        }

        assert books.containsKey(key); // book can't be moved or won't be found.
        assert existing.getKey().equals(key);
        task.setSubTask("updating books");
        // Fired with b, the proposed book, not the merged existing instance.
        BookNotifier.getInstance().bookUpdated(b); // fire event up global bus
        assert books.containsKey(key);
        assert existing.getKey().equals(key);
        return b;
    }

    /**
     * True when any of asin, product_id or filename differs between the two books.
     */
    private boolean keysChanged(Book b, Book existing) {
        BookElement keys[] = {
                BookElement.asin, BookElement.product_id, BookElement.filename
        };

        for (BookElement e : keys) {
            if (!b.get(e).equals(existing.get(e))) return true;
        }
        return false;
    }

    private String mergeBook(Book b, Book existing) {
        boolean keepExisting = false;
        int p1 = b.getProductId().length();
        int p2 = existing.getProductId().length();
        int e1 = countElements(b);
        int e2 = countElements(existing);
        int d1 = b.get(BookElement.download_link).length();
        int d2 = existing.get(BookElement.download_link).length();
        String compare = BookMerge.instance.compare(b, existing);
        log.info("Warning: discarding duplicate book: " + b + " and " + existing + "\n" + compare);

        if (p1 == p2) {
            if (e2 > e1) keepExisting = true;
        } else {
            keepExisting = p2 > p1;
        }


        if (d1 == 0 && d2 > 0) {
            keepExisting = true;
        }

        if (keepExisting) {
            BookMerge.instance.merge(existing, b);

            return "Merged existing book";
        } else {
            // replace existing book with new one.
            BookMerge.instance.merge(b, existing);
            removeBook(existing);
            asinMap.put(b.getAsin(), b);
            return "";
        }
    }

    /**
     * Adds b to the library unless it is already there.
     *
     * @param b the book to add
     * @return an error message, or empty on success
     */
    public String takeBook(Book b) {
        // Validates b, fills in a missing key, rejects it when findBook finds a match, then
        // normalizes and indexes it and its files.
        String err = checkBook(b);
        if (!err.isEmpty()) return err;

        final DirectoryType dt = b.getDirectoryType();

        if (dt != null) {
            String path = b.getFilename();
            if (!path.isEmpty()) {
                // Directory books use their path as key when none is set; example: filename
                // "Author/Title/" becomes the key.
                if (!b.has(BookElement.key)) {
                    b.set(BookElement.key, path);
                }
            }
        }

        // Books with neither a product ID nor a key fall back to the ASIN-based key.
        if (b.getProductId().isEmpty() && b.getKey().isEmpty()) {
            b.set(BookElement.key, b.getAsinKey());
        }

        {
            Book existing = findBook(b);
            if (existing != null) {
                boolean asinMisMatch = existing.hasAsin() && b.hasAsin() && !existing.getAsin().equals(b.getAsin());
                if (!asinMisMatch) {  // only a differing asin lets the book through.
                    return "Book already in library: " + b + " and existing " + existing;
                }
            }
        }

        normalizeBook(b);

        // Both steps run under the books lock; accountBookFiles takes bookFileMap's lock inside
        // it, so the lock order is books before bookFileMap.
        synchronized (books) {
            account(b);
            accountBookFiles(b);
        }
        setNeedSave();
        // Each added book is announced; takeBooks switches the notifier off around its loop.
        BookNotifier.getInstance().bookAdded(b); // send result up global bus so users may find/update book.
        return "";
    }


    public Book findByKey(String key) {
        // A null or empty key returns null.
        if (key == null || key.isEmpty()) return null;

        Book book;
        synchronized (books) {
            book = books.get(key);
        }
        return book;
    }

    private boolean mapASIN(Book b) {
        // True for single-file books and podcast parents. Other directory books stay out of the
        // ASIN and product ID maps, so they can share an ASIN with another book without displacing
        // it.
        DirectoryType dt = b.getDirectoryType();
        return (dt == null) || b.isPodcastParent();
    }

    private void account(Book b) {
        // Precondition: the key is not yet in books, as asserted. A second book with the same ASIN
        // replaces the first in asinMap after a warning, and product IDs behave the same way.
        synchronized (books) {
            if (b.isDebug()) {
                long sd = System.currentTimeMillis();
            }

            assert (!books.containsKey(b.getKey()));

            books.put(b.getKey(), b);

            fileNameMap.takeBook(b);

            if (mapASIN(b)) {
                String asin = b.getAsin();
                if (!asin.isEmpty()) {
                    Book existing = asinMap.get(asin);
                    if (existing != null) {
                        // User is allowed to edit books directly by manipulating metadata or directory or files.
                        log.warn("Existing book accounting asin: " + b + " and existing " + existing);
                    }

                    asinMap.put(asin, b);
                }
                if (b.hasProductID()) {
                    productIDMap.put(b.getProductId(), b);
                }
            }
        }
    }

    private void unaccount(Book b) {
        // Undoes account. A key that isn't present returns early, failing the assertion when
        // enabled; secondary-map entries owned by another book are removed anyway and only logged.
        synchronized (books) {
            if (!books.containsKey(b.getKey())) {
                log.warn("Attempt to remove book failed:" + b);
                assert (false);
                return;
            }


            Book out = books.remove(b.getKey());
            assert (out == b);
            if (mapASIN(b)) {
                if (b.hasAsin()) {
                    Book a = asinMap.remove(b.getAsin());
                    if (!b.equals(a)) log.warn("Attempt to remove book from asinMap failed:" + b + " a=" + a);
                }

                if (b.hasProductID()) {
                    Book a = productIDMap.remove(b.getProductId());
                    if (!b.equals(a)) log.warn("Attempt to remove book from productIDMap failed:" + b + " a=" + a);
                }
            }
        }
    }

    public void removeBook(Book b) {
        // Drops the book from the key, ASIN, product ID and filename indexes and announces it; its
        // files are not unaccounted here, which is why _deleteBook calls filesDeleted first.
        unaccount(b);
        fileNameMap.removeBook(b);
        BookNotifier.getInstance().bookDeleted(b);
    }

    public String checkBook(Book b) {
        // Delegates to the book's own validation; an empty result means acceptable.
        return b.checkBook();
    }

    public Collection<Book> takeAndUpateBooks(Collection<Book> bookList, IProgressTask task) throws Exception {
        return takeBooks(bookList, true, task);
    }

    public Collection<Book> takeAndUpateBooks(Collection<Book> bookList, IProgressTask task, Map<Book, Set<BookElement>> changes) throws Exception {
        return takeBooks(bookList, true, task, changes);
    }

    public Collection<Book> takeBooks(Collection<Book> bookList, IProgressTask task) throws Exception {
        // Variant with updateIfNeeded false and no change map.
        return takeBooks(bookList, false, task);
    }

    public Collection<Book> takeBooks(Collection<Book> bookList, boolean updateIfNeeded, IProgressTask task) throws Exception {
        return takeBooks(bookList, updateIfNeeded, task, null);
    }

    public Collection<Book> takeBooks(Collection<Book> bookList, boolean updateIfNeeded, IProgressTask task, Map<Book, Set<BookElement>> changes) throws Exception {
        // For each book, an unlocked existing match is merged and its changed elements recorded in
        // changes when that map is given; a book with no match goes through takeBook. Returns only
        // the books that takeBook accepted.
        ArrayList<Book> newBooks = new ArrayList<>();
        task.setTask("Processing " + bookList.size() + " books...", "");
        // Per-book events are off during the loop; the finally block turns them back on and sends
        // one booksUpdated even if a book throws.
        BookNotifier.getInstance().setEnabled(false);
        try {
            int count = 0;
            int total = bookList.size();
            for (Book b : bookList) {
                // Null entries are skipped, failing the assertion when enabled.
                if (b == null) {
                    assert (false);
                    continue;
                }
                String bn = b.getKey();
                b.setChanged(false);

                // findBook also finds directories, which use the file name as key.
                Book existing = findBook(b);
                if (existing != null) {
                    // A locked book keeps its stored fields and the incoming copy is dropped.
                    if (!existing.getLocked()) {
                        Set<BookElement> changed = BookMerge.instance.merge(existing, b);

                        if (changes != null && !changed.isEmpty()) {
                            changes.put(existing, changed);
                        }
                    }
                } else {
                    String err = takeBook(b);
                    if (err.isEmpty()) {
                        newBooks.add(b);
                    }
                }
                // Progress text updates every 100 books: at counts 0, 100, 200 and so on.
                if (count % 100 == 0) {
                    task.setSubTask(count + ". " + b);
                }
                ++count;
            }
        } finally {
            BookNotifier.getInstance().setEnabled(true);
            task.setTask("Accounting books...", "Final accounting");
            BookNotifier.getInstance().booksUpdated();
            task.setTask("Accounting books...", "Finished");
        }
        task.setTask("Loaded " + getBookCount() + " books", "");
        return newBooks;
    }

    /**
     * Returns true if a book has changed.
     *
     * @return true if any book has changed
     */
    public boolean booksChanged() {
        // Scans a title-sorted snapshot and stops at the first changed book.
        for (Book b : getBooks())
            if (b.isChanged()) return true;

        return false;
    }


    private static JSONArray readJSONArray(File f) throws IOException {
        // 64 KiB buffer (1 << 16) with the platform default charset; JSONTokener throws on
        // malformed or truncated input.
        try (Reader r = new BufferedReader(new InputStreamReader(new FileInputStream(f)), 1 << 16)) {

            return new JSONArray(new JSONTokener(r)); // may throw
        }
    }

    /**
     * First ~100 chars plus the tail of a (possibly multi-MB) JSON file, for
     * diagnosing a load failure. The tail helps with truncated files.
     */
    private static String fileExcerpt(File f) {
        // Returns up to 100 characters from the start and, for files over 200 bytes, the last 100
        // characters as well; read errors become part of the text instead of being thrown.
        final int max = 100;
        StringBuilder sb = new StringBuilder();
        try (Reader r = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
            char[] buf = new char[max];
            int n = r.read(buf);
            if (n > 0) sb.append(buf, 0, n);
        } catch (Throwable th) {
            return "unable to read " + f.getAbsolutePath() + ": " + th;
        }
        // A file of 200 bytes or less is already covered by the head read.
        if (f.length() > 2 * max) {
            sb.append(System.lineSeparator()).append("... truncated json...").append(System.lineSeparator());
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                // Reads the last 400 bytes (4 * max) and keeps the final 100 decoded characters;
                // example: a 5000-byte file is read from offset 4600.
                byte[] tail = new byte[max * 4];
                raf.seek(Math.max(0L, raf.length() - tail.length));
                int n = raf.read(tail);
                if (n > 0) {
                    String t = new String(tail, 0, n);
                    sb.append(t.length() > max ? t.substring(t.length() - max) : t);
                }
            } catch (Throwable th) {
                sb.append("(tail unavailable: ").append(th).append(")");
            }
        }
        return sb.toString();
    }

    /**
     * Loads the library from books.json, falling back to the backup file.
     *
     * @param task progress handle
     * @throws IOException if the library can't be loaded
     */
    public void load(IProgressTask task) throws IOException {

        // Steps run in order: move an old books.json from the META directory into base, rescan the
        // file cache so added books can be matched to their files, read books.json or the backup,
        // take the books, then set the convert format and run the post-load steps.
        IFileNameStrategy namingStrategy = getFileNamingStrategy();
        if (namingStrategy instanceof BookFileNameStrategy) {
            log.info("File naming strategy: " + namingStrategy);
        } else {
            log.info("File naming strategy: " + namingStrategy.getClass().getSimpleName());
        }

        // Migrates only when base has no books.json yet; the copy in META is deleted afterwards.
        File old = Directories.META.getFile("books.json");
        if (!booksFile.exists() && old.exists()) {
            log.warn("Upgrading file from " + old.getAbsolutePath() + " to " + booksFile.getAbsolutePath());
            FileUtils.copyFile(old, booksFile);
            old.delete(); // old files cleared.
        }

        // Must come before takeBooks, since accounting a book's files reads this cache.
        bookFiles.updateFileCache(task, "loading library");

        if (booksFile.exists()) {
            // we have a book json file. Let's load it.
            log.info("Loading " + booksFile.getAbsolutePath() + " length " + booksFile.length());


            // The fallback file is looked up in Directories.BASE.
            File backup = Directories.BASE.getFile("books_backup.json");

            boolean hasBackup = backup.exists();

            JSONArray booksjson = null;
            try { // may throw
                task.setTask(Translate.instance.format("LOADING", booksFile.getName()), "");
                booksjson = readJSONArray(booksFile);

            } catch (Throwable e) {
                log.error("Error reading books.json: " + fileExcerpt(booksFile), e);
                // Without a backup the original read error is rethrown.
                if (!hasBackup) {
                    log.warn("no backup file found:" + backup.getAbsolutePath());
                    throw e;
                }
                task.setTask("Checking backup book file", backup.getName());
                try { // may throw

                    booksjson = readJSONArray(backup);

                    // tell user
                    String len = Diagnostics.fileInfo(booksFile);

                    String body = Translate.instance.format("BACKUP_USED_BODY", booksFile.getAbsolutePath(), e.getMessage(), len, backup.getAbsolutePath());

                    // Runs without a display accept the backup without asking; a "no" answer
                    // rethrows the original error.
                    boolean yn = (GUI.display == null) || MessageBoxFactory.showWarnYesNo(null, "BACKUP_USED_TITLE", body);
                    if (!yn) throw e;

                    // keep a copy of the damaged books.json.
                    try {
                        // The unreadable books.json is kept as books_damaged.json, since a later
                        // save replaces books.json; a failed copy aborts the load.
                        File damaged = Directories.BASE.getFile("books_damaged.json");
                        FileUtils.copyFile(booksFile, damaged);
                    } catch (Exception eee) {
                        throw eee;
                    }

                } catch (Throwable ee) {
                    log.error("Error reading primary and backup file! " + backup.getAbsolutePath() + " error", ee);
                    throw ee;
                }
            }

            try {
                task.setTask("Parsing " + booksjson.length() + " books", "");

                // fromArray throws on bad book records; any failure here is wrapped in an
                // IOException below unless the user canceled.
                Collection<Book> bks = BookJSON.fromArray(booksjson);  // may throw
                task.setTask("Adding " + bks.size() + " books", "");
                takeBooks(bks, task);

                // A books.json loaded from a directory whose name contains "bug_report" switches
                // the app to read-only, which makes save return at once and keeps setNeedSave from
                // setting its flag.
                File p = booksFile.getParentFile();
                // disable any saving if we're loading from a bug report.
                if (p != null && p.getName().contains("bug_report")) {
                    Directories.setReadOnly();
                }

            } catch (Throwable th) {
                log.error("Error loading library " + booksFile.getAbsolutePath(), th);
                // On cancel the process exits instead of going on with a half-loaded library.
                if (task.wasCanceled()) {
                    // User clicked cancel.
                    Directories.setReadOnly(); // just in case we survive and continue to run, stop saving.
                    log.error("Load canceled. Exiting now.", th);
                    System.exit(0);
                }

                throw new IOException("Error loading books from file:\n" + booksFile.getAbsolutePath() + "\nFile may be damaged, or an application error occurred. \nExists=" + booksFile.exists() + " and length=" + booksFile.length() + " :" + th);
            }
        }
        try {
            // AudibleGUI.instance can be null for other libraries.
            if (AudibleGUI.instance != null) {
                // valueOf throws for an unknown format name; that is logged and the previous
                // convertFormat stays.
                setConvertFormat(FileType.valueOf(AudibleGUI.instance.prefs.format));
            }
        } catch (Throwable th) {
            log.error("Error with format", th);
            assert (false);
        }

        LookupKey.instance.load();
        // Runs after the books are indexed, since it looks the welcome book up among them.
        removeWelcomeBookIfAudioMissing();
    }

    protected volatile boolean needSave = false;

    public void setNeedSave() {
        // The flag stays false in read-only mode, so saveIf writes nothing.
        if (!needSave) {
            if (Directories.getReadOnly()) {
                return;
            }
            needSave = true;
            log.info("Change to library, need save flag set");
        }
    }

    public synchronized void saveIf(IProgressTask task) {
        // On failure the flag stays set, so the next call retries.
        if (needSave) {
            try {
                save(task);
            } catch (Exception e) {
                needSave = true;
                log.error("Error saving", e);

            }
        }
    }

    /**
     * Builds the JSON list of a book's cached non-directory files with each entry's relative path
     * and kind.
     */
    public JSONArray getFileJSON(Book b) {
        return toJSONArray(getMediaFiles(b));
    }


    /**
     * Writes the index in three steps: the full JSON to a temp file, a copy to books_backup.json,
     * then the temp moved over books.json. Returns at once in read-only mode; an empty temp file
     * aborts with needSave still set.
     */
    public synchronized void save(IProgressTask task) throws Exception {
        if (Directories.getReadOnly()) return;
        EventTimer evt = new EventTimer();

        task.setTask(Translate.instance.getTranslation("SAVING"));
        File temp = new File(Directories.getTmpDir(), "saved_books.json");
        // Removes a leftover temp file so the length check below reflects only this write.
        temp.delete();

        // Development builds refresh each book's stored file list before serializing.
        if (Version.isDev) {
            for (Book b : getBooks()) {
                JSONArray arr = getFileJSON(b);
                b.setFiles(arr);
            }
        }

        JSONArray booksArray = BookJSON.toArray(getBooks());

        // can throw
        try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp)), 1 << 16)) {
            // An indent of 0 writes compact JSON.
            booksArray.write(w, 0, 0);
        }

        log.info("wrote " + temp.length() + " to disk:" + temp.getAbsolutePath());

        synchronized (this) {

            if (temp.length() == 0) {
                throw new Exception("Unable to create books json?!");
            }

            boolean saveBackup = true;
            if (booksBackupFile.exists()) {
                // don't overwrite a backup that is larger than the new file.
                if (booksBackupFile.length() > temp.length()) {
                    // Example: a 2 MB backup and a 1.5 MB new file leave the backup alone, while
                    // books.json is still replaced.
                    saveBackup = false;
                }
            }

            if (saveBackup) {
                FileUtils.copyFile(temp, booksBackupFile);
            }

            // FileUtils.moveFile refuses an existing destination, so the old books.json is deleted
            // first.
            booksFile.delete();
            FileUtils.moveFile(temp, booksFile);

            // Cleared only after the move succeeds; an exception leaves it set.
            needSave = false;
        }
        log.info(evt.report("Saved books " + booksFile.getAbsolutePath() + " length " + booksFile.length()));
    }


    // checks and upgrades library.
    public void checkLibrary(IProgressTask task) throws TaskCanceledException {
        // Walks a snapshot of all books, repairing purchase dates and, where fileNameMap sees no
        // collision, the filename field; a second pass logs each book whose ASIN repeats an
        // earlier one in title order.
        HashMap<String, Book> asins = new HashMap<>();

        task.setTask("Checking library...", "");
        List<Book> bookList = getBooks();
        int gl = 0;
        int bl = 0;
        for (Book b : bookList) {
            updatePurchaseDate(b);
            final String link = b.getInfoLink();
            if (!link.contains(b.getAsin())) {
                bl++;
            } else {
                gl++;
            }

            // skip books whose file names collide.
            if (!fileNameMap.hasCollision(b)) {
                checkFileNameField(b);
            }

            if (task.needUpdate()) {
                task.setTask(null, b.toString());
            }
        }

        // The first book in title order keeps the ASIN in the local map; later ones are only
        // logged.
        for (Book b : bookList) {
            String a = b.getAsin();
            if (a.isEmpty()) continue;
            if (!asins.containsKey(a)) {
                asins.put(a, b);
            } else {
                log.warn("Duplicate asin:" + b);
            }
        }

        log.info("loaded " + bookList.size() + " books.");

        task.setTask(null, Translate.instance.getTranslation("JOB_COMPLETED"));
    }

    /**
     * A purchase date that is empty or longer than 10 characters is cleared and re-estimated from
     * the AAX file's modification time, with a lastModified of 0 meaning now. If no AAX file
     * exists, the date stays empty.
     */
    private void updatePurchaseDate(Book b) {
        // Estimating the purchase date by file date as a last resort.

        String curDate = b.getPurchaseDate();
        boolean needUpdate = curDate.isEmpty(); // no date?
        if (curDate.length() > 10) {
            b.setPurchaseDate("");
            needUpdate = true;
        }

        if (needUpdate) {
            File f = getAAXFileDest(b);
            if (f.exists()) {
                long lm = f.lastModified();
                if (lm == 0) lm = System.currentTimeMillis();
                b.setPurchaseDate(new Date(lm));
                String check = b.getPurchaseDateSortable();
                // possibly invalid file date
                if (check.length() != 10) {
                    // A sortable form that isn't exactly 10 characters is treated as invalid and
                    // cleared.
                    b.setPurchaseDate("");
                }
            }
        }
    }


    /**
     * These counts come from the file cache, not from a fresh disk scan.
     */
    public int mp3Count() {
        return bookFiles.getMediaFileCount(FileType.MP3);
    }

    public int m4aCount() {
        return bookFiles.getMediaFileCount(FileType.M4A);
    }

    public int pdfFileCount() {
        return bookFiles.getMediaFileCount(FileType.PDF);
    }

    public int m4bCount() {
        return bookFiles.getMediaFileCount(FileType.M4B);
    }

    public int aaxCount() {
        return bookFiles.getMediaFileCount(FileType.AAX);
    }


    // returns true if book b has a converted file.
    public boolean hasConverted(Book b) {
        // Checks the cache for a file of the current convertFormat, so its answer changes with
        // setConvertFormat.
        return hasFile(convertFormat(), b);
    }

    // returns true if able to play MP3 for this book.
    public boolean hasMP3(Book b) {
        return hasFile(FileType.MP3, b);
    }


    public boolean hasAAX(Book b) {
        return hasFile(FileType.AAX, b);
    }

    public boolean hasFile(FileType typ, Book b) {
        // A null book gives false; otherwise the answer comes from the cached file list, not the
        // disk.
        if (b == null) return false;
        FileEntry first = getMediaFiles(b).getFirst(typ);
        return first != null
                ;
    }

    public boolean hasPDF(Book b) {
        return hasFile(FileType.PDF, b);
    }

    /**
     * Same as hasFile(FileType, Book) with the arguments swapped.
     */
    public boolean hasFile(Book b, FileType fileType) {
        return hasFile(fileType, b);
    }

    public boolean hasM4A(Book b) {
        return hasFile(FileType.M4A, b);
    }

    public boolean hasM4B(Book b) {
        return hasFile(FileType.M4B, b);
    }

    public boolean hasAnyConverted(Book b) {
        // True as soon as one cached file is any output format, whatever the current
        // convertFormat.
        for (FileEntry e : getMediaFiles(b)) {
            if (FileTypeUtils.isOutputFormat(e.getFileType())) return true;
        }
        return false;
    }


    public void setConvertFormat(FileType d) {
        // Affects hasConverted, getConvertDestination, getPlayableFile's first choice and the
        // probe in promotedDirectoryName.
        convertFormat = d;
    }

    public void durationChanged(Book book) {
        LibraryStatusManager.instance.bookUpdated(book);
    }


    /**
     * Shared by every book without files; callers must not add to it, which the assertion in
     * getMediaFiles checks.
     */
    final static SortedFileEntryList emptyList = new SortedFileEntryList();
    /**
     * Minimum time between interim saves during relocate.
     */
    private static final long SAVE_INTERVAL_MS = 30000L;

    public SortedFileEntryList getMediaFiles(Book b) {
        SortedFileEntryList list;
        // Returns the live list from the map, not a copy; code that changes files while iterating
        // copies it first, as _deleteBook and accountTranscripts do.
        synchronized (bookFileMap) {
            list = bookFileMap.get(b.getKey());
        }

        if (list == null) {
            assert (emptyList.isEmpty());
            list = emptyList;
        }
        return list;
    }

    private void updateBookFileMap() {
        // The books snapshot is taken before locking bookFileMap, so the books lock is not held
        // inside it; the map is then rebuilt book by book.
        List<Book> bookList = getBooks();
        synchronized (bookFileMap) {
            bookFileMap.clear();
            for (Book b : bookList) {
                accountBookFiles(b);
            }
        }
    }


    /**
     * Finds one book's files where they should be and accounts them: directory books through
     * getDirectory, single-file books by checking the destination of each file type.
     */
    private void accountBookFiles(Book b) {
        // Podcast parents get a directory under the podcasts root, created and added to the cache
        // if missing, and are marked as podcast directories.
        if (b.isPodcastParent()) {
            long sd = System.currentTimeMillis();
            FileEntry podcastRoot = bookFiles.getRoot(FileRootKind.PODCASTS);
            String fn = b.getFilename();
            File pf = new File(podcastRoot, fn);
            if (!pf.isDirectory()) {
                boolean ok = pf.mkdirs();
                if (ok) {
                    FileEntry podcastDir = new FileEntry(pf, podcastRoot, Kind.dir, null);
                    bookFiles.fileAdded(podcastDir);
                } else {
                    log.warn("Error creating podcast directory " + pf.getAbsolutePath());
                }
            }
            b.setDirectoryType(DirectoryType.podcast);
        }

        DirectoryType dt = getDirectoryType(b);

        if (dt != null) {
            // verify whether the book directory exists.

            FileEntry dir = getDirectory(b);
            // A missing directory sets info_link_error on the book instead of throwing.
            if (dir != null) {
                if (dir.exists()) {
                    account(b, dir);
                } else {
                    b.set(BookElement.info_link_error, "Directory not found");
                }
            } else {
                b.set(BookElement.info_link_error, "Directory not found");
            }

            // Directory books add only these three types from outside their directory.
            FileType[] fileTypeLocations = {FileType.THUMB, FileType.ART, FileType.AAX};

            for (FileType d : fileTypeLocations) {
                File f = bookFiles.getMediaFile(d, b, false);
                if (f != null && f.exists()) {
                    account(b, bookFiles.toFileEntry(f));
                }
            }
        } else {
            // Checks every type's destination with mkdirs false, so scanning creates no
            // directories.
            FileType[] fileTypeLocations = FileType.values();
            for (FileType d : fileTypeLocations) {
                // accountTranscripts sees only the converted files already in the list when
                // TRANSCRIPT comes up in FileType order.
                if (d == FileType.TRANSCRIPT) {
                    // There's more than one possible transcript file for books. Scan for all possible names.
                    accountTranscripts(b);
                } else {
                    File f = getMediaFileDest(d, b, false);
                    if (f != null && f.exists()) {
                        FileEntry fe = bookFiles.toFileEntry(f);
                        account(b, fe);
                    }
                }
            }
        }
    }

    private void accountTranscripts(Book b) {
        // Iterates a copy because account adds to the same list; each converted file is checked
        // for a transcript beside it, such as "x.m4b" plus each transcript extension.
        for (FileEntry audio : new ArrayList<>(getMediaFiles(b))) {
            if (!audio.isConverted()) continue;
            for (String ext : FileTypeUtils.transcriptExtensions) {
                File f = new File(audio.getAbsolutePath() + ext);
                if (f.exists()) {
                    account(b, bookFiles.toFileEntry(f));
                }
            }
        }
    }

    /**
     * First debug book in title order, or null.
     */
    public Book getDebugBook() {
        for (Book b : getBooks()) {
            if (b.isDebug()) return b;
        }
        return null;
    }

    /**
     * Books whose files may be reorganized. Podcast parents are excluded.
     */
    public static List<Book> reorganizableBooks(Collection<Book> books) {
        // Stream.toList returns an unmodifiable list.
        return books.stream()
                .filter(b -> !b.isPodcastParent())
                .toList();
    }

    /**
     * Outcome of a relocate. isClean() is the success signal;
     * report holds the human-readable summary. moved is how many books
     * were moved before any cancel or failure.
     */
    public static class RelocateResult {
        /**
         * total is the number of books the preview says need moving; moved counts successes
         * including retries; anyMoved is set once a move has been tried.
         */
        public int total;
        public int moved;
        public boolean anyMoved;
        public boolean canceled;
        public String report = "";

        public boolean isClean() {
            return report.isEmpty();
        }
    }

    /**
     * What a reorganize will do, computed before any file moves.
     * warnings list existing files at a destination and unsafe paths;
     * a non-empty blockers list means the reorganize can't run.
     */
    public static class Preflight {
        /**
         * filesToMove counts files, expanding directory moves to all the files below them.
         */
        public final java.util.List<String> blockers = new java.util.ArrayList<>();
        public final java.util.List<String> warnings = new java.util.ArrayList<>();
        public int filesToMove;
        public boolean canceled;

        public boolean ok() {
            // Blockers or a cancel stop the run; warnings don't.
            return blockers.isEmpty() && !canceled;
        }
    }

    /**
     * Path problems with where a book file is going, measured against the
     * file system limits of the library's drive.
     */
    private java.util.List<String> destinationWarnings(File dest) {
        // Relativizes dest against base, switches to forward slashes without a leading one, and
        // hands that to FilenameUtils with the base path length and the drive's max path length. A
        // dest that can't be relativized yields no warnings.
        String root = base.getAbsolutePath();
        FileSystemLimits limits = FileSystemLimits.forDirectory(base);
        String rel;
        try {
            rel = base.toPath().relativize(dest.toPath()).toString();
        } catch (Throwable th) {
            return java.util.List.of();
        }
        rel = rel.replace('\\', '/');
        while (rel.startsWith("/")) rel = rel.substring(1);

        return FilenameUtils.windowsSafetyWarnings(rel, root.length(), limits.getMaxPathLength(), limits.isMeasured());
    }

    /**
     * Inspect the planned moves before any file is moved and collect warnings.
     */
    public Preflight preflightReorganize(IProgressTask task, PreviewStrategyChange preview, Collection<Book> changed) {
        // Plans each changed book without moving anything, then checks each planned destination. A
        // preview error becomes the only blocker, and a plan that throws becomes a warning for
        // that book.
        Preflight pf = new Preflight();
        if (!preview.getError().isEmpty()) {
            pf.blockers.add(preview.getError());
            return pf;
        }

        Set<String> sources = new HashSet<>();
        List<BookMover.MovePlan> plans = new ArrayList<>();
        task.setMinimum(0);
        task.setMaximum(changed.size());
        int checked = 0;
        for (Book b : changed) {
            if (task.wasCanceled()) {
                pf.canceled = true;
                return pf;
            }
            task.setSubTask("Checking " + b);
            task.setSelection(++checked);
            try {
                BookMover.MovePlan p = BookMover.plan(this, b, preview.getNewPath(b), false);
                plans.add(p);
                for (BookMover.Move m : p.moves) {
                    // Sources are stored lower-case so the destination check matches regardless of
                    // case; example: dest "A/b.m4b" is not reported when "a/B.m4b" is itself being
                    // moved.
                    sources.add(m.src.getAbsolutePath().toLowerCase());
                }
            } catch (Throwable th) {
                pf.warnings.add(warning(b, th.getMessage()));
            }
        }

        for (BookMover.MovePlan p : plans) {
            for (BookMover.Move m : p.moves) {
                // A directory move counts every file below it; a single file counts 1.
                pf.filesToMove += m.isDirectory ? countFiles(m.src) : 1;

                // Case-only moves still count toward filesToMove but get no destination warnings.
                if (m.isCaseOnly()) continue;

                // An existing destination is only a warning when no planned move frees it.
                if (m.dest.exists() && !sources.contains(m.dest.getAbsolutePath().toLowerCase())) {
                    pf.warnings.add(warning(p.book, "a file is already at " + m.dest.getAbsolutePath()));
                }
                for (String w : destinationWarnings(m.dest)) {
                    pf.warnings.add(warning(p.book, w));
                }
            }
        }
        return pf;
    }

    private static String warning(Book b, String reason) {
        // Format: the reason, a dash, then the book in quotes.
        return reason + "  —  \"" + b + "\"";
    }

    private static int countFiles(File dir) {
        // A null listing (not a directory, or unreadable) counts as one file; an empty directory
        // counts 0.
        File[] kids = dir.listFiles();
        if (kids == null) return 1;
        int n = 0;
        for (File f : kids) n += f.isDirectory() ? countFiles(f) : 1;
        return n;
    }

    /**
     * Moves every eligible book's files from where they are to the path the
     * current strategy says they belong at. Previews the change first and does
     * nothing if the strategy cannot reorganize.
     */
    public String relocateBookFilesToDefaultLocation(IProgressTask task, Collection<Book> booksToMove) throws Exception {
        // An empty string means a clean run.
        return relocate(task, booksToMove).report;
    }

    public RelocateResult relocate(IProgressTask task, Collection<Book> booksToMove) throws Exception {
        // Stops playback and jobs, rescans files and, for a custom strategy, moves each changed
        // book in filename order, retrying failures once after the first pass. It then deletes
        // empty directories, saves, rescans and counts cached files missing on disk. The report is
        // empty only when nothing was canceled, failed or missing.
        RelocateResult result = new RelocateResult();
        stopJobsAndPlayer(task);

        updateFileCache(task, "starting relocate");

        IFileNameStrategy strategy = getFileNamingStrategy();
        // Only a BookFileNameStrategy can reorganize; anything else falls through to the message
        // at the end.
        if (strategy instanceof BookFileNameStrategy custom) {
            List<Book> eligible = reorganizableBooks(booksToMove);
            PreviewStrategyChange preview = new PreviewStrategyChange(custom, eligible);

            if (!preview.getError().isEmpty()) {
                result.report = preview.getError();
                return result;
            }

            List<Book> changed = new ArrayList<>(preview.getChangedPaths());
            // move in order of the current file name
            changed.sort(Comparator.comparing(Book::getFilename));
            result.total = changed.size();

            // An empty change list returns total 0 and an empty report, which isClean reads as
            // success.
            if (changed.isEmpty()) {
                // nothing to move
                return result;
            }

            // The index copy and the plan log are written before any file moves.
            backupBooksFile();
            writeMoveLog(changed, preview);

            StringBuilder errors = new StringBuilder();
            List<Book> failedBooks = new ArrayList<>();

            int count = 0;
            long lastSave = System.currentTimeMillis();

            task.setMinimum(0);
            task.setMaximum(result.total);
            for (Book b : changed) {
                if (task.wasCanceled()) {
                    result.canceled = true;
                    break;
                }

                count++;
                task.setTask("Reorganizing " + count + "/" + result.total, b.toString());
                task.setSelection(count);
                // Set before the move is tried, so it is true even if this first move fails.
                result.anyMoved = true;

                try {
                    BookMover.move(this, b, preview.getNewPath(b));
                    result.moved++;

                    // Interim saves happen at most once per SAVE_INTERVAL_MS (30 000 ms) of
                    // moving, so an interrupted run keeps most of the updated index.
                    if (System.currentTimeMillis() - lastSave > SAVE_INTERVAL_MS) {
                        saveQuietly(task); // interim save
                        lastSave = System.currentTimeMillis();
                    }
                } catch (Throwable th) {
                    // Don't bail on the first failure; failed titles are retried after this pass.
                    log.error("Reorganize failed for " + b, th);
                    failedBooks.add(b);
                }
            }

            // Retry titles that failed earlier.
            for (Book b : failedBooks) {
                // Each failed book gets one more try; a second failure adds its message to errors.
                if (task.wasCanceled()) {
                    result.canceled = true;
                    break;
                }
                try {
                    BookMover.move(this, b, preview.getNewPath(b));
                    result.moved++;
                } catch (Throwable th) {
                    errors.append("----------------------------------------\n").append(th.getMessage()).append("\n");
                }
            }

            task.setIndeterminate();
            bookFiles.deleteEmptyDirectories();

            setNeedSave();
            save(task);

            // integrity check: every eligible book must have all its
            // cached files on disk at their new locations
            updateFileCache(task, "reorganized files");
            // Counts cached entries of eligible books that don't exist on disk after the rescan.
            int notFound = 0;
            for (Book b : eligible) {
                for (FileEntry f : getMediaFiles(b)) {
                    if (!f.exists()) notFound++;
                }
            }

            // Example: total 10 with 7 moved gives 3, used both in the canceled message and in the
            // error message.
            int failed = result.total - result.moved;
            String report = "Reorganized " + result.moved + " of " + result.total + " title(s).";
            if (result.canceled) {
                report += "\nStopped early: " + failed
                        + " title(s) were not moved. Re-open Library Settings and press OK to finish.";
            }
            if (errors.length() > 0) {
                report += "\n\n" + failed + " title(s) could not be moved. Re-running the reorganize retries them,"
                        + " and every failure below left its files where they were.\n"
                        + "A copy of the library index from before this run is in books_before_reorganize.json,"
                        + " and the full plan is in reorganize_log.txt.\n"
                        + errors;
            }
            if (notFound > 0) {
                report += "\nWarning: " + notFound + " cached file(s) missing after reorganize.";
            }
            log.info(report);

            // Clean only if not canceled, with no retry errors and no missing files.
            boolean clean = !result.canceled && errors.length() == 0 && notFound == 0;
            result.report = clean ? "" : report;
            return result;

        }

        result.report = "Reorganize requires a custom file naming strategy";
        return result;
    }

    /**
     * Stop the player and cancel queued jobs before a reorganize, waiting up to
     * 30 seconds for the jobs to stop.
     */
    private void stopJobsAndPlayer(IProgressTask task) {
        // Stops the player. Jobs are canceled only when this library is Audible.instance and has
        // queued items; the queue is then polled every 500 ms up to 60 times, about 30 seconds,
        // and an interrupt ends the wait early.
        if (Player.hasInstance()) {
            Player.getInstance().stop();
        }

        Audible a = Audible.instance;
        if (a != this || a.queues.totalItems() == 0) return;

        a.queues.cancelAll("reorganize: about to move book files");
        // give in-flight jobs a bounded window to stop
        for (int i = 0; i < 60; i++) {
            int items = a.queues.totalItems();
            if (items == 0) return;
            task.setSubTask("Waiting for " + items + " job(s) to stop");
            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) {
                return;
            }
        }
        log.warn("Jobs still running after 30s; reorganizing anyway");
    }

    private void backupBooksFile() {
        // Read-only mode or a missing books.json skips the copy; an earlier
        // books_before_reorganize.json is overwritten.
        if (Directories.getReadOnly() || !booksFile.exists()) return;

        // Plain copy, separate from books_backup.json.
        File dest = new File(base, "books_before_reorganize.json");
        try {
            FileUtils.copyFile(booksFile, dest);
            log.info("Wrote pre-reorganize backup: " + dest.getAbsolutePath());
        } catch (Throwable th) {
            // log and continue without the backup
            log.error("Unable to back up " + booksFile.getAbsolutePath() + " before reorganize", th);
        }
    }

    private void writeMoveLog(Collection<Book> changed, PreviewStrategyChange preview) {
        // Writes one line per book, the old filename and the new path joined by a tab, an arrow
        // and a tab; write errors are only logged.
        if (Directories.getReadOnly()) return;

        File f = new File(base, "reorganize_log.txt");
        StringBuilder sb = new StringBuilder("Reorganize plan, " + changed.size() + " title(s)\n");
        for (Book b : changed) {
            sb.append(b.getFilename()).append("\t->\t").append(preview.getNewPath(b)).append("\n");
        }
        try {
            HTMLUtil.writeFile(f, sb.toString());
        } catch (Throwable th) {
            log.error("Unable to write " + f.getAbsolutePath(), th);
        }
    }

    private void saveQuietly(IProgressTask task) {
        // Errors are logged so the move loop keeps going.
        try {
            save(task);
        } catch (Throwable th) {
            log.error("Interim save during reorganize failed", th);
        }
    }

    /**
     * Relocate podcast episodes whose stored path has more segments than what the
     * current naming strategy produces. Does nothing if everything is already fine.
     * Returns the count healed.
     */
    public int healMisplacedPodcasts(IProgressTask task) {
        // Moves each podcast episode whose stored filename has more path segments than the
        // strategy's name; a failed move is logged and that book left as it was. Empty directories
        // are removed and a save flagged only when at least one was moved.
        int healed = 0;
        for (Book b : getBooks()) {
            if (!b.isPodcast()) continue;
            String stored = b.getFilename();
            if (stored.isEmpty()) continue;
            String corrected = correctedPodcastFilename(b, stored);
            if (corrected == null) continue;

            try {
                task.setTask("Relocating podcast", b.toString());
                log.warn("Healing misplaced podcast: '" + stored + "' -> '" + corrected + "' for " + b);
                BookMover.move(this, b, corrected);
                healed++;
            } catch (Throwable th) {
                // Leave the book alone and go on with the others.
                log.error("Failed to heal misplaced podcast " + b + " ('" + stored + "' -> '" + corrected + "')", th);
            }
        }

        if (healed > 0) {
            bookFiles.deleteEmptyDirectories();
            setNeedSave();
        }
        return healed;
    }

    /**
     * Adopt on-disk book directories whose stored file name lacks the trailing '/':
     * re-flags the book as an audiobook directory. Files never move, only the
     * book record changes. Returns count healed.
     */
    public int healPromotedBookDirectories(IProgressTask task) {
        // Each candidate gets the audiobook type, a trailing "/" and a rename in fileNameMap; if
        // any of that throws, both fields are restored. The file cache is not rescanned here.
        int healed = 0;
        for (Book b : getBooks()) {
            String adopted = promotedDirectoryName(b);
            if (adopted == null) continue;

            String stored = b.getFilename();
            try {
                task.setTask("Adopting book directory", b.toString());
                log.warn("Healing promoted book directory: '" + stored + "' -> '" + adopted + "' for " + b);
                b.setDirectoryType(DirectoryType.audiobook);
                b.setFilename(adopted);
                fileNameMap.bookRenamed(b, stored, adopted);
                healed++;
            } catch (Throwable th) {
                // undo the field changes.
                b.setDirectoryType(null);
                b.setFilename(stored);
                log.error("Failed to heal promoted book directory '" + stored + "' -> '" + adopted + "' for " + b, th);
            }
        }
        if (healed > 0) setNeedSave();
        return healed;
    }

    /**
     * A candidate is not a podcast, has no directory type, has a non-empty file name
     * without trailing '/', has no audio file at its current path, and the same name
     * as a directory holds one of its audio files. Returns the adopted path, or null.
     */
    private String promotedDirectoryName(Book b) {
        // Example: stored "Author/Title" with no cached audio, no book already named
        // "Author/Title/", and an audio file where the directory form points yields
        // "Author/Title/".
        if (b.isPodcast() || getDirectoryType(b) != null) return null;
        String stored = b.getFilename();
        if (stored.isEmpty() || stored.endsWith("/")) return null;

        // a book whose files sit at the current path is healthy, not a candidate
        for (FileType t : FileTypeUtils.allowedFormats) {
            // Any cached playable file at the current path rules the book out.
            if (getMediaFiles(b).getFirst(t) != null) return null;
        }

        String adopted = stored + "/";
        // A name already held by another book is not taken.
        if (fileNameMap.containsName(adopted)) return null;

        // Probes run on a copy so the real book is unchanged unless a name is returned.
        Book clone = new Book(b);
        clone.setDirectoryType(DirectoryType.audiobook);
        clone.setFilename(adopted);

        // Probe the converted file first; its directory must exist.
        File probe = bookFiles.getMediaFile(convertFormat, clone, false);
        // The convertFormat destination is probed first; if its parent isn't an existing directory
        // there is nothing to adopt.
        if (probe == null || !probe.getParentFile().isDirectory()) return null;

        for (FileType t : FileTypeUtils.allowedFormats) {
            File f = (t == convertFormat) ? probe : bookFiles.getMediaFile(t, clone, false);
            if (f != null && f.isFile()) return adopted;
        }
        return null;
    }

    /**
     * @return corrected filename, or null if no correction is needed or none is available.
     */
    private String correctedPodcastFilename(Book b, String stored) {
        final int storedSegs = segmentCount(stored);
        // Returns null when the strategy's name has at least as many path segments as the stored
        // one. Example: stored "Show/Extra/Ep" (3 segments) with computed "Show/Ep" (2) is
        // corrected.
        String base = fileNameMap.getFilePath(b, 0).replace('\\', '/');
        if (segmentCount(base) >= storedSegs) return null;

        // try collision variants, skipping any name held by another book
        for (int collision = 0; collision < 10; collision++) {
            // Tries collision indexes 0 to 9 and takes the first name that equals the stored one
            // ignoring case or that no book holds; if none of the ten qualifies, the result is
            // null.
            String expected = fileNameMap.getFilePath(b, collision).replace('\\', '/');
            if (expected.equalsIgnoreCase(stored) || !fileNameMap.containsName(expected)) return expected;
        }
        return null;
    }

    private static int segmentCount(String path) {
        // Counts non-empty parts after turning backslashes into slashes; "a//b/" has 2.
        int n = 0;
        for (String s : path.replace('\\', '/').split("/")) {
            if (!s.isEmpty()) n++;
        }
        return n;
    }

    /**
     * Move a single book's files to the given file name.
     * Rethrows IO errors; other errors come back as the returned message.
     * Returns a message when the name is unchanged, empty on success.
     */
    public String renameBook(Book b, String fileName) throws IOException {
        String curPath = b.getFilename();
        // An unchanged name returns a message without touching files.
        if (curPath.equals(fileName)) {
            return "filename already match " + curPath;
        }
        try {
            BookMover.move(this, b, fileName);
            return "";
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    /**
     * Rename book media files.
     *
     * @param b         a book
     * @param newName   new book file name
     * @param task      a progress handle
     * @param trialRun  true to only check whether a rename is needed, false to rename the files and save.
     * @return  true if a rename is needed or was done, false if not needed
     */
    public boolean renameBookMediaFiles(Book b, String newName, IProgressTask task, boolean trialRun) throws Exception {
        if (b == null) return false;
        if (newName == null) return false;
        String oldName = b.getFilename();
        if (newName.equals(oldName)) {
            return false;
        }

        // Planning runs even on a trial run, so an invalid target throws in both modes.
        BookMover.MovePlan plan = BookMover.plan(this, b, newName);
        String msg = "Renaming book files " + oldName + " to " + newName;
        log.info(msg + " for book " + b + "\n" + plan);
        task.setSubTask(msg);
        if (trialRun) {
            return true;
        }

        // Runs the plan and saves the index straight away.
        BookMover.execute(this, plan);
        save(task);

        return true;
    }


    public boolean canGetPDF(Book b) {
        // True when a PDF link is set and no PDF is cached.
        boolean ok = b.has(BookElement.pdf_url) && !hasPDF(b);
        if (ok) {
            long sd = System.currentTimeMillis(); // keep this here makes it easy to hit break point.
        }
        return ok;
    }


    public boolean shouldGetPDF(Book b) {
        // Only books with a converted file qualify.
        return canGetPDF(b) && hasConverted(b);
    }


    public void findMissingKeys(ProgressTask progressTask) {
        // For books lacking an ASIN or product ID but with a cached AAX file, probes the AAX and
        // looks up a matching book; the result is only logged, and parse errors are logged per
        // book.
        for (Book b : getBooks()) {
            if (b.hasAsin() && b.hasProductID()) continue;

            if (!hasAAX(b)) {
                continue;
            }

            File aaxFile = getAAXFileDest(b);
            File imageFile = getImageFileDest(b);

            log.info("Found book without asin/pid, getting from aax:");

            progressTask.setTask("Parsing AAX File", aaxFile.getAbsolutePath());
            try {
                Book newBook = FFProbeToBook.probeToBook(aaxFile);
                Book existing = findBook(newBook);
                log.info("Need to update: " + newBook + " with existing:" + existing);

            } catch (Exception e) {
                log.error("Parse error:" + b + " file: " + aaxFile.getAbsolutePath() + " length:" + aaxFile.length(), e);

            }
        }
        progressTask.setTask("", "");
    }

    private String canAddOrphan(FileEntry e) {
        if (Version.isDev) {
            if (e.getName().contains("Big Lie")) {
                long sd = System.currentTimeMillis();
            }
        }

        // Returns "" when the entry may become a new book, otherwise a reason. Entries already
        // owned, and directories with an owned child, are refused under the map lock.
        synchronized (bookFileMap) {
            Book b = fileEntryBookMap.get(e);
            if (b != null) return "has book";
            if (e.isDir()) {
                SortedFileEntryList children = e.getChildren();
                if (children.isEmpty()) {
                    return "Empty directory should be deleted";
                }
                for (FileEntry c : children) {
                    if (fileEntryBookMap.containsKey(c)) {
                        return "is directory with valid child";
                    }
                }
            }
        }

        FileEntry parent = e.getParentEntry();
        DirectoryType pt = parent.getDirectoryType();
        // Files and directories inside an audiobook directory belong to that book, not to a new
        // one.
        DirectoryType pt2 = determineDirectoryType(parent);

        if (pt2 == DirectoryType.audiobook) {
            return "part of audiobook directory";
        }


        // A directory must sit under the books or podcasts root, classify as audiobook and have at
        // least one direct audio child to be addable.
        if (e.isDir()) {
            FileRoot root = e.getRoot();
            FileRootKind frk = root.getFileRootKind();
            if (!(frk == FileRootKind.BOOKS || frk == FileRootKind.PODCASTS)) {
                return "only books and podcasts contain directories we care about.";
            }

            // The entry's stored type is rewritten when the fresh classification differs.
            DirectoryType dt = determineDirectoryType(e);
            if (dt != e.getDirectoryType()) {
                e.setDirectoryType(dt); // fix it up.
            }

            SortedFileEntryList children = e.getChildren();
            switch (dt) {
                case podcast:
                    return "podcasts don't get directory icon.";
                case audiobook: {
                    if (!enableSubdirectories()) return "subdirectories disabled";
                    // Only direct children are counted; audio in nested directories doesn't
                    // qualify.
                    int audioCount = 0;

                    for (FileEntry c : children) {
                        if (c.isAudio()) ++audioCount;
                    }
                    if (audioCount == 0) {
                        return "No audio files in directory " + e;
                    } else {
                        return ""; // ok to add
                    }
                }
                case unknown:
                    return "Can't add directory " + e.getFile().getAbsolutePath() + " to library.";
                case subdirectory:
                    return "can't add subdirectory to library: " + e;
                default:
                    assert (false);
            }
            return "unknown directoryType:" + dt;
        } else {
            // Side effect: a zero-length file is deleted on the spot, even during the
            // getOrphanedFiles scan.
            if (e.isFile() && e.exists() && e.length() == 0) {
                e.delete(); // silently remove empty files.
                return "deleted empty file:" + e.getAbsolutePath();
            }
            DirectoryType parentDirType = parent.getDirectoryType();

            // Loose files are addable only directly under a subdirectory-type parent, and only if
            // audio.
            if (parentDirType != DirectoryType.subdirectory) {
                return "child of " + parent + " : " + parentDirType;
            }

            if (!e.isAudio()) {
                return "Not audio " + e.getName();
            }
        }
        return "";
    }

    /**
     * Turns one orphan into a book, a directory through DirectoryToBook and a file through
     * ImportBooks. Returns "" on success or the reason it was skipped.
     */
    private String addOrphanedFile(FileEntry fe, IProgressTask task) throws Exception {
        // fe is an orphaned file.
        String err = canAddOrphan(fe);
        if (!err.isEmpty()) return err;

        Book b = null;
        if (fe.isDir()) {
            b = DirectoryToBook.directoryToBook(fe, task);

            // If DirectoryToBook didn't mark the book as a directory and it matches a stored book
            // with no converted file, that stored book and its files are deleted to make way.
            if (getDirectoryType(b) == null) {

                Book existing = findBook(b);
                if (existing != null) {
                    // can't convert to directory.
                    if (hasAnyConverted(existing)) return "Book already exists: " + existing;

                    log.warn("Deleting existing book:" + existing);
                    deleteBook(existing);
                }
            }


            err = takeBook(b);

            if (!err.isEmpty()) {
                return err;
            }

            // takeBook may already have accounted these entries; account returns false for entries
            // already listed, so the repeat adds nothing.
            account(b, fe);
            if (fe.isDir()) {
                for (FileEntry c : fe.getChildren()) {
                    if (!c.isDir()) account(b, c);
                }
            }

            // A directory book without a library cover gets the image DirectoryToBook.getImage
            // finds in the directory, copied to the cover destination.
            File imageDest = getImageFileDest(b);
            if (!imageDest.exists() && fe.isDir()) {
                FileEntry imageSource = DirectoryToBook.getImage(fe);
                if (imageSource != null) {
                    FileUtils.copyFile(imageSource, imageDest);
                }
            }
        } else {
            task.setSubTask(fe.getName());  // this could be slow, so let's show what we're doing.
            // not-directory: Parse book and add it.
            Collection<Book> list = ImportBooks.getInstance().importFile(fe.getFile(), task);

            // importFile is expected to yield exactly one book per file; an empty result is
            // reported as an error.
            if (list.isEmpty()) {
                return "unable to import: " + fe.getAbsolutePath();
            }

            assert (list.size() == 1);
            b = list.iterator().next();
            // The imported book's filename should equal the file's relative path without
            // extension; a mismatch is only logged.
            String fn = FileTypeUtils.removeExtension(fe.relativePath());
            if (!b.getFilename().equals(fn)) {
                log.error("Expected fn=" + fn + " for " + b);
            }
        }

        return "";
    }


    public File getImageFileOrNull(Book b) {
        File f = getMediaFile(FileType.ART, b);
        // Outside production builds, a cached entry missing on disk is logged and null returned.
        if (!Version.isProd && f != null && !f.exists()) {
            log.error("Expected existing image:" + f.getAbsolutePath());
            return null;
        }
        return f;
    }

    /**
     * Classifies a directory entry: one without a parent entry is subdirectory, anything under the
     * podcasts root is podcast, and a child named "." plus a type name sets that type outright,
     * e.g. ".audiobook". Otherwise any audio child makes it audiobook, and an empty directory or
     * one without audio is subdirectory; a non-directory gives null.
     */
    public static DirectoryType determineDirectoryType(FileEntry e) {
        DirectoryType typ = null;
        assert (e.isDir());
        if (e.isDebug()) {
            long sd = System.currentTimeMillis();
        }

        if (e.isDir()) {
            if (e.getParentEntry() == null) {
                // root directory
                return DirectoryType.subdirectory;
            }

            if (e.getFileRootKind() == FileRootKind.PODCASTS) {
                return DirectoryType.podcast;
            }

            if (e.getChildren().size() > 0) {
                typ = DirectoryType.unknown;
                HashSet<Kind> kindSet = new HashSet<>();


                for (FileEntry c : e.getChildren()) {
                    for (DirectoryType d : DirectoryType.values()) {
                        // Markers are checked per child before its kind is recorded, so the first
                        // marker in child order decides.
                        if (c.getName().startsWith("." + d.name())) {
                            return d;
                        }
                    }
                    kindSet.add(c.getKind());
                }

                if (kindSet.contains(Kind.audio)) {
                    typ = DirectoryType.audiobook;
                } else {
                    typ = DirectoryType.subdirectory;
                }
            } else {
                typ = DirectoryType.subdirectory;
            }
        }
        if (typ == DirectoryType.unknown) {
            long sd = System.currentTimeMillis();
        }

        return typ;

    }

    /**
     * Returns error messages.
     *
     * @param orphanFiles Files that haven't been assigned to a book yet.
     * @param task        Handle for progress.
     * @return Error messages.
     */
    public String addOrphanedFiles(OrphanFiles orphanFiles, IProgressTask task) {
        // Tries to add each orphan, collecting one "relativePath:reason" line per skipped or
        // failed entry. Entries the scan could not add are deleted if they are ART files in the
        // ART root, otherwise logged, and the collected text is also shown as a hint.
        String errors = "";
        ArrayList<FileEntry> dirs = new ArrayList<>();

        for (FileEntry e : orphanFiles.getOrphans()) {
            if (e.isDir()) {
                DirectoryType dt = e.getDirectoryType();
                if (dt == DirectoryType.audiobook) {
                    dirs.add(e);
                }
            }
        }

        // Exceptions are caught per entry so one bad orphan doesn't stop the rest.
        for (FileEntry e : orphanFiles.getOrphans()) {
            assert (e.getParentEntry() != null);
            try {
                String msg = addOrphanedFile(e, task);
                if (!msg.isEmpty()) {
                    errors += e.relativePath() + ":" + msg + "\n";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                log.error("Error adding directory " + e.getFile().getAbsolutePath() + " to library: " + ex.getMessage(), ex);

                errors += "Error adding directory " + e.getFile().getAbsolutePath() + " to library: " + ex.getMessage() + "\n";
            }
        }


        for (FileEntry e : orphanFiles.getNotAddable()) {
            if (e.getFileType() == FileType.ART && e.getFileRootKind() == FileRootKind.ART) {
                e.delete();
            } else {
                log.info("Unused file:" + e);
            }
        }

        HintManager.instance.setHintMessage(errors);
        return errors;
    }


    public OrphanFiles findOrphanedFiles() {
        // Recomputed from the current cache on each call.
        return getOrphanedFiles();
    }

    private OrphanFiles getOrphanedFiles() {
        OrphanFiles orphans = new OrphanFiles();
        synchronized (bookFileMap) {
            // Directories typed unknown or subdirectory are skipped; each other entry that
            // canAddOrphan accepts is an orphan. The map lock is held for the whole scan.
            HashSet<FileEntry> fileSet = bookFiles.getEntriesHashSet();
            for (FileEntry e : fileSet) {
                DirectoryType dt = e.getDirectoryType();
                if (dt == null || !(dt == DirectoryType.unknown || dt == DirectoryType.subdirectory)) {
                    String err = canAddOrphan(e);
                    if (err.isEmpty()) {
                        orphans.addOrphan(e);
                    }
                }
            }
        }
        // Development builds log the orphans and one fixed book's files.
        if (Version.isDev && !orphans.isEmpty()) {
            log.info("orphans: " + orphans.inspect());

            Book b = findByASIN("B00C2BL9R8");
            if (b != null) {
                log.info(b.inspect("\n"));
                for (FileEntry e : getMediaFiles(b)) {
                    log.info(e);
                }
            }
        }

        return orphans;
    }


    /**
     * Account for the current set of files: drop missing files from their books
     * and account known files again.
     *
     * @param files all files currently found
     */
    public void account(Set<FileEntry> files) {
        // Reconciles the book file maps with a fresh set of entries: owned entries no longer
        // present, other than subdirectory directories, are unaccounted, and present entries that
        // have an owner are accounted again. Missing entries are collected first because unaccount
        // changes fileEntryBookMap.
        synchronized (bookFileMap) {
            Collection<FileEntry> newlyMissingFiles = new ArrayList<>();

            // logic to detect missing files.
            for (FileEntry e : fileEntryBookMap.keySet()) {
                // add newly missing file entries.
                if (!files.contains(e)) {
                    DirectoryType dt = e.getDirectoryType();
                    if (dt != DirectoryType.subdirectory) {
                        newlyMissingFiles.add(e);
                    }
                }
            }

            if (!newlyMissingFiles.isEmpty()) {
                log.info("Detected " + newlyMissingFiles.size() + " missing files");
                int count = 0;
                // Logs at most 7 entries: the check runs after each log line and breaks once count
                // has reached 6.
                for (FileEntry e : newlyMissingFiles) {
                    log.info("Missing file: " + e.inspect());
                    if (count++ > 5) break;  // brief log output.
                }
            }


            // remove files that no longer exist on disk from their books.
            Collection<Book> changed = new ArrayList<>();
            for (FileEntry e : newlyMissingFiles) {
                Book b = fileEntryBookMap.get(e);
                if (b != null) {
                    changed.add(b);
                    unaccount(b, e);
                    log.info("Removing fileEntry for " + b + ", file: " + e);
                }
            }

            ArrayList<FileEntry> orphanedFiles = new ArrayList<>();

            // handle added files.
            HashMap<String, FileEntry> paths = new HashMap<>();
            HashSet<FileEntry> dirs = new HashSet<>();

            for (FileEntry e : files) {
                DirectoryType dt = e.getDirectoryType();
                if (dt != null) {
                    dirs.add(e);  // save off directory entries

                    // Unknown and subdirectory directories are remembered but not accounted.
                    if (dt == DirectoryType.unknown || dt == DirectoryType.subdirectory) continue;
                }

                // Entries without an owner are left for the orphan scan.
                Book b = fileEntryBookMap.get(e);
                if (b == null) {
                    orphanedFiles.add(e);
                    String key = e.getAbsolutePath();
                    FileEntry dup = paths.get(key);
                    assert (!paths.containsKey(key));
                    paths.put(key, e);
                } else {
                    account(b, e);
                }

            }
        }
    }

    /**
     * returns first file found for this file type
     *
     * @param fileType the file type
     * @param b        the book
     * @return the file entry, or null
     */
    public FileEntry getMediaFile(FileType fileType, Book b) {
        // First cached entry of that type in list order, or null; no disk access.
        SortedFileEntryList files = getMediaFiles(b);
        FileEntry fe = files.getFirst(fileType);

        return fe;
    }

    /**
     * Return a file entry directory to hold split file(s).
     */
    public FileEntry getSplitDirectory(Book b) throws Exception {
        // Delegates to bookFiles.
        return bookFiles.getSplitDirectory(b);
    }


    /**
     * Returns the existing media file, or where it should go, or null
     *
     * @param fileType the file type
     * @param b        the book
     * @param mkdirs   create directories if needed
     * @return the file, or null
     */
    public File getMediaFileDest(FileType fileType, Book b, boolean mkdirs) {
        // does file we're looking for exist?
        FileEntry fe = getMediaFile(fileType, b);
        // A cached entry is returned as is, even when mkdirs is true.
        if (fe != null) return fe;

        // Transcripts sit next to the playable audio file.
        if (fileType == FileType.TRANSCRIPT) {
            // Transcripts are placed beside the playable file, e.g. "x.m4b" plus the transcript
            // extension; no playable file means null.
            FileEntry audio = getPlayableFile(b);
            if (audio == null) return null;
            return new File(audio.getAbsolutePath() + FileTypeUtils.getExtensionWithDot(FileType.TRANSCRIPT));
        }
        //determine where to look for this file.

        File f = bookFiles.getMediaFile(fileType, b, mkdirs);
        // Otherwise bookFiles computes the destination, creating parent directories when mkdirs is
        // true.
        return f;
    }

    public File getMediaFileDest(FileType fileType, Book b) {
        // Same as the three-argument form with mkdirs true.
        return getMediaFileDest(fileType, b, true);
    }

    private JSONArray toJSONArray(SortedFileEntryList entries) {
        // Directory entries are left out, and files without a known type get no "type" field.
        JSONArray arr = new JSONArray();
        for (FileEntry f : entries) {
            JSONObject j = new JSONObject();
            Kind k = f.getKind();
            if (k == Kind.dir) continue;

            FileType ft = f.getFileType();
            if (ft != null) {
                j.put("type", ft.name());
            }
            j.put("path", f.relativePath());
            j.put("kind", f.getKind().name());
            arr.put(j);
        }
        return arr;
    }


    public void fileDeleted(Book b, FileEntry f) {
        // Removes the entry from the book's list first, then from the cache.
        unaccount(b, f);
        bookFiles.fileDeleted(f);
    }


    public FileEntry fileAdded(Book b, File f) {
        // Adds the file to the cache, then to the book; directories pull in any children the cache
        // doesn't hold yet, recursively. Returns the cache entry.
        FileEntry fe = bookFiles.fileAdded(f);
        assert (fe != null);
        account(b, fe);
        // A new cover gets its thumbnail made on the image queue.
        if (fe.getFileType() == FileType.ART) org.jallavex.queues.AudibleQueues.instance.imageQueue.add(b);

        // Development builds assert the entry can now be found through the book.
        if (Version.isDev) {
            boolean m = getMediaFiles(b).containsFile(fe);
            FileEntry check = getMediaFile(fe.getFileType(), b);
            if (!m || check == null) {
                assert (m);
                assert (check != null);
            }
        }

        if (fe.isDir()) {
            SortedFileEntryList children = fe.getChildren();
            if (!children.isEmpty()) {
                // Added directory
                for (FileEntry ce : children) {
                    if (!bookFiles.containsFile(ce)) fileAdded(b, ce);
                }
            }
        }
        return fe;
    }

    public void filesDeleted(Book b, SortedFileEntryList files) {
        // Callers pass a list other than the book's live list, as _deleteBook does with its copy,
        // since unaccount removes from the live list.
        for (File f : files) {
            unaccount(b, f);
        }
        if (!files.isEmpty()) {
            bookFiles.filesDeleted(files);
        }
    }

    public boolean containsFile(File f) {
        return bookFiles.containsFile(f);
    }

    /**
     * Account for this book and file
     */
    private boolean account(Book b, FileEntry f) {
        // Adds f to b's list and to the reverse map; returns false if f isn't on disk or was
        // already listed, true when added. Directories account their children first, recursively.
        synchronized (bookFileMap) {
            if (!f.exists()) {
                log.warn("File doesn't exist:" + f);
                return false;
            }

            if (f.isDir()) {
                for (FileEntry c : f.getChildren()) {
                    account(b, c);
                }
            }

            f.validate(true);

            // The reverse map is written even for an entry already listed, so the last book to
            // claim an entry owns it there.
            fileEntryBookMap.put(f, b);
            SortedFileEntryList set = bookFileMap.get(b.getKey());

            if (set == null) {
                set = new SortedFileEntryList();
                bookFileMap.put(b.getKey(), set);
            }


            // The book's stored files JSON is rebuilt on each addition.
            if (!set.contains(f)) {
                set.add(f);
                b.setFiles(toJSONArray(set));
            } else {
                return false; // no change
            }
        }
        return true;
    }

    /**
     * Unaccount for this book and file
     */
    public boolean unaccount(Book b, File f) {
        synchronized (bookFileMap) {
            // Matches by path and removes the stored entry, returning right after the removal so
            // the loop doesn't step its iterator again. A reverse-map owner other than b is only
            // logged.
            SortedFileEntryList set = bookFileMap.get(b.getKey());
            if (set != null) {

                for (FileEntry e : set) {
                    if (e.equals(f)) {
                        // remove the stored entry e, not f.
                        boolean ok = set.remove(e);

                        Book rb = fileEntryBookMap.remove(e);
                        if (!b.equals(rb)) {
                            String rbi = rb != null ? rb.inspectKeys() : "null";
                            log.warn("Expected book " + b.inspectKeys() + " but found " + rbi + " for file " + f);
                        }
                        assert (ok);
                        return ok;
                    }
                }
            }
            return false;
        }
    }

    /**
     * recursively deletes everything.
     *
     * @param e the file or directory to delete
     */
    private void deleteFileEntry(FileEntry e) {
        if (e.isDir()) {
            // Children go first because File.delete removes only empty directories; failures are
            // logged and the walk continues.
            for (FileEntry c : e.getChildren()) {
                deleteFileEntry(c);
            }
        }
        boolean ok = e.delete();
        if (!ok) {
            log.warn("Unable to delete:" + e.getAbsolutePath());
        }
    }

    public void deleteFiles(Collection<FileEntry> orphanedFiles, IProgressTask task) throws Exception {
        for (FileEntry fe : orphanedFiles) {
            // Throws on cancel before each entry, so entries already deleted stay deleted.
            task.throwCanceled();
            deleteFileEntry(fe);
        }
    }


    public Book takeDirectoryBook(File destDir, Book inBook, IProgressTask task) throws Exception {
        // Builds a book from a directory inside the library and adds it. Throws if the directory
        // is outside the library, empty on disk or in the cache, or yields no book; inBook's
        // fields are merged into the new book before it is taken.
        if (!bookFiles.isFileWithinLibrary(destDir)) {
            throw new Exception("file not within library");
        }
        // enumerate directory and load book from its files

        File[] files = destDir.listFiles();
        if (files == null || files.length == 0) {
            log.error("No files found in " + destDir);
            throw new Exception("no files in split destination " + destDir);
        } else {
            DirectoryEntry splitDir = bookFiles.toDirectoryEntry(destDir, DirectoryType.audiobook);
            if (splitDir.getChildren().isEmpty()) {
                throw new Exception("splitDir is empty:" + splitDir + " expected " + (files.length) + " " + splitDir.validate(true));
            }
            assert (!splitDir.getChildren().isEmpty());


            Book newBook = DirectoryToBook.directoryToBook(splitDir, task);
            if (newBook == null) {
                throw new Exception("Expected new book from split directory:" + splitDir);
            }

            DirectoryType dt = newBook.getDirectoryType();
            if (dt != DirectoryType.audiobook) {
                // should not occur!
                newBook.setDirectoryType(DirectoryType.audiobook);
                log.error("Expected setDirectoryType to be set already ");
                assert (false);

            }

            // newBook is the merge target, so it receives inBook's fields on top of those read
            // from the directory.
            if (inBook != null) {
                BookMerge.instance.merge(newBook, inBook);
            }

            task.setTask("Adding " + newBook);
            // newBook is returned even when takeBook rejects it; only a successful add selects it.
            String err = takeBook(newBook);

            if (err.isEmpty()) {


                if (Version.isDev) {
                    SortedFileEntryList mf = getMediaFiles(newBook);
                    SortedFileEntryList ch = splitDir.getChildren();
                    log.info("takeDirBook: " + mf + " " + ch);
                }

                BookNotifier.getInstance().bookSelected(newBook);
            }
            return newBook;
        }
    }

    public File getRoot(FileRootKind k) {
        // Path only: base plus the lower-case enum name, so BOOKS gives base/books; nothing is
        // created.
        return new File(base, k.name().toLowerCase());
    }

    public FileEntry getRootFileEntry(FileRootKind k) {
        FileEntry fe = bookFiles.getRoot(k);
        return fe;
    }


    public int getConvertedCount() {
        // Counts books with any cached output-format file.
        int c = 0;
        for (Book b : getBooks()) {
            if (hasAnyConverted(b)) c++;
        }
        return c;
    }


    public void migrateCompleted(IProgressTask task) {
        // Rescans afterwards so the maps match what the migration moved.
        bookFiles.migrateCompleted();
        updateFileCache(task, "migrateCompleted");
    }

    public void updateFileCache(IProgressTask progressTask, String why) {
        // Rescans the disk into the cache, rebuilds the book file map from it, then tells the UI;
        // the rebuild reads the cache, so the order matters.
        progressTask.setSubTask("Updating file cache");

        bookFiles.updateFileCache(progressTask, why);

        progressTask.setSubTask("Updating book file map");

        updateBookFileMap();
        BookNotifier.getInstance().booksUpdated();   // refresh the UI

        progressTask.setSubTask("");
    }


    public List<Book> sortChildren(List<Book> list) {
        // Sorts in place by sortable release date, then by ASIN, and returns the same list.
        Collections.sort(list, (o1, o2) -> {

            // by release date, then by asin.
            String d1 = o1.getReleaseDateSortable();
            String d2 = o2.getReleaseDateSortable();
            int i;
            i = d1.compareTo(d2);
            if (i == 0) {
                i = o1.getAsin().compareTo(o2.getAsin());
            }
            return i;
        });
        return list;
    }

    public List<Book> getChildren(Book parent) {
        ArrayList<Book> list = new ArrayList<>();

        String asin = parent.getAsin();
        assert (!asin.isEmpty());
        assert (parent.isPodcastParent());

        // With assertions off, an empty ASIN or a non-parent gets an empty list.
        if (asin.isEmpty() || !parent.isPodcastParent()) {
            return list;
        }

        // Episodes are matched by parent ASIN over all books.
        for (Book b : getBooks()) {
            if (asin.equals(b.getParentAsin())) {
                list.add(b);
            }
        }

        return sortChildren(list);
    }


    public File getImageFile(Book b) {
        // Cached entry only; null when no cover is cached.
        return getMediaFile(FileType.ART, b);
    }

    public Collection<ThumbnailTask> createThumbnails(Collection<Book> books, IProgressTask progress) {
        ArrayList<ThumbnailTask> tasks = new ArrayList<>();

        for (Book b : books) {
            {
                // Books that already have a cached thumbnail, or have no cached cover, are
                // skipped.
                FileEntry existing = getMediaFile(FileType.THUMB, b);
                if (existing != null) continue;
            }

            FileEntry coverFile = getMediaFile(FileType.ART, b);
            if (coverFile == null) continue;

            File thumbFile = getMediaFileDest(FileType.THUMB, b);
            // A thumbnail already on disk but missing from the cache is registered instead of
            // regenerated.
            if (thumbFile.exists()) {
                SortedFileEntryList mf = Audible.instance.getMediaFiles(b);
                // determine why we're doing this, so we can fix the issue instead.
                log.info("Expected thumb not exist: " + getMediaFile(FileType.THUMB, b) + " and " + mf);
                fileAdded(b, thumbFile);
                continue;
            }

            {

                // The cover, the destination, the size 200 and the book go into one task per book.
                ThumbnailTask task = new ThumbnailTask(coverFile, thumbFile, 200, b);
                tasks.add(task);
            }
        }

        // A cancel before generation returns null rather than the task list.
        if (progress.wasCanceled()) {
            return null;
        }
        if (tasks.size() > 0) {
            ImageUtils.createThumbnails(tasks, progress);
        }

        // Only tasks without an exception are registered; failed ones stay in the returned list.
        for (ThumbnailTask t : tasks) {
            if (t.exception == null) {
                FileEntry thumb = Audible.instance.fileAdded(t.book, t.destFile);
                FileEntry check = Audible.instance.getMediaFile(FileType.THUMB, t.book);
                assert (check == thumb);
            }
        }
        return tasks;
    }

    /**
     * Product ID that marks the welcome book.
     */
    final String WELCOME_PRODUCT_ID = "welcome";

    public boolean isWelcomeBook(Book b) {
        boolean is = b.getProductId().equals(WELCOME_PRODUCT_ID);
        return is;
    }

    public Book getWelcomeBook() {
        // Tries productIDMap first, then scans all books.
        Book b = productIDMap.get(WELCOME_PRODUCT_ID);
        if (b != null) return b;
        // not in the product id map; search all books.
        for (Book x : getBooks()) {
            if (isWelcomeBook(x)) {
                return x;
            }
        }
        return null;
    }

    /**
     * If the welcome book is in the library and its audio files are gone,
     * remove the book from the library too.
     */
    private void removeWelcomeBookIfAudioMissing() {
        Book b = getWelcomeBook();
        if (b == null) return; // No welcome book.

        // Keep the book if any converted audio file or the AAX file exists.
        if (hasAnyConverted(b) || hasAAX(b)) return;
        log.info("Removing welcome book, its audio file is gone: " + b);
        // Read-only mode keeps the book after logging.
        if (Directories.getReadOnly()) return; // Read-only, e.g. bug report, don't delete
        try {
            deleteBook(b);
        } catch (IOException e) {
            log.error("Unable to delete welcome book files, removing book only", e);
            // If file deletion fails, the book is still removed from the index and a save flagged.
            removeBook(b);
            setNeedSave();
        }
    }
}
