package org.jallavex.desktop.swt.manager.dialogs;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.Directories;
import org.jallavex.bookfiles.FileType;
import org.jallavex.convert.JoinAudio;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.gui.progress.ProgressTask;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.ImportBooks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Imports folders of audio files: each folder as one book made of its files, or its files joined
 * into one audio file first; the user chooses, or cancels.
 */
public class ImportFolderDialog {
    private static final Log log = LogFactory.getLog(ImportFolderDialog.class);

    /** The choices, in the order they are offered. */
    enum Action {
        IMPORT_AS_MULTIPART_BOOK, JOIN_DIRECTORY;

        @Override
        public String toString() {
            return Translate.instance.getString(name());
        }
    }

    public static void open(Shell shell, List<File> folders) {
        StringBuilder names = new StringBuilder();
        for (File f : folders) names.append(f.getName()).append('\n');
        Object choice = RadioOptionDialog.showRadioDialog(shell, "COMMAND_IMPORT_DIRECTORY",
                Translate.instance.format("IMPORT_FOLDER_CHOICE", names.toString().trim()), 300, Action.values(), 0);
        if (!(choice instanceof Action action)) return;
        AtomicReference<String> error = new AtomicReference<>("");
        ProgressTask task = new ProgressTask(Translate.instance.getString("COMMAND_IMPORT_DIRECTORY")) {
            @Override
            public void run() {
                error.set(action == Action.JOIN_DIRECTORY ? joinAndImport(folders, this) : ImportBooks.getInstance().importFiles(folders, this));
            }
        };
        ProgressDialog.doProgressTask(task);
        if (!error.get().isEmpty()) MessageBoxFactory.showError(shell, error.get());
    }

    /** Joins each folder's audio into one file in the temporary folder and imports that; the errors, or "". */
    static String joinAndImport(List<File> folders, ProgressTask task) {
        StringBuilder errors = new StringBuilder();
        for (File dir : folders) {
            FileType kind = JoinAudio.expectedOutputKind(dir);
            File joined = Directories.TMP.getFile(dir.getName() + kind.getExtensionWithDot());
            try {
                JoinAudio.instance.join(dir, joined, task);
                // importFiles also saves the library and updates its file caches.
                String err = ImportBooks.getInstance().importFiles(List.of(joined), task);
                if (!err.isEmpty()) errors.append(dir.getName()).append(": ").append(err).append('\n');
            } catch (Exception e) {
                log.error("unable to join and import " + dir, e);
                errors.append(dir.getName()).append(": ").append(e.getMessage()).append('\n');
            } finally {
                joined.delete();
            }
        }
        return errors.toString().trim();
    }
}
