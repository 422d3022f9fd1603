/*
 * Drives the desktop menu actions that split audio books into per-chapter files and join a
 * directory of audio files into one. Each public static entry point builds a fresh instance, which
 * picks a source: a chooser-selected file, the books selected in the library view, or a chosen
 * directory. It then runs the work inside a ProgressTask passed to ProgressDialog.doProgressTask
 * and reports the outcome by revealing the output, showing a message box or opening an HTML
 * summary. Values produced inside a task's run() reach the caller through an AtomicReference or a
 * list filled during the run and read afterwards. The last-used directory fields are static, so
 * every short-lived instance shares them.
 */
package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.bookfiles.FileType;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.books.Book;
import org.jallavex.convert.JoinAudio;
import org.jallavex.convert.SplitAudio;
import org.jallavex.convert.SplitResults;
import org.jallavex.desktop.swt.gui.ChooseFile;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.Reveal;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.gui.progress.ProgressTask;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.progress.IProgressTask;

public class SplitJoinGUI {
    private static final Log log = LogFactory.getLog(SplitJoinGUI.class);

    final AudibleGUI audibleGUI = AudibleGUI.instance;
    final Audible audible = Audible.instance;
    /**
     * Static so the value outlives the throwaway instances; an empty string marks first use, and
     * getAudioFileToSplit then replaces it with the books directory.
     */
    static String lastSplitInputDirectory = "";
    static String lastSplitOutputDirectory = "";
    static String lastJoinDirectory = "";
    /**
     * A single filter entry holds all six patterns separated by semicolons, so the chooser offers
     * mp3, m4a and m4b in either case as one choice; it pairs index for index with filterNames.
     */
    String[] filterExt = {"*.mp3;*.MP3;*.m4b;*.M4B;*.m4a;*.M4A"};
    String[] filterNames = {"MP3/M4A/M4B files"};

    final String io_task = Translate.getInstance().getTranslation("IO_TASK");
    final String io_error = Translate.getInstance().getTranslation("IO_ERROR");
    final String io_import = Translate.getInstance().getTranslation("IO_IMPORT");
    final String io_file_errors = Translate.getInstance().getTranslation("IO_FILE_ERRORS");

    private SplitResults splitResults;


    public static void joinAudioFilesGUI() {
        getInstance()._joinAudioFiles();
    }

    public static void splitAnyBookGUI() {
        getInstance()._splitBook();
    }

    public static void splitSelectedBooksGUI() {
        getInstance()._splitBooks();
    }

    /**
     * Every call returns a new instance; the asserts, active only with -ea, check that both
     * singletons existed when the fields were initialised.
     */
    private static SplitJoinGUI getInstance() {
        SplitJoinGUI fi = new SplitJoinGUI();
        assert (fi.audibleGUI != null);
        assert (fi.audible != null);
        return fi;
    }

    /**
     * Gets a local audio file to split.  (any format)
     *
     * @return File selected by user.
     */
    public File getAudioFileToSplit() {
        String chooseFileName = "Choose an audio file to split";

        // Handle first time use differently
        if (lastSplitInputDirectory.isEmpty()) {
            lastSplitInputDirectory = Directories.getBooksDirectory() + File.separator;
        }

        // _splitBook treats a null return as no file chosen and stops there.
        File srcFile = ChooseFile.chooseFile(getShell(), chooseFileName, filterExt, filterNames, lastSplitInputDirectory);

        log.info("Split source:" + srcFile);
        return srcFile;
    }

    /**
     * Both the single-file split and the batch split write here, so all split output lands in the
     * books directory.
     */
    File getDestDir() {
        return Directories.getBooksDirectory();
    }

    private SplitResults splitAudioFile(File srcFile, File destDir) {

        // run() executes inside the progress task and cannot return a value, so the result is
        // parked here and read back once doProgressTask returns.
        AtomicReference<SplitResults> results = new AtomicReference<>();
        ProgressTask task = new ProgressTask("Split By Chapter...") {
            @Override
            public void run() {
                setTask("Split: " + srcFile.getName());

                // No Book is passed because the file came from disk rather than from the library;
                // the last argument is false here and true only in splitTest.
                SplitResults r = SplitAudio.instance.splitByChapter(srcFile, destDir, null, this, false);
                log.info("Split book: " + r);
                results.set(r);
            }
        };

        ProgressDialog.doProgressTask(task);

        SplitResults r = results.get();
        // The first output file is revealed only when the split succeeded and that file exists;
        // any other case shows the results' own text as the error.
        if (r.success() && r.output.get(0).exists()) {
            Reveal.reveal(r.output.get(0));
        } else {
            MessageBoxFactory.showError(getShell(), "Unable to split file", r.toString());
        }

        return r;
    }


    private SplitResults _splitBook() {
        File srcFile = getAudioFileToSplit();
        // A null file from the chooser ends the action with null and no progress dialog.
        if (srcFile == null) return null;
        File destDir = getDestDir();

        return splitAudioFile(srcFile, destDir);
    }

    private List<SplitResults> _splitBooks() {
        ArrayList<SplitResults> list = new ArrayList<>();


        final List<Book> selected = audibleGUI.getSelected();
        final File destDir = getDestDir();

        // An empty selection returns the empty list at once, with no progress dialog and no
        // summary report.
        if (selected.isEmpty()) return list;

        ProgressTask task = new ProgressTask("Splitting Books...") {
            @Override
            public void run() {
                // The count is one-based, so the task text reads "1 of 3", "2 of 3" and so on.
                int count = 0;
                try {
                    for (Book b : selected) {
                        count++;
                        setTask(count + " of " + selected.size() + ". Splitting " + b);


                        // Results are added to the list inside the task and summarize reads them
                        // afterwards, so a failed book still appears in the report.
                        SplitResults r = splitOne(this, destDir, b);
                        log.info("Split book, adding to library: " + r);
                        list.add(r);
                        if (r.success()) {
                            try {
                                // A successful split's output directory is taken into the library
                                // as a new book; if that fails the problem becomes a warning on
                                // that book's result and the loop moves on to the next book.
                                r.outBook = org.jallavex.Audible.instance.takeDirectoryBook(r.destDir, r.inBook, this);
                                log.info("Split " + count + " " + b + " -> " + r.outBook);

                            } catch (Exception e) {
                                r.warning += "Unable to add newly split book to library: " + e.getMessage();
                            }
                            // Cancellation is checked only after a successful book, so a cancel
                            // takes effect between books, not during one.
                            throwCanceled();
                        }
                    }
                    setTask("Adding new books to library", "");

                    audibleGUI.audible.save(this);

                } catch (Throwable err) {
                    // Any throwable from the loop is recorded on the task and also shown to the
                    // user from here.
                    setError(err);
                    log.error("Unexpected book split error", err);
                    MessageBoxFactory.showError(getShell(), "Unexpected book split error", "An unexpected error occurred. \nYou can check the logs, or consider contacting support.\nIf the chapter data is bad or invalid, this book may not be splitable.", err);
                    // We expect to catch all errors...  Don't expect to end up here.
                    assert (false);
                } finally {
                    try {
                        // Saving in finally keeps the books added before a failure or cancel; a
                        // failed save is only logged.
                        audibleGUI.audible.save(this);
                    } catch (Exception e) {
                        log.error("Error saving ", e);
                    }
                }
            }
        };

        ProgressDialog.doProgressTask(

                task);

        // The summary uses whatever the list holds once the dialog returns, including a partial
        // batch.
        summarize(list, destDir);
        return list;
    }

    /**
     * Builds an HTML list with one item per result and tallies skipped, error and successful
     * results. For example, three books with two successes and one skip produce "Good:2, Errors:0
     * Skipped:1". firstGood is overwritten on every success, so it ends up holding the last
     * successful destDir.
     */
    private String summarize(ArrayList<SplitResults> list, File destDir) {
        String sep = "<br>\n";

        String report = "Selected " + list.size() + " book(s) to split" + sep + sep;
        int skipped = 0, errors = 0, good = 0;
        File firstGood = null;

        report += "<ul>";
        for (SplitResults r : list) {
            report += "<li>\n";
            report += r.toString() + "\n";
            report += "</li>\n";


            if (r.skip) skipped++;
            if (r.error) errors++;
            if (r.success()) {
                good++;
                firstGood = r.destDir;
            }
        }
        report += "</ul>" + sep;

        report += "Good:" + good + ", Errors:" + errors + " Skipped:" + skipped + sep;
        report += "Destination: " + destDir + sep;

        try {
            // The browser report is skipped only when exactly one book was selected and it
            // succeeded; a single failed book, or any batch of two or more, opens the report.
            if (good != 1 || list.size() != 1) BrowserFactory.instance.displayHTMLInBrowser(report, "split_report.html");
        } catch (IOException e) {
            // A failure to open the report is printed but does not stop the reveal below.
            e.printStackTrace();
        }

        // A single successful split reveals its output directory instead, unless the screenshot
        // movie flag is on.
        if (firstGood != null && list.size() == 1 && !org.jallavex.desktop.swt.manager.Screenshot.instance.movie) {
            Reveal.reveal(firstGood);
        }

        return report;
    }

    /**
     * Prefers the book's converted destination file; only when that is null or missing does it
     * scan allowedFormats in order and return the media file of the first format the book has. If
     * none match, the original converted path is returned even though it is null or absent.
     */
    private File getAudioFile(Book b) {
        // Find file to operate on...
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

    private SplitResults splitOne(IProgressTask task, File destDir, Book b) {
        File audioFile = getAudioFile(b);
        return SplitAudio.instance.splitByChapter(audioFile, destDir, b, task, false);
    }

    /**
     * Uses a fresh instance only for the file lookup, writes into the temp directory and passes
     * true as the last flag, unlike the menu splits.
     */
    public static SplitResults splitTest(IProgressTask task, Book b) {
        File audioFile = getInstance().getAudioFile(b);
        return SplitAudio.instance.splitByChapter(audioFile, Directories.getTmpDir(), b, task, true);
    }

    // Menu option: join the audio files in a chosen directory
    private void _joinAudioFiles() {

        String name = "Choose Directory of Audio files to join";
        final File dir = ChooseFile.chooseDirectory(getShell(), name, lastJoinDirectory);
        // A cancelled chooser (null) or a path that is not a directory ends the action silently.
        if (dir == null || !dir.isDirectory()) return;

        String progName = "Joining audio in directory " + dir.getName();
        ProgressTask task = new ProgressTask(progName) {
            @Override
            public void run() {
                File destFile = null;

                try {
                    // The directory is passed as both the source of the parts and the location for
                    // the joined file.
                    destFile = JoinAudio.instance.join(dir, dir, this);
                    log.info("Created joined file: " + destFile.getAbsolutePath());

                    // Import is offered only if the join was not cancelled, the file exists and
                    // ImportBooks accepts it; otherwise the joined file stays in the directory.
                    if (!wasCanceled() && destFile.exists() && ImportBooks.canImport(destFile)) {
                        String body = "";
                        body += "Joined file: " + destFile.getAbsolutePath() + "\n\n";
                        body += "Import (and move) this file into your library?";
                        boolean yes = MessageBoxFactory.showGeneralYesNo(getShell(), "Import this to your library?", body);
                        if (yes) {
                            setTask("Importing joined file into your library", "");
                            // Once imported, the joined file is deleted from the source directory,
                            // matching the "import (and move)" wording shown to the user.
                            ImportBooks.getInstance().importFile(destFile, this);
                            // remove joined file
                            destFile.delete();
                        }
                    }

                } catch (Exception e) {
                    String msg = "join error for " + dir.getAbsolutePath();
                    // Every file name in the directory is appended to the log message; listFiles
                    // returns null for an unreadable directory, which takes the "no files" branch.
                    File[] files = dir.listFiles();
                    if (files != null && files.length > 0) {

                        for (File f : files) {
                            msg += " " + f.getName();
                        }

                    } else {
                        msg += " no files in dir!";
                    }
                    log.error(msg, e);

                    // destFile is still null when join itself threw, so only a joined file that
                    // already exists is removed.
                    if (destFile != null) destFile.delete();
                    setError(e);
                }
            }
        };

        ProgressDialog.doProgressTask(task);
        // The error is shown after the dialog has closed, on the calling side rather than inside
        // the task.
        if (task.getError() != null) {
            MessageBoxFactory.showError(getShell(), task.getError());
        }
    }

    // XXX obsolete code.
    private void _joinAudioFilesXXX() {

        String name = "Join Audio Files";
        final List<File> fileList = ChooseFile.chooseFiles(getShell(), name, filterExt, filterNames, lastJoinDirectory);
        // No files selected ends silently, while exactly one file is rejected because a join needs
        // at least two.
        if (fileList.size() == 0) return;
        if (fileList.size() == 1) {
            MessageBoxFactory.showError(getShell(), "Select at least two files to join!");
            return;
        }

        // The suggested name is the first file's parent directory path plus that file's extension;
        // for example book/ch1.mp3 suggests book.mp3 beside the book folder.
        String ext = "";
        String fn = fileList.get(0).getName();
        if (fn.lastIndexOf('.') != -1) {
            ext = fn.substring(fn.lastIndexOf('.'));
        }
        File first = (fileList.get(0).getParentFile());
        String saveAsName = "Choose the destination for the joined audio file";
        String suggestedName = first.getAbsolutePath() + ext;

        final File destFile = ChooseFile.saveAs(getShell(), saveAsName, filterExt, filterNames, suggestedName);

        if (destFile == null) return;

        // An existing destination must be confirmed and successfully deleted before joining; a
        // decline or a failed delete aborts.
        if (destFile.exists()) {
            // check to see if its in book list...  if not, delete?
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

                    if (!wasCanceled() && destFile.exists() && ImportBooks.canImport(destFile)) {
                        String body = "Import this file into your library?";


                        boolean yes = MessageBoxFactory.showGeneralYesNo(getShell(), "Import this to your library?", body);
                        if (yes) {
                            ImportBooks.getInstance().importFile(destFile, this);
                            destFile.delete();
                        }
                    }
                } catch (Exception e) {
                    // Any failure during join or import deletes the destination file before
                    // recording the error.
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
        // Every dialog here is parented to the main window's shell.
        return audibleGUI.getShell();
    }

}
