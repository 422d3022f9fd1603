package org.jallavex.desktop.swt.manager.views.librarysettings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.library.LibraryRecord;

/**
 * The General tab of the library settings: where the library lies, its features and accounts, and
 * how similar-looking names are treated.
 */
public class LibrarySettingsGeneral extends GridComposite implements ILibrarySettingsView {
    final Label location;
    final FeaturesView featuresView;
    final Button similarUnicodeNames;

    public LibrarySettingsGeneral(Composite parent) {
        super(parent, SWT.NONE);
        initLayoutFillMax();
        location = newLabel("");
        featuresView = new FeaturesView(this);
        similarUnicodeNames = newCheck("SIMILAR_UNICODE_NAMES");
    }

    @Override
    public void populate(LibraryRecord r) {
        location.setText(r.getLibrary_path());
        featuresView.populate(r);
        similarUnicodeNames.setSelection(r.isSimilarUnicodeNames());
    }

    @Override
    public String validate() {
        return featuresView.validate();
    }

    @Override
    public boolean fetch(LibraryRecord r) {
        if (!featuresView.fetch(r)) return false;
        r.setSimilarUnicodeNames(similarUnicodeNames.getSelection());
        return true;
    }
}
