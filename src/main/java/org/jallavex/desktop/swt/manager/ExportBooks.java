/*
 * Exports the user's books to CSV, JSON or Excel files chosen in a save dialog, and builds the web
 * page export. exportBookListGUI(Command) picks the books: the current selection, or the whole
 * library in demo mode or when at most one book is selected. It sorts them, cuts them to ten in
 * demo mode, and hands them to the overload. The overload maps the command to allowed extensions,
 * asks for a file, removes any existing file, writes by the chosen extension, then opens or
 * reveals the result. The static exportInProgress flag is shared by all instances.
 */
package org.jallavex.desktop.swt.manager;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONArray;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.audible.importExport.ExportToXSLT;
import org.jallavex.audible.importExport.LibraryExport;
import org.jallavex.books.Book;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.ChooseFile;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.Reveal;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.feeds.pagebuilder.BuildWebPage;
import org.jallavex.util.Platform;

public class ExportBooks {
    private static final Log log = LogFactory.getLog(ExportBooks.class);
    private final AudibleGUI audibleGUI;

    /**
     * Requires AudibleGUI.instance to be set before construction and fails at once otherwise.
     */
    public ExportBooks() {
        this.audibleGUI = AudibleGUI.instance;
        if (audibleGUI == null) throw new RuntimeException("audibleGUI is null");
    }

    /**
     * Shared guard for exportWebPage: compareAndSet lets only one caller start a web page build
     * while the flag is true.
     */
    static AtomicBoolean exportInProgress = new AtomicBoolean(false);

    /**
     * Builds a new object on every call; each one captures the AudibleGUI singleton at that
     * moment.
     */
    public static ExportBooks getInstance() {
        return new ExportBooks();
    }


    /**
     * Converts a copy of the books to a JSON array and writes it as UTF-8, indented by one space
     * per level. When the array is empty nothing is written, so the file does not exist afterward
     * and the GUI path skips its success message.
     */
    public void exportToJSON(File f, Collection<Book> books) throws IOException {
        JSONArray arr = LibraryExport.toJSONArray(new ArrayList<>(books));
        if (arr.length() > 0) FileUtils.writeByteArrayToFile(f, arr.toString(1).getBytes(StandardCharsets.UTF_8));
    }

    public void exportBookListGUI(Command c) {
        AppLicense license = AppLicense.instance;

        List<Book> books = audibleGUI.getSelected();

        // A selection of zero or one book counts as no selection, and demo licenses always use the
        // whole library minus ignored books; for example, selecting one book exports everything.
        if (license.isDemo() || books.size() <= 1) {
            books = audibleGUI.audible.getBooksSkipIgnored();
        }

        // Sorts by Book's natural order before the demo cut, so the ten kept books are the first
        // ten in that order.
        Collections.sort(books);

        // DEMO mode: cap size of export.
        final int maxDemoBooks = 10;
        boolean warnDemoTruncated = false;
        if (license.isDemo() && books.size() > maxDemoBooks) {
            // Copies the sublist so the exported list no longer depends on the larger list; with
            // 25 books, the first 10 are exported and the notice follows.
            books = new ArrayList<>(books.subList(0, Math.min(maxDemoBooks, books.size())));
            warnDemoTruncated = true;
        }

        if (books.size() > 0) {
            exportBookListGUI(c, books);

            // The demo notice appears after the export call returns, whether or not the user saved
            // a file.
            if (warnDemoTruncated) {
                MessageBoxFactory.showInformation(null, "DEMO_TITLE", "EXPORT_LIMITED_FOR_DEMO");
            }
        } else {
            log.warn("No books selected for export.");
        }
    }

    /**
     * The stream is closed by try-with-resources even when writing fails; the IOException still
     * reaches the caller.
     */
    public void exportToCSV(File f, List<Book> books) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            LibraryExport.writeSeparated(out, books, true, ',', true);
        }
    }

    /**
     * On Linux the file is only revealed in the file manager. Elsewhere it is opened with the
     * system's default application, and any Throwable, including an unsupported Desktop, falls
     * back to revealing it.
     */
    private void showExportedFile(File f) {
        if (Platform.isLinux()) {
            Reveal.reveal(f);
            return;
        }

        // On Windows/Mac, try launching with system application.
        try {
            Desktop desk = Desktop.getDesktop();
            desk.open(f);
        } catch (Throwable th) {
            log.error("Unable to open file with system..", th);
            // Failed to run. Just show file in os.
            Reveal.reveal(f);
        }
    }

    /**
     * Returns the lowercased text after the last dot, or null when there is no dot; for example,
     * "Books.CSV" gives "csv", "a.tar.gz" gives "gz", and "books" gives null.
     */
    private String getExtension(String path) {
        String lower = path.toLowerCase();
        int dot = lower.lastIndexOf('.');
        if (dot != -1) return lower.substring(dot + 1);
        return null;
    }

    private Shell getShell() {
        return audibleGUI.getShell();
    }

    /**
     * Returns null when another build holds the flag. Otherwise it runs the build under a progress
     * dialog, clears the flag, and returns the WEB directory's index.html without checking that it
     * exists.
     */
    public File exportWebPage() {
        if (!exportInProgress.compareAndSet(false, true)) {
            log.debug("Export web already in progress...");
            return null;
        }

        ProgressDialog.doProgressTaskShowError("CREATING_WEB_PAGE", task -> {
            BuildWebPage.build(Audible.instance, task);
        });

        File index = Directories.WEB.getFile("index.html");
        exportInProgress.set(false);
        return index;
    }


    /**
     * Export_Book_List offers three file types and the other commands offer one each. Any other
     * command throws into the catch below, which shows an error dialog.
     */
    public void exportBookListGUI(Command c, List<Book> books) {

        try {
            String[] names;
            String[] exts;
            String kind = "";
            switch (c) {
                case Export_Book_List:
                    names = new String[]{"CSV File", "JSON format", "Excel File"};
                    exts = new String[]{".csv", ".json", ".xlsx"};
                    kind = "csv, xlst, json";
                    break;
                case Export_Excel:
                    names = new String[]{"Excel File"};
                    exts = new String[]{".xlsx"};
                    kind = "xlsx";
                    break;
                case Export_CSV:
                    names = new String[]{"CSV File"};
                    exts = new String[]{".csv"};
                    kind = "csv";
                    break;
                case Export_JSON:
                    names = new String[]{"JSON File"};
                    exts = new String[]{".json"};
                    kind = "json";
                    break;
                default:
                    assert (false);
                    throw new Exception("Unknown export command");
            }

            Shell shell = audibleGUI.getShell();

            // The dialog title carries the book count and the kind string; the result is null when
            // the user cancels.
            File f = ChooseFile.saveAs(shell, "Export " + books.size() + " books to " + kind, exts, names, "books");


            if (f != null) { // null if user aborts.

                if (f.exists()) {
                    // Canonical paths are compared, so another spelling or a link to the library's
                    // own books JSON file is still refused; the exception is reported by the
                    // catch.
                    if (f.getCanonicalFile().equals(Directories.getBooksJSONFile().getCanonicalFile())) {
                        throw new Exception("You may not overwrite the library books file! Export to a different filename.");
                    }

                    log.info("Overwriting existing " + f.getAbsolutePath());
                    // The existing file is deleted before writing. If that fails, the error dialog
                    // gives the user a chance to close the file, then one more delete is tried; a
                    // second failure ends the export with no further message.
                    boolean ok = f.delete();

                    if (!ok) {
                        MessageBoxFactory.showError(shell, "Unable to delete existing file: \n" + f.getAbsolutePath() + "\n(Is it open in another application?)");
                        ok = f.delete();
                        if (!ok) return; // free retry.
                    }

                } else {
                    log.info("Export to " + f.getAbsolutePath());
                }


                // The writer is chosen from the extension in the chosen file name, not from the
                // command, so a name with no extension writes nothing.
                String ext = getExtension(f.getName());

                if (ext != null) {

                    switch (ext) {
                        case "json":
                            exportToJSON(f, books);
                            break;
                        case "csv":
                            exportToCSV(f, books);
                            break;
                        case "xlsx":

                            // The Excel writer runs inside a progress dialog and receives its task
                            // for progress reporting.
                            ProgressDialog.doProgressTask("Exporting " + books.size() + " books to Excel", (task) -> ExportToXSLT.exportToXLS(f, books, task));
                            break;
                        default:
                            // found extension, but not one of our choices.
                            log.warn("Invalid file type selected! " + ext);
                            assert (false);
                            break;
                    }

                    // Success is judged only by the file existing, so an empty JSON export or an
                    // unknown extension shows nothing.
                    if (f.exists()) {

                        String msg = "exported " + books.size() + "  books to: " + f.getAbsolutePath();

                        log.info(msg); // write to log
                        HintManager.instance.setHintMessage(msg); // tell user with hint

                        showExportedFile(f);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including the refusal to overwrite the books file, is logged and
            // shown in an error dialog over the main shell.
            log.error("error exporting books", e);
            MessageBoxFactory.showError(getShell(), "ERROR", "Unexpected error exporting books", e);
        }
    }

}
