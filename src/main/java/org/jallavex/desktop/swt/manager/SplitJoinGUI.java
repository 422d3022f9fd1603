/*
 * Turns the books the user has selected into split jobs or clip-export jobs, and turns a chosen
 * folder into a join job. Each job runs inside a ProgressDialog task, and the user then sees a
 * report of how it went. The static entry points build a fresh instance on every call, so only the
 * static last-directory fields carry state from one command to the next. Split and export wrap
 * each book in a SplitRequest, add it to the shared split queue, drain that queue with the current
 * task and collect one SplitResult per book. The results are then sorted and summarized as HTML. A
 * join writes a single audio file and then offers to import it, merging in metadata from any json
 * file found in the same folder.
 */
package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.FileType;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.books.Book;
import org.jallavex.books.BookNotifier;
import org.jallavex.convert.AudibleProbe;
import org.jallavex.convert.BookMerge;
import org.jallavex.convert.FFProbe;
import org.jallavex.convert.JoinAudio;
import org.jallavex.convert.SplitMode;
import org.jallavex.convert.SplitRequest;
import org.jallavex.convert.SplitResult;
import org.jallavex.desktop.swt.gui.ChooseFile;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.Reveal;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.gui.progress.ProgressTask;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.filenaming.FilenameUtils;
import org.jallavex.library.LibraryManager;
import org.jallavex.library.LibraryRecord;
import org.jallavex.library.SortedFileEntryList;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.queues.AudibleQueues;
import org.jallavex.util.Util;

// This class implements the logic necessary to join or split audio files.

public class SplitJoinGUI {
    private static final Log log = LogFactory.getLog(SplitJoinGUI.class);

    /**
     * Both singletons are captured when the object is built, and getInstance asserts they are
     * non-null, so instances must only be created once the GUI and the core are up.
     */
    final AudibleGUI audibleGUI = AudibleGUI.instance;
    final Audible audible = Audible.instance;
    /**
     * These are static so the chosen folders outlive the short-lived instances for the rest of the
     * process. An empty string means nothing has been chosen yet.
     */
    static String lastSplitInputDirectory = "";
    static String lastSplitOutputDirectory = "";
    static String lastJoinDirectory = "";

    /**
     * This is one filter entry holding all six patterns joined by semicolons. It pairs by index
     * with filterNames, so the dialog offers a single combined filter.
     */
    String[] filterExt = {"*.mp3;*.MP3;*.m4b;*.M4B;*.m4a;*.M4A"};
    String[] filterNames = {"MP3/M4A/M4B files"};

    final String io_task = Translate.getInstance().getTranslation("IO_TASK");
    final String io_error = Translate.getInstance().getTranslation("IO_ERROR");
    final String io_import = Translate.getInstance().getTranslation("IO_IMPORT");
    final String io_file_errors = Translate.getInstance().getTranslation("IO_FILE_ERRORS");

    private SplitResult splitResults;

    /**
     * Each entry point works on a new instance from getInstance, so nothing stored per instance
     * survives between commands.
     */
    public static void joinAudioFilesGUI() {
        getInstance()._joinAudioFiles();
    }

    public static void splitSelectedBooksGUI() {
        getInstance()._splitBooks();
    }

    /** Exports the selected books for a Yoto player into a folder the user chooses, a sub-folder per book. */
    public static void exportSelectedToYotoGUI() {
        getInstance()._exportToYoto();
    }

    /**
     * Returns an empty list, without running any task, when nothing is selected, when the chooser
     * is cancelled, or when the folder is reserved. Otherwise the task converts what it needs to,
     * exports each book in turn, and any throwable it hits is recorded with setError. The results
     * are then sorted and summarized with the first output file revealed.
     */
    private List<SplitResult> _exportToYoto() {
        ArrayList<SplitResult> list = new ArrayList<>();
        List<Book> selected = audibleGUI.getSelected();
        // Because of the short-circuit, the directory chooser only opens when at least one book is
        // selected.
        File dir = selected.isEmpty() ? null : ChooseFile.chooseDirectory(getShell(), Translate.instance.getTranslation("COMMAND_EXPORT_YOTO"), lastSplitOutputDirectory);
        if (dir == null) return list;
        String reserved = yotoReservedDir(dir);
        if (!reserved.isEmpty()) {
            MessageBoxFactory.showError(getShell(), Translate.instance.format("YOTO_RESERVED_DIR", reserved));
            return list;
        }
        // The folder is remembered only after it passes the reserved check. This field is shared
        // with the split output folder.
        lastSplitOutputDirectory = dir.getAbsolutePath();
        ProgressTask task = new ProgressTask(Translate.instance.getTranslation("COMMAND_EXPORT_YOTO")) {
            @Override
            public void run() {
                try {
                    // Conversion has to come first, because exportOneToYoto skips any non-folder
                    // book that has no converted file.
                    convertBeforeExport(this, selected);
                    for (Book b : selected) {
                        list.add(exportOneToYoto(this, b, dir));
                        // Each book's result is already in the list before the cancel check runs.
                        // A cancel throws, ends the loop, and the catch below records it.
                        throwCanceled();
                    }
                } catch (Throwable t) {
                    setError(t);
                }
            }
        };
        ProgressDialog.doProgressTask(task);
        // Sorting and summarizing use whatever the task added to the list by the time
        // doProgressTask returns. The order comes from SplitResult's natural ordering.
        Collections.sort(list);
        summarize(list, true);
        return list;
    }

    private static SplitJoinGUI getInstance() {
        // The asserts only run when assertions are enabled.
        SplitJoinGUI fi = new SplitJoinGUI();
        assert (fi.audibleGUI != null);
        assert (fi.audible != null);
        return fi;
    }

    /**
     * On first use the starting folder defaults to the books directory plus a trailing separator.
     * The chosen file is only logged here and does not update lastSplitInputDirectory.
     */
    public File getAudioFileToSplit() {
        String chooseFileName = "Choose an audio file to split";
        if (lastSplitInputDirectory.isEmpty())
            lastSplitInputDirectory = Directories.getBooksDirectory() + File.separator;
        File srcFile = ChooseFile.chooseFile(getShell(), chooseFileName, filterExt, filterNames, lastSplitInputDirectory);
        log.info("Split source:" + srcFile);
        return srcFile;
    }

    /**
     * The checks run in this order: folder books (those with a directory type) are skipped, then
     * podcasts, then books with no existing audio file. A failed split-directory lookup also
     * becomes a skip that carries the exception message.
     */
    private SplitResult splitOne(IProgressTask task, Book b) {
        LibraryRecord r = LibraryManager.instance.getLibrary();
        File audioFile = getAudioFile(b);

        if (b.getDirectoryType() != null)
            return splitSkip(b, audioFile, "it is already split.");
        if (b.isPodcast())
            return splitSkip(b, audioFile, "podcast episodes can not be split.");
        if (audioFile != null && audioFile.exists()) {
            File destDir = null;
            try {
                destDir = Audible.instance.bookFiles.getSplitDirectory(b);
            } catch (Exception e) {
                log.error("No split directory for " + b, e);
                return splitSkip(b, audioFile, e.getMessage());
            }

            Duration d = null;
            // A duration is only built when splitting by time. For example, a getSplit_ms of
            // 1800000 gives 30-minute parts, and otherwise d stays null.
            if (r.split_by_time)
                d = Duration.ofMillis(r.getSplit_ms());

            boolean deleteSource = false;
            SplitRequest splitRequest = new SplitRequest(b, audioFile, destDir, false, r.split_by_time, r.split_by_chapter, d, task);
            splitRequest.mode = r.getMode();
            // The request is added and then drained with this same task, and its result is read
            // from splitRequest.splitResult once drain returns.
            AudibleQueues.instance.splitQueue.add(splitRequest);
            AudibleQueues.instance.splitQueue.drain(task);
            return splitRequest.splitResult;
        } else {
            return splitSkip(b, audioFile, "no converted audio file was found. Convert this book first.");
        }
    }

    /**
     * Returns an empty list, with no dialog, when nothing is selected. Each book's result is added
     * as soon as it is split, so the summary covers the books finished before any error or cancel.
     */
    private List<SplitResult> _splitBooks() {
        ArrayList<SplitResult> list = new ArrayList<>();
        List<Book> selected = audibleGUI.getSelected();

        if (!selected.isEmpty()) {
            ProgressTask task = new ProgressTask(Translate.instance.getTranslation("SPLITTING_BOOKS")) {
                @Override
                public void setTask(String t, String s) {
                    super.setTask(t, s);
                }

                @Override
                public void run() {
                    int count = 0;
                    try {
                        for (Book b : selected) {
                            count++;
                            // Shows progress such as "2 of 3. Splitting" followed by the book,
                            // since count is raised before the text is built.
                            setTask((count) + " of " + selected.size() + ". Splitting " + b);
                            SplitResult r = splitOne(this, b);
                            log.info("Split book: " + r.report());
                            list.add(r);
                            throwCanceled();
                        }
                        // split queue now done.
                        setTask("Adding new books to library", "");
                    } catch (Throwable t) {
                        setError(t);
                        log.error("Unexpected book split error", t);
                        MessageBoxFactory.showError(getShell(), "Unexpected book split error", "An unexpected error occurred. \nYou can check the logs, or consider contacting support.\nIf the chapter data is bad or invalid, this book may not be splitable.", t);
                        // With assertions enabled, this throws an AssertionError out of run after
                        // the error box is shown. The finally block still saves.
                        assert (false);
                    } finally {
                        try {
                            // The save sits in finally so that books split before a failure or a
                            // cancel are persisted.
                            audibleGUI.audible.save(this);
                        } catch (Exception e) {
                            log.error("Error saving ", e);
                        }
                    }
                }
            };
            ProgressDialog.doProgressTask(task);

            Collections.sort(list);
            // Uses the split form of summarize, which reveals an output folder only when a single
            // book was selected.
            summarize(list);
        }
        return list;
    }

    /**
     * Returns the most specific Audible reserved folder the destination
     * directory falls inside (or equals), which a Yoto music directory must
     * not be inside, or the empty string if it is allowed.
     */
    private String yotoReservedDir(File dest) {
        // The library directory itself is checked first, by exact match. Other subfolders of it
        // are allowed: base/Export passes, while base/art/x returns the path of base/art.
        File base = Directories.getLibraryDirectory();
        if (sameDir(dest, base))
            return base.getAbsolutePath();
        List<File> reserved = new ArrayList<>();
        reserved.add(Directories.getBooksDirectory());
        reserved.add(Directories.getDir(Directories.WEB));
        // The list is checked in order and the first folder that matches is returned, so the books
        // directory and the web directory are tested before the five named subfolders.
        for (String n : new String[]{"aax", "art", "thumb", "books", "podcasts"})
            reserved.add(new File(base, n));
        for (File r : reserved)
            if (isSameOrInside(dest, r))
                return r.getAbsolutePath();
        return "";
    }

    private static boolean sameDir(File a, File b) {
        return canonical(a).equals(canonical(b));
    }

    /**
     * The separator is appended so that a prefix does not match a sibling: "/lib/artwork" does not
     * start with "/lib/art/". The endsWith test covers a root path that already ends with a
     * separator.
     */
    private static boolean isSameOrInside(File dest, File dir) {
        String d = canonical(dir);
        String t = canonical(dest);
        if (t.equals(d))
            return true;                                                 // reserved folder itself
        return t.startsWith(d.endsWith(File.separator) ? d : d + File.separator); // subfolder
    }

    private static String canonical(File f) {
        try {
            return f.getCanonicalPath();                                        // resolves .. and symlinks
        } catch (IOException e) {
            // When resolution fails, the comparisons fall back to absolute paths.
            return f.getAbsolutePath();                                         // can't resolve, use as-is
        }
    }

    /**
     * Queues AAX books that have no converted file for conversion and waits
     * for them. Book folders and books already converted are skipped.
     */
    private void convertBeforeExport(IProgressTask task, List<Book> selected) {
        // Only books that are not folders, have no converted file and do have an AAX file are
        // queued. A book is counted only when the queue accepts it. For example, three selected
        // books made of one folder book, one converted book and one AAX book give "Converting 1
        // book(s)".
        int added = 0;
        for (Book b : selected)
            if (b.getDirectoryType() == null && !audible.hasAnyConverted(b) && audible.hasAAX(b))
                if (AudibleQueues.instance.convertQueue.add(b, audible.convertFormat()))
                    added++;
        // The drain, and therefore the wait, happens only when something was queued.
        if (added > 0) {
            task.setTask("Converting " + added + " book(s) before export", "");
            AudibleQueues.instance.convertQueue.drain(task);
        }
    }

    /**
     * Create one audio clip per chapter in a folder named after the book,
     * under the destination directory.
     */
    private SplitResult exportOneToYoto(IProgressTask task, Book b, File outputDir) {
        // The output folder is named after the cleaned short title. A second book whose cleaned
        // title is the same finds that folder non-empty and is skipped.
        File destDir = new File(outputDir, FilenameUtils.cleanFileName(b.getShortTitle()));
        boolean isDirectoryBook = b.getDirectoryType() != null;
        File source = isDirectoryBook ? audible.getDirectory(b) : getAudioFile(b);
        // The request splits by chapter only, with no duration, and SplitMode.YOTO is set on the
        // next line.
        SplitRequest request = new SplitRequest(b, source, destDir, false, false, true, null, task);
        request.mode = SplitMode.YOTO;
        request.accountFiles = false; // clips are not library books
        String[] existing = destDir.list();
        // list() returns null when the folder does not exist, so a missing or empty folder is
        // allowed and only a folder with entries in it causes a skip.
        if (existing != null && existing.length > 0)
            return yotoSkip(request, "the destination folder already exists: " + destDir.getAbsolutePath());
        // book folders are copied as-is if they meet the Yoto limits
        if (isDirectoryBook) {
            // An incompatible folder book is skipped rather than split. A compatible one is copied
            // as it is.
            String why = yotoIncompatibility(b, task);
            if (!why.isEmpty())
                return yotoSkip(request, Translate.instance.format("YOTO_NOT_COMPATIBLE", why));
            try {
                return copyYotoTracks(request, task);
            } catch (Throwable t) {
                log.error("Unable to copy Yoto tracks for " + b, t);
                SplitResult r = new SplitResult(request);
                r.error(t);
                return r;
            }
        }
        // Non-folder books go through the same queue-and-drain path that splitOne uses.
        if (source != null && source.exists()) {
            AudibleQueues.instance.splitQueue.add(request);
            AudibleQueues.instance.splitQueue.drain(task);
            return request.splitResult;
        }
        return yotoSkip(request, "no converted audio file was found. Convert this book first.");
    }

    private SplitResult splitSkip(Book b, File audioFile, String why) {
        // The skip request has no destination and no task. summarize only reads destDir from
        // successful results.
        SplitRequest request = new SplitRequest(b, audioFile, null, false, false, false, null, null);
        SplitResult r = new SplitResult(request);
        r.skip(why);
        // The note reads, for example, Skipped "Title": it is already split.
        r.note = "Skipped \"" + b.getShortTitle() + "\": " + why;
        return r;
    }

    private SplitResult yotoSkip(SplitRequest request, String why) {
        SplitResult r = new SplitResult(request);
        r.skip(why);
        r.note = "Skipped \"" + request.book.getShortTitle() + "\": " + why;
        return r;
    }

    /**
     * Returns an explanation if the book can not be used as-is on a Yoto
     * player, or the empty string if it is compatible: every audio file is an
     * mp3 of at most 100mb and no longer than 60 minutes. ffprobe is only run
     * on files that pass the name and size checks.
     */
    private String yotoIncompatibility(Book b, IProgressTask task) {
        // Entries that are not audio are ignored. The first audio entry, in list order, that is
        // not an mp3 or is over 104857600 bytes (100*1024*1024) is reported, and nothing is probed
        // in that case.
        SortedFileEntryList media = audible.getMediaFiles(b);
        if (media == null || media.isEmpty())
            return "no audio files were found";
        List<File> tracks = new ArrayList<>();
        for (FileEntry fe : media) {
            if (!fe.isAudio())
                continue;
            if (!fe.getName().toLowerCase().endsWith(".mp3"))
                return "\"" + fe.getName() + "\" is not an mp3 file";
            if (fe.length() > 100 * 1024 * 1024)
                return "\"" + fe.getName() + "\" is " + Util.instance.byteCountToString(fe.length()) + ", over the 100MB limit";
            // FileEntry is added to a List<File>, so every entry here is itself a File.
            tracks.add(fe);
        }
        if (tracks.isEmpty())
            return "no audio files were found";
        try {
            // Probing starts only after every name and size check has passed. The limit is 3600000
            // ms, and the minutes in the message are whole minutes: 3750000 ms shows as 62
            // minutes.
            for (AudibleProbe p : FFProbe.audibleProbeFiles(tracks, task)) {
                long ms = FFProbe.getDuration(p.probe);
                if (ms > 60 * 60 * 1000L)
                    return "\"" + p.file.getName() + "\" is " + (ms / 60000) + " minutes, over the 60 minute limit";
            }
        } catch (Exception e) {
            log.error("Unable to probe the files of " + b, e);
            // A probe failure is reported as an incompatibility, so the book is skipped rather
            // than marked as an error.
            return "unable to read the audio files: " + e.getMessage();
        }
        return "";
    }

    /**
     * Copy a book's audio files to the destination folder, unsplit.
     */
    private SplitResult copyYotoTracks(SplitRequest request, IProgressTask task) throws Exception {
        SplitResult result = new SplitResult(request);
        File destDir = request.destDir;
        // An existing folder is reused, and a result whose error is set comes back when the folder
        // can't be created.
        if (!destDir.isDirectory() && !destDir.mkdirs())
            return result.error("Unable to create " + destDir.getAbsolutePath());
        String copying = Translate.instance.getTranslation("YOTO_COPYING");
        int count = 0;
        // getMediaFiles is not checked for null here. This method is only reached after
        // yotoIncompatibility found a non-empty media list.
        for (FileEntry fe : audible.getMediaFiles(request.book)) {
            if (!fe.isAudio())
                continue;
            task.setSubTask(copying + " " + fe.getName());
            File dest = new File(destDir, fe.getName());
            // File names are kept as they are. A cancel throws out of this method and reaches the
            // catch in exportOneToYoto.
            FileUtils.copyFile(fe, dest);
            result.output.add(dest);
            count++;
            task.throwCanceled();
        }
        // The note holds the number of files copied, followed by the folder path.
        result.note = Translate.instance.format("YOTO_ALREADY_READY", count) + " " + destDir.getAbsolutePath();
        return result;
    }

    private String summarize(ArrayList<SplitResult> list) {
        return summarize(list, false);
    }

    /**
     * @param revealFirstFile reveal the first output file instead of the folder
     */
    private String summarize(ArrayList<SplitResult> list, boolean revealFirstFile) {
        // The HTML is built by string concatenation, one list item per result. Skip and error are
        // counted on their own, apart from success.
        String sep = "<br>\n";
        // The heading text says "to split" for exports as well.
        String report = "Selected " + list.size() + " book(s) to split" + sep + sep;
        int skipped = 0;
        int errors = 0;
        int good = 0;
        File firstGood = null;
        File firstFile = null;
        report += "<ul>";
        for (SplitResult r : list) {
            report += "<li>\n";
            report += r.report() + "\n";
            report += "</li>\n";
            if (r.skip)
                skipped++;
            if (r.error)
                errors++;
            if (r.success()) {
                good++;
                // firstGood is overwritten on every success, so it ends up as the last successful
                // folder in sorted order. firstFile keeps the first output file that was seen.
                firstGood = r.request.destDir;
                if (firstFile == null && !r.output.isEmpty())
                    firstFile = r.output.get(0);
            }
        }
        report += "</ul>" + sep;
        report += "Good:" + good + ", Errors:" + errors + " Skipped:" + skipped + sep;

        try {
            // the report is not shown when the only selected book succeeded.
            if (good != 1 || list.size() != 1)
                BrowserFactory.instance.displayHTMLInBrowser(report, "split_report.html");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // In export mode the first output file is revealed when it exists. In split mode a folder
        // is revealed only when exactly one book was selected and it succeeded.
        if (revealFirstFile) {
            if (firstFile != null && firstFile.exists() && !Screenshot.instance.movie)
                Reveal.reveal(firstFile);
        } else if (firstGood != null && (list.size() == 1) && !Screenshot.instance.movie) {
            Reveal.reveal(firstGood);
        }
        return report;
    }

    private File getAudioFile(Book b) {
        // in library? where is it?
        File audioFile = audible.getConvertDestination(b);
        // not there, so try the other formats:
        if (audioFile == null || !audioFile.exists()) {
            for (FileType d : FileTypeUtils.allowedFormats) {
                if (audible.hasFile(b, d))
                    return audible.getMediaFile(d, b);
            }
        }
        return audioFile;
    }

    /**
     * After a successful join, offer to import the new audio file and its metadata json.
     * <p>
     * Returns the Book if imported, otherwise null;
     *
     * @param joinedFile audio file created by join process
     * @param dir        directory containing metadata json
     * @return the imported Book
     */
    private Book postProcessJoin(File joinedFile, File dir) {
        // Nothing happens unless the file can be imported and the user answers yes. Any exception
        // shows an error and yields null.
        if (joinedFile != null && ImportBooks.canImport(joinedFile)) {
            String body = Translate.instance.format("JOIN_SUCCESS", "\n" + joinedFile.getAbsolutePath());
            boolean yes = MessageBoxFactory.showGeneralYesNo(getShell(), "IMPORT_INTO_LIBRARY", body);
            if (yes) {
                IProgressTask t = new NullProgressTask();
                t.setTask(Translate.instance.format("IO_IMPORT", joinedFile.getName()));
                try {
                    Book b = ImportBooks.getInstance().audioFileToBook(joinedFile);

                    // see if there is a json file we can associate.
                    Book meta = null;
                    // Each json file that parses to a non-empty object replaces meta, so when
                    // there are several, the last one in listFiles order wins. That order is not
                    // specified by Java.
                    for (File f : dir.listFiles()) {
                        if (f.getName().endsWith(".json")) {
                            try {
                                JSONObject j;
                                j = new JSONObject(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
                                if (j.length() > 0)
                                    meta = new Book(j);
                            } catch (Throwable th) {
                                log.error("Expected json in " + f, th);
                            }
                        }
                    }
                    if (meta != null) {
                        BookMerge.instance.merge(b, meta);
                    }

                    // When the library already has this book, only a message is shown and the
                    // joined file is kept.
                    if (Audible.instance.hasBook(b)) {
                        // display a message!
                        MessageBoxFactory.showGeneral(null, MessageBoxFactory.MessageDialogIcon.INFO, "BOOK_EXISTS_TITLE", "BOOK_EXISTS_BODY");
                    } else {
                        // takeBook signals success with an empty string, and any other text means
                        // the book was not added.
                        String err = Audible.instance.takeBook(b);
                        if (!err.isEmpty()) {
                            log.warn("Unable to add joined book!");
                        } else {
                            // we successfully added the book. Move it to the right place.
                            b = Audible.instance.findBook(b);
                            if (b != null) {
                                File dest = Audible.instance.getMediaFileDest(FileTypeUtils.getFileType(joinedFile), b);
                                // If a file is already at the destination, nothing is copied and
                                // the joined file stays, which triggers the warning below.
                                if (!dest.exists()) {
                                    FileUtils.copyFile(joinedFile, dest);
                                    Audible.instance.fileAdded(b, dest);
                                    ImportBooks.getInstance().extractArtwork(b, dest, null);
                                    Audible.instance.setNeedSave();
                                    joinedFile.delete(); // successfully imported? delete the joined file.
                                    BookNotifier.getInstance().bookUpdated(b);
                                    BookNotifier.getInstance().selectBook(b);
                                }
                            }
                        }
                    }
                    // if we didn't delete the joined file, warn user.
                    if (joinedFile.exists())
                        log.warn("Joined file not added to library, but saved here:\n" + joinedFile.getAbsolutePath());

                    // b is returned even when it was not added, for example a duplicate, so a
                    // non-null result does not by itself mean the import happened.
                    return b;
                } catch (Exception e) {
                    MessageBoxFactory.showError(null, e);
                    return null;
                }
            }
        }
        return null;
    }

    private Book _joinAudioFiles() {
        String name = "Choose Directory of Audio files to join";
        // The chosen folder is not written back to lastJoinDirectory here.
        File dir = ChooseFile.chooseDirectory(getShell(), name, lastJoinDirectory);
        if (dir != null && dir.isDirectory()) {
            // Carries the joined file out of the anonymous task, whose local variables the caller
            // can't read.
            AtomicReference<File> outputFile = new AtomicReference<>();
            String progName = "Joining audio in directory " + dir.getName();
            ProgressTask task = new ProgressTask(progName) {
                public void run() {
                    File destFile = null;
                    try {
                        // The folder is both the source and the output location.
                        destFile = JoinAudio.instance.join(dir, dir, this);
                        log.info("Created joined file: " + destFile.getAbsolutePath());
                        // After a cancel, outputFile stays null and postProcessJoin returns null
                        // without asking the user.
                        if (!wasCanceled()) {
                            if (destFile.exists()) {
                                outputFile.set(destFile);
                            }
                        }
                    } catch (Exception e) {
                        // The log message lists every file name in the folder, or notes that it is
                        // empty.
                        String msg = "join error for " + dir.getAbsolutePath();
                        File[] files = dir.listFiles();
                        if (files != null && files.length > 0) {
                            for (File f : files) {
                                msg += " " + f.getName();
                            }
                        } else {
                            msg += " no files in dir!";
                        }
                        log.error(msg, e);
                        // destFile is null when join itself threw, so a file is deleted only when
                        // a later step failed.
                        if (destFile != null)
                            destFile.delete();
                        setError(e);
                    }
                }
            };
            ProgressDialog.doProgressTask(task);
            // A task error is shown and null is returned before any import is offered.
            if (task.getError() != null) {
                MessageBoxFactory.showError(getShell(), task.getError());
                return null;
            }
            File destFile = outputFile.get();
            return postProcessJoin(destFile, dir);
        }
        return null;
    }

    private void _joinAudioFilesXXX() {
        String name = "Join Audio Files";
        // At least two files are needed. An empty selection returns quietly, and a single file
        // shows an error.
        List<File> fileList = ChooseFile.chooseFiles(getShell(), name, filterExt, filterNames, lastJoinDirectory);
        if (fileList.size() == 0)
            return;
        else if (fileList.size() == 1) {
            MessageBoxFactory.showError(getShell(), "Select at least two files to join!");
            return;
        }

        // Get extension
        String ext = "";
        String fn = fileList.get(0).getName();
        if (fn.lastIndexOf('.') != -1) {
            // The extension keeps its dot: "ch1.mp3" gives ".mp3".
            ext = fn.substring(fn.lastIndexOf('.'));
        }
        // the suggested name is the directory of the first source file
        File first = fileList.get(0).getParentFile();

        String saveAsName = "Choose the destination for the joined audio file";
        // The suggested name is the first file's folder path plus that extension: /books/MyBook
        // with ".mp3" becomes /books/MyBook.mp3.
        String suggestedName = first.getAbsolutePath() + ext;
        File destFile = ChooseFile.saveAs(getShell(), saveAsName, filterExt, filterNames, suggestedName);
        if (destFile == null)
            return;
        // An existing file is deleted only after the user confirms. If it can't be deleted, the
        // join is abandoned.
        if (destFile.exists()) {
            boolean y = MessageBoxFactory.showGeneralYesNo(getShell(), "Replace file?", "File already exists. Delete and replace file?");
            if (!y)
                return;
            if (!destFile.delete()) {
                MessageBoxFactory.showError(getShell(), "Unable to delete " + destFile.getAbsolutePath());
                return;
            }
        }

        String progName = "Joining " + fileList.size() + " files into one audio file";
        ProgressTask task = new ProgressTask(progName) {
            public void run() {
                try {
                    setTask("Joining " + fileList.size() + " audio files.\n-->" + destFile.getAbsolutePath());
                    JoinAudio.instance.join(fileList, destFile, null, this);

                    if (!wasCanceled()) {
                        if (destFile.exists()) {
                            if (ImportBooks.canImport(destFile)) {
                                String body = "Import this file into your library?";
                                boolean yes = MessageBoxFactory.showGeneralYesNo(getShell(), "Import this to your library?", body);
                                if (yes) {
                                    ImportBooks.getInstance().importFile(destFile, this);
                                    // The joined file is deleted right after importFile returns.
                                    destFile.delete(); // successfully imported? delete the joined file.
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any exception, including one thrown during the import, deletes the output
                    // file.
                    destFile.delete();
                    setError(e);
                }
            }
        };
        ProgressDialog.doProgressTask(task);
        if (task.getError() != null) {
            MessageBoxFactory.showError(getShell(), task.getError());
        }
    }

    private Shell getShell() {
        // Dialogs here use the main GUI's shell as their parent.
        return audibleGUI.getShell();
    }

}
