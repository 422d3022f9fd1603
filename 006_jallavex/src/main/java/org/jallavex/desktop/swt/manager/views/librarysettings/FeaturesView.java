/*
 * Edits a library's feature switches, its account and its web export settings, moving values
 * between a LibraryRecord and the widgets. The constructor builds two groups, with the account
 * combo under the feature checks; populate then fills the widgets from a record, and fetch
 * validates before writing them back. fetch may also change and save the global WEB directory, so
 * it has effects beyond the record, and validate itself can create the web directory on disk.
 */
package org.jallavex.desktop.swt.manager.views.librarysettings;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.jallavex.Directories;
import org.jallavex.audible.api.AccountManager;
import org.jallavex.audible.api.Credentials;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.views.DirectoryPreference;
import org.jallavex.library.LibraryRecord;

public class FeaturesView extends GridComposite implements Listener {
    private static final Log log = LogFactory.getLog(FeaturesView.class);
    Button enablePodcasts;
    Button enablePeriodicals;
    Button enableMetaUpdates;
    Button enableAnnotations;

    Button enableWeb;
    Button webCopy;
    Text webPrefix, webName;
    DirectoryPreference webDir;

    Combo accountCombo;

    /**
     * Adds a read-only combo whose items and selection are supplied later by populate.
     */
    public void createAccounts(Composite parent) {
        int gds = GridData.FILL_HORIZONTAL;
        GridComposite composite = new GridComposite(parent, SWT.NONE, 2, false, gds);
        composite.newHeaderLabel("LABEL_ACCOUNTS");
        accountCombo = new Combo(composite, SWT.READ_ONLY);

    }

    public void createFeatures(Composite composite) {

        GridComposite checks = new GridComposite(composite, SWT.NONE, 4, false, GridData.FILL_HORIZONTAL);

        enablePodcasts = checks.newCheck("ENABLE_PODCASTS");
        enableMetaUpdates = checks.newCheck("ENABLE_META_UPDATES");
        enableAnnotations = checks.newCheck("ENABLE_ANNOTATIONS");
        enablePeriodicals = checks.newCheck("ENABLE_PERIODICALS");

    }

    public void createWeb(Composite composite) {
        int cols = 2;
        GridComposite checks = new GridComposite(composite, SWT.NONE, cols, false, GridData.FILL_HORIZONTAL);
        enableWeb = checks.newCheck("ENABLE_WEB");
        GridComposite.hspan(enableWeb, cols);
        webCopy = checks.newCheck("WEB_DUPLICATE");
        GridComposite.hspan(webCopy, cols);

        // Starts at the current global WEB directory; populate resets it to the same value.
        webDir = new DirectoryPreference(checks, SWT.NONE, "DIRECTORY_WEB", Directories.WEB.getDir());
        webDir.gridData.horizontalSpan = cols;
        webPrefix = checks.newTextPair("WEB_PREFIX");
        webName = checks.newTextPair("WEB_LIBRARY_NAME");

        // Both text fields get a width hint from GridComposite.stringWidth with a length of 20.
        int charLen = 20;

        GridData gd = new GridData();
        gd.widthHint = GridComposite.stringWidth(webPrefix, charLen);
        webPrefix.setLayoutData(gd);
        if (webName != null) {
            gd = new GridData();
            gd.widthHint = GridComposite.stringWidth(webName, charLen);
            webName.setLayoutData(gd);
        }

    }


    public FeaturesView(GridComposite parent) {
        super(parent, SWT.NONE);
        initLayoutFillMax();

        Group g = newGroup("LIBRARY_SETTINGS", 1);
        createFeatures(g);
        createAccounts(g);
        Group w = newGroup("WEB_SETTINGS", 1);
        createWeb(w);
    }


    /**
     * Maps the combo text back to the stored account value: the two translated entries map to the
     * LibraryRecord constants, and a nickname maps to userId:nickName of the first credential with
     * that nickname, e.g. nickname Home with user id 42 gives 42:Home. An unmatched nickname is
     * logged and yields an empty string.
     */
    private String getAccountFromCombo() {
        String out = "";
        String account = accountCombo.getText();
        if (account.equals(Translate.instance.getTranslation("ALL_ACCOUNTS")))
            out = LibraryRecord.ALL_ACCOUNTS;
        else if (account.equals(Translate.instance.getTranslation("NO_ACCOUNTS")))
            out = LibraryRecord.NO_ACCOUNTS;
        else {
            // find the account
            for (Credentials c : AccountManager.instance.getCredentials()) {
                if (c.getNickName().equals(account)) {
                    out = c.getUserId() + ":" + c.getNickName();
                    break;
                }
            }
            if (out.isEmpty()) {
                log.error("Account not found: " + account);
                out = "";
            }

        }
        return out;
    }

    /**
     * Rebuilds the combo on each call, so items never accumulate: index 0 is the all-accounts
     * entry, 1 the no-accounts entry, then one nickname per credential in AccountManager order.
     */
    public void populate(LibraryRecord r) {
        assert (r != null);
        enablePodcasts.setSelection(r.enablePodcasts());
        enableMetaUpdates.setSelection(r.enableRescanUpdates());
        enableAnnotations.setSelection(r.enableAnnotations());
        enablePeriodicals.setSelection(r.enablePeriodicals());

        accountCombo.removeAll();
        accountCombo.add(Translate.instance.getTranslation("ALL_ACCOUNTS"));
        accountCombo.add(Translate.instance.getTranslation("NO_ACCOUNTS"));

        String account = r.getAccounts();
        // Selection rule: the record's ALL or NO constant wins; otherwise the library credential
        // is selected when exactly one is found, else index 0. Example: credentials A and B with B
        // as the library credential give items All, None, A, B, and B is added at count 4, index
        // 3.
        int accountIndex = 0;

        List<Credentials> creds = AccountManager.instance.getCredentials();
        List<Credentials> ours = AccountManager.instance.findLibraryCredential();
        Credentials active = null;
        if (ours != null && ours.size() == 1) active = ours.get(0);

        for (int x = 0; x < creds.size(); x++) {

            Credentials cred = creds.get(x);

            accountCombo.add(cred.getNickName());

            if (cred.equals(active)) {
                int sz = accountCombo.getItemCount();
                accountIndex = sz - 1;
            }

        }


        if (account.equals(LibraryRecord.ALL_ACCOUNTS))
            accountIndex = 0;
        if (account.equals(LibraryRecord.NO_ACCOUNTS))
            accountIndex = 1;

        accountCombo.select(accountIndex);

        enableWeb.setSelection(r.getWebEnabled());
        webCopy.setSelection(r.web_page_copy_media);
        webDir.setPath(Directories.WEB.getDir().getAbsolutePath());

        r.web_page_copy_media = webCopy.getSelection();
        if (webPrefix != null)
            webPrefix.setText(r.getWebPrefix());
        if (webName != null)
            webName.setText(r.getWebName());

    }

    /**
     * Returns an empty string when valid, otherwise a message. Only with web export enabled does
     * it check the chosen directory, creating it with mkdirs first, so calling it has a side
     * effect on disk.
     */
    public String validate() {
        if (enableWeb.getSelection()) {
            File w = new File(webDir.getPath());
            if (!w.exists())
                w.mkdirs();


            if (!w.exists())
                return "web directory doesn't exist:" + w.getAbsolutePath();

            // Rejects a web directory equal to any other existing entry of Directories, so
            // exported pages cannot land in a directory reserved for another purpose.
            for (Directories dir : Directories.values()) {
                if (dir != Directories.WEB) {
                    File d = dir.getDir();
                    if (d.exists()) {
                        if (d.equals(w)) {
                            return "web directory is set to reserved " + dir.name() + " directory " + d.getAbsolutePath();
                        }
                    }

                }
            }

        }


        return "";
    }

    /**
     * Returns false and leaves the record untouched when validate reports an error; otherwise
     * copies every widget into the record and returns true.
     */
    public boolean fetch(LibraryRecord r) {
        String err = validate();
        if (!err.isEmpty()) return false;

        boolean enablePodcasts = this.enablePodcasts.getSelection();
        boolean metaUpdates = enableMetaUpdates.getSelection();
        boolean enableAnnotations = this.enableAnnotations.getSelection();
        String account = getAccountFromCombo();
        r.setEnablePodcasts(enablePodcasts);
        r.setEnablePeriodicals(enablePeriodicals.getSelection());
        r.setEnableMetaUpdates(metaUpdates);
        r.setEnableAnnotations(enableAnnotations);
        r.setAccount(account);
        r.setWebEnabled(enableWeb.getSelection());
        r.web_page_copy_media = webCopy.getSelection();
        if (webPrefix != null)
            r.setWebPrefix(webPrefix.getText());
        if (webName != null)
            r.setWebName(webName.getText());

        File w = webDir.getFile();
        r.setWebPath(webDir.getPath());

        // Only a changed directory is written to the global Directories setting and saved; an
        // IOException from the save is rethrown unchecked after the record has already been
        // updated.
        if (!w.equals(Directories.WEB.getDir())) {
            Directories.setPath(Directories.WEB, w.getAbsolutePath());
            try {
                Directories.save();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        }

        return true;
    }

    /**
     * Any widget event reruns validation through refresh.
     */
    @Override
    public void handleEvent(Event event) {
        refresh();
    }

    private void refresh() {
        String err = validate();
        boolean empty = err.isEmpty();

    }
}
