/*
 * Edits one library record through three tabs (general, paths, web) and saves it. createDialogArea
 * builds the tabs and the error label, then fills the tabs from the record. okPressed calls fetch,
 * which validates, snapshots the naming-related fields, and lets each tab write into the record.
 * It then either restores the old naming values or, for the current library, starts a file
 * reorganization and restores the values if nothing moved. The record is saved last. okPressed
 * passes on to the base dialog only when fetch succeeds.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.jallavex.desktop.swt.manager.views.librarysettings.LibrarySettingsGeneral;
import org.jallavex.desktop.swt.manager.views.librarysettings.PathSettingsView;
import org.jallavex.desktop.swt.manager.views.librarysettings.WebSettingsView;
import org.jallavex.filenaming.BookFileNameStrategy;
import org.jallavex.filenaming.SampleStrategies;
import org.jallavex.library.LibraryManager;
import org.jallavex.library.LibraryRecord;

/**
 * Library Settings is a dialog for changing settings on a LibraryRecord.
 */
public class LibrarySettingsDialog extends JFaceDialog {
    /**
     * Edited in place: fetch writes the tab values straight into this record.
     */
    final LibraryRecord libraryRecord;
    /**
     * Shows the first validation message; it stays null until createDialogArea has run, which is
     * why validate checks it.
     */
    Label err;
    LibrarySettingsGeneral generalTab;
    PathSettingsView pathSettingsView;
    WebSettingsView webSettingsView;
    private static final Log log = LogFactory.getLog(LibrarySettingsDialog.class);

    public static boolean open(Shell shell) {
        return open(shell, LibraryManager.instance.getLibrary());
    }

    public static boolean open(Shell shell, LibraryRecord libraryRecord) {
        LibrarySettingsDialog dialog = new LibrarySettingsDialog(shell, libraryRecord);
        // A return code of 0 counts as changed; any other code gives false.
        boolean changed = dialog.open() == 0;
        return changed;
    }

    @Override
    protected void okPressed() {
        // On failure fetch has already shown its own error, so the dialog stays open for
        // correction.
        boolean ok = fetch(libraryRecord);
        if (ok) {
            super.okPressed();
        }
    }


    @Override
    protected Control createDialogArea(Composite parent) {
        TabFolder tabFolder = new TabFolder(parent, SWT.NONE);
        tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));


        {
            generalTab = new LibrarySettingsGeneral(tabFolder);
            addTab(tabFolder, "TAB_GENERAL", generalTab);


            pathSettingsView = new PathSettingsView(tabFolder);
            addTab(tabFolder, "FILEPATH_OPTIONS", pathSettingsView);

            webSettingsView = new WebSettingsView(tabFolder);
            addTab(tabFolder, "WEB_SETTINGS", webSettingsView);
        }
        tabFolder.setSelection(0);
        // select default.
        getShell().setText(Translate.instance.getTranslation("TITLE_PREFERENCES"));
        getShell().setText(Translate.instance.getTranslation("LIBRARY_SETTINGS"));

        // Must exist before populate runs, because populate calls validate, which writes into this
        // label.
        err = GridComposite.createErrorLabel(parent, 1);

        // Has to follow tab creation, since populate calls each tab's own populate.
        populate(libraryRecord);

        Screenshot.ready(Screenshot.Target.library_settings, getShell());

        return tabFolder;
    }

    private void addTab(TabFolder folder, String key, Control body) {
        TabItem item = new TabItem(folder, SWT.NONE);
        item.setText(Translate.instance.getString(key));
        item.setControl(body);
    }

    // returns error message
    public String validate() {
        // Checks the web, path and general tabs in that order and stops at the first non-empty
        // message; an empty string means valid. Only the web view is null-checked, so the other
        // two must already be built.
        String s = (webSettingsView == null) ? "" : webSettingsView.validate();
        if (s.isEmpty()) s = pathSettingsView.validate();
        if (s.isEmpty()) s = generalTab.validate();

        if (err != null) {
            err.setText(s);
            err.getParent().layout();
        }

        return s;
    }

    protected LibrarySettingsDialog(Shell parentShell, LibraryRecord libraryRecord) {
        super(parentShell);
        this.libraryRecord = libraryRecord;
    }

    /**
     * Returns an empty string for null.
     */
    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Returns the fallback when the template is empty, so an empty field that
     * resolves to the default doesn't count as a change.
     */
    private static String effective(String template, String fallback) {
        // For example effective("", D) gives D and effective("x", D) gives "x"; template must be
        // non-null, which callers ensure with nullToEmpty.
        return template.isEmpty() ? fallback : template;
    }

    public void populate(LibraryRecord r) {
        // Only checked when assertions are enabled.
        assert (r != null);

        generalTab.populate(r);
        pathSettingsView.populate(r);
        if (webSettingsView != null) webSettingsView.populate(r);
        validate();


    }


    public boolean fetch(LibraryRecord r) {
        boolean ok = true;
        // The local message shadows the err label field.
        String err = validate();

        if (!err.isEmpty()) {
            MessageBoxFactory.showError(getShell(), err);
            return false;
        }

        // Snapshot current values BEFORE any tab mutates the record, so the
        // record can be rolled back if nothing gets reorganized.
        String oldBooksPath = nullToEmpty(r.getBooksPath());
        // Null fields are stored as "" so the later equals checks and restores never see null.
        String oldPodcastsPath = nullToEmpty(r.podcasts_path);
        String oldSplitPath = nullToEmpty(r.split_path);
        String oldStrategy = nullToEmpty(r.getStrategy());
        boolean oldOneBookPerDirectory = r.isOneBookPerDirectory();
        boolean oldSimilarUnicodeNames = r.isSimilarUnicodeNames();

        // Short-circuits, so once a tab fails the later tabs are not fetched, and the record may
        // be partly updated with no save.
        ok = ok && generalTab.fetch(r);
        ok = ok && pathSettingsView.fetch(r) != null; // the path tab returns the record it filled
        ok = ok && (webSettingsView == null || webSettingsView.fetch(r));

        if (!ok) return false;

        // Did anything that could change on-disk file paths actually change?
        // Compare against the effective values, with empty old fields replaced by the defaults.
        String effOldBooksPath = effective(oldBooksPath, SampleStrategies.instance.defaultBooksPath());
        String effOldPodcastsPath = effective(oldPodcastsPath, SampleStrategies.instance.defaultPodcastPath());
        // Only the books path, podcast path and similar-unicode flag count. For example, with an
        // empty old books path, default D and a new path D, nothing has changed.
        boolean namingChanged =
                !effOldBooksPath.equals(nullToEmpty(r.getBooksPath()))
                        || !effOldPodcastsPath.equals(nullToEmpty(r.podcasts_path))
                        || oldSimilarUnicodeNames != r.isSimilarUnicodeNames();

        // Naming unchanged: restore the previous naming format, split path and strategy.
        if (!namingChanged) {
            // Restores the raw old values, including empty ones, so a field left blank stays blank
            // instead of holding the default.
            r.setNamingFormat(oldBooksPath, oldPodcastsPath);
            r.split_path = oldSplitPath;
            r.setStrategy(oldStrategy);
        }

        if (namingChanged) {
            // Reorganization runs only for the library the manager currently holds; any other
            // record keeps its new values and is only saved.
            if (r == LibraryManager.instance.getLibrary()) {
                BookFileNameStrategy sp = new BookFileNameStrategy(r);
                String status = AudibleGUI.instance.reorganizeFilesGUI(sp);

                // When the reorganization reports nothing moved, the naming settings,
                // one-book-per-directory flag, split path and strategy are reverted, and populate
                // refreshes the tabs to show them.
                if ("NOTHING_MOVED".equals(status)) {
                    // Nothing was moved: put the naming settings back as they were
                    // before the dialog was opened.
                    r.setNamingFormat(oldBooksPath, oldPodcastsPath);
                    r.setOne_book_per_directory(oldOneBookPerDirectory);
                    r.split_path = oldSplitPath;
                    r.setStrategy(oldStrategy);
                    populate(r);
                }
            }
        }


        // Reached on every path past the tab fetches, so restored values are saved too; a save
        // failure is logged and shown, and false keeps the dialog open.
        try {
            LibraryManager.instance.save(r);
        } catch (Exception e) {
            log.error(e);
            MessageBoxFactory.showError(getShell(), e);
            return false;
        }
        return ok;
    }
}
