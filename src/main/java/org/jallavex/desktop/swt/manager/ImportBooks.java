/*
 * Imports audiobooks into the library held by Audible.instance from media files, folders, zip
 * archives, JSON exports, helper files, link files and URLs. The GUI entry points choose inputs
 * and send folders that belong to a LibationInstall to ImportDialog.openLibation. Other folders go
 * to ImportFolderDialog, and the remaining files run through importFiles inside a ProgressDialog.
 * importFiles calls importFile once per input; importFile mutes BookNotifier, dispatches by
 * ImportKind in _importFile, then announces the added books. Per-instance state is skippedFiles
 * (reasons for the summary) and lastImport (first book of the latest importFile). Zip, helper,
 * link and AA inputs first produce a temp file, then call importFile again on it.
 */
package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.audible.importExport.ImportLibationCredentials;
import org.jallavex.bookfiles.DirectoryEntries;
import org.jallavex.bookfiles.DirectoryType;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.FileType;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.bookfiles.Kind;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.books.BookJSON;
import org.jallavex.books.BookNotifier;
import org.jallavex.books.Chapter;
import org.jallavex.convert.BookMerge;
import org.jallavex.convert.ConvertRequest;
import org.jallavex.convert.FFProbeToBook;
import org.jallavex.convert.JoinAudio;
import org.jallavex.desktop.swt.gui.ChooseFile;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.gui.progress.ProgressTask;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.dialogs.ImportDialog;
import org.jallavex.desktop.swt.manager.dialogs.ImportFolderDialog;
import org.jallavex.desktop.swt.manager.dialogs.TextInputDialog;
import org.jallavex.filenaming.FilenameUtils;
import org.jallavex.libation.LibationInstall;
import org.jallavex.library.ApiLibraryMerge;
import org.jallavex.library.DirectoryToBook;
import org.jallavex.library.FileRoot;
import org.jallavex.library.FileRootKind;
import org.jallavex.library.SortedFileEntryList;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.CopyWithProgress;
import org.jallavex.util.EventTimer;
import org.jallavex.util.HTTPUtil;
import org.jallavex.util.MoveFile;
import org.jallavex.util.StringTools;
import org.jallavex.util.Util;
import org.jallavex.util.ZipUtils;

/**
 * Imports a file.
 */

public class ImportBooks {
    private static final Log log = LogFactory.getLog(ImportBooks.class);
    // Access these wherever needed.
    final AudibleGUI audibleGUI = AudibleGUI.instance;
    final Audible audible = Audible.instance;
    /**
     * Reset at the start of every importFile call and set to the first book that call returned.
     * importFromURL reads it after importFiles to return the downloaded book, and the url case of
     * _importFile copies it into its own output. Because nested importFile calls overwrite it, it
     * reflects the innermost import that finished last.
     */
    Book lastImport = null;

    /**
     * Maps each skipped input to the reason shown to the user. It is cleared at the start of each
     * importFiles batch and filled by _importFile for info_link_error books, already-present books
     * and JSON files with nothing new. Being a HashMap, the summary lists entries in no fixed
     * order.
     */
    HashMap<File, String> skippedFiles = new HashMap<>();

    /**
     * True whenever getImportKind finds a kind: any directory passes, and a file passes on its
     * name alone without its contents being read.
     */
    public static boolean canImport(File destFile) {
        ImportKind k = getImportKind(destFile);
        return k != null;
    }

    /** Libation install whose trees contain {@code f} (or its nearest real ancestor), or null. */
    public static LibationInstall libationInstallFor(File f) {
        if (f == null)
            return null;
        LibationInstall found = LibationInstall.find();
        // A plain file starts the upward walk at its parent, so a track inside an install's books
        // tree is matched through the folders above it.
        File d = f.isDirectory() ? f : f.getParentFile();
        // Checks at most five levels, the start folder included. For
        // /x/Books/Author/Title/part.mp3 it tests Title, Author, Books, x and then the root,
        // stopping early once getParentFile returns null.
        for (int depth = 0; d != null && depth < 5; depth++, d = d.getParentFile()) {
            // The install that LibationInstall.find() reports is matched by identity of its config
            // or books folder, before any marker-file test at the same level.
            if (found != null && (d.equals(found.configDir) || d.equals(found.booksDir)))
                return found;
            // Otherwise a folder counts as an install root when it holds Settings.json plus either
            // the accounts file or LibationContext.db, and LibationInstall.of builds the install
            // from that folder.
            if (new File(d, "Settings.json").isFile()
                    && (new File(d, ImportLibationCredentials.libationAccountsFileName).isFile()
                    || new File(d, "LibationContext.db").isFile()))
                return LibationInstall.of(d);
        }
        return null;
    }

    /**
     * Groups Libation candidates by install and opens the Libation import once per
     * install; returns the files that are not part of any Libation install.
     */
    private List<File> routeLibation(List<File> files) {
        // Groups inputs by the install's configDir. The LinkedHashMap keeps first-seen order, so
        // dialogs open in the order the inputs arrived, and installs keeps the LibationInstall
        // object for each key.
        Map<File, List<File>> byInstall = new LinkedHashMap<>();
        Map<File, LibationInstall> installs = new HashMap<>();
        List<File> rest = new ArrayList<>();
        for (File f : files) {
            LibationInstall li = libationInstallFor(f);
            if (li == null) {
                rest.add(f);
                continue;
            }
            installs.put(li.configDir, li);
            byInstall.computeIfAbsent(li.configDir, k -> new ArrayList<>()).add(f);
        }
        for (Map.Entry<File, List<File>> e : byInstall.entrySet()) {
            LibationInstall li = installs.get(e.getKey());
            // When any input is the install's config or books folder itself, null is passed so the
            // dialog offers the whole install. Otherwise only the chosen files are passed; picking
            // two single books from one install yields one dialog listing both.
            boolean all = e.getValue().stream().anyMatch(f -> f.equals(li.configDir) || f.equals(li.booksDir));
            ImportDialog.openLibation(getShell(), li, all ? null : e.getValue(), false);
        }
        return rest;
    }

    /**
     * Choices for a multi-file folder import; the two places in this class that pick one both set
     * import_as_multipart_book.
     */
    enum DirectoryAction {
        join_directory, import_as_multipart_book, cancel
    }

    /**
     * Outcome of one input file: book is set for success and existing, error only for error.
     * skipped is true for skip, error and existing, and false only for success.
     */
    static class ImportResult {
        public final File file;
        public final Book book; // null if nothing was imported.
        public final Exception error;
        boolean skipped = false;

        public ImportResult(File f, Book book, Exception error, boolean skipped) {
            this.book = book;
            this.file = f;
            this.error = error;
            this.skipped = skipped;
        }
    }

    /**
     * Constant names double as lowercase name suffixes for getImportKind, which takes the first
     * constant in this order whose name ends the string. For example "Tale.M4B" lowercases to
     * "tale.m4b" and matches m4b; the dot is not part of the test.
     */
    enum ImportKind {
        mp3, m4a, m4b, aa, aax, zip, json, mp4, html, pdf, admhelper, directory, url;

        public String extensionWithDot() {
            return "." + name();
        }

        /**
         * Splits the six media kinds from the rest. audioFileToBook rejects any kind that returns
         * false, and importFromURL only warns about a non-audio Content-Type when this returns
         * true.
         */
        public boolean isAudioFile() {
            switch (this) {
                case html:
                case json:
                case pdf:
                case admhelper:
                case directory:
                case url:
                case zip:
                    return false;
                case mp3:
                case m4a:
                case m4b:
                case aa:
                case aax:
                case mp4:
                    return true;
            }
            return false;
        }
    }

    public static ImportResult skip(File f) {
        return new ImportResult(f, null, null, true);
    }


    public static ImportResult error(File f, Exception e) {
        return new ImportResult(f, null, e, true);
    }

    public static ImportResult success(File f, Book b) {
        return new ImportResult(f, b, null, false);
    }

    public static ImportResult existing(File f, Book b) {
        return new ImportResult(f, b, null, true);
    }

    /**
     * Translated templates are loaded per instance. io_task is filled with the running counter and
     * total in importFiles, and io_import with a book in importJSONArray.
     */
    final String io_task = Translate.getInstance().getTranslation("IO_TASK");
    final String io_error = Translate.getInstance().getTranslation("IO_ERROR");
    final String io_import = Translate.getInstance().getTranslation("IO_IMPORT");

    final String io_file_errors = Translate.getInstance().getTranslation("IO_FILE_ERRORS");
    final static String admhelper = "admhelper";
    final static String join_directory = "join_directory";

    /**
     * Builds a fresh object on every call, so skippedFiles and lastImport are never shared between
     * callers.
     */
    public static ImportBooks getInstance() {
        ImportBooks fi = new ImportBooks();
        assert (fi.audibleGUI != null);
        assert (fi.audible != null);
        return fi;
    }

    public static ImportKind getImportKind(String path) {
        // The admhelper test looks anywhere in the lowercased text and runs before the suffix
        // loop, so "my_admhelper_dl.json" yields admhelper rather than json. A string ending in
        // none of the names, such as "book.mp3?x=1", yields null; importFromURL also passes URLs
        // here.
        String lc = path.toLowerCase();

        if (lc.contains(ImportKind.admhelper.name())) {
            return ImportKind.admhelper;
        }

        for (ImportKind i : ImportKind.values()) {
            if (lc.endsWith(i.name())) {
                return i;
            }
        }
        return null;
    }

    public static ImportKind getImportKind(File file) {
        // A directory is recognised first, whatever its name; only files fall through to the name
        // suffix test.
        if (file.isDirectory()) return ImportKind.directory;
        return getImportKind(file.getName()); // Can return null
    }

    /**
     * Runs one input with BookNotifier muted so the UI is not refreshed per added book. The
     * finally block restores the earlier enabled state, then sends bookAdded for each result and
     * selects the first. Nested calls (zip, AA, helper, link) saw notifications already off, so
     * only the outermost call turns them back on. If _importFile throws, added stays empty, no
     * events fire, and the exception propagates to the caller.
     */
    public List<Book> importFile(File f, IProgressTask task) throws Exception {
        ArrayList<Book> added = new ArrayList<>();
        lastImport = null;

        // Disable BookNotifier while we import so we don't refresh UI for each book that is added.

        boolean enabled = BookNotifier.getInstance().isEnabled();
        BookNotifier.getInstance().setEnabled(false);
        try {
            Collection<Book> col = _importFile(f, task);
            if (col != null) added.addAll(col);
            if (!added.isEmpty()) {
                lastImport = added.get(0);
            }

        } finally {
            BookNotifier.getInstance().setEnabled(enabled);
            for (Book b : added) {
                BookNotifier.getInstance().bookAdded(b);
            }
            if (lastImport != null)
                BookNotifier.getInstance().selectBook(lastImport);
        }

        return added;
    }

    /**
     * Imports a batch and returns a user-facing summary, empty when everything went in. An empty
     * list returns at once, without clearing skippedFiles or touching the caches.
     */
    public String importFiles(List<File> files, IProgressTask task) {
        String errors = ""; // List of errors, if any.
        if (files.size() == 0)
            return errors;

        skippedFiles.clear();
        task.setTask("Importing " + files.size() + " books", "");
        // The book count before and after decides whether to save. An import that only attached a
        // file to an existing book does not raise the count, and relies on setNeedSave in the
        // finally block instead.
        int startBooks = audible.getBookCount();
        int skipCount = 0;

        HashSet<Book> imported = new HashSet<>();

        try {
            int c = 0;
            for (File f : files) {
                // Cancellation is checked before each file; after a cancel the remaining files are
                // neither imported nor reported.
                if (task.wasCanceled())
                    break;

                c++;
                task.setTask(String.format(io_task, c, files.size()), f.getName());

                try {
                    Collection<Book> b = importFile(f, task);
                    // importFile returns an empty list for skips, pdfs and rejected books, so each
                    // of those adds one to skipCount. A thrown exception instead adds a line with
                    // the path, byte size and message.
                    if (b.isEmpty()) {
                        skipCount++;
                    }
                    imported.addAll(b);
                } catch (Exception e) {
                    log.error("import of " + f.getAbsolutePath() + " failed.", e);
                    errors += f.getAbsolutePath() + ", " + f.length() + " bytes\n\t" + e.getMessage() + "\n";
                }
            }

            int endBooks = audible.getBookCount();
            if (endBooks > startBooks) {
                task.setTask("Saving", "");
                try {
                    audible.save(task);
                    // The web page is rebuilt when either the GUI preference or the library record
                    // asks for it. Save and build failures are only logged and never reach the
                    // returned text.
                    if (audibleGUI.getPrefs().autoWebPage || audible.libraryRecord().web_page_auto_build) org.jallavex.feeds.pagebuilder.BuildWebPage.build(audible, task);
                } catch (Throwable e) {
                    log.error("save failed", e);
                }
            }

            // The skip section is the FILES_SKIPPED header, then "- name reason" lines. The
            // counter breaks after the 51st appended entry, and the "... N total skipped files"
            // line is added to errors before skipList, so it appears above the list.
            if (skipCount > 0) {
                String skipList = "";
                String msg = Translate.instance.format("FILES_SKIPPED", skipCount);
                errors += msg + "\n\n";
                int lines = 0;
                String sep = "- ";
                for (Map.Entry<File, String> e : skippedFiles.entrySet()) {
                    skipList += sep + e.getKey().getName() + " " + e.getValue() + "\n";
                    if (++lines > 50) {
                        errors += "... " + skippedFiles.size() + " total skipped files\n";
                        break;
                    }
                }
                errors += skipList;

                // For a one-file batch that was skipped, the whole text is replaced by IO_ERROR
                // with the file name and its reason. The reason is null when the skip path
                // recorded none, as for a pdf or a book takeBook refused.
                if (skipCount == 1 && files.size() == 1) {
                    File f = files.get(0);
                    String reason = skippedFiles.get(files.get(0));
                    errors = Translate.instance.format("IO_ERROR", f.getName(), reason);
                }

                // Appended after the single-file replacement too, so every skip message ends with
                // the log hint.
                errors += "\nSee File: Log Window for more details.\n";
            }
        } finally {
            // Runs even after a cancel or an unexpected runtime error, so the file cache is
            // refreshed, listeners hear booksUpdated and the library is flagged dirty after any
            // batch of at least one file.
            task.setSubTask("Updating file caches");
            audible.bookFiles.needFileCacheUpdate("importFiles");
            BookNotifier.getInstance().booksUpdated();
            audible.setNeedSave();
        }
        // Trimming drops the leading and trailing newlines, so callers can treat an empty result
        // as success.
        return errors.trim();
    }


    public Book importFromURL(String url, IProgressTask progressTask) throws Exception {
        Book b = null;
        log.info("Starting importFromURL:" + url);
        // need to download file.
        progressTask.setTask("Import from URL...");

        // The import kind is guessed from the URL before downloading. Helper links are forced to
        // admhelper, URLs containing a dot use the name suffix (possibly null), and dotless URLs
        // are treated as html.
        ImportKind typ = null;
        if (url.contains("admhelper")) {
            typ = ImportKind.admhelper;
            // For helper links, everything after "&title=" is passed through URLEncoder and
            // reattached, so the title travels as one encoded query value.
            int ch = url.indexOf("&title=");
            if (ch != -1) {
                String name = url.substring(ch + 7);
                name = URLEncoder.encode(name, StandardCharsets.UTF_8);
                if (name.contains(" ")) {
                    name = name.replace(" ", "%20");
                }

                progressTask.setTask("Download " + name);

                url = url.substring(0, ch);
                url = url + "&title=" + name;
            }
        } else if (url.contains(".")) {
            // really need content-type.
            typ = getImportKind(url);
        } else {
            typ = ImportKind.html;
        }

        File tmp;
        if (typ != null) {
            // The millisecond timestamp keeps temp names distinct between downloads. When the kind
            // is known the kind name becomes the extension, so importFiles later maps it back to
            // the same kind.
            tmp = Directories.TMP.getFile("import_" + System.currentTimeMillis() + "." + typ.name());
        } else {
            tmp = Directories.TMP.getFile("import_" + System.currentTimeMillis());
        }


        try {
            EventTimer evt = new EventTimer();
            String ctyp = "unknown";
            if (typ != null) {
                ctyp = typ.name();
                progressTask.setTask("Downloading file of type " + ctyp);
            } else {
                progressTask.setTask("Downloading file...");
            }

            // Downloads into tmp and returns the response headers, which drive the rest when the
            // kind was unknown.
            Map<String, String> headers = HTTPUtil.downloadWithProgress(url, tmp, progressTask);
            log.info(evt.report("downloaded file. length:" + tmp.length() + " to " + tmp.getAbsolutePath()));

            // Unknown kinds are resolved from Content-Type. A text body under 1024 bytes is read
            // as a pointer: starting with "http" or "file:" it is imported recursively, otherwise
            // it is an error. Audio types take the first ImportKind named inside them, so
            // "audio/x-m4b" becomes m4b and "audio/mp4" becomes mp4.
            if (typ == null) {
                ctyp = headers.get("Content-Type");

                if (ctyp != null) {
                    if (ctyp.contains("text")) {
                        if (tmp.length() < 1024) {
                            String contents = FileUtils.readFileToString(tmp, StandardCharsets.UTF_8).trim();
                            if (contents.startsWith("http") || contents.startsWith("file:")) {
                                // The recursive call cleans up its own download in its own finally
                                // block; this call's finally still deletes its own tmp.
                                return importFromURL(contents, progressTask);
                            } else {
                                throw new Exception("Unable to process downloaded file contents:" + contents);
                            }
                        }
                    } else if (ctyp.contains("audio")) {
                        for (ImportKind k : ImportKind.values()) {
                            if (ctyp.toLowerCase().contains(k.name().toLowerCase())) {
                                typ = k;
                                break;
                            }
                        }
                    }
                }

                // A text body of 1024 bytes or more, a missing Content-Type, or an audio type
                // naming no kind all end here as an error listing the headers.
                if (typ == null) {
                    throw new Exception("Unable to process downloaded file, length:" + tmp.length() + " required content-type=" + ctyp + " for headers=" + headers);
                }

                // Renames the download to the server-suggested name when Content-Disposition has
                // "filename=". For attachment; filename="dir/Book One.m4b" the value after the
                // equals sign loses its quotes, becomes "Book One.m4b" via getName, and keeps its
                // m4b ending; a name without the kind suffix gets ".kind" appended.
                File newName = Directories.TMP.getFile("import_" + System.currentTimeMillis() + "." + typ.name());
                String cd = headers.get("Content-Disposition");

                String filenameEquals = "filename=";
                if (cd != null && cd.contains(filenameEquals)) {
                    String n = cd.substring(cd.indexOf(filenameEquals) + filenameEquals.length());
                    if (n.startsWith("\"") && n.endsWith("\"")) {
                        n = n.substring(1, n.length() - 1);
                    }
                    // Keep only the name part so the server can't point outside the temp directory.
                    n = new File(n).getName();

                    if (!n.endsWith(typ.name())) {
                        n += "." + typ.name();
                    }

                    newName = Directories.TMP.getFile(n);
                    // A leftover temp file with the same name is removed first so the move below
                    // has a free target.
                    newName.delete(); // duplicate names ?
                }

                // tmp is reassigned to the renamed file so the finally block deletes the renamed
                // copy.
                MoveFile.move(tmp, newName);
                tmp = newName;
            } else {
                // With the kind known from the URL, a Content-Type that disagrees only produces a
                // warning and the import still runs.
                String ct = headers.get("Content-Type");
                if (ct != null && typ.isAudioFile() && !ct.toLowerCase().contains("audio")) {
                    log.warn("Expected audio file but downloaded file is of type " + ct);
                }
            }

            // Gives the user a chance to cancel between a long download and the import.
            progressTask.throwCanceled();
            progressTask.setSubTask("Importing...");
            // Any non-empty summary, including a skip notice because the book is already present,
            // becomes an exception, so this method returns a book only for a clean import.
            String errorString = importFiles(List.of(tmp), progressTask);
            progressTask.setSubTask("Finishing");
            if (!errorString.isEmpty()) {
                log.error(errorString);
                throw new Exception(errorString);
            }

            // importFile inside importFiles left the first imported book here.
            b = lastImport;
            log.info(evt.report("Imported " + tmp));
        } finally {
            // The temp download is removed whether the import worked, was skipped or failed.
            tmp.delete();
        }
        return b;
    }

    /**
     * Returns the name without its last extension, keeping the original case, so "My Book.M4B"
     * gives "My Book". It returns "" for null or for a name with no dot.
     */
    private static String getMediaFileName(File f) {
        if (f != null) {
            String n = f.getName();
            String ln = n.toLowerCase();
            assert (ln.endsWith(".mp3") || ln.endsWith(".aax") || ln.endsWith(".mp4") || ln.endsWith(".m4a") || ln.endsWith(".jpg") || ln.endsWith(".m4b") || ln.endsWith(".aa"));
            int dot = ln.lastIndexOf(".");
            if (dot != -1) {
                String name = n.substring(0, dot);
                return name;
            }
        }
        return "";
    }

    /**
     * Imports a file into the library. A source file outside the media directory is
     * copied and left intact; one already inside the media directory may be moved.
     *
     * @param f            input file to import.
     * @param progressTask progress reporting.
     * @return books that were imported (may be empty, or null for some directory imports).
     * @throws Exception if the import failed.
     */
    private Collection<Book> _importFile(File f, IProgressTask progressTask) throws Exception {
        // Control splits by kind. The three plain audio kinds, aax and mp4 set b and fall through
        // to the shared placement code below. The other kinds either fill out directly and return
        // or leave b null, skipping that code.
        progressTask.setTask(Translate.instance.format("IO_IMPORT", f.getName()));
        progressTask.throwCanceled();
        ArrayList<Book> out = new ArrayList<>();

        Book b = null;
        FileType mediaKind = null;
        File tmpArt = null;
        // An unrecognised name becomes an exception, which importFiles reports as an error rather
        // than a skip.
        ImportKind kind = getImportKind(f);
        if (kind == null) {
            throw new Exception("File type not supported for import");
        }

        // Decides later whether the file is copied (outside the media directory, source left in
        // place) or moved (already inside it).
        boolean inMediaDirectory = audible.containsFile(f);
        switch (kind) {
            case mp3:
                mediaKind = FileType.MP3;
                // mediaKind chooses the destination slot that getMediaFileDest returns for the
                // book.
                b = audioFileToBook(f);
                break;
            case m4a:
                mediaKind = FileType.M4A;
                b = audioFileToBook(f);
                break;
            case m4b:
                mediaKind = FileType.M4B;
                b = audioFileToBook(f);
                break;
            case aa:
                // AA audio is converted and imported through a nested importFile, so b stays null
                // and the placement code is skipped.
                out.addAll(importAAFile(f, progressTask));
                break;
            case aax:
                // The temp art path is only handed on; extractArtwork copies it if something has
                // created the file, otherwise it pulls art from the audio itself.
                tmpArt = Directories.getTempFile(f.getName() + "." + System.currentTimeMillis() + ".jpg", Duration.ofMinutes(10));
                b = importAAX(f, tmpArt); // todo: audio conversion
                mediaKind = FileType.AAX;
                break;
            case zip: {
                // null when the unpacked folder was not imported (the user was told why).
                Collection<Book> z = importZIP(f, progressTask);
                if (z != null) out.addAll(z);
                break;
            }
            case json:
                // JSON books are added to the library directly, and returning early skips the
                // placement code; an empty result becomes a skip with a reason.
                out.addAll(importJSON(f, progressTask));
                if (out.isEmpty()) {
                    skippedFiles.put(f, "No new books found");
                }
                return out;
            case mp4:
                // mp4 downloads are placed in the AAX slot of their book, like real aax files.
                mediaKind = FileType.AAX;
                b = audioFileToBook(f);
                break;
            case html:
                // importHTML always throws, so an html input is reported as an error by
                // importFiles.
                importHTML(f, progressTask);
                break;
            case pdf:
                log.info("skipping pdf " + f);
                return out; // Don't include in output, so it isn't registered.
            case admhelper:
                out.addAll(_importAdminHelper(f, progressTask));
                return out; // TODO: Just return, _importAdminHelper will handle it.
            case directory:
                // Folders return straight from importDirectory, which may be null or empty when
                // the user was shown a message or declined the prompt.
                return importDirectory(f, true, progressTask);
            case url: {
                // The link's import runs its own batch, which clears skippedFiles.
                HashMap<File, String> outerSkips = new HashMap<>(skippedFiles);
                try {
                    importLink(f, progressTask);
                } finally {
                    // Restores the outer batch's skip reasons, which the link's own batch had
                    // cleared; reasons the link's batch recorded are dropped.
                    skippedFiles.clear();
                    skippedFiles.putAll(outerSkips);
                }
                // A link that led to a book reports it so the outer importFile announces and
                // selects it.
                if (lastImport != null) out.add(lastImport);
                break;
            }
            default:
                log.info("unknown media type:" + f.getAbsolutePath());
                assert (false);
                throw new Exception("Unknown media type: " + f.getAbsolutePath());
        }

        String fn = null;
        if (b != null) {
            // Uses the book's own filename element, and falls back to the media file name without
            // extension when that is empty.
            if (fn == null) {
                fn = b.getFilename();
                if (fn.isEmpty()) {
                    fn = getMediaFileName(f);
                }
            }

            if (!b.has(BookElement.filename) && !fn.isEmpty()) {
                b.set(BookElement.filename, fn);
            }

            // A book carrying an info_link_error is skipped with that message as its reason.
            String importErr = b.get(BookElement.info_link_error);
            if (!importErr.isEmpty()) {
                log.warn("Unable to import " + f + " " + importErr);
                skippedFiles.put(f, importErr);
                return out;
            }


            // Duplicates are handled in three ways. A metadata-only match gets an outside file
            // copied in, and an outside file whose book already has media is skipped. A file
            // inside the media directory moves into an empty slot. A file inside the directory
            // whose slot is already taken continues to the new-book path below.
            Book existingBook = audible.findBook(b);
            if (existingBook != null) {
                lastImport = existingBook;
                File dest = audible.getMediaFileDest(mediaKind, existingBook);

                // Only a metadata-only book gets the outside file copied in. The returned list
                // holds existingBook.
                if (dest != null && !dest.exists() && !inMediaDirectory) {
                    // Existing book is just metadata.
                    // Move existing file into place.

                    log.info("Copying to existing book: file " + f.getAbsolutePath() + " to " + dest.getAbsolutePath());

                    progressTask.setTask("Copying book to " + dest.getAbsolutePath());
                    CopyWithProgress.copyWithProgress(progressTask, f, dest);

                    audible.fileAdded(existingBook, dest);
                    out.add(existingBook);
                    return out;
                } else {
                    String fn1 = f.getAbsolutePath();
                    String fn2 = dest.getAbsolutePath();
                    if (fn1.equals(fn2)) {
                        log.warn("File already exists in library: " + f.getAbsolutePath());

                    }
                    if (!inMediaDirectory) {
                        SortedFileEntryList files = audible.getMediaFiles(b);
                        files.containsFile(dest);
                        // The log records both paths and books, and BookMerge.compare logs how the
                        // two records differ, to help explain the skip.
                        log.info("** Skipping import of existing book: \n"
                                + "-- Importing " + f.getAbsolutePath() + "  " + b + "\n"
                                + "-- Existing: " + dest.getAbsolutePath() + " " + existingBook);
                        skippedFiles.put(f, "Existing book " + dest.getAbsolutePath());
                        log.info(BookMerge.instance.compare(b, existingBook));
                        return out;
                    } else if (!dest.exists()) {
                        // file within media directory with different filename.
                        FileUtils.moveFile(f, dest);
                        audible.fileAdded(existingBook, dest);
                        out.add(existingBook);
                        return out;
                    }
                }
            }

            // Books without a title take the file name minus its extension.
            if (!b.has(BookElement.title)) {
                b.set(BookElement.title, FileTypeUtils.removeExtension(f.getName()));

            }

            // takeBook returns an error text, empty on success. A refusal yields an empty list,
            // which importFiles counts as a skip with no recorded reason.
            String err = audible.takeBook(b);
            if (!err.isEmpty()) {
                log.warn("Unable to import book:" + f.getAbsolutePath() + " : " + err + " " + b);
                //TODO; handle messages.
                return new ArrayList<>();
            }

            // Outside files are copied, never moved, and an occupied destination raises an
            // IOException instead of overwriting it.
            if (!inMediaDirectory) {
                assert (b.has(BookElement.filename));
                File dest = audible.getMediaFileDest(mediaKind, b);
                log.info("Copying file " + f.getAbsolutePath() + " to " + dest.getAbsolutePath());
                if (dest.exists()) {
                    throw new IOException("file already exists:" + dest.getAbsolutePath());
                }
                CopyWithProgress.copyWithProgress(progressTask, f, dest);
                audible.fileAdded(b, dest);
            } else {
                // A file already at its destination is left alone. Otherwise it moves only into a
                // free slot, and an occupied slot returns an empty list after takeBook has already
                // accepted the book.
                File dest = audible.getMediaFileDest(mediaKind, b);
                if (!dest.equals(f)) {
                    if (dest.exists()) {
                        log.info("Unable to import file " + f + " to book " + b + " existing book: " + dest.getAbsolutePath() + " exists=" + dest.exists());
                        return new ArrayList<>();
                    } else {
                        log.info("moving book file " + f.getAbsolutePath() + " to book " + dest.getAbsolutePath() + " for book " + b);
                        org.jallavex.util.MoveFile.move(f, dest);
                        audible.fileAdded(b, dest);
                    }
                }
            }

            // The purchase date defaults to the file's modification time. File.lastModified
            // returns 0 for a missing file, as after the move above, and the current time is used
            // then.
            if (!b.has(BookElement.purchase_date)) {
                long lm = f.lastModified();
                if (lm == 0) lm = System.currentTimeMillis();
                b.setPurchaseDate(new Date(lm));
            }
            extractArtwork(b, f, tmpArt);
            log.info("Imported " + f.getName() + " -> " + b);
            out.add(b);
        }
        return out;
    }

    /**
     * Adds cover art only when the book's image slot is still empty. A prepared temp image is
     * copied when it exists; otherwise FFMPEG extracts art from the audio. Errors are logged or
     * printed and never thrown, so a book can import without art.
     */
    public void extractArtwork(Book b, File f, File tmpArt) {
        File art = audible.getImageFileDest(b);
        if (!art.exists()) {
            if (tmpArt != null && tmpArt.exists()) {
                try {
                    FileUtils.copyFile(tmpArt, art);
                    Audible.instance.fileAdded(b, art);
                } catch (Exception e) {
                    log.error("error copying file", e);
                }
            } else {
                try {
                    // TODO: coordinate with extract artwork.
                    org.jallavex.convert.FFMPEG.getAudioArtFile(f.getAbsolutePath(), art.getAbsolutePath());
                    if (art.exists()) {
                        log.info("Added artwork from file:" + art.getAbsolutePath() + " size=" + art.length());
                        Audible.instance.fileAdded(b, art);
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }

        }
    }

    private void importHTML(File f, IProgressTask progressTask) throws Exception {
        throw new Exception("Import of html not supported");
    }


    /**
     * Maps the entry's directory type to a library root: audiobook goes to BOOKS and podcast to
     * PODCASTS, anything else returns null. The folder is copied under root/name, and an existing
     * folder of that name returns null with nothing copied.
     */
    private Collection<Book> importDirectory(FileEntry e, IProgressTask progressTask) throws Exception {
        ArrayList<Book> books = new ArrayList<>();
        DirectoryType dt = e.getDirectoryType();
        FileRootKind k;
        switch (dt) {
            case audiobook:
                k = FileRootKind.BOOKS;
                break;
            case podcast:
                k = FileRootKind.PODCASTS;
                break;
            default:
                log.error("unexpected type:" + dt + " for import " + e);
                return null;
        }

        String fn = e.getName() + File.separator;
        File dest = Audible.instance.getRoot(k);
        if (!dest.exists()) {
            dest.mkdirs();
        }

        dest = new File(dest, e.getName());
        if (dest.exists()) {
            return null;
        }

        Book b = DirectoryToBook.directoryToBook(e, progressTask);
        log.info("Importing directory: " + b.inspect("\n"));
        FileUtils.copyDirectory(e, dest);
        // The filename gets a trailing separator, such as "Title/", marking a folder book; a
        // takeBook refusal is only logged and the book is still returned.
        b.set(BookElement.filename, fn);
        String err = Audible.instance.takeBook(b);
        if (!err.isEmpty()) {
            log.error("failed to import directory: " + err + " for " + b);
        }
        return List.of(b);
    }

    /**
     * Entries without a directory type are plain files: those with a kind go through importFile,
     * others give null. Audiobook and podcast folders go to importDirectory, while subdirectories
     * are walked recursively and also give null.
     */
    private Collection<Book> importFileEntry(FileEntry e, IProgressTask task) throws Exception {

        DirectoryType dt = e.getDirectoryType();

        task.setSubTask(e.toString());

        ArrayList<Book> out = new ArrayList<>();
        if (dt == null) {
            if (getImportKind(e) != null) {
                return importFile(e, task);
            }
        } else {
            switch (dt) {
                case audiobook:
                case podcast:
                    return importDirectory(e, task);
                case subdirectory:
                    importSubdirectory(e, task);
                    break;
            }
        }
        return null;
    }

    /**
     * Imports each child and logs failures without stopping, checking for cancel after every
     * child. A second pass attaches each pdf whose base name matches a known book filename,
     * copying it into that book's empty PDF slot.
     */
    private void importSubdirectory(FileEntry e, IProgressTask task) throws Exception {
        HashSet<Book> books = new HashSet<>();
        for (FileEntry c : e.getChildren()) {
            try {
                books.addAll(importFileEntry(c, task));
            } catch (Exception ex) {
                log.error("unable to import " + e, ex);
            }
            task.throwCanceled();
        }

        // add pdf...
        for (FileEntry c : e.getChildren()) {
            if (c.getName().toLowerCase().endsWith(".pdf")) {
                Book b = Audible.instance.fileNameMap.findBookByName(FileTypeUtils.removeExtension(c.getName()));
                if (b != null) {
                    File p = Audible.instance.getMediaFile(FileType.PDF, b);
                    if (p != null && !p.exists()) {
                        CopyWithProgress.copyWithProgress(task, c, p);
                        Audible.instance.fileAdded(b, c);
                    }
                }
            }
        }
    }


    /**
     * @param dir directory to import.
     * @return imported books, or null if nothing was imported.
     */
    private Collection<Book> importDirectory(File dir, boolean warnGUI, IProgressTask progressTask) throws Exception {
        // Folders inside a LibationInstall are refused with the IMPORT_IS_LIBATION message so
        // routeLibation's dialog handles them. The tree is scanned once by
        // DirectoryEntries.inspect, and the counts below come from that scan.
        if (libationInstallFor(dir) != null)
            throw new Exception(Translate.instance.format("IMPORT_IS_LIBATION", dir.getAbsolutePath()));
        FileRoot fr = new FileRoot(dir, FileRootKind.BOOKS);
        DirectoryEntries d = new DirectoryEntries(fr, DirectoryType.audiobook, progressTask);
        d.inspect();
        String out;
        if (warnGUI) {
            FileEntry root = d.getRoot();
            out = "";
            // The root's text form starts the message and the log line.
            out = root.toString();

            int subdirs = d.getCount(Kind.dir);
            int audiofiles = d.getCount(Kind.audio);
            int unknown = d.getCount(Kind.other);

            // Any .aa file anywhere in the tree sends the whole folder down the AA path before the
            // other checks.
            List<FileEntry> aaFiles = d.getByExtension(".aa");
            if (!aaFiles.isEmpty()) {
                return importAADirectory(d, aaFiles, progressTask);
            }

            if (audiofiles == 0) {
                MessageBoxFactory.showInformation("No audio files in this directory");
                return null;
            }

            int direct = 0;
            // Counts audio files directly in the top folder. A folder whose audio sits only in
            // subfolders returns with IMPORT_NOT_ONE_BOOK rather than being read as one book.
            for (FileEntry c : root.getChildren()) {
                if (c.isAudio())
                    direct++;
            }

            if (direct == 0) {
                MessageBoxFactory.showInformation(Translate.instance.format("IMPORT_NOT_ONE_BOOK", dir.getAbsolutePath(), audiofiles, subdirs));
                return null;
            }

            log.info("Import Directory: " + dir.getAbsolutePath() + "\n" + out);

            // A folder already inside the library is refused and the user is pointed to a file
            // refresh.
            if (Audible.instance.bookFiles.isFileWithinLibrary(root)) {
                MessageBoxFactory.showInformation("Can't import directory: " + root + "\n\nIt is already in your library. Try a Refresh Files F5?");
                return null;
            }

            DirectoryType typ = determineDirectoryType(d);
            root.setDirectoryType(typ);

            // imagine if we sorted based on type of file?
            // report what we are doing.
            String files = "";
            // Builds a preview of child names joined by ", ". It stops with "..." once it passes
            // 100 characters and is then wrapped to 100-character lines.
            for (FileEntry c : root.getChildren()) {
                if (!files.isEmpty())
                    files += ", ";
                files += c.getName();
                if (files.length() > 100) {
                    files += "...";
                    break;
                }
            }

            files = StringTools.wrap(files, 100);

            switch (typ) {
                case audiobook:
                case podcast:
                    if (subdirs == 0) {
                        out += ".\nImport a single " + typ + " containing " + audiofiles + " audio files.";
                    } else {
                        out += ".\nImport " + typ + " containing " + audiofiles + " audio files.";
                    }
                    if (unknown > 0)
                        out += "\nNote: Directory contains " + unknown + " files of type(s) " + d.unknownTypes();

                    // The subfolder count is mentioned only for two or more; a single subfolder
                    // adds no note.
                    if (subdirs > 1) {
                        out += "  Contain " + subdirs + " subdirectories.";
                    }
                    // Special check for single file.. bad file opening?
                    if (subdirs == 0 && audiofiles > 0 && d.getByExtension(".cue").size() == 1) {
                        log.info("Detected audiobook with cue file");
                        out = "";
                    }
                    break;
                case subdirectory:
                    out = "Directory " + root + " contains: " + root.getChildren().size() + " files\n";
                    out += files;
                    out += "\nIf this is a single audiobook, do not continue.";
                    break;
            }

            // Any remaining message becomes a yes/no prompt, and "no" returns null.
            if (!out.isEmpty()) {
                boolean yn = MessageBoxFactory.showGeneralYesNo(null, "Continue with import?", out);
                if (!yn)
                    return null;
            }

            // still need multi?
            DirectoryAction directoryAction = DirectoryAction.import_as_multipart_book;

            return importDirectoryAsMultipartBook(dir, d, progressTask);
        }
        // Reached only when warnGUI is false; that case returns an empty list with nothing
        // imported.
        return List.of();
    }

    private DirectoryType determineDirectoryType(DirectoryEntries d) {
        // Returns audiobook for every input, so importDirectory takes its audiobook branch.
        return DirectoryType.audiobook;
    }

    private Collection<Book> importDirectoryAsMultipartBook(File dir, DirectoryEntries d, IProgressTask progressTask) throws Exception {
        FileEntry root = d.getRoot();
        // The copy goes under the books directory using the source folder's name, and an existing
        // folder there aborts before any copy.
        File destDir = new File(Directories.getBooksDirectory(), root.getName());
        if (destDir.exists())
            throw new Exception("Destination directory exists: " + destDir.getAbsolutePath() + " for importing " + dir.getAbsolutePath());

        progressTask.setSubTask("Copying directory to " + destDir.getAbsolutePath());
        Book createdBook = null;
        try {
            FileUtils.copyDirectory(dir, destDir);
            progressTask.setSubTask(Translate.instance.format("IO_IMPORT", destDir.getName()));
            createdBook = Audible.instance.takeDirectoryBook(destDir, null, progressTask);
        } finally {
            if (createdBook == null && destDir.exists()) {
                log.info("Removing partial import " + destDir.getAbsolutePath());
                FileUtils.deleteQuietly(destDir);
            }
        }

        if (createdBook != null) {
            log.info("imported " + createdBook);
        } else {
            log.error("failed to import " + dir.getAbsolutePath());
            return List.of();
        }
        return List.of(createdBook);
    }

    private Book joinAndAddAADirectory(DirectoryEntries d, List<FileEntry> aaFiles, IProgressTask progressTask) throws Exception {
        // todo
        return null;
    }

    private Book importMultipartBookAADirectory(DirectoryEntries d, List<FileEntry> aaFiles, IProgressTask progressTask) throws Exception {
        // todo   // lots of work
        return null;
    }

    // Can have an aa directory.

    private Collection<Book> importAADirectory(DirectoryEntries d, List<FileEntry> aaFiles, IProgressTask progressTask) throws Exception {
        List<Book> list = new ArrayList<>();

        // No AA files gives an empty list and one goes straight to importAAFile. Several are
        // imported one by one through _importFile, each becoming its own book.
        switch (aaFiles.size()) {
            case 0:
                return list;
            case 1:
                return importAAFile(aaFiles.get(0), progressTask);
            default:
                DirectoryAction action = DirectoryAction.import_as_multipart_book;
                switch (action) {
                    case import_as_multipart_book:
                        // future: anticipate sub-directory.
                        // infer artwork
                        // import multiple files? like a Libby directory.
                        for (FileEntry e : aaFiles) {
                            list.addAll(_importFile(e, progressTask));
                        }
                        break;

                    case join_directory:
                        list.add(joinAndAddAADirectory(d, aaFiles, progressTask));
                        break;
                }
        }
        return list;

    }

    /**
     * import all media files in directory as single file
     *
     * @param dir input
     * @return books imported from the joined file.
     * @throws Exception exception with message if failed.
     */
    private Collection<Book> _joinDirectory(File dir, IProgressTask progressTask) throws Exception {
        // Joins every media file of the folder into one temp file of the kind JoinAudio expects,
        // then imports that file. The temp file is deleted in every case, and any failure is
        // logged and ends in the exception at the bottom.
        File tempFile = null;
        EventTimer evt = new EventTimer();
        boolean success = false;
        try {
            FileType d = JoinAudio.expectedOutputKind(dir);
            tempFile = Directories.TMP.getFile(dir.getName() + d.getExtensionWithDot());
            JoinAudio.instance.join(dir, tempFile, progressTask);
            if (tempFile.exists()) {
                return importFile(tempFile, progressTask);
            }
        } catch (Exception th) {
            log.warn("Unable to import directory:" + dir.getAbsolutePath(), th);
        } finally {
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }

        if (success) {
            log.info(evt.report("Imported joined book from directory:" + dir.getAbsolutePath()));
        } else {
            log.warn(evt.report("Failed to join and import book from directory:" + dir.getAbsolutePath()));
        }

        throw new Exception("Failed to join and import book from directory:" + dir.getAbsolutePath());
    }

    private Collection<Book> _importAdminHelper(File f, IProgressTask progressTask) throws Exception {
        // The helper file body is read as a query string whose assemble_url argument is the
        // download base.
        String dlbody = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
        String badProduct = "&product_id=null";
        boolean brokenProduct = dlbody.contains(badProduct);
        HashMap<String, String> args = Util.urlGetArgs("?" + dlbody.trim());
        String url = args.get("assemble_url");
        if (url == null) {
            log.error("helperToURL: " + dlbody);
            throw new IOException("Expected assemble_url");
        }

        url += "?";
        for (String k : args.keySet()) {
            if (k.equals("assemble_url"))
                continue;

            String v = args.get(k);
            if (v.isEmpty())
                continue;

            assert (v != null);
            String val = URLEncoder.encode(v, StandardCharsets.UTF_8);
            if (!v.equals(val)) {
                log.info("helperBodyToURL Converted:\n" + v + "\n" + val);
            }
            url += k + "=" + val;
            url += "&";
        }
        url = url.substring(0, url.length() - 1);

        // The title, cleaned by FilenameUtils, names the temp download, and a millisecond
        // timestamp is used when there is none.
        String fname = args.get("title");
        if (fname == null) {
            fname = "" + System.currentTimeMillis();
        }

        fname = FilenameUtils.cleanFileName(fname);

        // The ".AAX" suffix lowercases to aax, so the nested importFile treats the download as an
        // aax book; deleteOnExit removes the temp at JVM exit.
        File temp = Directories.TMP.getFile(fname + ".AAX");
        temp.deleteOnExit();
        HTTPUtil.downloadWithProgress(url, temp, progressTask);

        if (temp.exists())
            return importFile(temp, progressTask);

        throw new IOException("Unable to download");
    }

    private Collection<Book> importAAFile(File f, IProgressTask progressTask) throws Exception {
        // newBook probes the AA file and derives the cleaned filename used both to detect a
        // conflict and to name the temp files.
        Book b = newBook(f);
        String name = b.getFilename();
        if (name.isEmpty())
            throw new Exception("bad fn");

        // A book with the same filename already in the library makes this an empty result, which
        // importFiles counts as a skip.
        Book exist = audible.fileNameMap.findBookByName(name);
        if (exist != null) {
            // in the future, if go to activation bytes, we can check that too.
            log.warn("Skipping import of book " + f + " because it conflicts with an existing book " + exist);
            return List.of();
        }

        File temp = new File(Directories.getTmpDir(), name + ".mp3");
        File img = new File(Directories.getTmpDir(), name + ".jpg");

        // Refuses to run when the temp mp3 already exists, so two conversions of the same name
        // cannot overwrite each other.
        if (temp.exists())
            throw new Exception("temp file name already in use?! " + temp.getAbsolutePath());

        try {
            ConvertRequest req = new ConvertRequest(b, FileType.MP3, f, img, temp);
            // addToLibrary false keeps the converter from adding the result itself; the importFile
            // call below adds the mp3 as a new book instead.
            req.addToLibrary = false;
            org.jallavex.convert.ConvertJob job = new org.jallavex.convert.ConvertJob(req);
            job.setProgress(progressTask);
            // local conversion.
            job.processJob();

            if (!temp.exists()) {
                throw new Exception("Unable to decode AA file");
            }

            return importFile(temp, progressTask);
        } finally {
            // The temp mp3 and image are removed after the nested import, whether it succeeded or
            // not.
            temp.delete();
            img.delete();
        }
    }

    private void importLink(File f, IProgressTask progressTask) throws Exception {
        // read file...
        if (f.exists() && f.length() < 1024) {
            String str = FileUtils.readFileToString(f, "utf-8").trim();
            if (str.startsWith("https")) {
                importFromURL(str, progressTask);
            }
        }
    }

    private List<Chapter> parseChapters(String meta) {
        ArrayList<Chapter> list = new ArrayList<>();
        return list;
    }

    private Book newBook(File f) throws Exception {
        // Metadata comes from FFProbeToBook. The short title falls back to the file name without
        // its last extension, and the filename element is always overwritten with the cleaned base
        // name, for example "Tale.mp3" becomes "Tale" after cleaning.
        Book b = FFProbeToBook.probeToBook(f, new Book(), true);
        String title = b.getShortTitle();
        if (title.isEmpty()) {
            title = f.getName();
            title = title.substring(0, title.lastIndexOf('.'));
            b.setShortTitle(title);
        }

        String fn = f.getName();
        int ch = fn.lastIndexOf('.');
        fn = fn.substring(0, ch);
        String filename = FilenameUtils.cleanFileName(fn);
        b.set(BookElement.filename, filename);
        return b;
    }

    private Book importAAX(File f, File tmpArt) throws Exception {
        Book b = audioFileToBook(f);
        return b;
    }

    /**
     *
     * @param f any known audio file type (*.mp3, *.m4a, *.aax)
     * @return Book imported from file.
     */

    public Book audioFileToBook(File f) throws Exception {
        // Rejects unknown names and non-audio kinds with distinct messages before probing the
        // file.
        ImportKind k = getImportKind(f);
        if (k == null) {
            throw new Exception("Invalid file format for import: " + f.getName());
        }

        if (!k.isAudioFile()) {
            throw new Exception(k + " is not  allowed file format:" + f.getAbsolutePath());
        }

        Book b = newBook(f);

        return b;
    }

    public void importDirectoryGUI() {
        Shell shell = this.audibleGUI.getShell();

        try {
            // Help people understand why this is happening and why they shouldn't open an Audible directory even though it is asking for a folder as input
            MessageBoxFactory.showGeneral(shell, MessageBoxFactory.MessageDialogIcon.INFO, "COMMAND_IMPORT_DIRECTORY", "IMPORT_DIRECTORY_BODY");

            // Loops so the user can import several folders in turn. A cancelled chooser ends it,
            // and so does a folder that routeLibation fully handled.
            while (true) {
                String title = "Audiobook Directory";
                File dir = ChooseFile.chooseDirectory(shell, title, "");
                if (dir == null)
                    return;

                List<File> rest = routeLibation(List.of(dir));
                if (rest.isEmpty()) return;

                ImportFolderDialog.open(shell, rest);
            }
        } catch (Throwable th) {
            MessageBoxFactory.showError(AudibleGUI.instance.getShell(), th);
            return;
        }


    }


    private Shell getShell() {
        return audibleGUI.getShell();
    }

    /**
     * Wizard that adds just a few selected files... Copies all files, sets book info.
     */

    public void importFilesGUI() {
        try {
            FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
            dialog.setText(Translate.instance.getTranslation("AUDIOBOOK_FILES"));

            String[] filterExt = {"*.aa;*.aax;*.AAX;*.m4a;*.m4b;*.mp3;*.MP3;*.zip"};
            String[] filterNames = {"Audio Files"};

            dialog.setFilterNames(filterNames);
            dialog.setFilterExtensions(filterExt);

            // open returns the path of the first selected file, and getFileNames gives bare names
            // relative to that file's folder, which is why each name is joined to dir.
            String path = dialog.open();
            String files[] = dialog.getFileNames();
            System.out.println(path);

            // A cancelled dialog gives no names, so nothing happens. Selected names that no longer
            // exist are logged and left out.
            if (files != null && files.length > 0) {
                File test = new File(path);
                File dir = test.getParentFile();

                ArrayList<File> fileList = new ArrayList<>();
                for (String s : files) {
                    File f = new File(dir, s);
                    if (f.exists()) {
                        fileList.add(f);
                    } else {
                        log.info("File not found:" + f.getAbsolutePath());
                    }
                }

                importFilesWithProgress(fileList);
            }
        } catch (Exception e) {
            MessageBoxFactory.showError(getShell(), e.getMessage());
        }
    }

    /**
     * Takes each object in turn through importOneBook, stopping on cancel, and logs progress every
     * 500 entries.
     */
    private ArrayList<Book> importJSONArray(final IProgressTask task, final JSONArray arr) {
        ArrayList<Book> newBooks = new ArrayList<>();
        for (int x = 0; x < arr.length(); x++) {
            JSONObject j = arr.getJSONObject(x);
            if (task.wasCanceled())
                break;

            task.setSubTask(x + " of " + arr.length());
            Book b = importOneBook(j);
            if (b != null) {
                task.setTask(String.format(io_import, b));
            }

            if (x % 500 == 0)
                log.info("Loaded " + x);
        }
        return newBooks;
    }

    private Book importOneBook(JSONObject j) {
        // takeBook's empty error text means the book was accepted; otherwise the text is logged
        // and null returned.
        Book b = BookJSON.fromJSON(j);
        String e = audible.takeBook(b);
        if (e.isEmpty()) {
            log.info("imported " + b);
            return b;
        }
        log.warn(e);
        return null;
    }

    public void importBookJSON(JSONObject j, IProgressTask task) throws Exception {
        Book b = BookJSON.fromJSON(j);
        // Hands the parsed book to takeBooks with progress; a null parse adds nothing.
        if (b != null)
            audible.takeBooks(List.of(b), task);
    }

    List<Book> importJSON(File jfile, IProgressTask task) throws Exception {

        // Only the first character picks the format: '{' is one book and '[' is a list. Leading
        // whitespace or any other start is rejected as not JSON.
        String content = FileUtils.readFileToString(jfile, StandardCharsets.UTF_8);
        List<Book> added = new ArrayList<>();

        if (content.startsWith("{")) {
            Book b = importOneBook(new JSONObject(content));
            if (b != null) added.add(b);
            return added;
        } else if (!content.startsWith("[")) {
            throw new IOException("not json data:" + content.length() + " bytes");
        }

        JSONArray arr = new JSONArray(content);
        Collection<Book> newBooks = BookJSON.fromArray(arr);
        if (!newBooks.isEmpty()) {
            // how many are new?
            int toAdd = 0;
            // Counts books the library lacks. When any exist, the whole parsed collection goes to
            // takeBooks, but only the new ones are returned, so a file with nothing new comes back
            // empty and _importFile records it as skipped.
            for (Book b : newBooks) {
                if (!audible.hasBook(b)) {
                    toAdd++;
                    added.add(b);
                }
            }

            if (toAdd > 0) {
                String title = "ARE_YOU_SURE";
                String msg = Translate.instance.formatPlural(toAdd, "ARE_YOU_SURE_IMPORT", toAdd);
                log.info("Importing " + toAdd + " new books from json file: " + jfile);
                audible.takeBooks(newBooks, task);
            } else {
                log.info("No new books found in json file: " + jfile);
            }
        }
        return added;
    }

    // TODO: Future: This method won't work as the driver for handling directory / manifest import.
    // might get partial book. That's okay.
    // need an AudiobookDir class that can instantiate a book, but doesn't import everything.


    Collection<Book> importZIP(File zipfile, IProgressTask task) throws Exception {
        String zipFilePath = zipfile.getAbsolutePath();
        String fn = zipfile.getName();
        // The unpack folder is the name up to the first ".zip", case-insensitively, so "Tale.ZIP"
        // gives TMP/Tale.
        fn = fn.substring(0, fn.toLowerCase().indexOf(".zip"));
        File destFile = Directories.TMP.getFile(fn);

        // An existing folder of that name aborts the import so unrelated temp data is never mixed
        // in or deleted below.
        if (destFile.exists())
            throw new Exception("Destination location already in use. Maybe rename zip file?  File:" + destFile.getAbsolutePath());

        ZipUtils.unzip(new FileInputStream(zipFilePath), destFile);

        try {
            // A folder goes through importDirectory with its prompts and a single file through
            // importFile. The finally block removes what was unpacked either way.
            if (destFile.isDirectory()) {
                return importDirectory(destFile, true, task);
            } else if (destFile.isFile()) {
                return importFile(destFile, task);
            }
        } finally {
            // clean up.
            if (destFile.isDirectory()) {
                FileUtils.deleteDirectory(destFile);
            } else if (destFile.isFile()) {
                destFile.delete();
            }
        }

        // Reached when unzipping produced neither a folder nor a file.
        throw new Exception("Unable to import zip file");
    }


    public void importFileWithProgress(File f) {
        ArrayList<File> l = new ArrayList<>();
        l.add(f);
        EventTimer eventTimer = new EventTimer();
        // Wraps one file in a list so it goes through the same routing and progress dialog, and
        // logs the elapsed time.
        importFilesWithProgress(l);
        log.info(eventTimer.report("Auto-import"));
    }

    // Used from main menu.
    // import files.  if directory import immediately.


    public void importFilesWithProgress(List<File> files) {

        // Future: Handle zip file.... may be asynchronous.

        // Pre-Step: route Libation/LibationContext installs to the Libation import
        // (the general importer rejects these directories); rest just imports as-is.
        List<File> rest = routeLibation(files);

        // Step 1: Handle Libation, Directories - they require special handling.
        List<File> folders = new ArrayList<>();
        List<File> fileList = new ArrayList<>();
        // Folders and files split after routing: folders open ImportFolderDialog before any file
        // import starts.
        for (File f : rest) {
            (f.isDirectory() ? folders : fileList).add(f);
        }

        if (!folders.isEmpty())
            ImportFolderDialog.open(getShell(), folders);

        // Step 2: import files of different types.

        if (fileList.isEmpty())
            return;

        // run executes inside the ProgressTask, so the summary is passed out through an
        // AtomicReference and read after doProgressTask returns.
        AtomicReference<String> error = new AtomicReference<>("");
        ProgressTask task = new ProgressTask("Importing...") {
            @Override
            public void run() {
                error.set(importFiles(fileList, this));
            }


        };

        ProgressDialog.doProgressTask(task);

        // A non-empty summary, errors or skips, is shown as an information box.
        if (!error.get().isEmpty()) {
            String body = error.get();
            MessageBoxFactory.showGeneral(getShell(), MessageBoxFactory.MessageDialogIcon.INFO, "COMMAND_IMPORT_BOOKS", body);
        }
    }

    // TODO; if directory, and contains .aa - import. otherwise import rest directory.

    // TODO: Prompt for url.
    // download / import
    // return book.
    //

    public Book importURLGUI() {
        // Asks for a URL and runs the import in a progress task, showing any failure in an error
        // box. A 401 or 403 response is taken as a protected server, and the user is offered an
        // API library merge instead.
        String url = TextInputDialog
                .getTextInput(getShell(), "IMPORT_URL_TITLE", "IMPORT_URL_BODY", "", 200, 600);

        if (url != null && !url.isEmpty()) {
            try {
                url = url.trim();
                boolean noScheme = !url.contains("://");

                class ImportTask extends ProgressTask {
                    Book output = null;
                    Exception e;
                    /**
                     * The task keeps its own url so that, after a fallback, the caller sees the
                     * last address tried.
                     */
                    String url;

                    public ImportTask(String url) {
                        super("Import from URL");
                        this.url = url;
                    }

                    public void run() {
                        try {
                            if (noScheme) {
                                String host = this.url;
                                this.url = "https://" + host;
                                try {
                                    output = importFromURL(this.url, this);
                                    return;
                                } catch (Exception httpsFailed) {
                                    // Surface auth failures so the caller can offer an API merge
                                    // instead of silently retrying plain http against the same host.
                                    String m = String.valueOf(httpsFailed.getMessage());
                                    // Auth failures are rethrown instead of retried over http, and
                                    // importURLGUI reads them from the task afterwards.
                                    if (m.contains(" 401 ") || m.contains(" 403 "))
                                        throw httpsFailed;
                                    log.info("https failed for " + host + ", trying http: " + m);
                                    this.url = "http://" + host;
                                }
                            }

                            output = importFromURL(this.url, this);
                        } catch (Exception exception) {
                            e = exception;
                        }
                    }
                }

                ImportTask task = new ImportTask(url);
                ProgressDialog.doProgressTask(task);
                if (task.e != null) {
                    String m = String.valueOf(task.e.getMessage());
                    // The merge dialog is prefilled with the address that produced the 401 or 403;
                    // other failures are rethrown to the catch below.
                    if (m.contains(" 401 ") || m.contains(" 403 ")) {
                        mergeFromApiGUI(task.url);
                        return null;
                    }
                    throw task.e;
                }
                return task.output;
            } catch (Throwable th) {
                MessageBoxFactory.showError(getShell(), "Error importing from URL", "An error occurred importing the URL. Check the log for more details.", th);
            }
        }
        return null;
    }

    /** Offer to merge a (password-protected) API server's library instead. */
    private void mergeFromApiGUI(String url) throws Exception {
        // Prefills the merge dialog with the URL, and a null result means the user cancelled.
        org.jallavex.desktop.swt.manager.dialogs.ApiMergeDialog.Result init =
                new org.jallavex.desktop.swt.manager.dialogs.ApiMergeDialog.Result();
        init.url = url;
        org.jallavex.desktop.swt.manager.dialogs.ApiMergeDialog.Result r =
                org.jallavex.desktop.swt.manager.dialogs.ApiMergeDialog.prompt(getShell(), init);
        if (r == null) return;

        class MergeTask extends ProgressTask {
            String out = "";
            Exception e;
            MergeTask() { super("Merge Library From API"); }
            public void run() {
                try {
                    // Merges using the dialog's URL, user, password and dry-run flag; the returned
                    // text is shown when the task ends.
                    ApiLibraryMerge merge = new ApiLibraryMerge(audible, r.url, r.user, r.pass);
                    merge.setDryRun(r.dryRun);
                    out = merge.merge(this);
                } catch (Exception exception) {
                    e = exception;
                }
            }
        }
        MergeTask task = new MergeTask();
        ProgressDialog.doProgressTask(task);
        // A merge failure propagates to importURLGUI's catch, which shows the error box.
        if (task.e != null) throw task.e;
        MessageBoxFactory.showGeneral(getShell(), MessageBoxFactory.MessageDialogIcon.INFO,
                "IMPORT_URL_TITLE", task.out);
    }
}
