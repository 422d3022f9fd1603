/*
 * Keeps an in-memory catalogue of the books in one library directory, indexed by key, ASIN,
 * product ID and file name, and links each book to the media files tracked for it. Books enter
 * through takeBook or takeBooks, usually fed from books.json by load. takeBook normalizes the
 * record, indexes it with account(Book) and then attaches its files with accountBookFiles.
 * removeBook and unaccount(Book) take books out again. A second pair of maps, bookFileMap (book
 * key to sorted entries) and fileEntryBookMap (entry to book), ties files to books; account(Set)
 * reconciles them against a given set of entries, and the orphan methods find and import entries
 * not tied to any book. Any change calls setNeedSave, and save writes every book as JSON to a
 * temporary file before copying it over books.json.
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
import org.jallavex.audible.FileNameMap;
import org.jallavex.audible.bookstatus.LibraryStats;
import org.jallavex.audible.bookstatus.LibraryStatsManager;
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
import org.jallavex.desktop.swt.gui.progress.ProgressTask;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.HintManager;
import org.jallavex.desktop.swt.manager.ImportBooks;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.filenaming.FilenameUtils;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.TaskCanceledException;
import org.jallavex.util.EventTimer;
import org.jallavex.util.HTMLUtil;
import org.jallavex.util.MoveFile;
import org.jallavex.util.Platform;

public class BookLibrary {
    private static final Log log = LogFactory.getLog(BookLibrary.class);
    /**
     * prefs is the LibraryRecord given to the constructor, base is its library path, and booksFile
     * is books.json directly inside base.
     */
    final LibraryRecord prefs;
    final File base;
    final File booksFile;
    /**
     * fileSeparator is the platform separator that directory-book file names must end with. The
     * two fixed separators let checkFileNameField strip a wrong trailing one before appending
     * fileSeparator.
     */
    final String fileSeparator = File.separator;
    final String windowsFileSeparator = "\\";
    final String posixFileSeparator = "/";
    private final boolean verbose = false;
    public boolean busy;
    /**
     * Library-wide statistics object, cleared by close and clearLibrary.
     */
    public final LibraryStats stats = new LibraryStats();
    /**
     * Returned by enableSubdirectories. canAddOrphan rejects every directory orphan when this is
     * false.
     */
    final boolean supportsSubdirectories = true;

    public LibraryRecord libraryRecord() {
        return prefs;
    }

    /**
     * Requires the record's library path to name an existing directory; this is checked only when
     * assertions are enabled. BookFiles receives a reference to this library while it is still
     * being constructed, before booksFile is set.
     */
    public BookLibrary(LibraryRecord r) {
        busy = false;

        prefs = r;
        base = new File(r.getLibrary_path());
        assert base.isDirectory();
        bookFiles = new BookFiles(this, base);

        // books.json sits directly in the library base. load moves an older copy from the META
        // directory here when this file is missing.
        booksFile = new File(base, "books.json");
    }

    public File getBaseDirectory() {
        return base;
    }

    public boolean enableSubdirectories() {
        return supportsSubdirectories;
    }

    /**
     * Volatile so that wasClosed reads the value written by close on another thread.
     */
    volatile boolean closed = false;

    /**
     * In development builds with fewer than 5000 books, every book is removed through removeBook
     * with notifications silenced, and an error is logged if any index still holds entries. This
     * checks that removeBook and unaccount leave the maps empty. Afterwards stats are cleared, the
     * library is marked closed and bookFiles is closed. A second call trips the assert.
     */
    public void close(IProgressTask task) {
        assert !closed;

        if (Version.isDev && getBookCount() < 5000) {
            // The previous notifier state is saved and restored at 116, rather than notifications
            // being forced back on.
            boolean saved = BookNotifier.getInstance().isEnabled();
            BookNotifier.getInstance().setEnabled(false);
            task.setSubTask("Development only: Removing books");
            for (Book b : getBooks()) {
                removeBook(b);
            }

            // The sizes are read under the books lock, the same lock account and unaccount use
            // when they change these maps.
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
        closed = true;
        bookFiles.close();
    }

    public boolean wasClosed() {
        return closed;
    }

    /**
     * Defaults to MP3 until load replaces it with the format chosen in the GUI preferences.
     * hasConverted, getConvertDestination and getPlayableFile all depend on it.
     */
    private FileType convertFormat = FileType.MP3;

    public FileType convertFormat() {
        return convertFormat;
    }

    /**
     * Collects AAX files that are redundant because the book also has a file in the current
     * convert format. Both paths must exist on disk, not just be tracked in bookFileMap. For
     * example, with convertFormat MP3, a book tracking both AAX and MP3 entries adds its AAX path,
     * while a book tracking only AAX is skipped.
     */
    public Set<File> getAAXFilesToDelete() {
        Set<File> aaxFinished = new HashSet<File>();

        for (Book b : getBooks()) {
            if (hasAAX(b) && hasConverted(b)) {
                File aaxFile = getAAXFileDest(b);
                File convertFile = getConvertDestination(b);

                if (aaxFile.exists() && convertFile.exists()) {
                    aaxFinished.add(aaxFile);
                }
            }

        }
        return aaxFinished;
    }

    // This might change and become part of book...
    public String getFileName(Book b) {
        // Delegates to fileNameMap, which checkFileNameField also calls with the note that it sets
        // the name if not already set.
        assert (b != null);
        return fileNameMap.getFileNameAndSet(b);
    }

    @Deprecated
    public File getMP3FileDest(Book b) {
        assertNotDirectory(b);
        return getMediaFileDest(FileType.MP3, b);
    }

    /**
     * Returns the tracked entry of the current convert format if there is one, otherwise the path
     * bookFiles would assign. For a directory book it only logs a warning and still returns a
     * path.
     */
    public File getConvertDestination(Book b) {
        assertNotDirectory(b);
        return getMediaFileDest(convertFormat, b);
    }

    /**
     * Only warns instead of asserting, so callers with a directory book still get a path back.
     */
    private void assertNotDirectory(Book b) {
        if (b.getDirectoryType() != null)
            log.warn("book is a directory: Not a single file: " + b);
    }

    /**
     * Prefers the first tracked entry in convertFormat. Failing that, it walks
     * FileTypeUtils.allowedFormats in order and returns the first type with an entry. It returns
     * null when the book tracks none of these. Only tracked entries are considered, never computed
     * destination paths.
     */
    public File getPlayableFile(Book b) {
        File f = null;

        SortedFileEntryList files = getMediaFiles(b);
        if (files != null) {
            f = files.getFirst(convertFormat);
            if (f == null) {
                for (FileType d : FileTypeUtils.allowedFormats) {
                    f = files.getFirst(d);
                    if (f != null)
                        return f;
                }
            }
        }

        return f;
    }

    /**
     * Like the other getters below, this resolves through getMediaFileDest: the tracked entry if
     * one exists, else the path bookFiles computes, which need not exist on disk.
     */
    public File getAAXFileDest(Book b) {
        return getMediaFileDest(FileType.AAX, b);
    }

    public File getPDFFileDest(Book b) {
        return getMediaFileDest(FileType.PDF, b);
    }

    public File getImageFileDest(Book b) {
        return getMediaFileDest(FileType.ART, b);
    }

    public File getThumbnailDest(Book b) {
        // Comes straight from bookFiles, not from the book's tracked entries.
        return bookFiles.getThumbDest(b);
    }

    public boolean hasImage(Book b) {
        return hasFile(FileType.ART, b);
    }

    /**
     * Removes every book with notifications off, then clears bookFiles and the index maps
     * directly. The finally block turns notifications on and sends one booksUpdated even if a
     * removal throws. Unlike close, it does not restore the previous notifier state.
     */
    public void clearLibrary() {
        BookNotifier.getInstance().setEnabled(false);
        try {
            for (Book b : getBooks()) {
                removeBook(b);
            }

            bookFiles.clear();
            asinMap.clear();
            productIDMap.clear();
            fileNameMap.clear();
            stats.clear();
        } finally {
            BookNotifier.getInstance().setEnabled(true);
            BookNotifier.getInstance().booksUpdated();
        }
    }

    /**
     * Returns null for single-file books. For directory books it finds the folder under podcasts/
     * or books/ in the base, using the file name as a relative path. For example, a non-podcast
     * book named "Author/Title/" maps to base/books/Author/Title/. A tracked entry equal to that
     * path is returned if present; otherwise a new audiobook directory entry is created.
     */
    public FileEntry getDirectory(Book b) {
        DirectoryType dt = b.getDirectoryType();
        if (dt == null)
            return null;

        String f = b.getFilename();
        // A directory type and a trailing separator must go together; checkFileNameField makes
        // this so before books are indexed.
        assert ((dt != null) == f.endsWith(fileSeparator));

        String root = b.isPodcast() ? "podcasts" : "books";
        File dir = new File(base, root + File.separator + f);

        // look for the directory among the book's known files.
        SortedFileEntryList files;
        // bookFileMap is read under its own lock, the same lock account(Book, FileEntry) uses when
        // writing it.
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
        // not among the book's files: create a directory entry.
        return bookFiles.toDirectoryEntry(dir, DirectoryType.audiobook);

    }

    void deleteBook(Book b) throws IOException {
        // Copied because filesDeleted below removes entries from the book's live list while this
        // loop runs.
        SortedFileEntryList files = getMediaFiles(b).copy();

        for (File f : files) {
            // Directories are skipped here; a directory book's folder is removed as a whole at
            // 274.
            if (f.isDirectory()) {
                continue;
            }
            // A false return is tolerated when the file is already gone. If a file still exists,
            // an IOException aborts before any index changes, while files deleted earlier in the
            // loop stay deleted.
            boolean ok = f.delete();
            if (!ok && f.exists())
                throw new IOException("Unable to delete file " + f.getAbsolutePath() + " of " + b + ". Is it open in another program?");
        }

        // Only directory books have a folder, and deleteDirectory removes it with everything
        // inside it.
        File dir = getDirectory(b);
        if (dir != null) {
            log.info("delete book directory " + dir.getAbsolutePath());
            FileUtils.deleteDirectory(dir);
        }
        // Files are unlinked before the book leaves the indexes, because unaccount looks up the
        // book's list by its key.
        filesDeleted(b, files);
        removeBook(b);
        setNeedSave();
    }

    /**
     * Stops at the first book that fails. The finally block still marks the library dirty and
     * sends one update, so books deleted before the failure are saved and shown.
     */
    public void deleteBooks(Collection<Book> toDel) throws IOException {
        try {
            for (Book b : toDel) {
                deleteBook(b);
            }
        } finally {
            setNeedSave();
            BookNotifier.getInstance().booksUpdated();
        }
    }

    /**
     * Linear scan in title order, testing product ID before ASIN for each book and returning the
     * first match. s must not be null.
     */
    public Book findByProductIDOrASIN(String s) {
        for (Book b : getBooks()) {
            if (s.equals(b.getProductId()))
                return b;
            if (s.equals(b.getAsin()))
                return b;
        }

        return null;
    }

    public int getBookCount() {
        return books.size();
    }

    /**
     * The initial capacity is read outside the lock and only sizes the list. The result is a
     * snapshot sorted by full title, so callers may change the library while iterating it.
     */
    public List<Book> getBooksSkipIgnored() {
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

    /**
     * Returns a sorted snapshot, so callers such as close and clearLibrary can remove books while
     * looping over it.
     */
    public List<Book> getBooks() {
        ArrayList<Book> list = new ArrayList<Book>();

        synchronized (books) {
            list.addAll(books.values());
        }
        list.sort(Comparator.comparing(Book::getFullTitle));
        return list;
    }

    public Book findByASIN(String asin) {
        // Null or empty ASINs return null without a lookup, so books without an ASIN never match
        // each other.
        if (asin == null || asin.isEmpty())
            return null;

        synchronized (books) {
            return asinMap.get(asin);
        }
    }

    /**
     * Lookup order is key, then ASIN, then product ID (the last two only for single-file books,
     * see mapASIN), and finally file name through fileNameMap. The first hit is returned; null
     * means no match or a null argument. For example, an incoming book with a new key but the ASIN
     * of a stored book returns the stored book.
     */
    public Book findBook(Book b) {

        if (b != null) {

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
        return null;
    }

    public DirectoryType getDirectoryType(Book b) {
        // Parses the raw directory_type element, while most other methods use
        // b.getDirectoryType().
        return DirectoryType.fromString(b.get(BookElement.directory_type));
    }

    public boolean hasBook(Book b) {
        return findBook(b) != null;
    }

    // CleanupBook should occur before library inserts it.
    private Book normalizeBook(Book b) {

        // fix series_link /pd/ to /series/
        String s = b.get(BookElement.series_link);
        // String methods are called on the result directly, which relies on Book.get returning a
        // string rather than null for unset elements.
        if (s.contains("/pd/")) {
            s = s.replace("/pd/", "/series/");
            b.set(BookElement.series_link, s);
        }

        // update filename...
        fileNameMap.getFileNameAndSet(b);
        checkFileNameField(b);

        BookElement[] titles = {BookElement.title, BookElement.title_short};
        for (BookElement e : titles) {
            String t = b.get(e);
            String n = t.replace("(Unabridged)", "").trim();
            if (!t.equals(n))
                b.set(e, n);
        }

        String sg = b.get(BookElement.sub_genre);
        String g = b.get(BookElement.genre);
        if (!sg.isEmpty()) {
            if (!g.contains(":"))
                b.setGenre(g + ":" + sg);
            b.set(BookElement.sub_genre, "");
        }

        String cp = b.get(BookElement.copyright);
        b.set(BookElement.copyright, HTMLUtil.replaceHTML(cp));

        return b;
    }

    /**
     * For directory books, makes the name end with the platform separator, registers it with
     * fileNameMap and stops. For single-file books with no converted or AAX file tracked, only an
     * empty name or one equal to the key is replaced by the map's name. Otherwise the name taken
     * from the converted file (preferred) or the AAX file is treated as correct and written into
     * the filename element.
     */
    public void checkFileNameField(Book b) {
        String fn1 = b.getFilename();
        DirectoryType dt = b.getDirectoryType();
        if (dt != null) {
            // Directories must end with file separator.
            assert (!fn1.isEmpty());
            // For example, on Windows "A\B/" loses the "/" and becomes "A\B\". On POSIX "A/B\"
            // loses the "\" and becomes "A/B/". A name ending in neither separator is logged and
            // still gets the separator appended.
            if (!fn1.endsWith(fileSeparator)) {
                // fix it.
                if (Platform.isWindows() && fn1.endsWith(posixFileSeparator)) {
                    // replace last character
                    fn1 = fn1.substring(0, fn1.length() - 1);
                } else if (fn1.endsWith(windowsFileSeparator)) {
                    fn1 = fn1.substring(0, fn1.length() - 1);
                } else {
                    log.warn("Directory name does not end with file separator: " + fn1);
                }

                // add end file separator.
                fn1 += fileSeparator;
                b.setFilename(fn1);
            }
        }
        // fn2 is the map's name, possibly just assigned; fn1 still holds the name before this
        // call.
        String fn2 = fileNameMap.getFileNameAndSet(b); // set if not already set

        if (dt != null)
            return;

        // hasConverted and hasAAX look only at tracked entries, so the paths below are the tracked
        // file paths.
        File m = hasConverted(b) ? getConvertDestination(b) : null;
        File a = hasAAX(b) ? getAAXFileDest(b) : null;

        if (m == null && a == null) {

            // A name the user set to something other than the key is kept when no media file
            // exists to derive one from.
            if (fn1.isEmpty() || fn1.equals(b.getKey())) {
                if (!fn1.equals(fn2)) {
                    log.info("Updating filename tag from " + fn1 + " to " + fn2);
                    b.setFilename(fn2);
                }
            }
            return;
        }

        // The on-disk media name must match the map's name. A mismatch is logged with the book's
        // details, then fails the assert when assertions are enabled.
        String name = (m != null) ? FileNameMap.getMediaFileName(m) : FileNameMap.getMediaFileName(a);
        if (!fn2.equals(name)) {
            log.warn("File name mismatch:\n" + fn2 + "\n" + name + "\nfor " + b.inspect(","));
        }

        assert (fn2.equals(name));

        if (!name.equals(fn1)) {
            log.info("Updating filename tag from " + fn1 + " to " + name);
            b.setFilename(name);
        }
    }

    int countElements(Book b) {
        int count = 0;
        for (BookElement e : BookElement.values()) {
            if (b.has(e))
                count++;
        }
        return count;
    }

    /**
     * Update book but retag with file data
     */
    public Book updateBookAndRetag(Book b, Book existing, File image, boolean replaceFiles, IProgressTask task) throws Exception {
        log.info("updateBookAndRetag " + b + " image:" + image);

        String key = existing.getKey();
        assert books.containsKey(key);
        task.setTask("Update " + b.toString(), "");
        boolean keysChanged = keysChanged(b, existing);

        if (!keysChanged) {
            updateBook(b);
        } else {
            boolean filenameChanged = !b.getFilename().equals(existing.getFilename());
            if (filenameChanged)
                throw new IOException("fileName change not yet implemented.");

            // check ASIN Id changed
            String oldASIN = existing.getAsin();
            String newASIN = b.getAsin();

            // The old ASIN entry is dropped only when it differs and is non-empty. The new value
            // is written onto existing before the merge, so asinMap and the stored book agree.
            if (!oldASIN.equals(newASIN) && !oldASIN.isEmpty()) {
                Book removed = asinMap.remove(oldASIN);
                assert (existing.equals(removed));
            }

            if (!newASIN.isEmpty()) {
                existing.set(BookElement.asin, newASIN);
                asinMap.put(newASIN, existing);
            }

            String oldPID = existing.getProductId();
            String newPID = b.getProductId();
            // For example, with old product ID "A1" and new "B2", A1 is removed and B2 mapped
            // here, and the block at 515 maps B2 again to the same book.
            if (!oldPID.equals(newPID) && !oldPID.isEmpty()) {
                Book removed = productIDMap.remove(oldPID);
                assert (existing.equals(removed));
                if (!newPID.isEmpty()) {
                    productIDMap.put(newPID, existing);
                }
            }

            if (!newPID.isEmpty()) {
                existing.set(BookElement.product_id, newPID);
                productIDMap.put(newPID, existing);
            }
            assert existing.getKey().equals(key);
            task.setSubTask("Merging book info");
            BookMerge.instance.merge(existing, b);
            assert existing.getKey().equals(key);
        }
        assert books.containsKey(key);
        assert existing.getKey().equals(key);
        task.setSubTask("Merging book info");

        final File imageDest = getImageFileDest(b);

        // A different, existing image counts as a replacement, but it is copied only when
        // replaceFiles is set. The copy at 537 preserves the file date.
        boolean replaceImageDest = image != null && image.exists() && !image.equals(imageDest);
        if (replaceImageDest && replaceFiles) {
            if (imageDest.exists()) {
                boolean ok = imageDest.delete();
                if (!ok)
                    throw new IOException("Unable to replace " + imageDest.getAbsolutePath() + ". File in use?");
            }
            FileUtils.copyFile(image, imageDest, true);
        }

        // Falls back to the library's own image so the retag can embed a cover. The image becomes
        // null when there is none.
        if (image == null || !image.exists()) {
            image = getImageFileDest(b);
        }

        if (!image.exists()) {
            image = null;
        }

        for (FileType d : OutputFormats.list) {
            File converted = getMediaFile(d, b);

            if (converted != null && converted.exists()) {
                task.setTask("Updating meta data for " + b, converted.getName());
                UpdateMetaData updateMetaData = new UpdateMetaData(b, converted, image, null, task);

                // retagAudioFile writes to a new file t. The two probes serve only the logged
                // comparison, and the original is replaced only when t exists.
                File t = updateMetaData.retagAudioFile();
                Book origBook = FFProbeToBook.probeToBook(converted);
                Book checkBook = FFProbeToBook.probeToBook(t);

                String cmp = BookMerge.instance.compare(origBook, checkBook);

                log.info("Created new book: " + b + " and " + checkBook + " compared:\n" + cmp);

                if (t.exists()) {
                    task.setSubTask("copying file:" + converted.getName());
                    // Delete, copy, then remove the temporary file, so a failed copy leaves the
                    // converted file missing.
                    converted.delete();
                    FileUtils.copyFile(t, converted);
                    t.delete();
                }
            }
        }
        // don't add, just update
        assert books.containsKey(key);
        assert existing.getKey().equals(key);
        task.setSubTask("updating books");
        BookNotifier.getInstance().bookUpdated(b);
        // assert updated, not added...
        assert books.containsKey(key);
        assert existing.getKey().equals(key);

        return b;

    }

    /**
     * Compares ASIN, product ID and filename as strings; any difference counts as a key change.
     */
    private boolean keysChanged(Book b, Book existing) {
        BookElement[] keys = {BookElement.asin, BookElement.product_id, BookElement.filename};

        for (BookElement e : keys) {
            if (!b.get(e).equals(existing.get(e)))
                return true;
        }
        return false;
    }

    /**
     * Picks which of two duplicates survives. The longer product ID wins; with equal lengths,
     * existing wins only with strictly more elements set. Existing also wins whenever it alone has
     * a download link. For example, b with a 10-character product ID beats existing with none,
     * unless existing has a download link and b does not. The survivor absorbs the other through
     * BookMerge.
     */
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
            if (e2 > e1)
                keepExisting = true;
        } else if (p2 > p1) {
            keepExisting = true;
        }

        if (d1 == 0 && d2 > 0)
            keepExisting = true;

        if (keepExisting) {
            BookMerge.instance.merge(existing, b);
            return "Merged existing book";

        } else {
            // When b survives, existing leaves all indexes and b is entered in asinMap under its
            // ASIN. The empty string is returned in this case, and a message when existing is
            // kept.
            BookMerge.instance.merge(b, existing);
            removeBook(existing);
            asinMap.put(b.getAsin(), b);
            return "";
        }
    }

    /**
     * Returns "" on success or a reason. Directory books are keyed by their path, and books with
     * neither product ID nor key get the ASIN key, both before the duplicate lookup. A found match
     * rejects b, unless both books have ASINs and they differ, in which case b is added as a
     * separate book.
     */
    public String takeBook(Book b) {
        String err = checkBook(b);
        if (!err.isEmpty()) {
            return err;
        }

        DirectoryType dt = b.getDirectoryType();
        if (dt != null) {
            String path = b.getFilename();
            if (!path.isEmpty()) {
                // Setting the key before findBook lets the key lookup match a previously loaded
                // directory book with the same path.
                b.set(BookElement.key, path);
            }
        }
        if (b.getProductId().isEmpty() && b.getKey().isEmpty()) {
            b.set(BookElement.key, b.getAsinKey());
        }

        Book existing = findBook(b);

        if (existing != null) {
            boolean asinMisMatch = existing.hasAsin() && b.hasAsin() && !existing.getAsin().equals(b.getAsin());
            if (!asinMisMatch)
                return "Book already in library: " + b + " and existing " + existing;
        }

        // add normalized book.
        normalizeBook(b);

        // account also takes this lock. Holding it across both calls makes indexing and file
        // attachment one step for other users of the books lock.
        synchronized (books) {
            account(b);
            accountBookFiles(b);
        }
        setNeedSave();

        BookNotifier.getInstance().bookAdded(b);

        return "";
    }

    public Book findByKey(String key) {
        // Reads the map without the books lock.
        return books.get(key);
    }

    /**
     * Only single-file books take part in asinMap and productIDMap, both when indexing and when
     * looking up.
     */
    private boolean mapASIN(Book b) {
        DirectoryType dt = b.getDirectoryType();
        return dt == null;
    }

    /**
     * Precondition: the key is not yet stored (asserted). A second book with the same ASIN is also
     * asserted against; with assertions off, it replaces the first in asinMap.
     */
    private void account(Book b) {
        synchronized (books) {
            assert (!books.containsKey(b.getKey()));

            books.put(b.getKey(), b);
            fileNameMap.takeBook(b);

            if (mapASIN(b)) {
                String asin = b.getAsin();
                if (!asin.isEmpty()) {
                    Book existing = asinMap.get(asin);
                    assert (existing == null);
                    asinMap.put(asin, b);
                }

                if (b.hasProductID())
                    productIDMap.put(b.getProductId(), b);
            }
        }
    }

    /**
     * A missing key logs a warning. For the ASIN and product ID maps, the entry is removed even
     * when it held a different book, and that case is only logged. fileNameMap and the file maps
     * are not touched here; removeBook handles fileNameMap.
     */
    private void unaccount(Book b) {
        synchronized (books) {
            if (!books.containsKey(b.getKey())) {
                log.warn("Attempt to remove book failed:" + b);
                assert false;
            } else {
                Book out = books.remove(b.getKey());
                assert (out == b);

                if (mapASIN(b)) {
                    if (b.hasAsin()) {
                        Book a = asinMap.remove(b.getAsin());
                        if (!b.equals(a)) {
                            log.warn("Attempt to remove book from asinMap failed:" + b + " a=" + a);

                        }
                    }

                    if (b.hasProductID()) {
                        Book p = productIDMap.remove(b.getProductId());
                        if (!b.equals(p)) {
                            log.warn("Attempt to remove book from productIDMap failed:" + b + " a=" + p);

                        }
                    }
                }
            }
        }
    }

    /**
     * Tracked file links are left alone here; deleteBook unlinks them through filesDeleted before
     * calling this.
     */
    public void removeBook(Book b) {
        unaccount(b);
        fileNameMap.removeBook(b);
        BookNotifier.getInstance().bookDeleted(b);
    }

    public String checkBook(Book b) {
        // An empty string means the book passed its own checks; takeBook returns any other value
        // as the error.
        return b.checkBook();
    }

    public Collection<Book> takeAndUpateBooks(Collection<Book> bookList, IProgressTask task) throws Exception {
        return takeBooks(bookList, true, task);
    }

    public Collection<Book> takeBooks(Collection<Book> bookList, IProgressTask task) throws Exception {
        return takeBooks(bookList, false, task);
    }

    /**
     * For each book: null entries are skipped, the changed flag is reset, a book already present
     * is optionally merged into the stored one, and otherwise takeBook is tried. Only books
     * actually added are returned. Notifications stay off for the loop, and the finally block
     * sends a single booksUpdated even when a book throws.
     */
    public Collection<Book> takeBooks(Collection<Book> bookList, boolean updateIfNeeded, IProgressTask task) throws Exception {
        ArrayList<Book> newBooks = new ArrayList<Book>();

        task.setTask("Processing " + bookList.size() + " books...", "");

        BookNotifier.getInstance().setEnabled(false);

        try {
            int count = 0;
            int total = bookList.size();

            // slow and careful
            for (Book b : bookList) {

                if (b == null) {
                    assert (false);
                    continue;
                }

                String key = b.getKey();
                // Resetting before any merge makes freshly loaded books start unchanged, so
                // booksChanged reports only later edits.
                b.setChanged(false);

                if (hasBook(b)) {
                    // could check if has changed before updating
                    if (updateIfNeeded)
                        updateBook(b);
                } else {
                    String err = takeBook(b);
                    if (err.isEmpty()) {
                        newBooks.add(b);
                    }
                }
                // The progress text is updated at counts 0, 100, 200 and so on, to keep UI updates
                // cheap for large libraries.
                if (count % 100 == 0)
                    task.setSubTask(count + ". " + b);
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

    public void loadBooks(File booksFile, IProgressTask task) throws Exception {
        task.setTask("Reading book file", booksFile.getName());
        // Reads all books from the given file and adds them; books already present are not
        // updated.
        Collection<Book> bks = BookJSON.readBooks(booksFile);

        task.setTask("Adding " + bks.size() + " books", "");
        takeBooks(bks, task);
    }



    /**
     * Scans every book's changed flag; this is separate from needSave.
     */
    public boolean booksChanged() {
        for (Book b : getBooks()) {
            if (b.isChanged())
                return true;
        }
        return false;
    }

    /**
     * Order matters: migrate an old books.json, refresh the file cache before the books are added
     * so accountBookFiles finds their entries, load the books, then set the convert format and
     * load ASIN lookups. Missing books.json just yields an empty library.
     */
    public void load(IProgressTask task) throws IOException {

        File old = Directories.META.getFile("books.json");
        // Migration happens only when the library has no books.json of its own; the old copy is
        // deleted after copying.
        if (!booksFile.exists() && old.exists()) {
            log.warn("Upgrading file from " + old.getAbsolutePath() + " to " + booksFile.getAbsolutePath());
            FileUtils.copyFile(old, booksFile);
            old.delete();
        }

        // get directories before loading books.
        bookFiles.updateFileCache(task, "loading library");

        if (booksFile.exists()) {
            log.info("Loading " + booksFile.getAbsolutePath() + " length " + booksFile.length());

            try {

                {
                    loadBooks(booksFile, task);

                    // If you are loading a bug report, make the library read-only.
                    File p = booksFile.getParentFile();
                    // A library whose folder name contains "bug_report" becomes read-only, so
                    // setNeedSave and save never write it.
                    if (p != null && p.getName().contains("bug_report"))
                        Directories.setReadOnly();
                }

            } catch (Throwable th) {
                log.error("Error loading library " + booksFile.getAbsolutePath(), th);
                // A canceled load makes the library read-only and ends the process. Any other
                // failure becomes an IOException with the file's path, existence and length.
                if (task.wasCanceled()) {
                    Directories.setReadOnly();
                    log.error("Load canceled. Exiting now.", th);
                    System.exit(0);
                }
                throw new IOException("Error loading books from file:\n" + booksFile.getAbsolutePath() + "\nFile may be damaged, or an application error occurred. \nExists=" + booksFile.exists() + " and length=" + booksFile.length() + " :" + th);
            }


        }

        try {
            // valueOf throws for an unknown format name. The error is logged and convertFormat
            // keeps its previous value.
            setConvertFormat(FileType.valueOf(AudibleGUI.instance.prefs.format));
        } catch (Throwable th) {
            log.error("Error with format", th);
            assert false;
        }

        // load ASIN lookups if they exist.
        LookupKey.instance.load();

    }


    /**
     * Set by setNeedSave and cleared only after save has copied the new file into place.
     */
    protected boolean needSave = false;

    /**
     * In read-only mode the flag is never raised, so saveIf never writes. The log line appears
     * only on the first change after a save.
     */
    public void setNeedSave() {
        if (!needSave) {
            if (Directories.getReadOnly())
                return;
            needSave = true;
            log.info("Change to library, need save flag set");
        }
    }

    /**
     * Errors are logged rather than thrown. needSave stays true, so the next call retries.
     */
    public synchronized void saveIf(IProgressTask task) {
        if (needSave) {
            try {
                save(task);
            } catch (Exception e) {
                needSave = true;
                log.error("Error saving", e);
            }
        }
    }

    public JSONArray getFileJSON(Book b) {
        return toJSONArray(getMediaFiles(b));
    }

    /**
     * Writes every book as compact JSON to a temporary file, refuses an empty result, and then
     * copies it over books.json. A failure while writing leaves books.json untouched. In
     * development builds, each book's files array is refreshed first so the saved JSON lists its
     * tracked files.
     */
    public synchronized void save(IProgressTask task) throws Exception {
        if (Directories.getReadOnly())
            return;
        EventTimer evt = new EventTimer();

        task.setTask(Translate.instance.getTranslation("SAVING"));

        // store in temporary file, then copy
        File temp = new File(Directories.getTmpDir(), "saved_books.json");

        // Removes any stale temporary file so the length check at 914 reflects this write.
        temp.delete();

        // write file info for offline inspection (for devs)
        if (Version.isDev) {
            for (Book b : getBooks()) {
                JSONArray arr = getFileJSON(b);
                b.setFiles(arr);
            }
        }

        HTMLUtil.writeFile(temp, BookJSON.toArray(getBooks()).toString(0));

        // The method is already synchronized on this; the inner block reenters the same lock.
        synchronized (this) {
            if (temp.length() == 0) {
                throw new Exception("Unable to create books json?!");
            }
            FileUtils.copyFile(temp, booksFile);
            needSave = false;
        }
        log.info(evt.report("Saved books " + booksFile.getAbsolutePath() + " length " + booksFile.length()));
    }

    // Check book info for ones with broken, messy links.
    public void checkLibrary(IProgressTask task) throws TaskCanceledException {
        HashMap<String, Book> asins = new HashMap<String, Book>();

        task.setTask("Checking library...", "");
        List<Book> bookList = getBooks();

        int gl = 0;
        int bl = 0;

        for (Book b : bookList) {

            updatePurchaseDate(b);

            String link = b.getInfoLink();
            if (!link.contains(b.getAsin())) {
                bl++;
            } else {
                gl++;
            }
            if (!fileNameMap.hasCollision(b)) {
                checkFileNameField(b);
            }

            if (task.needUpdate())
                task.setTask(null, b.toString());
        }

        // check for duplicate asins
        for (Book b : bookList) {
            String a = b.getAsin();
            if (a.isEmpty())
                continue;

            if (!asins.containsKey(a)) {
                asins.put(a, b);
            } else {
                log.warn("Duplicate asin:" + b);
            }
        }
        log.info("loaded " + bookList.size() + " books.");
        task.setTask(null, "Complete");
    }

    /**
     * An empty date, or one longer than 10 characters (which is cleared first), is rebuilt from
     * the AAX file's modification time when that file exists. A zero time, which File.lastModified
     * returns when it cannot read one, is replaced by the current time. If the sortable form is
     * not exactly 10 characters, the date is cleared. A too-long date on a book without AAX stays
     * cleared.
     */
    private void updatePurchaseDate(Book b) {
        String curDate = b.getPurchaseDate();
        boolean needUpdate = curDate.isEmpty();
        if (curDate.length() > 10) {
            b.setPurchaseDate("");
            needUpdate = true;
        }

        if (needUpdate) {

            // we have to rebuild purchase date from the AAX file's modification time

            File f = getAAXFileDest(b);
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

    /**
     * Created in the constructor; resolves media paths, keeps the file cache and answers the
     * per-type counts below.
     */
    public final BookFiles bookFiles;

    /**
     * Counts come from bookFiles across the library, not from the per-book maps in this class.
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

    /**
     * Merges updatedBook into the stored match found by findBook and returns the elements
     * BookMerge reports as changed. With no match, nothing is added and the set is empty.
     */
    public HashSet<BookElement> updateBook(Book updatedBook) {
        // find original and update
        Book book = findBook(updatedBook);

        if (book != null)
            return BookMerge.instance.merge(book, updatedBook);
        return new HashSet<BookElement>();
    }

    /**
     * Depends on the current convertFormat, so changing the format changes which books count as
     * converted.
     */
    public boolean hasConverted(Book b) {
        return hasFile(convertFormat(), b);
    }

    public boolean hasMP3(Book b) {
        return hasFile(FileType.MP3, b);
    }

    public boolean hasAAX(Book b) {
        return hasFile(FileType.AAX, b);
    }

    /**
     * Checks tracked entries only; it does not look at the disk.
     */
    public boolean hasFile(FileType typ, Book b) {
        FileEntry first = getMediaFiles(b).getFirst(typ);

        return (first != null);
    }

    public boolean hasPDF(Book b) {
        return hasFile(FileType.PDF, b);
    }

    public boolean hasFile(Book b, FileType fileType) {
        return hasFile(fileType, b);
    }

    public boolean hasM4A(Book b) {
        return hasFile(FileType.M4A, b);
    }

    public boolean hasM4B(Book b) {
        return hasFile(FileType.M4B, b);
    }

    /**
     * True when any tracked entry has an output format type, whatever the current convertFormat.
     */
    public boolean hasAnyConverted(Book b) {
        for (FileEntry e : getMediaFiles(b)) {
            if (FileTypeUtils.isOutputFormat(e.getFileType()))
                return true;
        }
        return false;
    }

    public void setConvertFormat(FileType d) {
        convertFormat = d;
    }

    /**
     * Forwards to the library stats manager.
     */
    public void durationChanged(Book book) {
        LibraryStatsManager.instance.bookUpdated(book);
    }

    /**
     * books maps key to book. asinMap and productIDMap hold only single-file books. All three are
     * changed under the books lock.
     */
    final protected HashMap<String, Book> books = new HashMap<String, Book>();
    private final HashMap<String, Book> asinMap = new HashMap<String, Book>();
    private final HashMap<String, Book> productIDMap = new HashMap<String, Book>();

    /**
     * bookFileMap maps a book key to its sorted entries under its own lock. fileEntryBookMap maps
     * each linked entry back to its book; it is written under the bookFileMap lock in
     * account(Book, FileEntry) and read under its own lock elsewhere.
     */
    private final HashMap<String, SortedFileEntryList> bookFileMap = new HashMap<String, SortedFileEntryList>();
    private final HashMap<FileEntry, Book> fileEntryBookMap = new HashMap<FileEntry, Book>();
    public final FileNameMap fileNameMap = new FileNameMap();

    /**
     * Shared result for books with no files. Callers must never add to it; getMediaFiles asserts
     * it stays empty.
     */
    final static SortedFileEntryList emptyList = new SortedFileEntryList();

    /**
     * Returns the live list, not a copy, so callers that unlink files while iterating must copy it
     * first, as deleteBook does.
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

    /**
     * A directory book links its folder entry, and through account the folder's children, when the
     * folder exists; otherwise info_link_error is set. A single-file book gets, for each file
     * type, the destination path from Audible.instance, and every path that exists is linked.
     */
    private void accountBookFiles(Book b) {

        DirectoryType dt = getDirectoryType(b);
        if (dt != null) {
            // directory...
            FileEntry dir = getDirectory(b);
            if (dir != null) {
                if (dir.exists())
                    account(b, dir);
                else
                    b.set(BookElement.info_link_error, "Directory not found");
            } else
                b.set(BookElement.info_link_error, "Directory not found");

        } else {
            for (FileType d : FileType.values()) {
                File f = Audible.instance.getMediaFileDest(d, b);
                if (f != null && f.exists()) {
                    FileEntry fe = bookFiles.toFileEntry(f);
                    account(b, fe);
                }
            }
        }
    }

    /**
     * Returns false for a null book, a null name or an unchanged name. It throws for a name
     * already in use, a name containing a separator or illegal characters, or a directory book.
     * The first pass checks that every target is free and creatable, so no file moves unless all
     * can. trialRun skips only MoveFile.move; the name and map updates below still run.
     */
    public boolean renameBookMediaFiles(Book b, String newName, IProgressTask task, boolean trialRun) throws Exception {
        if (b == null)
            return false;
        if (newName == null)
            return false;
        final String oldName = b.getFilename();
        if (newName.equals(oldName))
            return false;

        if (fileNameMap.containsName(newName))
            throw new Exception("NAME_IN_USE");

        // check for illegal characters.
        if (newName.contains(File.separator))
            throw new Exception("Name contains file separator character");

        if (FilenameUtils.containsIllegalFilenameCharacters(newName))
            throw new Exception("Contains illegal filename character(s)");

        DirectoryType dt = b.getDirectoryType();
        if (dt != null) {
            throw new Exception("Unable to rename books of type: " + dt);
        }

        // first pass, check all file names are available
        // for no partial renames.
        for (FileType d : FileType.values()) {
            File f = getMediaFile(d, b, newName);
            if (f.exists()) {
                throw new IOException("File exists: " + f.getAbsolutePath() + " and can't move " + getMediaFile(d, b));
            }
            boolean ok = fileNameMap.testFile(f);
            if (!ok) {
                throw new IOException("Unable to create file: " + f.getAbsolutePath() + " renaming book " + b + ". No files changed.");
            }

        }

        String msg = "Renaming book files " + oldName + " to " + newName;
        log.info(msg + " for book " + b);
        task.setSubTask(msg);
        for (FileType d : FileType.values()) {
            File dst = getMediaFile(d, b, newName);
            File src = getMediaFile(d, b, oldName);
            if (src.exists()) {
                // Checked again in case a target appeared after the first pass.
                if (dst.exists()) {
                    throw new IOException("Unable to rename " + src.getAbsolutePath() + " to " + dst.getAbsolutePath() + " because file already exists.");
                }
                log.info("Renaming " + src.getAbsolutePath() + " --> " + dst.getAbsolutePath());
                task.setSubTask(dst.getAbsolutePath());
                if (!trialRun) {
                    MoveFile.move(src, dst);
                }
            }
        }

        // Sync map. Rename adds new file.
        b.setFilename(newName);
        // The book's filename element and fileNameMap are updated together, and the file cache is
        // flagged for a rebuild since the tracked paths changed.
        fileNameMap.bookRenamed(b, oldName, newName);

        // might need to regenerate (or just regenerate for effected book)
        bookFiles.needFileCacheUpdate("renameBookMediaFiles " + b);

        // file is saved after rename
        setNeedSave();
        return true;
    }

    public boolean canGetPDF(Book b) {
        // True when the book has a PDF link but no PDF entry is tracked.
        boolean ok = b.has(BookElement.pdf_url) && !hasPDF(b);

        if (ok) {
            System.currentTimeMillis();
        }

        return ok;
    }

    public boolean shouldGetPDF(Book b) {
        // Only suggests a PDF download for books that already have a file in the convert format.
        return canGetPDF(b) && hasConverted(b);
    }

    /**
     * Find books missing an ASIN or product ID that have an AAX file,
     * and read the keys from the AAX file.
     */
    public void findMissingKeys(ProgressTask progressTask) {
        Book newBook, existing;

        for (Book b : getBooks()) {
            if ((b.hasAsin() && b.hasProductID()) || !hasAAX(b))
                continue;

            // Book missing keys, but has an AAX file
            File aaxFile = getAAXFileDest(b);
            File img = getImageFileDest(b);

            log.info("Found book without asin/pid, getting from aax:");

            progressTask.setTask("Parsing AAX File", aaxFile.getAbsolutePath());

            try {
                newBook = FFProbeToBook.probeToBook(aaxFile);
                existing = findBook(newBook);

                log.info("Need to update: " + newBook + " with existing:" + existing + "");
            } catch (Exception e) {
                log.error("Parse error:" + b + " file: " + aaxFile.getAbsolutePath() +" length:" + aaxFile.length(), e);
            }
        }

        progressTask.setTask("", "");
    }

    /**
     * Returns "" when the entry can become a book, otherwise a reason. An entry already linked to
     * a book is refused. Directories must be audiobook, or podcast with podcasts enabled; they
     * also need subdirectories enabled and at least one audio file among their direct children. A
     * plain file must be audio and sit in a subdirectory-type folder; for example, an audio file
     * inside an audiobook folder is refused with "child of ...".
     */
    private String canAddOrphan(FileEntry e) {
        if (e.isDebug()) {
            System.currentTimeMillis();
        }

        FileEntry parent = e.getParentEntry();

        synchronized (fileEntryBookMap) {
            Book b = fileEntryBookMap.get(e);

            if (b != null)
                return "already accounted for";
        }

        if (e.isDir()) {
            DirectoryType dt = e.getDirectoryType();
            SortedFileEntryList children = e.getChildren();

            switch (dt) {
                case podcast:
                    if (!libraryRecord().enablePodcasts())
                        return "podcasts disabled";
                    break;
                case audiobook:
                    break;
                case unknown:
                    return "Can't add directory " + e.getFile().getAbsolutePath() + " to library.";
                case subdirectory:
                    return "can't add subdirectory to library: " + e;
                default:
                    assert (false);
                    return "unknown directoryType:" + dt;
            }

            if (!enableSubdirectories()) {
                return "subdirectories disabled";
            }

            // directory...
            int audioCount = 0;
            for (FileEntry c : children) {
                if (c.isAudio())
                    audioCount++;
            }

            if (audioCount == 0) {
                return "No audio files in directory " + e;
            }
        } else {
            DirectoryType parentDirType = parent.getDirectoryType();
            if (parentDirType != DirectoryType.subdirectory)
                return "child of " + parent + " : " + parentDirType;

            if (!e.isAudio())
                return "Not audio";
        }
        return "";
    }


    /**
     * A directory becomes a book through DirectoryToBook. If that book takes part in ASIN indexing
     * and matches a stored book without converted files, the stored book is deleted from disk and
     * library first. The new book is taken, its folder and direct files linked, and a cover copied
     * from the folder when none exists. A plain file goes through ImportBooks, which should return
     * exactly one book.
     */
    private String addOrphanedFile(FileEntry fe, IProgressTask task) throws Exception {

        String err = canAddOrphan(fe);
        if (!err.isEmpty()) {
            return err;
        }

        Book b;
        if (fe.isDir()) {
            b = DirectoryToBook.directoryToBook(fe, task);
            // put directory in library

            if (getDirectoryType(b) == null) {
                Book existing = findBook(b);
                if (existing != null) {
                    // A stored book that has converted files wins, and the directory is reported
                    // instead of replacing it.
                    if (hasAnyConverted(existing)) {
                        return "Book already exists: " + existing;
                    }

                    log.warn("Deleting existing book:" + existing);
                    // already exists in library and it doesn't have converted files
                    deleteBook(existing);
                }
            }

            err = takeBook(b);
            if (!err.isEmpty())
                return err;

            // account on a directory already walks its children. The loop repeats this for direct
            // files, and account returns false for entries already in the list.
            account(b, fe);
            if (fe.isDir()) {
                for (FileEntry c : fe.getChildren()) {
                    if (!c.isDir()) {
                        account(b, c);
                    }
                }
            }

            File imageDest = getImageFileDest(b);
            if (!imageDest.exists() && fe.isDir()) {
                FileEntry imageSource = DirectoryToBook.getImage(fe);
                if (imageSource != null) {
                    FileUtils.copyFile(imageSource, imageDest);
                }
            }
            return "";

        }

        task.setSubTask(fe.getName());
        Collection<Book> list = ImportBooks.getInstance().importFile(fe.getFile(), task);
        if (list.isEmpty())
            return "unable to import: " + fe.getAbsolutePath();
        assert (list.size() == 1);

        b = list.iterator().next();
        String fn;
        // The imported book's file name should equal the entry's relative path with its extension
        // removed; a mismatch is only logged.
        fn = FileTypeUtils.removeExtension(fe.relativePath());

        if (!b.getFilename().equals(fn)) {
            log.error("Expected fn=" + fn + " for " + b);
        }
        return "";
    }

    // try to add all orphaned files to the library
    // return failed adds.
    public String addOrphanedFiles(OrphanFiles orphanFiles, IProgressTask task) {

        String errors = "";

        for (FileEntry e : orphanFiles.orphans) {

            assert (e.getParentEntry() != null);
            try {
                String msg = addOrphanedFile(e, task);
                if (!msg.isEmpty()) {
                    errors += e.relativePath() + ":" + msg+"\n";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                log.error("Error adding directory " + e.getFile().getAbsolutePath() + " to library: " + ex.getMessage(), ex);

                errors += "Error adding directory " + e.getFile().getAbsolutePath() + " to library: " + ex.getMessage() + "\n";
            }
        }
        HintManager.instance.setHintMessage(errors);
        return errors;
    }

    public OrphanFiles findOrphanedFiles(IProgressTask task) {

        // Refreshes the cache first, so the result reflects the disk as it is now.
        bookFiles.updateFileCache(task, "Find orphaned files");
        return getOrphanedFiles();
    }

    /**
     * Every cached entry not linked to a book, apart from unknown and subdirectory folders, is
     * sorted via canAddOrphan into addable orphans or notAddable. The fileEntryBookMap lock is
     * held throughout; canAddOrphan takes it again, which Java allows.
     */
    private OrphanFiles getOrphanedFiles() {
        // try to account for all files!
        OrphanFiles orphans = new OrphanFiles();

        synchronized (fileEntryBookMap) {
            for (FileEntry e : bookFiles.getEntriesHashSet()) {

                DirectoryType dt = e.getDirectoryType();
                if (dt != null && (dt == DirectoryType.unknown || dt == DirectoryType.subdirectory))
                    continue;

                Book b = fileEntryBookMap.get(e);
                if (b == null) {
                    // not accounted for, book exists?
                    String err = canAddOrphan(e);

                    if (err.isEmpty()) {
                        orphans.orphans.add(e);
                    } else {
                        orphans.notAddable.add(e);
                    }
                }
            }
        }
        Collections.sort(orphans.notAddable);
        Collections.sort(orphans.orphans);
        return orphans;
    }

    /**
     * Reconciles links with a fresh set of entries. Linked entries missing from the set are
     * unlinked, except subdirectories, which the set does not contain. Each present entry that is
     * linked is passed to account again, which revalidates it. Present entries with no book are
     * gathered into local collections and are not linked here.
     */
    public void account(Set<FileEntry> files) {

        synchronized (fileEntryBookMap) {
            // Remove files no longer present and active
            Collection<FileEntry> newlyMissingFiles = new ArrayList<FileEntry>();
            // Missing entries are collected first and unlinked afterwards, because unaccount
            // removes keys from fileEntryBookMap and removing them while iterating its key set
            // would throw ConcurrentModificationException.
            for (FileEntry e : fileEntryBookMap.keySet()) {
                if (!files.contains(e)) {
                    // subdirectories are stored, but not returned.
                    // so, if a FileEntry is a subdirectory, ignore it.

                    DirectoryType dt = e.getDirectoryType();
                    if (dt == DirectoryType.subdirectory)
                        continue;

                    newlyMissingFiles.add(e);
                }
            }
            if (!newlyMissingFiles.isEmpty()) {
                log.info("Detected " + newlyMissingFiles.size() + " missing files");
            }
            Collection<Book> changed = new ArrayList<Book>();

            for (FileEntry e : newlyMissingFiles) {
                Book b = fileEntryBookMap.get(e);
                if (b != null) {
                    // one book changed
                    changed.add(b);
                    unaccount(b, e);
                    log.info("Removing fileEntry for " + b + ", file: " + e);
                }
            }

            // Add new files
            ArrayList<FileEntry> orphanedFiles = new ArrayList<>();

            HashMap<String, FileEntry> paths = new HashMap<>();

            HashSet<FileEntry> dirs = new HashSet<FileEntry>();
            for (FileEntry e : files) {

                DirectoryType dt = e.getDirectoryType();
                // Don't track unknown directories or subdirectories.
                if (dt != null) {
                    dirs.add(e);

                    if (dt == DirectoryType.unknown || dt == DirectoryType.subdirectory)
                        continue;
                }

                Book b = fileEntryBookMap.get(e);
                if (b == null) {
                    orphanedFiles.add(e);
                    String key = e.getAbsolutePath();
                    FileEntry dup = paths.get(key);
                    // Each absolute path is expected once in the set (asserted).
                    assert (!paths.containsKey(key));
                    paths.put(key, e);
                } else {
                    account(b, e);
                }
            }
        }
    }

    /**
     * Returns the first tracked entry of that type, or null.
     */
    public FileEntry getMediaFile(FileType fileType, Book b) {
        SortedFileEntryList files = getMediaFiles(b);

        FileEntry fe = files.getFirst(fileType);

        return fe;
    }

    /**
     * Prefers the tracked entry. Otherwise it returns the path bookFiles computes for the type,
     * which may not exist yet; this is how callers get a destination for a new file.
     */
    public File getMediaFileDest(FileType fileType, Book b) {

        FileEntry fe = getMediaFile(fileType, b);
        if (fe != null)
            return fe;

        File f = bookFiles.getMediaFile(fileType, b);

        DirectoryType dt = getDirectoryType(b);
        if (dt != null) {
            System.currentTimeMillis();
        }
        return f;
    }

    /**
     * Computes a path for a proposed name without touching the book; renameBookMediaFiles uses it
     * for both old and new names.
     */
    public File getMediaFile(FileType mediaKind, Book b, String newName) {
        return bookFiles.getMediaFile(mediaKind, b, newName);
    }


    public File getImageDir() {
        return bookFiles.getImageDir();
    }

    public File getThumbnailDir() {
        return bookFiles.getThumbDir();
    }

    /**
     * Produces one object per non-directory entry with "path" and "kind", plus "type" when the
     * entry has a file type. A file with no known type gets only path and kind.
     */
    private JSONArray toJSONArray(SortedFileEntryList entries) {
        JSONArray arr = new JSONArray();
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

    /**
     * Registers the file with the cache first, so the resulting entry can be linked to the book.
     */
    public void fileAdded(Book b, File f) {
        FileEntry e = bookFiles._fileAdded(f);

        account(b, e);
    }


    /**
     * Unlinks the file from the book, then tells the cache the file is gone.
     */
    public void fileDeleted(Book b, File f) {
        unaccount(b, f);
        bookFiles.filesDeleted(f);
    }

    /**
     * Unlinks each file, then flags the whole cache for a rebuild instead of updating it file by
     * file.
     */
    public void filesDeleted(Book b, SortedFileEntryList files) {
        for (File f : files) {
            unaccount(b, f);
        }

        bookFiles.needFileCacheUpdate("deleted files");
    }

    public boolean containsFile(File f) {
        return bookFiles.containsFile(f);
    }

    /**
     * Returns true only when the entry is newly added to the book's list. A missing file is
     * refused with a warning. For a directory, its children are linked first, recursively, and the
     * directory itself is then linked too. fileEntryBookMap is updated even when the entry was
     * already listed, so the latest book owns it. Each addition rewrites the book's files JSON.
     */
    private boolean account(Book b, FileEntry f) {
        synchronized (bookFileMap) {
            if (!f.exists()) {
                log.warn("File doesn't exist:" + f);
                return false;
            }
            f.validate();

            if (f.isDir()) {
                DirectoryType dt = f.getDirectoryType();
                if (dt != null) {
                    if (dt != DirectoryType.audiobook && dt != DirectoryType.podcast)
                        log.warn("Unexpected directory type: " + dt + " for " + f);
                }
                for (FileEntry c : f.getChildren())
                    account(b, c);
            }

            fileEntryBookMap.put(f, b);
            SortedFileEntryList set = bookFileMap.get(b.getKey());

            if (set == null) {
                set = new SortedFileEntryList();
                bookFileMap.put(b.getKey(), set);
            }

            if (!set.contains(f)) {
                set.add(f);

                // update files array
                b.setFiles(toJSONArray(set));
                return true;
            }
            return false;
        }
    }

    /**
     * Searches the book's list linearly by equality and removes the match from both maps. The
     * return follows the removal at once, so the loop never continues over the changed list. It
     * returns false when the book has no list or the file is not in it.
     */
    public boolean unaccount(Book b, File f) {
        synchronized (bookFileMap) {
            SortedFileEntryList set = bookFileMap.get(b.getKey());
            if (set != null) {
                for (FileEntry e : set) {
                    if (e.equals(f)) {
                        boolean ok = set.remove(e);

                        Book rb = fileEntryBookMap.remove(e);
                        if (!b.equals(rb)) {
                            log.warn("Expected book " + b + " but found " + rb + " for file " + f);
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
     * Deletes depth-first, because File.delete fails on a directory that still has contents.
     * Failures are logged and deletion continues.
     */
    private void deleteFileEntry(FileEntry e) {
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
            // Cancellation is checked before each entry; entries deleted earlier stay deleted.
            task.throwCanceled();
            deleteFileEntry(fe);
        }
    }

    /**
     * Returns null when destDir lies outside the library. The book built from the folder has
     * inBook merged into it and is taken. Only on success are the folder and its direct children
     * linked and the book selected. newBook is returned even when takeBook refused it.
     */
    public Book takeDirectoryBook(File destDir, Book inBook, IProgressTask task) throws Exception {

        if (!bookFiles.isFileWithinLibrary(destDir))
            return null;

        FileEntry splitDir = bookFiles.toDirectoryEntry(destDir, DirectoryType.audiobook);

        assert (!splitDir.getChildren().isEmpty());

        Book newBook = DirectoryToBook.directoryToBook(splitDir, task);

        if (newBook != null) {
            if (inBook != null) {
                BookMerge.instance.merge(newBook, inBook);
            }
            task.setTask("Adding " + newBook);

            String err = takeBook(newBook);

            if (err.isEmpty()) {
                fileAdded(newBook, splitDir);
                for (FileEntry e : splitDir.getChildren())
                    fileAdded(newBook, e);

                // select the new book so its info is shown.
                BookNotifier.getInstance().bookSelected(newBook);
            }
        }
        return newBook;
    }

    public File getRoot(FileRootKind k) {
        // The root folder is the lower-cased constant name under base; a constant named PODCASTS,
        // for example, would give base/podcasts.
        return new File(base, k.name().toLowerCase());
    }


    public FileEntry getRootFileEntry(FileRootKind k) {
        FileEntry fe = bookFiles.getRoot(k);
        return fe;
    }

    /**
     * Counts books with at least one output-format entry, scanning the whole library each call.
     */
    public int getConvertedCount() {
        int c = 0;

        for (Book b : getBooks()) {
            if (hasAnyConverted(b))
                c++;
        }
        return c;
    }

}
