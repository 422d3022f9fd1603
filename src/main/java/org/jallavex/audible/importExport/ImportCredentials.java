package org.jallavex.audible.importExport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.audible.api.AccountManager;
import org.jallavex.audible.api.Credentials;
import org.jallavex.desktop.swt.gui.ChooseFile;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.ImportBooks;
import org.jallavex.libation.LibationInstall;

/**
 * Imports the Audible accounts another program has already signed in (Libation) into the
 * account list (Manage Accounts, "Import from Libation").
 */
public class ImportCredentials {
    private static final Log LOG = LogFactory.getLog(ImportCredentials.class);

    /**
     * Finds the Libation install (or asks for its folder), then imports its accounts after the
     * user agrees.
     *
     * @return the accounts added; empty when none were
     */
    public static List<Credentials> importCredentialsGUI(Shell shell) {
        LibationInstall li = LibationInstall.find();
        if (li == null) {
            File dir = ChooseFile.chooseDirectory(shell, Translate.instance.getTranslation("LIBATION_CHOOSE_FOLDER", "Libation Folder"), System.getProperty("user.home"));
            if (dir == null) return new ArrayList<>();
            li = ImportBooks.libationInstallFor(dir);
            if (li == null) {
                MessageBoxFactory.showError(shell, Translate.instance.format("LIBATION_NOT_FOUND", dir.getAbsolutePath()));
                return new ArrayList<>();
            }
        }
        return importCredentialsGUI(shell, li);
    }

    /**
     * Reads the install's accounts, leaves out those already here (same user and region), asks,
     * and saves the rest to the account list.
     */
    public static List<Credentials> importCredentialsGUI(Shell shell, LibationInstall li) {
        List<Credentials> added = new ArrayList<>();
        List<Credentials> found;
        try {
            found = ImportLibationCredentials.read(li);
        } catch (Exception e) {
            MessageBoxFactory.showError(shell, "BUTTON_IMPORT_CREDENTIALS", li.getAccountsFile().getAbsolutePath(), e);
            return added;
        }

        List<Credentials> toAdd = new ArrayList<>();
        for (Credentials c : found) {
            if (AccountManager.instance.findByUserId(c.getUserId(), c.getRegion()) != null) {
                LOG.info("Libation account already present: " + c);
                continue;
            }
            toAdd.add(c);
        }
        if (toAdd.isEmpty()) {
            MessageBoxFactory.showInformation(shell, "BUTTON_IMPORT_CREDENTIALS",
                    Translate.instance.format("LIBATION_NO_NEW_ACCOUNTS", found.size()));
            return added;
        }

        StringBuilder names = new StringBuilder();
        for (Credentials c : toAdd)
            names.append("- ").append(c.getNickName()).append(" (").append(c.getRegion().name()).append(")\n");
        String body = Translate.instance.format("LIBATION_IMPORT_ACCOUNTS", toAdd.size(), names.toString().trim());
        if (!MessageBoxFactory.showGeneralYesNo(shell, "BUTTON_IMPORT_CREDENTIALS", body)) return added;

        for (Credentials c : toAdd) {
            if (!AccountManager.instance.canNewAccount()) break;
            AccountManager.instance.save(c);
            added.add(c);
            LOG.info("Imported Libation account " + c);
        }
        return added;
    }
}
