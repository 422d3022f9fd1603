/*
 * Combines the feature options, the path pattern settings and, when Version.allowAutoSplit is set,
 * the split settings for one LibraryRecord. populate copies the record into each subview. fetch
 * first runs validate, which also shows or hides the custom-filename group to match the checkbox,
 * then writes each subview into the record and saves it through LibraryManager. Errors are
 * returned as strings, and an empty string means the settings are valid.
 */
package org.jallavex.desktop.swt.manager.views.librarysettings;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Group;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.library.LibraryManager;
import org.jallavex.library.LibraryRecord;

public class LibrarySettingsView extends GridComposite {
    private static final Log log = LogFactory.getLog(LibrarySettingsView.class);

    PathSettingsView pathSettingsView;
    SplitSettingsView splitComposite;
    Button enableCustomFilenamesCheck;

    Group customFilenameGroup;

    FeaturesView featuresView;

    protected void createFileNameSettings(GridComposite parent) {
        customFilenameGroup = parent.newGroup("FILEPATH_OPTIONS", 1);
        int gds = GridData.FILL_HORIZONTAL;
        GridComposite composite = new GridComposite(customFilenameGroup, SWT.NONE, 1, false, gds);
        pathSettingsView = new PathSettingsView(composite);
        // splitComposite stays null when auto split is off, so every later use checks it for null.
        splitComposite = Version.allowAutoSplit ? new SplitSettingsView(composite) : null;
    }

    public LibrarySettingsView(GridComposite parent) {
        super(parent, SWT.NONE);
        initLayoutFillMax();

        featuresView = new FeaturesView(this);

        enableCustomFilenamesCheck = newCheck("ADVANCED_FILENAMES");

        // The filename group is created in the parent composite, not inside this view.
        createFileNameSettings(parent);
    }


    public String validate() {
        // Once the widgets are disposed, this reports no error, so a late call never touches them.
        if (enableCustomFilenamesCheck.isDisposed()) return "";

        boolean enabled = enableCustomFilenamesCheck.getSelection();
        boolean was = customFilenameGroup.isVisible();
        if (enabled != was) {

            customFilenameGroup.setVisible(enabled);
            // The shell is laid out again only when visibility changes, so that it recomputes
            // space for the shown or hidden group.
            getShell().layout();

        }
        String err = featuresView.validate();
        // Path errors are checked only after the features pass, so at most one error message comes
        // back.
        if (err.isEmpty()) err = pathSettingsView.validate();
        return err;
    }

    public void populate(LibraryRecord r) {
// Validate not null
        assert (r != null);


        if (r.isCustomNaming())
            enableCustomFilenamesCheck.setSelection(true);
        else
            enableCustomFilenamesCheck.setSelection(false);

        featuresView.populate(r);
        pathSettingsView.populate(r);
        if (splitComposite != null)
            splitComposite.populate(r);
    }


    public boolean fetch(LibraryRecord r) {
        if (!validate().isEmpty())
            return false;

        // When custom naming is off, the record is reset to default naming before the path view
        // writes its paths into it.
        if (!enableCustomFilenamesCheck.getSelection())
            r.setDefaultNaming();

        featuresView.fetch(r);
        r = pathSettingsView.fetch(r);
        // The returned value comes only from the split settings; a save failure is logged and
        // shown in an error box but does not change it.
        boolean ok = splitComposite == null || splitComposite.fetch(r);
        try {
            LibraryManager.instance.save(r);
        } catch (Exception e) {
            log.error(e);
            MessageBoxFactory.showError(getShell(), e);
        }
        return ok;
    }


}
