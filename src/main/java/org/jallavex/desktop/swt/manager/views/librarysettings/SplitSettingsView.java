package org.jallavex.desktop.swt.manager.views.librarysettings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.jallavex.convert.SplitMode;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.library.LibraryRecord;

import java.time.Duration;

/** How the library's books are split: the mode, the length of a part, and whether it happens by itself. */
public class SplitSettingsView extends GridComposite {
    final Combo mode;
    final Spinner minutes;
    final Button automatic, deleteSource;

    public SplitSettingsView(Composite parent) {
        super(parent, SWT.NONE, 2, false, org.eclipse.swt.layout.GridData.FILL_HORIZONTAL);
        new Label(this, SWT.NONE).setText(Translate.instance.getString("SPLIT_MODE"));
        mode = new Combo(this, SWT.READ_ONLY);
        for (SplitMode m : SplitMode.values()) mode.add(Translate.instance.getString("SPLIT_MODE_" + m.name()));
        GridComposite.setAccessibleName(mode, Translate.instance.getString("SPLIT_MODE"));
        new Label(this, SWT.NONE).setText(Translate.instance.getString("SPLIT_MINUTES"));
        minutes = new Spinner(this, SWT.BORDER);
        minutes.setValues(60, 10, 24 * 60, 0, 5, 30);
        GridComposite.setAccessibleName(minutes, Translate.instance.getString("SPLIT_MINUTES"));
        automatic = newCheck("SPLIT_AUTOMATICALLY");
        deleteSource = newCheck("SPLIT_DELETE_SOURCE");
    }

    public void populate(LibraryRecord r) {
        mode.select(r.getMode().ordinal());
        minutes.setSelection((int) (r.getSplit_ms() / 60000));
        automatic.setSelection(r.split_automatically);
        deleteSource.setSelection(r.split_delete_source);
    }

    public boolean fetch(LibraryRecord r) {
        r.setMode(SplitMode.values()[Math.max(0, mode.getSelectionIndex())], Duration.ofMinutes(minutes.getSelection()));
        r.split_automatically = automatic.getSelection();
        r.split_delete_source = deleteSource.getSelection();
        return true;
    }
}
