/*
 * Drives splitting of library books and joining of audio files from the desktop UI. The static
 * entry points each create a fresh instance. Splitting reads the library's split settings, builds
 * one SplitRequest per book, pushes it through the split queue and drains that queue on the
 * calling progress task. A menu split loops over the selected books inside a ProgressTask, then
 * sorts the results and summarises them as an HTML report. Joining asks for a directory and runs
 * JoinAudio in a progress dialog. It then offers to import the joined file, merging metadata from
 * any JSON file in that directory and moving the file into the book's media location.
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
import org.jallavex.bookfiles.FileType;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.books.Book;
import org.jallavex.books.BookNotifier;
import org.jallavex.convert.BookMerge;
import org.jallavex.convert.JoinAudio;
import org.jallavex.convert.SplitRequest;
import org.jallavex.convert.SplitResult;
import org.jallavex.desktop.swt.gui.ChooseFile;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.Reveal;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.gui.progress.ProgressTask;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.library.LibraryManager;
import org.jallavex.library.LibraryRecord;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.queues.AudibleQueues;

public class SplitJoinGUI {
    private static final Log log = LogFactory.getLog(SplitJoinGUI.class);

    /**
     * Both singletons are captured when the instance is built, and getInstance asserts they are
     * non-null.
     */
    final AudibleGUI audibleGUI = AudibleGUI.instance;
    final Audible audible = Audible.instance;

    /**
     * Static, so the chosen folders are shared by the short-lived instances; an unset input folder
     * is replaced with the books directory on first use in getAudioFileToSplit.
     */
    static String lastSplitInputDirectory = "";
    static String lastSplitOutputDirectory = "";
    static String lastJoinDirectory = "";

    /**
     * A single filter entry lists every extension separated by semicolons, in both letter cases,
     * and is paired index-for-index with filterNames, so the dialogs offer one combined filter.
     */
    String[] filterExt = {"*.mp3;*.MP3;*.m4b;*.M4B;*.m4a;*.M4A"};
    String[] filterNames = new String[]{"MP3/M4A/M4B files"};

    /**
     * Translations are looked up once per instance, at construction.
     */
    final String io_task = Translate.getInstance().getTranslation("IO_TASK");
    final String io_error = Translate.getInstance().getTranslation("IO_ERROR");
    final String io_import = Translate.getInstance().getTranslation("IO_IMPORT");
    final String io_file_errors = Translate.getInstance().getTranslation("IO_FILE_ERRORS");

    /**
     * Each call works on a new instance, so no per-operation state such as splitResults carries
     * over between calls.
     */
    public static void joinAudioFilesGUI() {
        getInstance()._joinAudioFiles();
    }

    public static void splitSelectedBooksGUI() {
        getInstance()._splitBooks();
    }

    /**
     * Not a singleton: every call returns a new object after asserting that the captured
     * singletons exist.
     */
    private static SplitJoinGUI getInstance() {
        SplitJoinGUI fi = new SplitJoinGUI();
        assert (fi.audibleGUI != null);
        assert (fi.audible != null);
        return fi;
    }

    public File getAudioFileToSplit() {
        String chooseFileName = "Choose an audio file to split";

        // On first use the books directory, with a trailing separator, becomes the starting folder
        // of the chooser.
        if (lastSplitInputDirectory.isEmpty()) {
            lastSplitInputDirectory = Directories.getBooksDirectory() + File.separator;
        }

        File srcFile = ChooseFile.chooseFile(getShell(), chooseFileName, filterExt, filterNames, lastSplitInputDirectory);

        log.info("Split source:" + srcFile);
        return srcFile;
    }

    private SplitResult splitResults;

    /**
     * Hook used after a conversion. It splits the book on the caller's task only when the library
     * record has split_automatically set; otherwise it returns null, so callers must handle a null
     * result.
     */
    public static SplitResult handlePostConvertSplit(IProgressTask task, Book b) {
        LibraryRecord r = LibraryManager.instance.getLibrary();

        if (r.split_automatically) {
            return getInstance().splitOne(task, b);
        }
        return null;
    }

    /**
     * Builds one SplitRequest from the library's split settings and runs it on the caller's
     * thread. Adding the request to the split queue and then draining the queue on the given task
     * fills the request's splitResult before it is returned. Returns null if the split directory
     * cannot be determined.
     */
    private SplitResult splitOne(IProgressTask task, Book b) {
        LibraryRecord r = LibraryManager.instance.getLibrary();
        File audioFile = getAudioFile(b);
        File srcDir = audioFile.getParentFile();

        File destDir;
        try {
            destDir = Audible.instance.bookFiles.getSplitDirectory(b);
        } catch (Exception e) {
            log.error(e);
            assert (false);
            return null;
        }
        if (r.split_automatically){

        }
        Duration d = null;
        // A Duration is built only when splitting by time; for example, getSplit_ms() of 3600000
        // gives one hour, otherwise null is passed.
        if (r.split_by_time) d = Duration.ofMillis(r.getSplit_ms());

        SplitRequest splitRequest = new SplitRequest(b, audioFile, destDir, r.split_automatically, r.split_by_time, r.split_by_chapter, d, task);

        AudibleQueues.instance.splitQueue.add(splitRequest);
        // Draining on the given task processes the queued request here, which is why splitResult
        // can be read right after.
        AudibleQueues.instance.splitQueue.drain(task);
        return splitRequest.splitResult;

    }


    /**
     * Splits every selected book inside a progress dialog and returns the results in sorted order.
     * With nothing selected it returns an empty list and shows neither a dialog nor a report. The
     * list is filled from the task's run method and is sorted and summarised after doProgressTask
     * returns.
     */
    private List<SplitResult> _splitBooks() {
        ArrayList<SplitResult> list = new ArrayList<>();
        List<Book> selected = audibleGUI.getSelected();
        if (selected.isEmpty()) return list;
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
                        // The progress label reads, for example, "2 of 5. Splitting <book>".
                        setTask(count + " of " + selected.size() + ". Splitting " + b);


                        SplitResult r = splitOne(this, b);
                        log.info("Split book: " + r.report());
                        list.add(r);

                        if (r.success()) {
                            throwCanceled();
                        }
                    }
                    setTask("Adding new books to library", "");
                } catch (Throwable th) {
                    setError(th);
                    log.error("Unexpected book split error", th);
                    MessageBoxFactory.showError(getShell(), "Unexpected book split error", "An unexpected error occurred. \nYou can check the logs, or consider contacting support.\nIf the chapter data is bad or invalid, this book may not be splitable.", th);
                    assert (false);
                } finally {
                    // The save runs in finally, so books split before a failure are still saved; a
                    // save failure is only logged.
                    try {
                        audibleGUI.audible.save(this);
                    } catch (Exception e) {
                        log.error("Error saving ", e);
                    }
                }
            }
        };

        ProgressDialog.doProgressTask(task);
        // Sorting uses SplitResult's natural ordering before the report is built.
        Collections.sort(list);
        summarize(list);
        return list;
    }

    /**
     * Builds an HTML list with one item per result, followed by totals of good, error and skipped
     * results, and returns the report text.
     */
    private String summarize(ArrayList<SplitResult> list) {

        String sep, report;

        sep = "<br>\n";
        report = "Selected " + list.size() + " book(s) to split" + sep + sep;
        int skipped = 0;
        int errors = 0;
        int good = 0;
        File firstGood = null;
        report += "<ul>";

        for (SplitResult r : list) {
            report += "<li>\n" + r.report() + "\n</li>\n";

            if (r.skip) skipped++;
            if (r.error) errors++;
            if (r.success()) {
                good++;
                firstGood = r.request.destDir;
            }
        }
        report += "</ul>" + sep;
        report += "Good:" + good + ", Errors:" + errors + " Skipped:" + skipped + sep;

        try {
            // The browser report is left out only when a single book was split successfully; one
            // failed book, or two or more books, still open it. A browser IOException is only
            // printed.
            if (good != 1 || list.size() != 1) BrowserFactory.instance.displayHTMLInBrowser(report, "split_report.html");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // For exactly one successful book, its split folder is revealed instead, unless
        // Screenshot.instance.movie is set.
        if (firstGood != null && list.size() == 1 && !Screenshot.instance.movie) {
            Reveal.reveal(firstGood);
        }

        return report;
    }

    /**
     * Prefers the conversion destination. If that is null or missing on disk, it returns the media
     * file for the first format in FileTypeUtils.allowedFormats that the book has. If no format
     * matches, the original value is returned unchanged.
     */
    private File getAudioFile(Book b) {
        File audioFile = audible.getConvertDestination(b);
        if (audioFile == null || !audioFile.exists()) {
            for (FileType d : FileTypeUtils.allowedFormats) {
                if (audible.hasFile(b, d)) {
                    return audible.getMediaFile(d, b);
                }
            }
        }
        return audioFile;
    }

    /**
     * Offers to import a joined file into the library. Returns null when the file is null or not
     * importable, when the user declines, or after an exception has been shown.
     */
    private Book postProcessJoin(File joinedFile, File dir) {
        if (joinedFile != null && ImportBooks.canImport(joinedFile)) {
            String body = Translate.instance.format("JOIN_SUCCESS", "\n" + joinedFile.getAbsolutePath());
            boolean yes = MessageBoxFactory.showGeneralYesNo(getShell(), "IMPORT_INTO_LIBRARY", body);
            if (yes) {
                IProgressTask t = new NullProgressTask();
                t.setTask(Translate.instance.format("IO_IMPORT", joinedFile.getName()));
                try {
                    Book b = ImportBooks.getInstance().audioFileToBook(joinedFile);
                    Book meta = null;

                    // Each .json file in the join directory is parsed as book metadata, and a
                    // non-empty object replaces meta, so the last one listed wins; parse failures
                    // are logged and skipped.
                    for (File f : dir.listFiles()) {
                        if (f.getName().endsWith(".json")) {
                            try {
                                JSONObject j = new JSONObject(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
                                if (j.length() > 0) meta = new Book(j);
                            } catch (Throwable th) {
                                log.error("Expected json in " + f, th);
                            }
                        }
                    }
                    if (meta != null) {
                        // Metadata is merged into the book built from the audio file before the
                        // library is checked for it or the book is added.
                        BookMerge.instance.merge(b, meta);

                    }
                    // If the library already has the book, the user is told and the joined file is
                    // left where it was written.
                    if (Audible.instance.hasBook(b)) {
                        MessageBoxFactory.showGeneral(null, MessageBoxFactory.MessageDialogIcon.INFO, "BOOK_EXISTS_TITLE", "BOOK_EXISTS_BODY");
                    } else {
                        // takeBook reports failure through a non-empty message; an empty one means
                        // the book was added.
                        String err = Audible.instance.takeBook(b);
                        if (!err.isEmpty()) {
                            log.warn("Unable to add joined book!");
                        } else {
                            // The library's own instance is looked up again, so the media file is
                            // attached to the stored book.
                            b = Audible.instance.findBook(b);

                            if (b != null) {
                                File dest = Audible.instance.getMediaFileDest(FileTypeUtils.getFileType(joinedFile), b);
                                // Copies only when the destination is free. After copying it
                                // registers the file, extracts artwork, flags a save and deletes
                                // the joined file, then notifies listeners and selects the book.
                                if (!dest.exists()) {
                                    FileUtils.copyFile(joinedFile, dest);
                                    Audible.instance.fileAdded(b, dest);
                                    ImportBooks.getInstance().extractArtwork(b, dest, null);
                                    Audible.instance.setNeedSave();
                                    joinedFile.delete();
                                    BookNotifier.getInstance().bookUpdated(b);
                                    BookNotifier.getInstance().selectBook(b);
                                }
                            }
                        }


                    }
                    // Any path that did not delete the joined file leaves it beside the source
                    // files, and its location is logged.
                    if (joinedFile.exists()) {
                        log.warn("Joined file not added to library, but saved here:\n" + joinedFile.getAbsolutePath());
                    }
                    return b;
                } catch (Exception e) {
                    MessageBoxFactory.showError(null, e);
                }
            }
        }
        return null;
    }

    /**
     * Asks for a directory and joins its audio into a file in that same directory, passing dir as
     * both source and destination. The result leaves the task through an AtomicReference and is
     * set only when the task was not cancelled and the file exists.
     */
    private Book _joinAudioFiles() {
        String name = "Choose Directory of Audio files to join";

        File dir = ChooseFile.chooseDirectory(getShell(), name, lastJoinDirectory);
        if (dir == null || !dir.isDirectory()) return null;


        AtomicReference<File> outputFile = new AtomicReference<>();
        String progName = "Joining audio in directory " + dir.getName();

        ProgressTask task = new ProgressTask(progName) {

            @Override
            public void run() {
                File destFile = null;
                try {

                    destFile = JoinAudio.instance.join(dir, dir, this);
                    log.info("Created joined file: " + destFile.getAbsolutePath());


                    if (!wasCanceled() && destFile.exists()) {

                        outputFile.set(destFile);
                    }

                } catch (Exception e) {
                    String msg = "join error for " + dir.getAbsolutePath();
                    File[] files = dir.listFiles();
                    if (files != null && files.length > 0) {
                        for (File f : files) msg += " " + f.getName();

                    } else {
                        msg += " no files in dir!";
                    }

                    log.error(msg, e);


                    if (destFile != null) destFile.delete();
                    setError(e);
                }
            }
        };

        ProgressDialog.doProgressTask(task);
        // An error recorded by the task is shown after the dialog, and nothing is imported.
        if (task.getError() != null) {

            MessageBoxFactory.showError(getShell(), task.getError());
            return null;
        }

        File destFile = outputFile.get();
        // A null file, from cancellation or a missing output, makes postProcessJoin return null
        // without prompting.
        return postProcessJoin(destFile, dir);
    }


    /**
     * Joins an explicit selection of at least two files into a destination chosen by the user. The
     * suggested name is the first file's parent folder plus that file's extension; for example,
     * /music/Book/part1.mp3 suggests /music/Book.mp3.
     */
    private void _joinAudioFilesXXX() {
        String name = "Join Audio Files";

        List<File> fileList = ChooseFile.chooseFiles(getShell(), name, filterExt, filterNames, lastJoinDirectory);
        if (fileList.size() == 0) return;
        if (fileList.size() == 1) {
            MessageBoxFactory.showError(getShell(), "Select at least two files to join!");
            return;
        }

        String ext = "";
        String fn = fileList.get(0).getName();
        if (fn.lastIndexOf('.') != -1)
            ext = fn.substring(fn.lastIndexOf('.'));

        File first = fileList.get(0).getParentFile();
        String saveAsName = "Choose the destination for the joined audio file";
        String suggestedName = first.getAbsolutePath() + ext;

        File destFile = ChooseFile.saveAs(getShell(), saveAsName, filterExt, filterNames, suggestedName);

        if (destFile == null) return;
        // An existing destination is replaced only after the user confirms and the delete
        // succeeds; otherwise the join is abandoned.
        if (destFile.exists()) {
            boolean y = MessageBoxFactory.showGeneralYesNo(getShell(), "Replace file?", "File already exists. Delete and replace file?");
            if (!y) return;
            if (!destFile.delete()) {

                MessageBoxFactory.showError(getShell(), "Unable to delete " + destFile.getAbsolutePath());
                return;
            }
        }

        String progName = "Joining " + fileList.size() + " files into one audio file";

        ProgressTask task = new ProgressTask(progName) {
            @Override
            public void run() {
                try {
                    setTask("Joining " + fileList.size() + " audio files.\n-->" + destFile.getAbsolutePath());
                    JoinAudio.instance.join(fileList, destFile, null, this);


                    // Importing is offered only for a finished, existing file that ImportBooks
                    // accepts; after an import the joined file is deleted.
                    if (!wasCanceled() && destFile.exists() && ImportBooks.canImport(destFile))
                    {
                        String body = "Import this file into your library?";
                        boolean yes = MessageBoxFactory.showGeneralYesNo(getShell(), "Import this to your library?", body);
                        if (yes) {
                            ImportBooks.getInstance().importFile(destFile, this);
                            destFile.delete();
                        }

                    }
                } catch (Exception e) {
                    // On failure the partly written destination is removed before the error is
                    // recorded.
                    destFile.delete();
                    setError(e);
                }
            }
        };


        ProgressDialog.doProgressTask(task);

        if (task.getError() != null) {
            MessageBoxFactory.showError(getShell(), task.getError());
            return;
        }
    }

    /**
     * The AudibleGUI shell is the parent of every dialog opened here.
     */
    private Shell getShell() {
        return audibleGUI.getShell();
    }

}
