/*
 * Moves audio files from the legacy book roots into a single "books" folder under the library's
 * base directory. A MigrateInfo is built first: it takes the library's legacy roots and plans one
 * MoveTask per file, turning ".m4a" names into ".m4b" and marking files whose target already
 * exists. The GUI path reports these counts, asks the user to confirm, and then runs the plan in a
 * progress dialog that cannot be cancelled. When the plan runs, duplicate sources are deleted,
 * other files are moved, and the legacy roots are removed only if no file failed. A final dialog
 * reports success or failure.
 */
package org.jallavex.audible;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.Audible;
import org.jallavex.bookfiles.DirectoryEntries;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.gui.progress.ProgressTask;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.library.BookLibrary;
import org.jallavex.library.FileRoot;
import org.jallavex.library.SortedFileEntryList;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.util.MoveFile;

/*
 * Migrate from books and output directories to a single library directory
 *
 */
public enum MigrateFileSystem {
    /**
     * The single enum constant makes the migrator a process-wide singleton.
     */
    instance;

    private static final Log log = LogFactory.getLog(MigrateFileSystem.class);
    String[] legacyNames = new String[]{"mp3", "m4a", "m4b"};

    /**
     * Adds one detail line for each non-empty group of the plan. For example, 12 moves, 3 renames
     * and 0 duplicates add two lines. Returns true only if the user answers yes.
     */
    public boolean askToMigrate(MigrateInfo i) {
        String body = Translate.instance.getString("MIGRATE_FILES_BODY");

        String details = "";
        if (!i.tasks.isEmpty()) {
            details += Translate.instance.format("MIGRATE_MOVE", i.tasks.size()) + "\n";
        }

        if (!i.renameM4A.isEmpty()) {
            details += Translate.instance.format("MIGRATE_RENAME", i.renameM4A.size()) + "\n";
        }
        if (!i.duplicates.isEmpty()) {
            details += Translate.instance.format("MIGRATE_DUPLICATES", i.duplicates.size()) + "\n";
        }

        body += "\n" + details;

        body += "\n" + Translate.instance.getTranslation("MIGRATE_NOW");

        return MessageBoxFactory.showGeneralYesNo(AudibleGUI.instance.getShell(), "MIGRATE_FILES_TITLE", body);
    }


    private Map<String, File> getFilesToMove(Collection<File> dirs) {
        Map<String, File> map = new HashMap<>();

        for (File dir : dirs) {
            addDirectory(map, dir);
        }

        return map;
    }

    private void addDirectory(Map<String, File> map, File dir) {
        if (dir.isDirectory() && dir.exists()) {
            for (File f : dir.listFiles()) {
                String name = f.getName();
                if (FileTypeUtils.isAllowedFormatFilename(name)) {
                    File exist = map.get(name);
                    if (exist != null) {
                        log.warn("exist:" + exist.getAbsolutePath() + " and " + f.getAbsolutePath());
                    }
                    map.put(name, f);
                }
            }
        }
    }

    /**
     * Returns false if there are no legacy roots or the user declines. Returns true once the
     * migration has run, even when some files failed.
     */
    public boolean migrate_gui(Shell shell) {
        MigrateInfo info = getMigrateInfo(Audible.instance);

        if (!info.needsMigration()) {
            return false;
        }

        boolean now = askToMigrate(info);

        if (!now) {
            return false;
        }

        migrate(shell, info);

        return true;
    }

    /**
     * Cancelling is refused, so info.migrate goes through every task. Any Throwable is stored on
     * the task so the dialog can report it instead of it escaping the worker.
     */
    private void migrate(Shell shell, MigrateInfo info) {
        String name = Translate.instance.getString("MIGRATE_TASK");

        ProgressTask task = new ProgressTask(name) {
            @Override
            public boolean canCancel() {
                return false;
            }

            @Override
            public void run() {
                try {
                    info.migrate(this);
                } catch (Throwable th) {
                    log.error("error with file migration", th);
                    setError(th);
                }
            }
        };

        ProgressDialog.doProgressTask(task);

        // A thrown error takes precedence over per-file failures, which are reported only as a
        // count.
        if (task.getError() == null && info.errors.isEmpty()) {
            MessageBoxFactory.showGeneral(shell, MessageBoxFactory.MessageDialogIcon.INFO, "MIGRATE_COMPLETE_TITLE", "MIGRATE_COMPLETE_BODY");
        } else {
            String msg = "";
            if (task.getError() != null) {
                MessageBoxFactory.showError(shell, task.getError());
            } else {
                MessageBoxFactory.showError(shell, "Warning: " + info.errors.size() + " files could not be moved. Check log for details.");
            }
        }
    }

    /**
     * Builds a full MigrateInfo on each call, which includes scanning every legacy root when one
     * exists.
     */
    public boolean needsMigrate() {
        MigrateInfo info = getMigrateInfo(Audible.instance);
        return info.needsMigration();
    }

    /**
     * One planned file move. dup records whether the destination already existed when the plan was
     * built.
     */
    class MoveTask {
        final File src;
        final File dst;
        boolean err;

        boolean dup;

        MoveTask(File src, File dst) {
            this.src = src;
            this.dst = dst;
        }
    }

    /**
     * Plan and results of one migration. tasks holds every planned file; renameM4A and duplicates
     * are subsets of it. errors is filled only while migrate runs.
     */
    class MigrateInfo {
        final BookLibrary library;
        final File books;
        Set<FileRoot> legacyRoots;
        final Set<MoveTask> tasks = new HashSet<>();
        final Set<MoveTask> errors = new HashSet<>();
        final Set<MoveTask> duplicates = new HashSet<>();

        final Set<MoveTask> renameM4A = new HashSet<>();

        final Set<Book> affectedBooks = new HashSet<Book>();

        /**
         * True whenever a legacy root exists, even if that root contains no files.
         */
        public boolean needsMigration() {
            return !legacyRoots.isEmpty();
        }

        /**
         * Call this once per MigrateInfo. MoveTask keeps identity equality, so a second call would
         * add every file again.
         */
        public void getTasks(IProgressTask task) {
            for (FileRoot r : legacyRoots) {
                log.info("Migrating root: " + r);
                DirectoryEntries dir = new DirectoryEntries(r, null, task);

                for (FileEntry f : dir.getAll()) {
                    // getAll() also lists the root and its folders; only files move (MoveFile makes the folders).
                    if (f.isDir()) continue;
                    // The path is relative to its own root, so the folder layout is kept under the
                    // books folder.
                    String path = f.relativePath();

                    String lower = path.toLowerCase();
                    // A trailing ".m4a", in any case, becomes ".m4b":
                    // "Author/Title.M4A" becomes "Author/Title.m4b".
                    int ch = lower.endsWith(".m4a") ? lower.length() - 4 : -1;
                    if (ch != -1) {
                        path = path.substring(0, ch) + ".m4b";
                    }
                    File dest = new File(books, path);

                    MoveTask t = new MoveTask(f, dest);
                    // The destination is checked here, at planning time. In migrate, a task with
                    // dup set has its source deleted rather than moved.
                    t.dup = dest.exists();

                    tasks.add(t);

                    if (ch != -1) {
                        renameM4A.add(t);
                    }
                    if (dest.exists()) {
                        duplicates.add(t);

                        // Sizes are only compared for the log. In both cases the source is deleted
                        // during migration and the existing destination is kept.
                        long s1 = f.length();
                        long s2 = dest.length();
                        if (s1 == s2) {
                            log.info("Duplicate files found: " + f.getAbsolutePath() + " and " + dest.getAbsolutePath());
                        } else {
                            log.warn("Duplicate files found with different sizes: " + f.getAbsolutePath() + " " + s1 + " bytes and " + dest.getAbsolutePath() + " " + s2 + " bytes. The first file will be deleted on migration.");
                        }
                    }
                }
            }
            log.info("MigrateInfo: " + tasks.size() + " tasks, " + duplicates.size() + " duplicates, " + errors.size() + " errors");
        }

        /**
         * All destinations sit in a "books" folder directly under the library's base directory.
         */
        MigrateInfo(BookLibrary library) {
            this.library = library;
            this.books = new File(library.getBaseDirectory(), "books");

            legacyRoots = library.bookFiles.getLegacyRoots();
        }

        /**
         * Tasks run in HashSet order. An IOException from a move is logged and recorded in errors.
         * A failed delete is also recorded, but any other exception leaves this method.
         * Audible.instance.migrateCompleted is called even when some tasks failed.
         */
        public void migrate(IProgressTask task) throws Exception {


            for (MoveTask t : tasks) {
                if (t.dup) {
                    // duplicate of already used.
                    boolean ok = t.src.delete();
                    if (!ok) {
                        errors.add(t);
                    }
                } else {
                    task.setSubTask("Migrating " + t.src.getName());
                    try {
                        MoveFile.move(t.src, t.dst);
                    } catch (IOException e) {
                        log.warn("Unable to move file " + t.src.getAbsolutePath() + " to " + t.dst.getAbsolutePath(), e);
                        errors.add(t);
                    }

                }
            }

            // Runs after all tasks, and only when none were recorded in errors. A root that cannot
            // be deleted is only logged.
            for (FileRoot r : legacyRoots) {
                if (!errors.isEmpty()) break;
                try {
                    // Deletes the root recursively, along with anything left inside it.
                    FileUtils.deleteDirectory(r);
                    log.info("Deleted legacy root: " + r.getAbsolutePath());
                } catch (Exception e) {
                    log.error("Unable to delete root: " + r.getAbsolutePath(), e);
                }
            }

            // Notify that the migration has completed.
            Audible.instance.migrateCompleted(task);


        }
    }

    /**
     * If there are no legacy roots, returns an empty plan without scanning. Otherwise it plans the
     * tasks with a NullProgressTask, so no progress is shown. It then collects each book that has
     * at least one media file under a legacy root; a book with several such files is added only
     * once.
     */
    private MigrateInfo getMigrateInfo(BookLibrary library) {

        MigrateInfo i = new MigrateInfo(library);
        i.legacyRoots = library.bookFiles.getLegacyRoots();

        if (i.legacyRoots.isEmpty()) {
            return i;
        }

        i.getTasks(new NullProgressTask());

        for (Book b : library.getBooks()) {
            SortedFileEntryList files = library.getMediaFiles(b);

            for (FileEntry f : files) {
                if (i.legacyRoots.contains(f.getRoot())) {
                    i.affectedBooks.add(b);
                }
            }
        }
        return i;
    }


}
