/*
 * Keeps an in-memory catalog of books and the media files on disk that belong to each, and saves
 * the book list as JSON in the library's base directory. Books are indexed by key, ASIN and
 * product id under the lock on books, while bookFileMap and fileEntryBookMap link each book key to
 * its sorted file entries, and each entry back to its book, under the lock on bookFileMap. load
 * reads books.json, falling back to a backup, and feeds the books through takeBooks and takeBook;
 * updateFileCache rescans the disk through BookFiles and then rebuilds the file maps. Changes call
 * setNeedSave so that saveIf or save later write a temp file, a size-guarded backup and the main
 * file. BookNotifier is switched off around bulk changes and fires one booksUpdated afterwards.
 */
package org.jallavex.library;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.audible.AudibleUtils;
import org.jallavex.audible.FileNameMap;
import org.jallavex.audible.bookstatus.LibraryStats;
import org.jallavex.audible.bookstatus.LibraryStatusManager;
import org.jallavex.bookfiles.BookFiles;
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
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.progress.ProgressTask;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Diagnostics;
import org.jallavex.desktop.swt.manager.HintManager;
import org.jallavex.desktop.swt.manager.ImportBooks;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.desktop.swt.manager.player.Player;
import org.jallavex.filenaming.BookFileNameStrategy;
import org.jallavex.filenaming.DefaultNamingStrategy;
import org.jallavex.filenaming.FilenameUtils;
import org.jallavex.filenaming.IFileNameStrategy;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.TaskCanceledException;
import org.jallavex.util.EventTimer;
import org.jallavex.util.HTMLUtil;
import org.jallavex.util.ImageUtils;
import org.jallavex.util.MoveFile;
import org.jallavex.util.Platform;
import org.jallavex.util.ThumbnailTask;

/**
 * This is the core data model that will be used by this application. A library
 * is a collection of audiobooks. A library will keep track of books and owned
 * and book files downloaded.
 * <p>
 * Optimized for speed rather than space by keeping all structures in memory.
 */
public class BookLibrary {
    private static final Log log = LogFactory.getLog(BookLibrary.class);
    /**
     * Library record given to the constructor; its library path fixes the base directory, and its
     * books and podcasts paths select the naming strategy.
     */
    final LibraryRecord prefs;
    final File base;
    /**
     * The whole book list as one JSON array; load reads it and save replaces it through a temp
     * file.
     */
    final File booksFile;
    /**
     * Written by save with the new output unless the existing backup is larger than that output.
     */
    final File booksBackupFile;
    final String windowsFileSeparator = "\\";
    final String posixFileSeparator = "/";
    public static final String fileSeparator = "/";
    private final boolean verbose = false;

    public boolean busy = false;

    public final LibraryStats stats = new LibraryStats();
    /**
     * Constant answer for enableSubdirectories, which canAddOrphan checks before it allows an
     * audiobook directory to be imported.
     */
    final boolean supportsSubdirectories = true;

    /**
     * Data structures to maintain library.
     */

    protected final HashMap<String, Book> books = new HashMap<String, Book>();
    /**
     * Holds only books for which mapASIN is true (plain-file books and podcast parents) and whose
     * ASIN is not empty; a later book with the same ASIN replaces the earlier one.
     */
    private final HashMap<String, Book> asinMap = new HashMap<>();
    /**
     * Same rule as asinMap, keyed by product id; getWelcomeBook reads from it directly.
     */
    private final HashMap<String, Book> productIDMap = new HashMap<>();
    /**
     * Book key to that book's sorted file entries; guarded by its own monitor together with
     * fileEntryBookMap and cleared and refilled by updateBookFileMap.
     */
    private final HashMap<String, SortedFileEntryList> bookFileMap = new HashMap<>();
    /**
     * Reverse of bookFileMap; an entry present here counts as owned, which canAddOrphan and the
     * scan reconciliation in account(Set) rely on.
     */
    private final HashMap<FileEntry, Book> fileEntryBookMap = new HashMap<>();

    /**
     * Tracks the filename used by each book to detect duplicate names, and holds the active naming
     * strategy.
     */
    public FileNameMap fileNameMap;
    public final BookFiles bookFiles;

    public LibraryRecord libraryRecord() {
        return prefs;
    }


    /**
     * A custom strategy is used only when both paths are non-empty and neither starts with its
     * default prefix. Example: books_path "Audio/{author}" and podcasts_path "Casts" give a
     * BookFileNameStrategy, while books_path "books/x" gives null, which callers turn into the
     * default strategy.
     */
    public IFileNameStrategy getCustomFileNamingFormat(final LibraryRecord r) {
        if (r.books_path == null || r.books_path.isEmpty())
            return null;
        if (r.podcasts_path == null || r.podcasts_path.isEmpty())
            return null;

        if (r.books_path.startsWith("books/")) {
            return null;
        }

        if (r.podcasts_path.startsWith("podcasts/")) {
            return null;
        }

        return new BookFileNameStrategy(r);
    }

    /**
     * On falling back to the default it also blanks both paths on the record, so the record then
     * describes the default layout and a later call again picks the default. Returns the strategy
     * it installed in fileNameMap.
     */
    public IFileNameStrategy setFileNamingStrategy(final LibraryRecord r) {
        IFileNameStrategy namingStrategy = getCustomFileNamingFormat(r);
        if (namingStrategy == null) {
            namingStrategy = new DefaultNamingStrategy();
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
     * Preferred constructor
     *
     * @param r library used to define file structure
     */
    public BookLibrary(LibraryRecord r) {
        // Nothing is read from disk here; the maps stay empty until load or takeBooks adds books
        // and updateFileCache attaches files.
        prefs = r;

        base = new File(r.getLibrary_path());
        // Checked only when the JVM runs with assertions enabled; otherwise a missing directory
        // goes unnoticed here.
        assert (base.isDirectory());
        bookFiles = new BookFiles(this, base);
        booksFile = new File(base, "books.json");
        booksBackupFile = new File(base, "books_backup.json");

        // Same choice as setFileNamingStrategy(LibraryRecord), but the record's paths are left
        // unchanged.
        IFileNameStrategy namingStrategy = getCustomFileNamingFormat(r);
        if (namingStrategy == null)
            namingStrategy = new DefaultNamingStrategy();
        fileNameMap = new FileNameMap(namingStrategy);
    }

    public File getBaseDirectory() {
        return base;
    }

    public boolean enableSubdirectories() {
        return supportsSubdirectories;
    }

    /**
     * Called when the library is being deleted or exiting...
     */
    volatile boolean closed = false;

    /**
     * Expected to be called once; the assert catches a second call when assertions are on. Only
     * development builds with fewer than 5000 books remove every book first, to stop per-book
     * threads and check that the indexes end up empty; all builds then clear stats, mark the
     * library closed and close BookFiles.
     */
    public void close(IProgressTask task) {
        assert (!closed);

        {
            if (Version.isDev && getBookCount() < 5000) {
                boolean saved = BookNotifier.getInstance().isEnabled();
                BookNotifier.getInstance().setEnabled(false);
                // remove all books and get them to shut-down any threads.
                task.setSubTask("Development only: Removing books");
                // getBooks returns a sorted copy, so removeBook can change the maps while this
                // loop runs.
                for (Book b : getBooks())
                    removeBook(b);

                // Sizes are read under the same monitor that account and unaccount use, so none of
                // them is caught mid-change; any non-zero size is logged as
                // "books,asins,pids,filenames".
                synchronized (books) {
                    // Verify all data structures are emptied.
                    int bs = books.size();
                    int as = asinMap.size();
                    int ps = productIDMap.size();
                    int fs = fileNameMap.size();

                    if (bs != 0 || as != 0 || ps != 0 || fs != 0)
                        log.error("maps not zero: " + bs + "," + as + "," + ps + "," + fs);
                }
                // Restores whatever state the notifier had before, instead of forcing it on.
                BookNotifier.getInstance().setEnabled(saved);
            }
        }

        stats.clear();

        // closed is volatile, so wasClosed on another thread sees the change.
        closed = true;
        bookFiles.close();

    }

    public boolean wasClosed() {
        return closed;
    }

    /**
     * Defaults to MP3 and is replaced from the GUI preferences at the end of load; it drives
     * hasConverted, getConvertDestination and the first choice in getPlayableFile.
     */
    private FileType convertFormat = FileType.MP3;

    public FileType convertFormat() {
        return convertFormat;
    }

    /**
     * Picks AAX entries of books that also have a file in the current convert format, and checks
     * on disk that both files exist, since the entries come from the last scan. Example: with
     * format MP3, a book with AAX and MP3 is included; one with AAX and only M4B is not.
     */
    public Set<FileEntry> getAAXFilesToDelete() {
        Set<FileEntry> aaxFinished = new HashSet<FileEntry>();
        for (Book b : getBooks()) {
            if (hasAAX(b) && hasConverted(b)) {
                FileEntry a = getMediaFile(FileType.AAX, b);
                File c = getConvertDestination(b);
                if (a.exists() && c.exists())
                    aaxFinished.add(a);
            }
        }
        return aaxFinished;
    }

    public String getFileName(Book b) {
        assert (b != null);
        // Delegates to fileNameMap.getFileNameAndSet, which normalizeBook and checkFileNameField
        // also call.
        return fileNameMap.getFileNameAndSet(b);
    }

    public File getConvertDestination(Book b) {
        // Directory books only get a warning; the destination is still computed for the convert
        // format, and parent directories may be created since mkdirs is true.
        assertNotDirectory(b);
        return getMediaFileDest(convertFormat, b, true);
    }

    private void assertNotDirectory(final Book b) {
        if (b.getDirectoryType() != null)
            log.warn("book is a directory: Not a single file: " + b);
    }

    /**
     * Search order: first entry of the convert format, then the first entry of each type in
     * FileTypeUtils.allowedFormats order, then the AAX entry. Returns null when none of these is
     * accounted for the book.
     */
    public FileEntry getPlayableFile(Book b) {
        FileEntry f = null;
        SortedFileEntryList files = getMediaFiles(b);
        if (files != null) {
            f = files.getFirst(convertFormat);

            if (f == null) {
                for (FileType d : FileTypeUtils.allowedFormats) {
                    f = files.getFirst(d);
                    if (f != null)
                        break;
                }
            }

        }

        // The AAX fallback is tried only when the download link contains "#"; getMediaFile returns
        // null without an accounted AAX entry, so the result can still be null.
        if (f == null) {
            String dl = b.get(BookElement.download_link);
            if (dl.contains("#")) {
                f = getMediaFile(FileType.AAX, b);
            }
        }
        return f;
    }

    public File getAAXFileDest(Book b) {
        return getMediaFileDest(FileType.AAX, b);
    }

    public File getPDFFileDest(Book b) {
        return getMediaFileDest(FileType.PDF, b);
    }

    public File getImageFileDest(Book b) {
        return getMediaFileDest(FileType.ART, b);
    }

    public boolean hasImage(Book b) {
        return hasFile(FileType.ART, b);
    }

    public void clearLibrary() {
        // Notifications stay off while every book is removed, so removeBook's per-book bookDeleted
        // events are not delivered; the finally block turns them back on and sends one
        // booksUpdated even if clearing threw.
        BookNotifier.getInstance().setEnabled(false);
        try {
            for (Book b : getBooks())
                removeBook(b);
            bookFiles.clear();
            asinMap.clear();
            productIDMap.clear();
            fileNameMap.clear();
            // Both file maps are cleared under their shared lock so no reader sees one emptied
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

    /*
     * Return everything inside the directory. Does not check if it is valid for the
     * book based on length.
     */
    public FileEntry getDirectory(Book b) {
        // Only directory books get a result; a plain-file book, whose directory type is null,
        // returns null.
        DirectoryType dt = b.getDirectoryType();
        if (dt == null)
            return dt == null ? null : null;
        String f = b.getFilename();

        // Repairs a stored filename that lacks the trailing "/" as a side effect, so later lookups
        // and the file watcher see the directory form.
        if (!f.endsWith("/")) {
            log.error("Expected filename to end with file separator: " + f);
            f = f + "/";
            b.setFilename(f);
        }
        // The directory is base/podcasts/<filename> or base/books/<filename>, chosen by isPodcast.
        String root = b.isPodcast() ? "podcasts" : "books";
        File dir = new File(base, root + File.separator + f);
        SortedFileEntryList files;
        // Prefers the entry already accounted for the book so callers get that same FileEntry;
        // otherwise BookFiles builds a fresh entry typed audiobook.
        synchronized (bookFileMap) {
            files = bookFileMap.get(b.getKey());
        }
        if (files != null) {
            for (FileEntry fe : files) {
                if (fe.equals(dir)) {
                    assert (fe.isDir());
                    return fe;
                }
            }
        }
        return bookFiles.toDirectoryEntry(dir, DirectoryType.audiobook);
    }

    public void deleteBook(Book book) throws IOException {
        // Goes through deleteBooks so cache deferral, the save flag and the single notification
        // apply to one book too.
        deleteBooks(List.of(book));
    }

    private void _deleteBook(Book b) throws IOException {
        // Works on a copy because filesDeleted removes entries from the book's live list while
        // this loop would still be reading it.
        SortedFileEntryList files = getMediaFiles(b).copy();
        for (File f : files) {
            if (f.isDirectory())
                continue;
            // A false result while the file is already gone is treated as success; a file that
            // stays on disk stops the method before the book leaves the maps, while files deleted
            // earlier stay deleted.
            boolean ok = f.delete();
            if (!ok && f.exists())
                throw new IOException("Unable to delete file " + f.getAbsolutePath() + " of " + b
                        + ". Is it open in another program?");
        }

        // getDirectory is null for plain-file books, so only directory books get a recursive
        // directory removal.
        File dir = getDirectory(b);
        if (dir != null) {
            log.info("delete book directory " + dir.getAbsolutePath());
            FileUtils.deleteDirectory(dir);
        }

        // Cache cleanup runs after the disk work, then the book leaves the indexes and the library
        // is marked for saving.
        filesDeleted(b, files);
        removeBook(b);
        setNeedSave();
    }

    public void deleteBooks(Collection<Book> c) throws IOException {
        // File cache updates are held back for the whole batch and resumed in finally. A failure
        // on one book stops the loop; books deleted before it stay deleted, and the save flag and
        // booksUpdated still fire.
        try {
            bookFiles.deferFileCacheUpdates(true);
            for (Book b : c)
                _deleteBook(b);
        } finally {
            bookFiles.deferFileCacheUpdates(false);
            setNeedSave();
            BookNotifier.getInstance().booksUpdated();
        }
    }

    public Book findByProductIDOrASIN(String s) {
        // Linear scan in title order; each book's product id is compared before its ASIN, and the
        // first match wins. s must not be null.
        for (Book b : getBooks()) {
            if (s.equals(b.getProductId()))
                return b;
            if (s.equals(b.getAsin()))
                return b;
        }
        return null;
    }

    public int getBookCount() {
        // Read without the books lock, so a concurrent add or remove may or may not be counted.
        return books.size();
    }

    public List<Book> getBooksSkipIgnored() {
        // The values are copied under the lock and sorted by full title outside it, keeping the
        // lock short.
        ArrayList<Book> list = new ArrayList<Book>(books.size());

        synchronized (books) {
            for (Book b : books.values()) {
                if (!b.isIgnored())
                    list.add(b);
            }
        }
        list.sort(Comparator.comparing(Book::getFullTitle));
        return list;
    }

    public List<Book> getBooks() {
        // Returns a new sorted snapshot; callers can iterate it while books are added or removed.
        ArrayList<Book> list = new ArrayList<Book>();
        synchronized (books) {
            list.addAll(books.values());
        }
        list.sort(Comparator.comparing(Book::getFullTitle));
        return list;
    }

    public Book findByASIN(String asin) {
        // Null or empty gives null at once; otherwise only books indexed by mapASIN can be found.
        if (asin == null || asin.isEmpty())
            return null;
        Book book;
        synchronized (books) {
            book = asinMap.get(asin);
        }
        return book;
    }

    public Book findBook(Book b) {
        if (b == null)
            return null;
        // Lookup order under one lock: exact key, then ASIN and product id if b qualifies for
        // mapASIN, then filename through fileNameMap. An empty ASIN never matches because account
        // skips empty ASINs. Example: a directory book whose key differs is found only by its
        // filename.
        synchronized (books) {
            Book existing = books.get(b.getKey());
            if (existing != null)
                return existing;
            if (mapASIN(b)) {

                existing = asinMap.get(b.getAsin());
                if (existing != null)
                    return existing;
                existing = productIDMap.get(b.getProductId());
                if (existing != null)
                    return existing;
            }

            existing = fileNameMap.findBookByName(b.getFilename());

            if (existing == null)
                return null;
            log.info("Found book by filename... existing=" + existing + " and " + b);
            return existing;
        }
    }

    public DirectoryType getDirectoryType(Book b) {
        // Parses the stored directory_type element; in development builds a filename ending in "/"
        // without a parsed type is logged as an error but still returns null.
        DirectoryType dt = DirectoryType.fromString((b.get(BookElement.directory_type)));
        if (Version.isDev) {
            String fn = b.getFilename();
            if (fn.endsWith("/")) {
                assert (fn.endsWith("/"));
                if (dt == null)
                    log.error("Directory type not set for " + b);
            }
        }
        return dt;
    }

    public boolean hasBook(Book b) {
        return findBook(b) != null;
    }

    private Book normalizeBook(Book b) {
        // Series links using the "/pd/" path segment are rewritten to "/series/".
        String s = b.get(BookElement.series_link);

        if (s.contains("/pd/")) {
            s = s.replace("/pd/", "/series/");
            b.set(BookElement.series_link, s);
        }

        // The filename is resolved through fileNameMap and then checked before titles change, so
        // the file layout is fixed by the fields as they arrived.
        fileNameMap.getFileNameAndSet(b);
        checkFileNameField(b);

        BookElement[] titles = new BookElement[]{BookElement.title, BookElement.title_short};

        // Strips the unabridged marker from both title fields and writes back only when the text
        // actually changed.
        for (BookElement e : titles) {
            String t = b.get(e);
            String n = AudibleUtils.removeUnabridged(t);
            if (!t.equals(n))
                b.set(e, n);
        }

        {
            // A non-empty sub-genre is folded into genre as "genre:sub" unless genre already holds
            // a colon, and is cleared in both cases. Example: genre "Fiction" with sub-genre
            // "Mystery" becomes "Fiction:Mystery".
            String sg = b.get(BookElement.sub_genre);
            String g = b.get(BookElement.genre);
            if (!sg.isEmpty()) {
                if (!g.contains(":")) {
                    b.setGenre(g + ":" + sg);
                }
                b.set(BookElement.sub_genre, "");
            }
        }

        /*
         * Fix some HTML translations in copyright
         */
        {
            String cp = b.get(BookElement.copyright);
            b.set(BookElement.copyright, HTMLUtil.replaceHTML(cp));
        }

        // Returns the same object it was given, now modified.
        return b;
    }

    public void checkFileNameField(final Book b) {
        // Directory books must keep a filename ending in "/", which the file watcher expects.
        String fn1 = b.getFilename();

        DirectoryType dt = b.getDirectoryType();
        if (dt != null) {
            assert (!fn1.isEmpty());
            if (!(fn1.endsWith("/"))) {
                /*
                 * Figure out what the directory separator character is, intent is
                 * to always ensure that this ends with a "/" for the filesystem notifier
                 */
                if (Platform.isWindows() && fn1.endsWith("/")) {
                    fn1 = fn1.substring(0, fn1.length() - 1);
                } else if (fn1.endsWith("\\")) {
                    fn1 = fn1.substring(0, fn1.length() - 1);
                } else {
                    log.warn("Directory name does not end with file separator: " + fn1);
                }
                fn1 = fn1 + "/";
                b.setFilename(fn1);
            }
        }
        // Directory books stop after the map update; their filename is settled when their
        // directory is accounted.
        String fn2 = fileNameMap.getFileNameAndSet(b);
        if (dt != null)
            return; // fill in later

        File m = hasConverted(b) ? getConvertDestination(b) : null;
        File a = hasAAX(b) ? getAAXFileDest(b) : null;

        // A plain-file book takes the name from fileNameMap only when its stored filename was
        // empty or equal to its key, and differs. Example: filename "" with map name "Author -
        // Title" is updated; a user-set name is left alone.
        if ((fn1.isEmpty() || fn1.equals(b.getKey())) && !fn1.equals(fn2)) {
            log.info("Updating filename tag from " + fn1 + " to " + fn2);
            b.setFilename(fn2);
        }
    }

    int countElements(Book b) {
        // Counts the BookElement values the book has set; mergeBook uses this as a measure of how
        // complete a record is.
        int count = 0;
        for (BookElement e : BookElement.values()) {
            if (b.has(e))
                count++;
        }
        return count;
    }


    // Merge b into the existing book and retag its converted files
    public Book updateBookAndRetag(Book b, Book existing, File imageFile, boolean replaceFiles, IProgressTask task)

            throws Exception {
        // existing must already be in books (asserted). When ASIN, product id and filename all
        // match, b is merged into existing. Otherwise a filename change throws, and the ASIN and
        // product id indexes are re-pointed to existing under the new values while its key stays
        // fixed. Then the cover may be replaced and each converted output file retagged. Returns
        // b, not existing.
        log.info("updateBookAndRetag " + b + " image:" + imageFile);
        String key = existing.getKey();
        assert (books.containsKey(key));

        task.setTask("Update " + b.toString(), "");
        boolean keysChanged = keysChanged(b, existing);

        if (!keysChanged) {
            BookMerge.instance.merge(existing, b);
        } else {

            boolean filenameChanged = !b.getFilename().equals(existing.getFilename());
            // Thrown before any index changes, so a filename change leaves the library untouched.
            if (filenameChanged)
                throw new IOException("fileName change not yet implemented.");
            String oldASIN = existing.getAsin();
            String newASIN = b.getAsin();
            // The old ASIN entry is dropped only if it was non-empty and differs. Example: old
            // "A1", new "A2" makes asinMap lose A1 and map A2 to existing, whose field becomes A2.
            // An empty new ASIN leaves the existing field as it was.
            if (!oldASIN.equals(newASIN) && !oldASIN.isEmpty()) {
                Book a = asinMap.remove(oldASIN);
                assert (existing.equals(a));
            }
            if (!newASIN.isEmpty()) {
                existing.set(BookElement.asin, newASIN);
                asinMap.put(newASIN, existing);
            }

            String oldPID = existing.getProductId();
            String newPID = b.getProductId();

            // Same re-pointing for the product id; the field is updated only for a non-empty new
            // value.
            if (!oldPID.equals(newPID) && !oldPID.isEmpty()) {
                Book a = productIDMap.remove(oldPID);
                assert (existing.equals(a));
                if (!newPID.isEmpty())
                    productIDMap.put(newPID, existing);
            }
            if (!newPID.isEmpty()) {
                existing.set(BookElement.product_id, newPID);
                productIDMap.put(newPID, existing);
            }
            assert (existing.getKey().equals(key));

            task.setSubTask("Merging book info");
            BookMerge.instance.merge(existing, b);
            assert (existing.getKey().equals(key));
        }

        assert (books.containsKey(key));
        assert (existing.getKey().equals(key));

        task.setSubTask("Merging book info");

        // The image destination is computed from the incoming book b.
        File imageDest = getImageFileDest(b);

        // The given cover is copied in only when replaceFiles is set and it is an existing file
        // other than the destination; an old destination that cannot be deleted aborts with an
        // IOException. copyFile keeps the source's modification date.
        boolean fileChanged = imageFile != null && imageFile.exists() && !imageFile.equals(imageDest);

        if (fileChanged && replaceFiles) {

            if (imageDest.exists()) {
                boolean ok = imageDest.delete();
                if (!ok)
                    throw new IOException("Unable to replace " + imageDest.getAbsolutePath() + ". File in use?");
            }
            FileUtils.copyFile(imageFile, imageDest, true);
            fileAdded(b, imageDest);

        }
        // From here imageFile is either an existing file or null; UpdateMetaData receives it as
        // the cover to embed.
        if (imageFile == null || !imageFile.exists())
            imageFile = getImageFileDest(b);
        if (!imageFile.exists())
            imageFile = null;

        // Retag converted output files.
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
                if (temp.exists()) {
                    task.setSubTask("copying file:" + converted.getName());
                    converted.delete();
                    FileUtils.copyFile(temp, converted);
                    temp.delete();
                }
            }
        }

        assert (books.containsKey(key));
        assert (existing.getKey().equals(key));

        task.setSubTask("updating books");
        // Listeners are told about b, the incoming object, after existing has absorbed its fields.
        BookNotifier.getInstance().bookUpdated(b);
        assert (books.containsKey(key));
        assert (existing.getKey().equals(key));

        return b;
    }

    private boolean keysChanged(Book b, Book existing) {
        // Any difference in ASIN, product id or filename, compared as strings, counts as a key
        // change and sends updateBookAndRetag down the re-indexing path.
        BookElement[] keys = new BookElement[]{BookElement.asin, BookElement.product_id, BookElement.filename};
        for (BookElement e : keys) {
            if (!b.get(e).equals(existing.get(e)))
                return true;
        }
        return false;
    }


    private String mergeBook(Book b, Book existing) {
        boolean keepExisting = false;

        // Chooses which duplicate survives. With equal product id lengths, existing is kept only
        // if it has strictly more elements set; otherwise the longer product id wins. Example:
        // lengths 10 and 10 with 20 versus 25 elements keeps existing.
        int p1 = b.getProductId().length();
        int p2 = existing.getProductId().length();

        int e1 = countElements(b);
        int e2 = countElements(existing);

        int d1 = b.get(BookElement.download_link).length();
        int d2 = existing.get(BookElement.download_link).length();
        String compare = BookMerge.instance.compare(b, existing);

        log.info("Warning: discarding duplicate book: " + b + " and " + existing + "\n" + compare);
        if (p1 == p2) {
            if (e2 > e1)
                keepExisting = true;
        } else
            keepExisting = p2 > p1;

        // A missing download link on b keeps existing regardless of the earlier comparison.
        if (d1 == 0 && d2 > 0)
            keepExisting = true;

        // Keeping existing merges b into it and returns a note; otherwise existing is merged into
        // b, removed from the library, and b takes its ASIN entry, with an empty string returned.
        if (keepExisting) {
            BookMerge.instance.merge(existing, b);
            return "Merged existing book";
        }

        BookMerge.instance.merge(b, existing);
        removeBook(existing);
        asinMap.put(b.getAsin(), b); // put this over.
        return "";
    }

    /**
     * Public method to add a book to the library collection. If the book already
     * exists then it will be ignored.
     *
     * @param b book to add to the library
     * @return empty string if the book was added, otherwise the reason it was not
     */
    public String takeBook(Book b) {
        // An error from checkBook is returned unchanged and nothing is indexed.
        String err = checkBook(b);
        if (!err.isEmpty())
            return err;

        // Directory books use their path as key whenever the path is not empty.
        DirectoryType dt = b.getDirectoryType();
        if (dt != null) {
            String path = b.getFilename();
            if (!path.isEmpty())
                b.set(BookElement.key, path);
        }
        // A book with neither product id nor key is keyed by its ASIN-based key, so every
        // accounted book has some key.
        if (b.getProductId().isEmpty() && b.getKey().isEmpty())
            b.set(BookElement.key, b.getAsinKey());

        // A match from findBook rejects the new book unless both books have ASINs and they differ.
        // Example: existing ASIN "X" and new ASIN "Y" found by the same filename means the new
        // book is still added.
        Book existing = findBook(b);

        if (existing != null) {
            boolean asinMisMatch = existing.hasAsin() && b.hasAsin() && !existing.getAsin().equals(b.getAsin());

            if (!asinMisMatch) {
                return "Book already in library: " + b + " and existing " + existing;
            }

        }

        // Normalization runs after the key is fixed and before accounting, so the indexes see the
        // cleaned fields.
        normalizeBook(b);

        // Indexes and file maps are filled under one books lock; accountBookFiles takes the
        // bookFileMap lock inside it, giving the nesting order books then bookFileMap.
        synchronized (books) {
            account(b);

            accountBookFiles(b);
        }

        setNeedSave();

        BookNotifier.getInstance().bookAdded(b);
        return "";
    }

    public Book findByKey(String key) {
        return books.get(key);
    }

    private boolean mapASIN(Book b) {
        // Directory books other than podcast parents are kept out of the ASIN and product id
        // indexes, so they can be found only by key or filename.
        DirectoryType dt = b.getDirectoryType();
        return dt == null || b.isPodcastParent();
    }

    private void account(Book b) {
        // Precondition: the key is not yet present (asserted). A second book with the same ASIN
        // replaces the first in asinMap with a warning; a product id entry is replaced without
        // one.
        synchronized (books) {
            if (b.isDebug())
                System.currentTimeMillis();
            assert (!books.containsKey(b.getKey()));
            books.put(b.getKey(), b);

            // Registering the filename here is what lets findBook and relocation detect name
            // clashes.
            fileNameMap.takeBook(b); // used to detect duplicate filenames
            if (mapASIN(b)) {
                String asin = b.getAsin();
                if (!asin.isEmpty()) {
                    Book existing = asinMap.get(asin);
                    if (existing != null) {
                        log.warn("Existing book accounting asin: " + b + " and existing " + existing);
                    }
                    asinMap.put(asin, b);
                }
                if (b.hasProductID())
                    productIDMap.put(b.getProductId(), b);
            }
        }
    }

    private void unaccount(Book b) {
        {
            // A missing key is logged and the method returns; with assertions on it fails instead.
            // Secondary entries are removed only for books that mapASIN indexes, and a mismatch
            // with the removed value is only logged.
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
                        if (!b.equals(a))
                            log.warn("Attempt to remove book from asinMap failed:" + b + " a=" + a);
                    }
                    if (b.hasProductID()) {
                        Book a = productIDMap.remove(b.getProductId());
                        if (!b.equals(a))
                            log.warn("Attempt to remove book from productIDMap failed:" + b + " a=" + a);
                    }
                }
            }
        }
    }

    public void removeBook(Book b) {
        // Only the indexes and filename registry change here; file maps are untouched, which is
        // why _deleteBook calls filesDeleted first. Listeners always get bookDeleted.
        unaccount(b);
        fileNameMap.removeBook(b);
        BookNotifier.getInstance().bookDeleted(b);
    }

    public String checkBook(Book b) {
        // An empty string means the book is acceptable, as takeBook treats it.
        return b.checkBook();
    }

    public Collection<Book> takeAndUpateBooks(final Collection<Book> bookList, IProgressTask task) throws Exception {
        // Same as takeBooks with the update flag set.
        return takeBooks(bookList, true, task);
    }

    /*
     * Add all of the books specified
     *
     * Any existing books or keys will have selected good fields carried over from
     * the newer book.
     *
     * Returns collection of books added. If the same books are added again there will be none.
     *
     */
    public Collection<Book> takeBooks(final Collection<Book> bookList, IProgressTask task) throws Exception {
        return takeBooks(bookList, false, task);
    }

    public Collection<Book> takeBooks(final Collection<Book> bookList, boolean updateIfNeeded,
                                      IProgressTask task)
            throws Exception {
        // For each non-null book, an existing match found by findBook absorbs its fields unless
        // that match is locked; otherwise takeBook adds it, and only books it accepted are
        // returned. Example: loading the same three books twice returns an empty list the second
        // time.
        ArrayList<Book> newBooks = new ArrayList<Book>();

        task.setTask("Processing " + bookList.size() + " books...", "");
        // Per-book notifications are suppressed for the batch; the finally block turns them back
        // on and sends a single booksUpdated.
        BookNotifier.getInstance().setEnabled(false);
        try {

            int count = 0;

            int totalBooks = bookList.size();

            for (Book b : bookList) {
                // Null entries are skipped, or stop here when assertions are on.
                if (b == null) {
                    assert (false);
                    continue;
                }
                String k = b.getKey(); // cache key
                // The incoming book's changed flag is cleared before it is merged or added.
                b.setChanged(false);

                Book existing = findBook(b);
                if (existing != null) {
                    if (!existing.getLocked())
                        BookMerge.instance.merge(existing, b);
                } else {
                    String err = takeBook(b);
                    if (err.isEmpty()) {
                        newBooks.add(b);
                    }
                }
                // The progress line is updated for books 0, 100, 200 and so on, to keep the GUI
                // cheap during large loads.
                if (count % 100 == 0) {
                    task.setSubTask(count + ". " + b);
                }
                count++;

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


    public boolean booksChanged() {
        // Scans a sorted copy and stops at the first book whose changed flag is set.
        for (Book b : getBooks()) {
            if (b.isChanged())
                return true;
        }
        return false;
    }

    /*
     * Load books from json file in library directory.
     */
    public void load(IProgressTask task) throws IOException {

        // One-time move: when the library has no books.json but the META directory has one, it is
        // copied in and the old file removed.
        File old = Directories.META.getFile("books.json");
        if (!booksFile.exists() && old.exists()) {
            log.warn("Upgrading file from " + old.getAbsolutePath() + " to " + booksFile.getAbsolutePath());
            FileUtils.copyFile(old, booksFile);
            old.delete();
        }

        // Files are scanned before any book is added, so accountBookFiles inside takeBook finds
        // existing media.
        bookFiles.updateFileCache(task, "loading library");

        if (booksFile.exists()) {
            log.info("Loading " + booksFile.getAbsolutePath() + " length " + booksFile.length());

            // The backup consulted here comes from the BASE directory.
            File backup = Directories.BASE.getFile("books_backup.json");
            boolean hasBackup = backup.exists();

            String content = null;
            JSONArray booksjson = null;

            try {
                task.setTask(Translate.instance.format("LOADING", booksFile.getName()), "");

                content = HTMLUtil.readFile(booksFile);

                // The JSONArray constructor throws on malformed text, which sends control into the
                // recovery path below.
                booksjson = new JSONArray(content); // throws exception if file is damaged.

            } catch (Throwable e) {
                if (content != null) {
                    // Logs the first 100 characters and, when the text is longer than 200, also
                    // the last 100. Example: a 1000-character file logs characters 0 to 99, the
                    // marker, then 900 to 999.
                    String excerpt = content.substring(0, Integer.min(100, content.length()));
                    if (content.length() > 200) {
                        excerpt += "\n... truncated json...\n";
                        excerpt += content.substring(content.length() - 100);
                    }
                    log.error("Error reading books.json: " + excerpt, e);
                }
                // Without a backup the original parse error propagates to the caller.
                if (!hasBackup) {
                    log.warn("no backup file found:" + backup.getAbsolutePath());
                    throw e; // rethrow original exception
                }

                task.setTask("Checking backup book file", backup.getName());
                content = HTMLUtil.readFile(backup);
                try {
                    booksjson = new JSONArray(content);

                    String len = Diagnostics.fileInfo(booksFile);

                    String body = Translate.instance.format("BACKUP_USED_BODY", booksFile.getAbsolutePath(),
                            e.getMessage(), len, backup.getAbsolutePath());

                    // The user must accept using the backup; declining rethrows the original
                    // error. Accepting copies the damaged primary to books_damaged.json and
                    // continues with the backup's content; the primary itself is replaced by the
                    // next save.
                    boolean yn = MessageBoxFactory.showWarnYesNo(null, "BACKUP_USED_TITLE", body);
                    if (!yn) {
                        throw e;
                    }
                    try {
                        File damaged = Directories.BASE.getFile("books_damaged.json");
                        FileUtils.copyFile(booksFile, damaged);
                    } catch (Exception eee) {
                        throw eee;
                    }

                } catch (Throwable ee) {
                    // Also catches the rethrow after the user declines, so that case is logged
                    // here too before it propagates.
                    log.error("Error reading primary and backup file! " + backup.getAbsolutePath() + " error", ee);
                    throw ee;
                }
            }

            try {
                // Parsed books go through takeBooks, so duplicates in the file are merged rather
                // than added twice.
                task.setTask("Parsing " + booksjson.length() + " books", "");
                Collection<Book> bks = BookJSON.fromArray(booksjson);
                task.setTask("Adding " + bks.size() + " books", "");
                takeBooks(bks, task);

                // If loading from the bug_report directory then set to ReadOnly mode to prevent
                // saving or writing!
                File p = booksFile.getParentFile();
                // A library loaded from a directory whose name contains "bug_report" turns
                // read-only, which makes setNeedSave and save do nothing.
                if (p != null && p.getName().contains("bug_report"))
                    Directories.setReadOnly();

            } catch (Throwable th) {
                log.error("Error loading library " + booksFile.getAbsolutePath(), th);
                // A canceled load sets read-only and ends the process with status 0; any other
                // failure becomes an IOException that reports whether the file exists and its
                // length.
                if (task.wasCanceled()) {
                    // The load was canceled. Set read-only to prevent damage.
                    Directories.setReadOnly();
                    log.error("Load canceled. Exiting now.", th);
                    System.exit(0);
                }
                throw new IOException("Error loading books from file:\n" + booksFile.getAbsolutePath()
                        + "\nFile may be damaged, or an application error occurred. \nExists=" + booksFile.exists()
                        + " and length=" + booksFile.length() + " :" + th);
            }
        }

        try {
            // valueOf throws for a format name that is not a FileType; that is logged and the
            // current format is kept.
            setConvertFormat(FileType.valueOf(AudibleGUI.instance.prefs.format));
        } catch (Throwable th) {
            log.error("Error with format", th);
            assert (false);
        }
        LookupKey.instance.load();

    }

    /**
     * Set by setNeedSave and cleared only after save has moved the new file into place.
     */
    protected boolean needSave = false;

    public void setNeedSave() {
        // Only the first call logs; in read-only mode the flag is never set, so saveIf never
        // writes.
        if (!needSave) {
            if (Directories.getReadOnly())
                return;
            needSave = true;
            log.info("Change to library, need save flag set");
        }
    }

    /**
     * Synchronized on the same monitor as save, so a periodic save and an explicit save never
     * overlap. Errors are logged rather than thrown, and the flag stays set so the next call
     * retries.
     */
    public synchronized void saveIf(IProgressTask task) {
        if (needSave) {
            try {
                save(task);
            } catch (Exception e) {
                needSave = true; // try again
                log.error("Error saving", e);
            }
        }
    }

    public JSONArray getFileJSON(Book b) {
        // Directories are skipped; each file becomes an object with its type if known, relative
        // path and kind.
        return toJSONArray(getMediaFiles(b));
    }

    public synchronized void save(IProgressTask task) throws Exception {
        // In read-only mode it returns without clearing needSave.
        if (Directories.getReadOnly())
            return;

        EventTimer evt = new EventTimer();
        task.setTask(Translate.instance.getTranslation("SAVING"));

        File temp = new File(Directories.getTmpDir(), "saved_books.json");
        temp.delete();


        // Development builds refresh each book's stored file list so the saved JSON shows where
        // every file is.
        if (Version.isDev) {

            // for debugging, dump all file locations and cached info
            for (Book b : getBooks()) {
                JSONArray arr = getFileJSON(b);
                b.setFiles(arr);
            }
        }


        JSONArray booksArray = BookJSON.toArray(getBooks());
        // The whole list is written to a temp file first, so a failure here leaves books.json as
        // it was.
        HTMLUtil.writeFile(temp, booksArray.toString(0));
        synchronized (this) { // prevent multiple save threads from causing problems.
            // An empty temp file aborts the save before the backup or main file is touched.
            if (temp.length() == 0)
                throw new Exception("Unable to create books json?!");
            boolean saveBackup = true; // write backup unless the existing backup is larger than the new file
            // The backup is kept when it is larger than the new output. Example: backup 50 KB with
            // new 40 KB keeps the backup; new 60 KB overwrites it.
            if (booksBackupFile.exists() && (booksBackupFile.length() > temp.length()))
                saveBackup = false;

            if (saveBackup)
                FileUtils.copyFile(temp, booksBackupFile);

            // FileUtils.moveFile refuses an existing destination, so the old file is deleted
            // first.
            booksFile.delete();
            FileUtils.moveFile(temp, booksFile);
            needSave = false;
        }
        log.info(evt.report("Saved books " + booksFile.getAbsolutePath() + " length " + booksFile.length()));
    }

    public void checkLibrary(IProgressTask task) throws TaskCanceledException {
        // Fixes purchase dates, rechecks the filename field of books whose names do not collide,
        // then logs every book whose ASIN was already seen in title order.
        HashMap<String, Book> asins = new HashMap<>();
        task.setTask("Checking library...", "");
        List<Book> bookList = getBooks();

        int bl = 0;
        int gl = 0;
        for (Book b : bookList) {
            updatePurchaseDate(b);

            // Some books seem to not get this field set.
            String link = b.getInfoLink();
            if (!link.contains(b.getAsin())) {
                bl++;
            } else {
                gl++;
            }

            if (!fileNameMap.hasCollision(b))
                checkFileNameField(b);

            // needUpdate throttles how often the progress text is replaced.
            if (task.needUpdate())
                task.setTask(null, b.toString());

        }
        for (Book b : bookList) {
            String a = b.getAsin();
            if (a.isEmpty())
                continue;
            if (!asins.containsKey(a))
                asins.put(a, b);
            else
                log.warn("Duplicate asin:" + b);

        }

        log.info("loaded " + bookList.size() + " books.");

        task.setTask(null, Translate.instance.getTranslation("JOB_COMPLETED"));
    }

    private void updatePurchaseDate(Book b) {
        // Dates longer than 10 characters are cleared and recomputed; empty ones are filled from
        // the AAX file's modification time, or the current time if that reads 0. A result whose
        // sortable form is not 10 characters is cleared again. Example: a 16-character stored
        // timestamp is replaced by a date from the AAX file.
        String curDate = b.getPurchaseDate();

        boolean needUpdate = curDate.isEmpty();

        if (curDate.length() > 10) {
            b.setPurchaseDate("");
            needUpdate = true;
        }
        if (needUpdate) {
            File f = getAAXFileDest(b);
            // Books without an AAX file on disk keep an empty purchase date.
            if (f.exists()) {
                long lm = f.lastModified();
                if (lm == 0)
                    lm = System.currentTimeMillis();
                b.setPurchaseDate(new Date(lm));
                String check = b.getPurchaseDateSortable();
                if (check.length() != 10) {
                    b.setPurchaseDate("");
                }
            }
        }
    }

    public int mp3Count() {
        // Counts come from BookFiles' cache for each file type.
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

    public boolean hasConverted(Book b) {
        // Depends on the current convert format, so changing the format changes which books count
        // as converted.
        return hasFile(convertFormat(), b);
    }

    public boolean hasMP3(Book b) {
        return hasFile(FileType.MP3, b);
    }

    public boolean hasAAX(Book b) {
        return hasFile(FileType.AAX, b);
    }

    public boolean hasFile(FileType typ, Book b) {
        // A null book gives false; otherwise only accounted entries are consulted, not the disk.
        if (b == null)
            return false;
        FileEntry first = getMediaFiles(b).getFirst(typ);
        return first != null;
    }

    public boolean hasPDF(Book b) {
        return hasFile(FileType.PDF, b);
    }

    public boolean hasFile(Book b, FileType fileType) {
        // Same check with the arguments in the other order.
        return hasFile(fileType, b);
    }

    public boolean hasM4A(Book b) {
        return hasFile(FileType.M4A, b);
    }

    public boolean hasM4B(Book b) {
        return hasFile(FileType.M4B, b);
    }

    public boolean hasAnyConverted(Book b) {
        // True for any output-format entry, whatever the current convert format is.
        for (FileEntry e : getMediaFiles(b)) {
            if (FileTypeUtils.isOutputFormat(e.getFileType()))
                return true;
        }
        return false;
    }

    public void setConvertFormat(FileType d) {
        convertFormat = d;
    }

    public void durationChanged(Book book) {
        LibraryStatusManager.instance.bookUpdated(book);
    }

    /**
     * Shared result for books without files; callers must not add to it, and the assert in
     * getMediaFiles checks it stayed empty.
     */
    static final SortedFileEntryList emptyList = new SortedFileEntryList();

    /**
     * Returns the map's own list, not a copy; callers that change the book's files while iterating
     * must copy it, as _deleteBook does.
     */
    public SortedFileEntryList getMediaFiles(Book b) {
        SortedFileEntryList list;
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
        // Books are copied under their own lock first, then the file map is cleared and refilled
        // under its lock, so the two locks are never held together here.
        List<Book> bookList = getBooks();
        synchronized (bookFileMap) {
            bookFileMap.clear();
            for (Book b : bookList) {
                accountBookFiles(b);
            }
        }
    }

    private void accountBookFiles(Book b) {
        // A podcast parent gets its directory created under the podcasts root if missing,
        // registered with BookFiles, and its directory type set to podcast.
        if (b.isPodcastParent()) {

            // need to ensure directory exists for new podcasts

            long x = System.currentTimeMillis();
            FileEntry podcastRoot = bookFiles.getRoot(FileRootKind.PODCASTS);
            String fn = b.getFilename();

            File pf = new File(podcastRoot, fn);
            if (!pf.isDirectory()) {
                boolean ok = pf.mkdir();
                if (ok) {
                    FileEntry podcastDir = new FileEntry(pf, podcastRoot, Kind.dir, null);
                    bookFiles.fileAdded(podcastDir);
                } else {
                    log.warn("Error creating podcast directory " + pf.getAbsolutePath());
                }
            }
            b.setDirectoryType(DirectoryType.podcast);
        }

        // Directory books have their whole directory accounted, recursing into children, or get
        // "Directory not found" in info_link_error; after that only thumbnail and cover images are
        // looked up.
        DirectoryType dt = getDirectoryType(b);
        FileType[] fileTypeLocations;
        if (dt != null) {

            // We don't expect any loose files so add the directory as the total contents.
            FileEntry dir = getDirectory(b);
            if (dir != null) {

                if (dir.exists()) {
                    account(b, dir);
                } else {
                    b.set(BookElement.info_link_error, "Directory not found");
                }

            } else {

                b.set(BookElement.info_link_error, "Directory not found");
            }
            // Only look for image files
            fileTypeLocations = new FileType[]{FileType.THUMB, FileType.ART};

        } else {
            // Plain-file books check every file type's expected path on disk.
            fileTypeLocations = FileType.values(); // look for all types.
        }

        for (FileType d : fileTypeLocations) {
            // mkdirs is false so this lookup never creates directories; an already accounted entry
            // is returned first and accounting it again has no effect.
            File f = getMediaFileDest(d, b, false);
            if (f != null && f.exists()) {
                FileEntry fe = bookFiles.toFileEntry(f);
                account(b, fe);
            }
        }
    }

    public Book getDebugBook() {
        // Always nice to be able to get this for one given book.

        for (Book b : getBooks()) {
            if (b.isDebug())
                return b;
        }
        return null;
    }

    public String relocateBookFilesToDefaultLocation(IProgressTask task, Collection<Book> booksToMove) throws Exception {
        // Running jobs are canceled and playback stopped so no file is open while it moves.
        CommandCenter.instance.execute(Command.Cancel_All_Jobs);

        if (Player.hasInstance())
            Player.getInstance().stop();

        updateFileCache(task, "starting relocate");

        // In development builds the debug book, if any, is relocated first and its file lists
        // logged before and after.
        if (Version.isDev) {
            Book debug = getDebugBook();
            if (debug != null) {
                SortedFileEntryList debugStart = getMediaFiles(debug);

                String e = relocateBookFilesToDefaultLocation(debug);
                SortedFileEntryList debugEnd = getMediaFiles(debug);
                log.info("moved:" + debug + "\n" + debugStart.inspect() + "-> " + debugEnd.inspect() + "\n" + e + "\n"
                        + bookFiles.findByName("Homestead"));

            }
        }

        for (Book b : booksToMove) {
            if (b.isDebug())
                log.info("before:" + b.inspect(","));
            // Each book is moved to the default path for the active naming strategy; failures come
            // back as messages and do not stop the loop.
            relocateBookFilesToDefaultLocation(b);
            if (b.isDebug())
                log.info("after:" + b.inspect(","));
        }


        // After moving, empty directories are removed, the cache is rescanned so the maps match
        // the new paths, and the list is saved.
        bookFiles.deleteEmptyDirectories();
        setNeedSave();

        updateFileCache(task, "renamed files");
        save(task);

        int notFound = 0;
        for (Book b : booksToMove) {
            SortedFileEntryList files = getMediaFiles(b);
            for (FileEntry f : files) {

                if (!f.exists()) {
                    notFound++;
                }
            }
            // A second relocation pass logs any message; a book already in place returns "filename
            // already match ...". The method itself always returns an empty string.
            String e = relocateBookFilesToDefaultLocation(b);
            if (!e.isEmpty()) {
                log.info(b + " " + e);
            }
        }

        return "";
    }

    public String renameBook(final Book b, final String fileName) throws IOException {
        // Returns "" on success and a reason otherwise; an equal name returns at once.
        String curPath = b.getFilename();
        if (curPath.equals(fileName))
            return "filename already match " + curPath;
        SortedFileEntryList existingFiles = getMediaFiles(b);
        // Directory books move as a whole directory. The filename is set before the destination is
        // computed, since BookFiles derives it from the filename, and restored if that destination
        // already exists.
        if (getDirectoryType(b) != null) {
            FileEntry src = bookFiles.getDirectory(b);
            if (!src.exists()) {
                return "source file not found " + b + "  " + src.getAbsolutePath();
            }
            log.info("moving directory:" + b + " " + fileName);
            b.setFilename(fileName);

            File dest = bookFiles.getDirectory(b); // uses filename to lookup destination

            if (dest.equals(src)) {
                log.error("src and dest match:" + dest);
                assert (false);
                return "error!";
            }
            if (dest.exists()) {
                b.setFilename(curPath);
                return "destination file already exists " + dest.getAbsolutePath();
            }

            MoveFile.move(src, dest);
            // The cache is told of the move so the old entry disappears and the new one is
            // scanned.
            bookFiles.fileDeleted(src);
            bookFiles.fileAdded(dest);

            log.info("main:" + src.getAbsolutePath() + " to " + dest.getAbsolutePath() + " fileName=" + fileName);
            if (Version.isDev) {
                SortedFileEntryList postMove = getMediaFiles(b);
                log.info("postMove: " + postMove.inspect());
            }
        } else {
            // Plain-file books: a first pass checks every type's destination, restoring the old
            // filename on any clash, so a conflict is found before any file moves. A file already
            // at its destination is not a clash.
            b.setFilename(fileName);
            getFileNamingStrategy().getExpectedFilePath(b);// preview

            for (FileType t : FileType.values()) {
                if (existingFiles.hasAny(t)) {
                    FileEntry src = existingFiles.getFirst(t);
                    File dest = bookFiles.getMediaFile(src.getFileType(), b, true);
                    if (!src.equals(dest) && dest.exists()) {
                        b.setFilename(curPath);
                        return "expected dest not exists:" + src + ", " + dest;
                    }
                }
            }

            // Second pass moves each type's first file into place with replaceFile; then
            // fileNameMap records the rename.
            for (FileType t : FileType.values()) {
                if (existingFiles.hasAny(t)) {
                    FileEntry src = existingFiles.getFirst(t);
                    File dest = bookFiles.getMediaFile(src.getFileType(), b, true);
                    log.info("move " + src + " -> " + dest);
                    if (!src.equals(dest)) {
                        if (dest.exists()) {
                            return "expected dest not exists:" + src + ", " + dest;
                        }
                        MoveFile.replaceFile(src, dest);
                    }
                }
            }
            fileNameMap.bookRenamed(b, curPath, fileName);
        }
        return "";
    }

    public String relocateBookFilesToDefaultLocation(final Book b) throws IOException {
        // Tries strategy paths with suffix index 0, 1, 2 and so on; the first that no book uses,
        // or that equals the current filename, is passed to renameBook. Indexes 0 to 51 are tried
        // before it gives up with "error".
        int x = 0;
        while (true) {
            String path = getFileNamingStrategy().getFilePath(b, x);
            if (!fileNameMap.containsName(path) || path.equals(b.getFilename()))
                return renameBook(b, path);

            if (x > 50) {
                log.error("Unable to rename book " + b);
                return "error";
            }
            x++;
        }
    }

    public boolean renameBookMediaFiles(Book b, String newName, IProgressTask task, boolean trialRun) throws Exception {
        // Null book, null name or an unchanged name return false; a name already used by any book
        // throws "NAME_IN_USE". Outside development builds the name must not contain a separator
        // or illegal characters, and directory books cannot be renamed.
        boolean allowDirectories = Version.isDev;
        if (b == null)
            return false;

        if (newName == null)
            return false;
        String oldName = b.getFilename();

        if (newName.equals(oldName))
            return false;

        if (fileNameMap.containsName(newName)) {
            Book existing = fileNameMap.findBookByName(newName);
            log.warn("Can't rename " + b + " already in use by existing " + existing + " for rename " + b);
            throw new Exception("NAME_IN_USE");
        }

        if (!allowDirectories) {

            if (newName.contains(File.separator))
                throw new Exception("Name contains file separator character");
            else if (FilenameUtils.containsIllegalFilenameCharacters(newName))
                throw new Exception("Contains illegal filename character(s)");
        }
        DirectoryType dt = b.getDirectoryType();
        if (dt != null) {
            throw new Exception("Unable to rename books of type: " + dt);
        }

        {
            // Validation runs over every type before anything moves: each destination must be
            // absent and creatable according to fileNameMap.testFile, so a failure leaves all
            // files untouched.
            for (FileType d : FileType.values()) {
                File f = renameMediaFile(d, b, newName);
                if (f.exists())
                    throw new IOException("File exists: " + f.getAbsolutePath() + " and can't move " + getMediaFile(d, b));
                boolean ok = fileNameMap.testFile(f);
                if (!ok)
                    throw new IOException("Unable to create file: " + f.getAbsolutePath() + " renaming book " + b + ". No files changed.");
            }
        }

        String msg = "Renaming book files " + oldName + " to " + newName;
        log.info(msg + " for book " + b);

        task.setSubTask(msg);

        int count = 0;

        // Moves happen under the BookFiles monitor. In a trial run renames are logged and counted,
        // but MoveFile.move is skipped.
        synchronized (bookFiles) {

            for (FileType d : FileType.values()) {
                File dst = renameMediaFile(d, b, newName);
                File src = renameMediaFile(d, b, oldName);

                if (src.exists()) {
                    if (dst.exists())
                        throw new IOException("Unable to rename " + src.getAbsolutePath() + " to "
                                + dst.getAbsolutePath() + " because file already exists.");
                    log.info("Renaming " + src.getAbsolutePath() + " --> " + dst.getAbsolutePath());
                    task.setSubTask(dst.getAbsolutePath());
                    if (!trialRun)
                        MoveFile.move(src, dst);

                    count++;
                }
            }

            b.setFilename(newName);
            fileNameMap.bookRenamed(b, oldName, newName);

            // The cache is rescanned only when at least one source file existed.
            if (count > 0) {
                updateFileCache(task, "files renamed");
            }
        }

        save(task);

        return true;
    }

    public boolean canGetPDF(Book b) {
        // True when the book has a PDF URL and no PDF entry is accounted.
        boolean ok = b.has(BookElement.pdf_url) && !hasPDF(b);
        if (ok) {

            long t = System.currentTimeMillis();
        }
        return ok;
    }

    public boolean shouldGetPDF(Book b) {
        // Additionally requires a converted file in the current format.
        return canGetPDF(b) && hasConverted(b);
    }

    public void findMissingKeys(ProgressTask progressTask) {
        // Books missing an ASIN or product id that have an AAX entry get that file probed and any
        // match logged; the books are not modified. A probe error is logged and the loop goes on.
        for (Book b : getBooks()) {

            if (b.hasAsin() && b.hasProductID())
                continue;

            if (hasAAX(b)) {
                File aaxFile = getAAXFileDest(b);
                File imageDest = getImageFileDest(b);
                log.info("Found book without asin/pid, getting from aax:");
                progressTask.setTask("Parsing AAX File", aaxFile.getAbsolutePath());
                try {
                    Book newBook = FFProbeToBook.probeToBook(aaxFile);
                    Book existing = findBook(newBook);
                    log.info("Need to update: " + newBook + " with existing:" + existing);
                } catch (Exception e) {
                    log.error("Parse error:" + b + " file: " + aaxFile.getAbsolutePath() + " length:" + aaxFile.length(),
                            e);
                }
            }

        }
        progressTask.setTask("", "");
    }

    private String canAddOrphan(FileEntry e) {

        if (Version.isDev) {
            if (e.getName().contains("Peter Rabbit")) {
                long t = System.currentTimeMillis();
            }
        }

        // Returns "" when the entry can be imported and a reason otherwise. Checks in order:
        // already owned by a book, or a directory holding an owned child.
        synchronized (bookFileMap) {
            Book b = fileEntryBookMap.get(e);
            if (b != null) {
                return "has book";
            }

            if (e.isDir()) {
                SortedFileEntryList children = e.getChildren();
                if (children.isEmpty())
                    return "";
                for (FileEntry c : children) {
                    if (fileEntryBookMap.containsKey(c))
                        return "is directory with valid child";
                }
            }
        }

        FileEntry parent = e.getParentEntry();
        DirectoryType pt = parent.getDirectoryType();
        DirectoryType pt2 = determineDirectoryType(parent);

        // The parent is classified on the fly; anything inside an audiobook directory belongs to
        // that directory.
        if (pt2 == DirectoryType.audiobook) {
            return "part of audiobook directory";
        }

        // Directories count only under the books or podcasts roots; their computed type is stored
        // on the entry. Only an audiobook directory with at least one audio child is importable,
        // and only while subdirectories are enabled.
        if (e.isDir()) {
            FileRoot root = e.getRoot();
            FileRootKind frk = root.getFileRootKind();

            if (!(frk == FileRootKind.BOOKS || frk == FileRootKind.PODCASTS)) {
                return "only books and podcasts contain directories we care about.";
            }

            // Figure out what kind of directory it is.
            DirectoryType dt = determineDirectoryType(e);
            if (dt != e.getDirectoryType()) {
                e.setDirectoryType(dt);
            }

            SortedFileEntryList children = e.getChildren();
            switch (dt) {
                case podcast:
                    return "podcasts don't get directory icon.";
                case audiobook:
                    if (!enableSubdirectories()) {
                        return "subdirectories disabled";
                    } else {
                        int audioCount = 0;
                        for (FileEntry c : children) {
                            if (c.isAudio())
                                audioCount++;
                        }
                        if (audioCount == 0) {
                            return "No audio files in directory " + e;
                        } else {
                            // This is okay, can import.
                            return "";
                        }
                    }
                case unknown:
                    return "Can't add directory " + e.getFile().getAbsolutePath() + " to library.";

                case subdirectory:
                    return "can't add subdirectory to library: " + e;
                default:
                    assert (false);
                    return "unknown directoryType:" + dt;
            }

        }
        // Checking has a side effect: an existing zero-length file is deleted and reported, so an
        // orphan scan can remove files.
        if (e.isFile() && e.exists() && e.length() == 0) {
            e.delete();
            return "deleted empty file:" + e.getAbsolutePath();
        }
        // Here the parent's stored type is used: a file is importable only directly inside a
        // directory typed subdirectory, and only if it is audio.
        DirectoryType parentDirType = parent.getDirectoryType();
        if (parentDirType != DirectoryType.subdirectory) {
            return "child of " + parent + " : " + parentDirType;
        }

        if (!e.isAudio()) {
            return "Not audio " + e.getName();
        }

        return ""; // Can be added

    }

    private String addOrphanedFile(FileEntry fe, IProgressTask task) throws Exception {
        // The same checks as the orphan scan run again, since the scan may be stale.
        String err = canAddOrphan(fe);
        if (!err.isEmpty()) {
            return err;
        }

        Book b = null;
        if (fe.isDir()) {
            // For a plain directory book, a matching existing book blocks the import if it has
            // converted output; otherwise that book and its files are deleted so the directory's
            // version replaces it.
            b = DirectoryToBook.directoryToBook(fe, task);

            if (getDirectoryType(b) == null) { // only allow normal directories to be re-added.
                Book existing = findBook(b);
                if (existing != null) {

                    if (hasAnyConverted(existing)) {
                        // It was possible to have a book in the directory overwritten. If AAX files have been converted, don't allow this.
                        return "Book already exists: " + existing;
                    } else {

                        log.warn("Deleting existing book:" + existing);
                        deleteBook(existing);// remove book and delete files.
                    }
                }
            }

            err = takeBook(b);
            if (!err.isEmpty()) {
                return err;
            }

            // added parent directory
            account(b, fe);

            // now add each of the files individually.
            if (fe.isDir()) {
                for (FileEntry c : fe.getChildren())
                    if (!c.isDir())
                        account(b, c);
            }
            // A cover from inside the directory is copied to the book's art location only when
            // none exists.
            File imageDest = getImageFileDest(b);
            if (!imageDest.exists() && fe.isDir()) {
                FileEntry imageSource = DirectoryToBook.getImage(fe);
                if (imageSource != null)
                    FileUtils.copyFile(imageSource, imageDest);
            }
        } else {

            // Single file
            task.setSubTask(fe.getName());
            // A single file must import as exactly one book. Its filename is expected to be the
            // relative path without extension, for example "Author/Title.m4b" giving
            // "Author/Title", and a mismatch is only logged.
            Collection<Book> list = ImportBooks.getInstance().importFile(fe.getFile(), task);
            if (list.isEmpty())
                return "unable to import: " + fe.getAbsolutePath();
            assert (list.size() == 1);
            b = list.iterator().next();

            String fn = FileTypeUtils.removeExtension(fe.relativePath());
            if (!b.getFilename().equals(fn))
                log.error("Expected fn=" + fn + " for " + b);

        }
        return "";
    }

    // Each book can have one image file.
    public File getImageFileOrNull(Book b) {
        // Outside production builds an entry whose file has vanished gives null with an error;
        // production returns the entry as is.
        File f = getMediaFile(FileType.ART, b);
        if (!Version.isProd) {
            if (f != null && !f.exists()) {
                log.error("Expected existing image:" + f.getAbsolutePath());
                return null;
            }
        }

        return f;
    }


    /*
     * Ignore root directories
     */
    public static DirectoryType determineDirectoryType(FileEntry e) {

        // Rules for directories: a root gives subdirectory; anything under the podcasts root gives
        // podcast; a child whose name starts with "." plus a type name forces that type, first
        // match wins; otherwise an audio child gives audiobook and anything else, including no
        // children, subdirectory. A non-directory gives null. Example: children "cover.jpg" and
        // "01.mp3" give audiobook.
        DirectoryType typ = null;

        assert (e.isDir());

        if (e.isDebug())
            System.currentTimeMillis();

        if (e.isDir()) {
            if (e.getParentEntry() == null) {
                // All root file entries are directories, but should be ignored.
                return DirectoryType.subdirectory;
            }
            if (e.getFileRootKind() == FileRootKind.PODCASTS)
                return DirectoryType.podcast;
            if (e.getChildren().size() > 0) {
                typ = DirectoryType.unknown;
                HashSet<Kind> kindSet = new HashSet<Kind>();
                for (FileEntry c : e.getChildren()) {
                    for (DirectoryType d : DirectoryType.values())

                        if (c.getName().startsWith("." + d.name())) {
                            return d; // A child file named "." + type name sets the directory type.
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
        }
        return typ;
    }

    public String addOrphanedFiles(OrphanFiles orphanFiles, IProgressTask task) {
        // Each orphan is tried in turn; refusals and exceptions both add a line to the result,
        // "relativePath:reason" or an "Error adding directory" line, and one failure does not stop
        // the rest.
        String errors = "";

        ArrayList<FileEntry> dirs = new ArrayList<FileEntry>();
        for (FileEntry e : orphanFiles.getOrphans()) {
            if (e.isDir()) {
                DirectoryType dt = e.getDirectoryType();
                if (dt == DirectoryType.audiobook)
                    dirs.add(e);
            }
        }

        for (FileEntry e : orphanFiles.getOrphans()) {
            assert (e.getParentEntry() != null);

            try {
                String msg = addOrphanedFile(e, task);
                if (!msg.isEmpty())
                    errors += e.relativePath() + ":" + msg + "\n";
            } catch (Exception ex) {
                ex.printStackTrace();
                log.error("Error adding directory " + e.getFile().getAbsolutePath() + " to library: " + ex.getMessage(),
                        ex);
                errors += "Error adding directory " + e.getFile().getAbsolutePath() + " to library: " + ex.getMessage()
                        + "\n";
            }
        }

        // Cover files found under the art root that cannot be added are deleted; other unusable
        // files are only logged.
        for (FileEntry e : orphanFiles.getNotAddable()) {

            if (e.getFileType() == FileType.ART && e.getFileRootKind() == FileRootKind.ART) {
                e.delete(); // prognosis: This thumbnail file shouldn't be here.
            } else {
                log.info("Unused file:" + e);
            }

        }

        // The collected text also becomes the hint message shown to the user.
        HintManager.instance.setHintMessage(errors);
        return errors;
    }

    public OrphanFiles findOrphanedFiles() {
        // Rescans the cached entries each call; nothing is kept between calls.
        return getOrphanedFiles();
    }

    private OrphanFiles getOrphanedFiles() {
        OrphanFiles orphans = new OrphanFiles();
        // Scans BookFiles' entry set under the file-map lock; entries typed unknown or
        // subdirectory are skipped, and everything canAddOrphan accepts is collected.
        synchronized (bookFileMap) {
            HashSet<FileEntry> fileSet = bookFiles.getEntriesHashSet();
            for (FileEntry e : fileSet) {
                DirectoryType dt = e.getDirectoryType();
                if (dt != null) {
                    if (dt == DirectoryType.unknown || dt == DirectoryType.subdirectory)
                        continue; // expected and will never be added.
                }
                String err = canAddOrphan(e);
                if (err.isEmpty()) {
                    orphans.addOrphan(e);
                }
            }
        }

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

    // need to process files...
    public void account(Set<FileEntry> files) {
        // Reconciles the file maps with a fresh scan. Entries owned by a book but missing from
        // files, apart from subdirectory-typed ones, are collected first and removed afterwards,
        // since fileEntryBookMap cannot change while its keys are iterated.
        synchronized (bookFileMap) {
            Collection<FileEntry> newlyMissingFiles = new ArrayList<FileEntry>();

            // find all missing files
            for (FileEntry e : fileEntryBookMap.keySet()) {
                if (!files.contains(e)) {
                    DirectoryType dt = e.getDirectoryType();
                    if (dt == DirectoryType.subdirectory)
                        continue;
                    newlyMissingFiles.add(e);
                }
            }
            if (!newlyMissingFiles.isEmpty()) {

                log.info("Detected " + newlyMissingFiles.size() + " missing files");
                // At most seven missing files are logged: the break is checked after each log line
                // and trips once count exceeds 5.
                int count = 0;
                for (FileEntry e : newlyMissingFiles) {
                    log.info("Missing file: " + e.inspect());
                    if (count++ > 5)
                        break;
                }
            }
            Collection<Book> changed = new ArrayList<Book>();
            for (FileEntry e : newlyMissingFiles) {
                Book b = fileEntryBookMap.get(e);
                if (b != null) {
                    changed.add(b);
                    unaccount(b, e);
                    log.info("Removing fileEntry for " + b + ", file: " + e);
                }
            }

            ArrayList<FileEntry> orphanedFiles = new ArrayList<FileEntry>();
            HashMap<String, FileEntry> paths = new HashMap<String, FileEntry>();
            HashSet<FileEntry> dirs = new HashSet<FileEntry>();
            // Entries typed unknown or subdirectory are skipped; owned entries are accounted to
            // their book again, and unowned ones are collected.
            for (FileEntry e : files) {
                /*
                 * This could scan directories from the file system. We can skip adding them as they can't be matched to books as
                 * easily.
                 */
                DirectoryType dt = e.getDirectoryType();
                if (dt != null) {
                    dirs.add(e);// keep track of directories
                    if (dt == DirectoryType.unknown || dt == DirectoryType.subdirectory)
                        continue;
                }
                // check if each of the files is accounted for.
                Book b = fileEntryBookMap.get(e);
                if (b == null) {
                    orphanedFiles.add(e);
                    String key = e.getAbsolutePath();
                    FileEntry dup = paths.get(key);

                    // With assertions on, an absolute path seen twice in one scan fails here.
                    assert (!paths.containsKey(key)); // every file should exist in one place.
                    paths.put(key, e);
                } else {
                    account(b, e);
                }
            }

        }
    }

    public FileEntry getMediaFile(FileType fileType, Book b) {
        // Returns the first entry of that type in the book's sorted list, or null.
        SortedFileEntryList files = getMediaFiles(b);

        FileEntry fe = files.getFirst(fileType);

        return fe;
    }

    public FileEntry getSplitDirectory(final Book b) throws Exception {
        return bookFiles.getSplitDirectory(b);
    }

    public File getMediaFileDest(FileType fileType, Book b, final boolean mkdirs) {
        // An accounted entry is returned when present; otherwise BookFiles computes the expected
        // path, which may not exist yet, creating directories only if mkdirs is set.
        FileEntry fe = getMediaFile(fileType, b);
        if (fe != null)
            return fe;

        File f = bookFiles.getMediaFile(fileType, b, mkdirs);

        return f; // doesn't exist
    }

    public File getMediaFileDest(FileType fileType, Book b) {
        return getMediaFileDest(fileType, b, true);
    }


    public File renameMediaFile(FileType mediaKind, Book b, String newName) {
        // Gives the path a file of this type would have under newName; renameBookMediaFiles uses
        // it for both the old and new names.
        return bookFiles.renameMediaFile(mediaKind, b, newName);
    }

    private JSONArray toJSONArray(SortedFileEntryList entries) {
        JSONArray arr = new JSONArray();

        // Directory entries are skipped; files of unknown type still appear, just without a "type"
        // field.
        for (FileEntry f : entries) {
            JSONObject j = new JSONObject();
            Kind k = f.getKind();
            if (k == Kind.dir)
                continue;
            FileType ft = f.getFileType();
            if (ft != null)
                j.put("type", ft.name());
            j.put("path", f.relativePath());
            j.put("kind", f.getKind().name());

            arr.put(j);

        }
        return arr;
    }

    public void fileDeleted(Book b, FileEntry f) {
        // Updates only the maps and cache; the file on disk is not touched.
        unaccount(b, f);
        bookFiles.fileDeleted(f);
    }

    public FileEntry fileAdded(Book b, File f) {
        // The file is registered with BookFiles before being attached to the book; development
        // builds check it can then be found by type.
        FileEntry fe = bookFiles.fileAdded(f);
        assert (fe != null);
        account(b, fe);
        if (Version.isDev) {
            boolean m = getMediaFiles(b).containsFile(fe);
            FileEntry check = getMediaFile(fe.getFileType(), b);
            if (!m || check == null) {
                assert (m);
                assert (check != null);
            }
        }
        return fe;
    }

    public void filesDeleted(Book b, SortedFileEntryList files) {
        // Iterating the book's live list here would change it mid-loop, so callers pass a copy, as
        // _deleteBook does.
        for (File f : files)
            unaccount(b, f);
        if (!files.isEmpty())
            bookFiles.filesDeleted(files);
    }

    public boolean containsFile(File f) {
        return bookFiles.containsFile(f);
    }

    private boolean account(Book b, FileEntry f) {
        // A missing file returns false. Directories account their children first; the entry is
        // then validated and its reverse mapping overwritten with b. Returns true only when the
        // entry was newly added to the book's list, whose file JSON is refreshed then. Example:
        // accounting the same entry twice returns false the second time.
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

            fileEntryBookMap.put(f, b);

            SortedFileEntryList set = bookFileMap.get(b.getKey());
            if (set == null) {
                set = new SortedFileEntryList();
                bookFileMap.put(b.getKey(), set);
            }
            if (!set.contains(f)) {
                set.add(f);
                b.setFiles(toJSONArray(set));
                return true;
            }
            return false;

        }
    }

    public boolean unaccount(Book b, File f) {
        synchronized (bookFileMap) {
            // Linear search for an entry equal to f; it is removed from both maps and the method
            // returns at once, so the loop never continues after changing the list. Returns false
            // when the book has no such entry.
            SortedFileEntryList set = bookFileMap.get(b.getKey());
            if (set != null) {
                for (FileEntry e : set) {
                    if (e.equals(f)) {
                        boolean ok = set.remove(e);
                        Book rb = fileEntryBookMap.remove(e);
                        if (!b.equals(rb))
                            log.warn("Expected book " + b + " but found " + rb + " for file " + f);

                        assert (ok);
                        return ok;
                    }
                }
            }
            return false;

        }
    }

    private void deleteFileEntry(FileEntry e) {
        // Children are deleted before their directory, since File.delete only removes empty
        // directories; failures are logged, not thrown, and the caches are not updated.
        if (e.isDir()) {
            for (FileEntry c : e.getChildren()) {
                deleteFileEntry(c);
            }
        }

        boolean ok = e.delete();
        if (!ok)
            log.warn("Unable to delete:" + e.getAbsolutePath());
    }

    public void deleteFiles(Collection<FileEntry> orphanedFiles, IProgressTask task) throws Exception {
        for (FileEntry fe : orphanedFiles) {
            // Cancellation is checked before each entry, so a cancel stops between entries.
            task.throwCanceled();
            deleteFileEntry(fe);
        }
    }

    public Book takeDirectoryBook(File destDir, Book inBook, IProgressTask task) throws Exception {
        // Returns null for a directory outside the library, or one that is empty or cannot be
        // listed.
        if (!bookFiles.isFileWithinLibrary(destDir))
            return null;
        File[] files = destDir.listFiles();
        if (files == null || files.length == 0) {
            log.error("No files found in " + destDir);
            assert (false);
            return null;
        }
        // The directory is registered either with inBook's file maps or with the cache alone, then
        // marked audiobook before a book is built from it.
        FileEntry splitDir = inBook != null ? fileAdded(inBook, destDir) : bookFiles.fileAdded(destDir);
        splitDir.setDirectoryType(DirectoryType.audiobook);


        if (splitDir.getChildren().isEmpty()) {
            log.error("splitDir is empty:" + splitDir + " expected " + files.length + " " + splitDir.validate(true));
        }
        assert (!splitDir.getChildren().isEmpty());


        // Fields from inBook are merged into the new book before takeBook; on success the book is
        // selected to open the viewer. The new book is returned even if takeBook rejected it.
        Book newBook = DirectoryToBook.directoryToBook(splitDir, task);
        if (newBook != null) {
            if (inBook != null) {
                BookMerge.instance.merge(newBook, inBook);
            }
            task.setTask("Adding " + newBook);
            String err = takeBook(newBook);
            if (err.isEmpty()) {
                if (Version.isDev) {
                    SortedFileEntryList mf = getMediaFiles(newBook);
                    SortedFileEntryList ch = splitDir.getChildren();
                    log.info("takeDirBook: " + mf + " " + ch);
                }
                BookNotifier.getInstance().bookSelected(newBook); // trigger viewer
            }
        }
        return newBook;
    }

    public File getRoot(FileRootKind k) {
        // Computes base plus the kind's lowercase name, for example PODCASTS gives base/podcasts;
        // no cached entry is involved.
        return new File(base, k.name().toLowerCase());
    }

    public FileEntry getRootFileEntry(FileRootKind k) {
        FileEntry fe = bookFiles.getRoot(k);
        return fe;
    }

    public int getConvertedCount() {
        // Counts books with any output-format file, regardless of the current convert format.
        int c = 0;
        for (Book b : getBooks()) {

            if (hasAnyConverted(b)) {
                c++;
            }
        }

        return c;
    }

    public void migrateCompleted(IProgressTask task) {
        updateFileCache(task, "migrateCompleted");
    }

    public void updateFileCache(IProgressTask progressTask, String why) {
        // Order matters: BookFiles rescans the disk first, then the book file maps are rebuilt
        // from the fresh entries, then listeners are told.
        progressTask.setSubTask("Updating file cache");
        bookFiles.updateFileCache(progressTask, why);
        progressTask.setSubTask("Updating book file map");
        updateBookFileMap();
        BookNotifier.getInstance().booksUpdated();
        progressTask.setSubTask("");
    }

    public List<Book> sortChildren(List<Book> list) {
        // Sorts in place by sortable release date, breaking ties by ASIN, and returns the same
        // list.
        Collections.sort(list, (o1, o2) -> {
            int i = o1.getReleaseDateSortable().compareTo(o2.getReleaseDateSortable());
            if (i == 0)
                i = o1.getAsin().compareTo(o2.getAsin());
            return i;

        });
        return list;
    }

    public List<Book> getChildren(Book parent) {
        // The parent must be a podcast parent with an ASIN; otherwise the asserts fire when
        // enabled, or an empty list is returned. Children are found by scanning every book for a
        // matching parent ASIN.
        String asin = parent.getAsin();
        assert (!asin.isEmpty());
        assert (parent.isPodcastParent());

        ArrayList<Book> list = new ArrayList<Book>();
        if (!asin.isEmpty() && parent.isPodcastParent()) {
            for (Book b : getBooks()) {
                if (asin.equals(b.getParentAsin()))
                    list.add(b);
            }
            return sortChildren(list);
        }

        return list;// return empty list.
    }


    public File getImageFile(Book b) {
        return getMediaFile(FileType.ART, b);
    }

    public Collection<ThumbnailTask> createThumbnails(Collection<Book> books, IProgressTask progress) {

        ArrayList<ThumbnailTask> tasks = new ArrayList<>();
        // Only books with a cover and no accounted thumbnail are considered; a thumbnail already
        // on disk is just registered, so no task is queued for it.
        for (Book b : books) {
            FileEntry existing = getMediaFile(FileType.THUMB, b);
            if (existing != null)
                continue;

            FileEntry coverFile = getMediaFile(FileType.ART, b);
            if (coverFile != null) {
                File thumbFile = getMediaFileDest(FileType.THUMB, b);
                if (thumbFile.exists()) {
                    SortedFileEntryList mf = Audible.instance.getMediaFiles(b);
                    log.info("Expected thumb not exist: " + getMediaFile(FileType.THUMB, b) + " and " + mf);
                    fileAdded(b, thumbFile);
                    continue;
                }
                // Each task turns the cover into a 200-pixel thumbnail at the book's thumbnail
                // path.
                ThumbnailTask task = new ThumbnailTask(coverFile, thumbFile, 200, b);
                tasks.add(task);
            }
        }

        // A cancel before generation returns null instead of the task list.
        if (progress.wasCanceled()) {
            return null;
        }
        if (tasks.size() > 0) {
            ImageUtils.createThumbnails(tasks, progress);
        }

        // Successful thumbnails are registered through the shared Audible.instance rather than
        // this object directly; failed tasks keep their exception and are returned for the caller
        // to inspect.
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
     * Product id marking the bundled welcome book; getWelcomeBook finds it through productIDMap.
     */
    final String WELCOME_PRODUCT_ID = "welcome";

    public boolean isWelcomeBook(Book b) {
        // Development builds also treat a book with one specific filename as the welcome book,
        // logging an error when its product id does not match.
        boolean is = b.getProductId().equals(WELCOME_PRODUCT_ID);
        if (Version.isDev) {
            boolean t = b.getFilename().equals("Welcome to JallaVex");
            if (!is && t) {
                log.error("Expected isWelcomeBook ");
                return true;
            }
        }
        return is;
    }

    public Book getWelcomeBook() {
        return productIDMap.get(WELCOME_PRODUCT_ID);
    }
}
