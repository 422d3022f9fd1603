package org.jallavex.desktop.swt.manager.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.gui.ChooseFile;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;

import java.io.File;

/**
 * A folder setting: its label, the path (shown relative to a base folder when it lies inside it)
 * and a button that chooses the folder.
 */
public class DirectoryPreference extends Composite {
    private final Text text;
    private File base;
    public final GridData gridData = new GridData(GridData.FILL_HORIZONTAL);

    public DirectoryPreference(Composite parent, int style, String key, File initial) {
        super(parent, style);
        setLayout(new GridLayout(3, false));
        setLayoutData(gridData);
        String label = Translate.instance.getString(key);
        new Label(this, SWT.NONE).setText(label);
        text = new Text(this, SWT.BORDER);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridComposite.setAccessibleName(text, label);
        text.setText(initial == null ? "" : initial.getAbsolutePath());
        Button browse = new Button(this, SWT.PUSH);
        browse.setText(Translate.instance.getString("BUTTON_BROWSE"));
        browse.addListener(SWT.Selection, e -> {
            File dir = ChooseFile.chooseDirectory(getShell(), label, getPath());
            if (dir != null) setPath(dir.getAbsolutePath());
        });
    }

    /** Shows paths inside this folder relative to it. */
    public void setRelativeBase(File base) {
        String path = getPath();
        this.base = base;
        setPath(path);
    }

    public void setPath(String path) {
        text.setText(base == null || path.isEmpty() ? path : Directories.displayPath(new File(path), base));
    }

    /** The full path of the folder; a relative entry is taken inside the base folder. */
    public String getPath() {
        String t = text.getText().trim();
        if (t.isEmpty()) return "";
        File f = new File(t);
        if (!f.isAbsolute() && base != null) f = new File(base, t);
        return f.getAbsolutePath();
    }
}
