package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.bookstatus.LibraryStatusManager;
import org.jallavex.audible.api.AccountManager;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.FileType;
import org.jallavex.bookfiles.OrphanFiles;
import org.jallavex.books.Annotation;
import org.jallavex.books.Book;
import org.jallavex.books.BookNotifier;
import org.jallavex.desktop.swt.gui.GetTextDialog;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.gui.progress.ProgressTask;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.desktop.swt.manager.dialogs.TranscriptWindow;
import org.jallavex.desktop.swt.manager.player.Player;
import org.jallavex.desktop.swt.manager.views.MainWindow;
import org.jallavex.desktop.swt.manager.views.Preferences;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.desktop.swt.util.shop.AssistiveTechnologies;
import org.jallavex.filenaming.BookFileNameStrategy;
import org.jallavex.filenaming.PreviewStrategyChange;
import org.jallavex.library.BookLibrary;
import org.jallavex.progress.IProgressTask;
import org.jallavex.queues.AudibleQueues;
import org.jallavex.transcribe.Models;
import org.jallavex.util.SimpleProcess;
import org.jallavex.util.queues.ThreadedQueue;

/**
 * The GUI's controller: holds the preferences and the open library, and carries out what the
 * menus, dialogs and views ask for by handing on to the library, queues, player and dialogs.
 */
public class AudibleGUI {
    private static final Log LOG = LogFactory.getLog(AudibleGUI.class);

    public static AudibleGUI instance;

    public Prefs prefs;
    /**
     * The open library, or null while none is loaded.
     */
    public Audible audible;

    /**
     * Returned by reorganizeFilesGUI when no file was moved (the caller then restores the old
     * naming settings).
     */
    public static final String NOTHING_MOVED = "NOTHING_MOVED";

    public AudibleGUI(Prefs prefs) {
        assert instance == null;
        this.prefs = prefs;
        instance = this;
    }

    public Prefs getPrefs() {
        return prefs;
    }

    public void savePrefs() {
        if (Directories.getReadOnly()) return;
        try {
            Directories.savePrefs(prefs);
        } catch (IOException e) {
            LOG.error("Unable to save preferences", e);
            MessageBoxFactory.showError(getShell(), e);
        }
    }

    public boolean disableVersionCheck() {
        return prefs == null || prefs.disableVersionCheck;
    }

    /**
     * True when the user asked for it in the preferences or a screen reader is running.
     */
    public boolean accessibilityEnabled() {
        if (prefs != null && prefs.accessibility) return true;
        if (assistive == null) assistive = AssistiveTechnologies.hasAssistiveTechnologies();
        return assistive;
    }

    /**
     * Whether a screen reader runs; asked once, as the check can be slow.
     */
    private Boolean assistive = null;

    /**
     * The main window's shell, the parent for dialogs. Before the main window exists: the active
     * shell when called on the SWT thread, else null.
     */
    public Shell getShell() {
        if (MainWindow.instance != null) {
            Shell s = MainWindow.instance.getShell();
            if (s != null && !s.isDisposed()) return s;
        }
        Display d = Display.getCurrent();
        return d == null ? null : d.getActiveShell();
    }

    // ---- library -------------------------------------------------------------------------

    /**
     * Makes a the open library (null when closing one). The library's own instance follows.
     */
    public void setAudible(Audible a) {
        audible = a;
        Audible.instance = a;
        // Closing: the views drop the old books (a new library is announced by LibraryManager
        // once it has loaded).
        if (a == null) BookNotifier.getInstance().libraryChanged(null);
    }

    /**
     * Empties the open library in memory (books, file maps and stats); files on disk stay.
     */
    public void clearLibrary() {
        BookNotifier.getInstance().clearSelectedBooks();
        if (audible != null) audible.clearLibrary();
    }

    public int bookCount() {
        return audible != null ? audible.getBookCount() : 0;
    }

    // ---- selection -----------------------------------------------------------------------

    public List<Book> getSelected() {
        if (audible == null) return new ArrayList<>();
        return new ArrayList<>(BookNotifier.getInstance().getSelected());
    }

    public Book firstSelected() {
        List<Book> l = getSelected();
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * The selected book when exactly one is selected, else null.
     */
    public Book onlyOneSelected() {
        List<Book> l = getSelected();
        return l.size() == 1 ? l.get(0) : null;
    }

    // ---- web -----------------------------------------------------------------------------

    public void browse(String url) {
        if (url == null || url.isEmpty()) return;
        BrowserFactory.instance.browse(url);
    }

    /**
     * Installs the update the given page offers. Where the in-app updater can't run, the page is
     * opened in the browser instead.
     */
    public void upgradeApp(String url) {
        LOG.info("upgradeApp " + url);
        try {
            VersionCheck.instance.install4jUpdate();
        } catch (Throwable th) {
            LOG.warn("In-app update not available", th);
            browse(url);
        }
    }

    // ---- player --------------------------------------------------------------------------

    public void play(Book b, long startMS) {
        if (b == null) return;
        if (!prefs.isPlayerEnabled()) playWith(audible == null ? null : audible.getPlayableFile(b), startMS);
        else Player.getInstance().play(b, startMS);
    }

    public void playAnnotation(Book b, Annotation a) {
        if (b == null || a == null) return;
        play(b, a.startPosition);
    }

    public void playFile(Book b, FileEntry f) {
        if (f == null) return;
        if (!prefs.isPlayerEnabled()) playWith(f.getFile(), 0);
        else Player.getInstance().playFile(f.getFile(), b, 0);
    }

    /**
     * Play with another program (player_enabled off): runs the audio player command (playFileCmd)
     * on the file, its variables replaced as browseFileCmd's are in Reveal (%f the path, %u its
     * URI, %s and %m the start in seconds and milliseconds; without %f or %u, the path is added at
     * the end). With no command, the system's program for the file opens it.
     */
    private void playWith(File f, long startMS) {
        if (f == null) return;
        String cmd = prefs.playFileCmd == null ? "" : prefs.playFileCmd.trim();
        if (cmd.isEmpty()) {
            if (!Program.launch(f.getAbsolutePath())) LOG.warn("No program to play " + f);
            return;
        }
        new Thread(() -> {
            try {
                List<String> args = new ArrayList<>();
                for (String a : SimpleProcess.argsToList(cmd))
                    args.add(a.replace("%f", f.getAbsolutePath()).replace("%u", f.toPath().toUri().toString())
                            .replace("%s", String.valueOf(startMS / 1000)).replace("%m", String.valueOf(startMS)));
                if (!cmd.contains("%f") && !cmd.contains("%u")) args.add(f.getAbsolutePath());
                LOG.info("play cmd: " + args);
                SimpleProcess.Results r = SimpleProcess.run(args);
                if (r.result != 0) LOG.warn("play cmd: " + r.inspect());
            } catch (Exception e) {
                LOG.error("Unable to play " + f + " with " + cmd, e);
            }
        }, "play").start();
    }

    // ---- jobs ----------------------------------------------------------------------------

    /**
     * Stops every download, convert, PDF and transcribe job and empties their queues.
     */
    public void cancelAllJobs(String why) {
        LOG.info("Cancel all jobs: " + why);
        AudibleQueues q = AudibleQueues.instance;
        if (q == null) return;
        List<ThreadedQueue<?>> queues = new ArrayList<>();
        queues.add(q.downloadQueue);
        queues.add(q.convertQueue);
        queues.add(q.downloadPDFQueue);
        queues.add(q.transcribeQueue);
        for (ThreadedQueue<?> t : queues) {
            if (t == null) continue;
            try {
                t.cancelAll(why);
            } catch (Throwable th) {
                LOG.error("cancelAll " + t.getName(), th);
            }
        }
    }

    /**
     * Queues every book the library status lists as ready to download.
     */
    public int downloadAll() {
        if (audible == null) return 0;
        List<Book> list = new ArrayList<>(audible.stats.toDownload());
        if (list.isEmpty()) return 0;
        Collection<Book> added = AudibleQueues.instance.downloadQueue.addAll(list);
        return added == null ? 0 : added.size();
    }

    /**
     * Queues every book the library status lists as ready to convert, to the format chosen in
     * the preferences (else the library's format).
     */
    public int convertAll() {
        if (audible == null) return 0;
        FileType fmt = audible.convertFormat();
        if (prefs != null && prefs.format != null && !prefs.format.isEmpty()) {
            try {
                fmt = FileType.valueOf(prefs.format);
            } catch (IllegalArgumentException e) {
                LOG.warn("Unknown convert format " + prefs.format);
            }
        }
        int n = 0;
        for (Book b : new ArrayList<>(audible.stats.toConvert())) {
            if (AudibleQueues.instance.convertQueue.add(b, fmt)) n++;
        }
        return n;
    }

    /**
     * Reads the Audible library of every connected account into the open library (APIManager
     * runs a LibraryScanner per account), then saves the library.
     *
     * @param full false reads only what changed since the last sync.
     */
    public void sync(boolean full) {
        if (audible == null) return;
        if (!AccountManager.instance.hasAnyAccounts()) {
            AccountManager.instance.connectGUI(getShell());
            return;
        }
        ProgressDialog.doProgressTaskShowError(full ? "SYNC_FULL" : "SYNC_QUICK", task -> {
            APIManager.instance.syncLibrary(full, task);
            audible.save(task);
            // What the sync brought is downloaded (and PDFs of converted books fetched) when the preferences ask for it.
            if (prefs.autoDownload || prefs.autoPDF) LibraryStatusManager.instance.updateStats(true);
            if (prefs.autoDownload) LOG.info("autoDownload queued " + downloadAll());
            if (prefs.autoPDF) AudibleQueues.instance.downloadPDFQueue.addAll(new ArrayList<>(audible.stats.toPDFs()));
            if (prefs.autoWebPage || audible.libraryRecord().web_page_auto_build) org.jallavex.feeds.pagebuilder.BuildWebPage.build(audible, task);
            HintManager.instance.updateHintIfShown(); // the time of this sync
        });
    }

    /**
     * Rescans the library folders and refreshes which files each book has.
     */
    public void refreshFiles() {
        if (audible == null) return;
        ProgressDialog.doProgressTaskShowError("REFRESH_FILES", task -> audible.updateFileCache(task, "Refresh_Files"));
    }

    // ---- transcribe ----------------------------------------------------------------------

    /**
     * The first book in the library that already has a transcript, or null.
     */
    public Book firstTranscribedBook() {
        if (audible == null) return null;
        for (Book b : audible.getBooks()) {
            if (audible.hasFile(FileType.TRANSCRIPT, b)) return b;
        }
        return null;
    }

    /**
     * The Welcome sample book when it is in the library and not transcribed yet, else null.
     */
    public Book welcomeToTranscribe() {
        if (audible == null) return null;
        Book w = audible.getWelcomeBook();
        if (w == null || audible.hasFile(FileType.TRANSCRIPT, w)) return null;
        return w;
    }

    /**
     * Adds the books to the transcribe queue. Without an installed speech model the user is
     * told and the preferences are opened instead.
     *
     * @return the books that were queued.
     */
    public Collection<Book> transcribe(List<Book> books) {
        if (books == null || books.isEmpty() || audible == null) return Collections.emptyList();
        if (Models.getModelFile(prefs.transcribe) == null) {
            MessageBoxFactory.showInformation(getShell(), "COMMAND_TRANSCRIBE", Translate.instance.getTranslation("TRANSCRIBE_NO_MODEL", "No speech model is installed. Choose one in Preferences: Transcribe."));
            Preferences.show(getShell());
            return Collections.emptyList();
        }
        Collection<Book> added = AudibleQueues.instance.transcribeQueue.addAll(books);
        return added == null ? Collections.emptyList() : added;
    }

    /**
     * Shows a transcript when one exists, else transcribes the Welcome book, else the selection.
     */
    public void tryTranscribe() {
        Book t = firstTranscribedBook();
        if (t != null) {
            TranscriptWindow.open(t);
            return;
        }
        Book w = welcomeToTranscribe();
        if (w != null) {
            BookNotifier.getInstance().selectBook(w);
            transcribe(Collections.singletonList(w));
            return;
        }
        transcribe(getSelected());
    }

    // ---- files ---------------------------------------------------------------------------

    /**
     * Looks for files in the library folders that belong to no book and offers to add them as
     * books (or, when asked for by the user, to delete them).
     *
     * @param verbose true when the user asked: also reports when nothing is found and offers
     *                delete. At library load only addable files are offered.
     */
    public void checkOrphansGUI(IProgressTask task, boolean verbose) {
        if (audible == null) return;
        // Asked for by the user: files added since the last scan are found too, as after Refresh Files.
        if (verbose) audible.updateFileCache(task, "Orphaned_Files");
        OrphanFiles orphans = audible.findOrphanedFiles();
        List<FileEntry> addable = new ArrayList<>();
        for (FileEntry e : orphans.getOrphans()) addable.add(e);
        List<FileEntry> other = new ArrayList<>();
        for (FileEntry e : orphans.getNotAddable()) other.add(e);
        LOG.info("Orphaned files: " + addable.size() + " addable, " + other.size() + " other");

        Translate t = Translate.instance;
        if (addable.isEmpty() && (!verbose || other.isEmpty())) {
            if (verbose) MessageBoxFactory.showInformation(getShell(), "COMMAND_ORPHANED_FILES", t.getTranslation("ORPHANS_NONE", "No orphaned files found."));
            return;
        }

        StringBuilder body = new StringBuilder();
        body.append(t.getTranslation("ORPHANS_BODY", "These files in the library folders belong to no book:")).append("\n\n");
        int shown = 0;
        List<FileEntry> all = new ArrayList<>(addable);
        if (verbose) all.addAll(other);
        for (FileEntry e : all) {
            if (shown++ >= 20) {
                body.append("...\n");
                break;
            }
            body.append(e.getFile().getAbsolutePath()).append("\n");
        }

        String add = t.getTranslation("ORPHANS_ADD", "Add as books");
        String del = t.getTranslation("ORPHANS_DELETE", "Delete files");
        String ignore = t.getTranslation("ORPHANS_IGNORE", "Ignore");
        String[] buttons = verbose ? new String[]{add, del, ignore} : new String[]{add, ignore};
        int choice = MessageBoxFactory.showGeneral(getShell(), "COMMAND_ORPHANED_FILES", body.toString(), buttons, buttons.length - 1, MessageBoxFactory.MessageDialogIcon.WARNING);
        if (choice < 0 || choice >= buttons.length) return;

        try {
            if (buttons[choice].equals(add) && !addable.isEmpty()) {
                String err = audible.addOrphanedFiles(orphans, task);
                if (err != null && !err.isEmpty()) MessageBoxFactory.showError(getShell(), "COMMAND_ORPHANED_FILES", err);
                audible.save(task);
            } else if (buttons[choice].equals(del)) {
                if (MessageBoxFactory.showWarnYesNo(getShell(), "COMMAND_ORPHANED_FILES", t.getTranslation("ORPHANS_DELETE_CONFIRM", "Delete these files from disk?"))) {
                    audible.deleteFiles(all, task);
                    // deleteFiles only removes them from disk; the file cache forgets them here.
                    audible.updateFileCache(task, "deleted orphaned files");
                }
            }
        } catch (Exception e) {
            LOG.error("orphaned files", e);
            MessageBoxFactory.showError(getShell(), e);
        }
    }

    /**
     * Moves the library's files to the paths the given naming strategy gives. Shows what would
     * change, asks, then moves.
     *
     * @return NOTHING_MOVED when no file moved (cancelled, blocked or nothing to do); "" when all
     * moved; otherwise the report of what went wrong.
     */
    public String reorganizeFilesGUI(BookFileNameStrategy strategy) {
        if (audible == null) return NOTHING_MOVED;
        final Audible a = audible;
        Translate t = Translate.instance;
        List<Book> books = BookLibrary.reorganizableBooks(a.getBooks());
        PreviewStrategyChange preview = new PreviewStrategyChange(strategy, books);
        if (!preview.getError().isEmpty()) {
            MessageBoxFactory.showError(getShell(), "REORGANIZE_TITLE", preview.getError());
            return NOTHING_MOVED;
        }
        List<Book> changed = new ArrayList<>(preview.getChangedPaths());
        if (changed.isEmpty()) return NOTHING_MOVED;

        BookLibrary.Preflight[] pf = new BookLibrary.Preflight[1];
        try {
            ProgressDialog.doProgressTask("REORGANIZE_TITLE", task -> pf[0] = a.preflightReorganize(task, preview, changed));
        } catch (Exception e) {
            MessageBoxFactory.showError(getShell(), e);
            return NOTHING_MOVED;
        }
        if (pf[0] == null || !pf[0].ok()) {
            if (pf[0] != null && !pf[0].blockers.isEmpty())
                MessageBoxFactory.showError(getShell(), "REORGANIZE_TITLE", String.join("\n", pf[0].blockers));
            return NOTHING_MOVED;
        }

        StringBuilder body = new StringBuilder();
        body.append(t.format("REORGANIZE_BODY", changed.size(), pf[0].filesToMove)).append("\n");
        for (int i = 0; i < pf[0].warnings.size() && i < 10; i++) body.append("\n").append(pf[0].warnings.get(i));
        if (!MessageBoxFactory.showGeneralYesNo(getShell(), "REORGANIZE_TITLE", body.toString())) return NOTHING_MOVED;

        a.setFileNamingStrategy(strategy);
        BookLibrary.RelocateResult[] result = new BookLibrary.RelocateResult[1];
        try {
            ProgressDialog.doProgressTask("REORGANIZE_TITLE", task -> result[0] = a.relocate(task, a.getBooks()));
        } catch (Exception e) {
            LOG.error("reorganize", e);
            MessageBoxFactory.showError(getShell(), e);
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
        BookLibrary.RelocateResult r = result[0];
        if (r == null || (!r.anyMoved && r.moved == 0)) {
            if (r != null && !r.isClean()) MessageBoxFactory.showError(getShell(), "REORGANIZE_TITLE", r.report);
            return NOTHING_MOVED;
        }
        if (!r.isClean()) MessageBoxFactory.showError(getShell(), "REORGANIZE_TITLE", r.report);
        return r.report;
    }

    /**
     * Asks, then deletes the selected books and their files.
     */
    public void deleteSelectedGUI() {
        List<Book> sel = getSelected();
        if (sel.isEmpty() || audible == null) return;
        String body = Translate.instance.formatPlural(sel.size(), "DELETE_BOOKS_BODY", sel.size());
        if (!MessageBoxFactory.showWarnYesNo(getShell(), "COMMAND_DELETE_BOOKS", body)) return;
        ProgressDialog.doProgressTaskShowError("COMMAND_DELETE_BOOKS", task -> {
            BookNotifier.getInstance().clearSelectedBooks();
            audible.deleteBooks(sel);
            audible.save(task);
        });
    }

    /**
     * Asks for a new file name for the one selected book and moves its files to it.
     */
    public void renameSelectedGUI() {
        Book b = onlyOneSelected();
        if (b == null || audible == null) return;
        String name = GetTextDialog.getText(getShell(), "COMMAND_RENAME_BOOK", "RENAME_BOOK_LABEL", String.valueOf(b.getFilename()), 512);
        if (name == null) return;
        name = name.trim();
        if (name.isEmpty() || name.equals(b.getFilename())) return;
        String newName = name;
        ProgressDialog.doProgressTaskShowError("COMMAND_RENAME_BOOK", task -> {
            String err = audible.renameBook(b, newName);
            if (!err.isEmpty()) throw new Exception(err);
            audible.save(task);
        });
    }

    /**
     * Opens the book editor for the one selected book.
     */
    public void getInfoGUI() {
        Book b = firstSelected();
        if (b == null || audible == null) return;
        File img = audible.getImageFileOrNull(b);
        org.jallavex.desktop.swt.manager.editor.GetInfoDialog.show(getShell(), b, img);
    }
}
