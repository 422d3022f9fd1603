package org.jallavex.desktop.swt.manager.dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.audible.api.AccountManager;
import org.jallavex.audible.api.Credentials;
import org.jallavex.audible.importExport.ImportCredentials;
import org.jallavex.audible.importExport.ImportLibationCredentials;
import org.jallavex.desktop.swt.gui.ChooseFile;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.gui.progress.ProgressTask;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.ImportBooks;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.libation.LibationInstall;

/**
 * The import dialog: choose what to import from (audio files, a folder, a web address or a
 * Libation install), and the import of a Libation install (its accounts and its books).
 */
public class ImportDialog {
    private static final Log LOG = LogFactory.getLog(ImportDialog.class);

    /** Audio kinds a Libation book folder holds. */
    static final String[] LIBATION_AUDIO = {".m4b", ".m4a", ".mp3", ".aax"};

    enum Source {
        FILES("COMMAND_IMPORT_BOOKS", "Import Books..."),
        FOLDER("COMMAND_IMPORT_DIRECTORY", "Import Folder..."),
        URL("COMMAND_IMPORT_URL", "Import from Web Address..."),
        LIBATION("COMMAND_IMPORT_LIBATION", "Import from Libation...");

        final String key, def;

        Source(String key, String def) {
            this.key = key;
            this.def = def;
        }

        @Override
        public String toString() {
            return Translate.instance.getTranslation(key, def);
        }
    }

    enum LibationChoice {
        ACCOUNTS_AND_BOOKS("LIBATION_ACCOUNTS_AND_BOOKS", "Accounts and Books"),
        BOOKS("LIBATION_BOOKS", "Books"),
        ACCOUNTS("LIBATION_ACCOUNTS", "Accounts");

        final String key, def;

        LibationChoice(String key, String def) {
            this.key = key;
            this.def = def;
        }

        @Override
        public String toString() {
            return Translate.instance.getTranslation(key, def);
        }
    }

    private static String title() {
        return Translate.instance.getTranslation("IMPORT_TITLE", "Import");
    }

    /**
     * Asks what to import from and starts that import. Files, folder and web address go through
     * their commands (which an expired build refuses).
     */
    public static void open(Shell shell) {
        Source s = MessageBoxFactory.showGeneral(shell, title(),
                Translate.instance.getTranslation("IMPORT_DIALOG_BODY", "What would you like to import?"),
                Source.values(), Source.FILES, MessageBoxFactory.MessageDialogIcon.QUESTION);
        if (s == null) return;
        switch (s) {
            case FILES -> CommandCenter.instance.execute(Command.Import_Books);
            case FOLDER -> CommandCenter.instance.execute(Command.Import_Directory);
            case URL -> CommandCenter.instance.execute(Command.Import_URL);
            case LIBATION -> {
                LibationInstall li = LibationInstall.find();
                if (li == null) {
                    File dir = ChooseFile.chooseDirectory(shell, Translate.instance.getTranslation("LIBATION_CHOOSE_FOLDER", "Libation Folder"), System.getProperty("user.home"));
                    if (dir == null) return;
                    li = ImportBooks.libationInstallFor(dir);
                    if (li == null) {
                        MessageBoxFactory.showError(shell, Translate.instance.format("LIBATION_NOT_FOUND", dir.getAbsolutePath()));
                        return;
                    }
                }
                openLibation(shell, li, null, false);
            }
        }
    }

    /**
     * Imports from a Libation install: its new accounts and/or its books, as the user chooses.
     *
     * @param files     the files or folders of the install to import the books of; null for all
     *                  of its books folder
     * @param booksOnly true to import only books (the accounts are not offered)
     */
    public static void openLibation(Shell shell, LibationInstall li, List<File> files, boolean booksOnly) {
        // An expired build may not import.
        if (CommandCenter.instance.expiredApp) {
            MessageBoxFactory.showWarning(shell, "APP_EXPIRED_TITLE", Translate.instance.getTranslation("APP_EXPIRED_BODY", "This version has expired. Please update to import or download books."));
            return;
        }

        List<File> skipped = new ArrayList<>();
        List<File> audio = new ArrayList<>();
        if (files != null) {
            for (File f : files) collectBooks(f, audio, skipped);
        } else if (li.booksDir != null && li.booksDir.isDirectory()) {
            collectBooks(li.booksDir, audio, skipped);
        }
        int newAccounts = booksOnly ? 0 : countNewAccounts(li);

        List<LibationChoice> choices = new ArrayList<>();
        if (newAccounts > 0 && !audio.isEmpty()) choices.add(LibationChoice.ACCOUNTS_AND_BOOKS);
        if (!audio.isEmpty()) choices.add(LibationChoice.BOOKS);
        if (newAccounts > 0) choices.add(LibationChoice.ACCOUNTS);
        if (choices.isEmpty()) {
            MessageBoxFactory.showInformation(shell, title(), Translate.instance.format("LIBATION_NOTHING_TO_IMPORT", li.configDir.getAbsolutePath()));
            return;
        }

        String body = Translate.instance.format("LIBATION_IMPORT_BODY", li.configDir.getAbsolutePath(), audio.size(), newAccounts);
        LibationChoice c = MessageBoxFactory.showGeneral(shell, title(), body, choices.toArray(new LibationChoice[0]),
                choices.get(0), MessageBoxFactory.MessageDialogIcon.QUESTION);
        if (c == null) return;

        if (c != LibationChoice.BOOKS) ImportCredentials.importCredentialsGUI(shell, li);
        if (c != LibationChoice.ACCOUNTS) importBooks(shell, audio, skipped);
    }

    private static int countNewAccounts(LibationInstall li) {
        if (!li.getAccountsFile().isFile()) return 0;
        int n = 0;
        try {
            for (Credentials c : ImportLibationCredentials.read(li))
                if (AccountManager.instance.findByUserId(c.getUserId(), c.getRegion()) == null) n++;
        } catch (Exception e) {
            LOG.error("Unable to read Libation accounts " + li.getAccountsFile(), e);
        }
        return n;
    }

    /**
     * The audio file of each book under f: a folder holding one audio file is one book; a folder
     * holding several (a book split into parts) is skipped. Sub folders are searched too.
     */
    static void collectBooks(File f, List<File> audio, List<File> skipped) {
        if (f.isFile()) {
            if (isAudio(f)) audio.add(f);
            return;
        }
        File[] list = f.listFiles();
        if (list == null) return;
        Arrays.sort(list, Comparator.comparing(File::getName));
        List<File> here = new ArrayList<>();
        for (File c : list) {
            if (c.isDirectory()) collectBooks(c, audio, skipped);
            else if (isAudio(c)) here.add(c);
        }
        if (here.size() == 1) audio.add(here.get(0));
        else if (here.size() > 1) skipped.add(f);
    }

    private static boolean isAudio(File f) {
        String n = f.getName().toLowerCase();
        for (String ext : LIBATION_AUDIO)
            if (n.endsWith(ext)) return true;
        return false;
    }

    private static void importBooks(Shell shell, List<File> audio, List<File> skipped) {
        AtomicReference<String> error = new AtomicReference<>("");
        if (!audio.isEmpty()) {
            ProgressTask task = new ProgressTask(Translate.instance.getTranslation("COMMAND_IMPORT_LIBATION", "Import from Libation...")) {
                @Override
                public void run() {
                    error.set(ImportBooks.getInstance().importFiles(audio, this));
                }
            };
            ProgressDialog.doProgressTask(task);
        }

        StringBuilder msg = new StringBuilder(error.get());
        if (!skipped.isEmpty()) {
            if (msg.length() > 0) msg.append("\n\n");
            msg.append(Translate.instance.format("LIBATION_MULTIPART_SKIPPED", skipped.size())).append('\n');
            for (File s : skipped) msg.append("- ").append(s.getName()).append('\n');
        }
        if (msg.length() > 0)
            MessageBoxFactory.showGeneral(shell, MessageBoxFactory.MessageDialogIcon.INFO, title(), msg.toString().trim());
    }
}
