package org.jallavex.desktop.swt.manager.views.librarysettings;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.views.DirectoryPreference;
import org.jallavex.library.LibraryRecord;

import java.io.File;
import java.io.IOException;

/** The library's web page: whether it is made, where, with which name, and whether the media is copied. */
public class WebSettingsView extends GridComposite implements ILibrarySettingsView {
    private static final Log log = LogFactory.getLog(WebSettingsView.class);
    final Button enableWeb, webCopy, autoBuild;
    final DirectoryPreference webDir;
    final Text webPrefix, webName;

    public WebSettingsView(Composite parent) {
        super(parent, SWT.NONE);
        initLayoutFillMax();
        GridComposite c = new GridComposite(newGroup("WEB_SETTINGS", 1), SWT.NONE, 2, false, org.eclipse.swt.layout.GridData.FILL_HORIZONTAL);
        enableWeb = c.newCheck("ENABLE_WEB");
        webCopy = c.newCheck("WEB_DUPLICATE");
        autoBuild = c.newCheck("WEB_AUTO_BUILD");
        webDir = new DirectoryPreference(c, SWT.NONE, "DIRECTORY_WEB", Directories.WEB.getDir());
        webDir.gridData.horizontalSpan = 2;
        webPrefix = c.newTextPair("WEB_PREFIX");
        webName = c.newTextPair("WEB_LIBRARY_NAME");
    }

    @Override
    public void populate(LibraryRecord r) {
        enableWeb.setSelection(r.getWebEnabled());
        webCopy.setSelection(r.web_page_copy_media);
        autoBuild.setSelection(r.web_page_auto_build);
        webDir.setPath(r.getWebPath().isEmpty() ? Directories.WEB.getDir().getAbsolutePath() : r.getWebPath());
        webPrefix.setText(r.getWebPrefix());
        webName.setText(r.getWebName());
    }

    /** With the web page on, its folder must exist (it is made) and be none of the program's other folders. */
    @Override
    public String validate() {
        if (!enableWeb.getSelection()) return "";
        File w = new File(webDir.getPath());
        if (!w.exists()) w.mkdirs();
        if (!w.isDirectory()) return Translate.instance.format("WEB_DIR_MISSING", w.getAbsolutePath());
        for (Directories d : Directories.values()) {
            if (d != Directories.WEB && d.getDir() != null && d.getDir().exists() && d.getDir().equals(w))
                return Translate.instance.format("WEB_DIR_RESERVED", d.name());
        }
        return "";
    }

    @Override
    public boolean fetch(LibraryRecord r) {
        if (!validate().isEmpty()) return false;
        r.setWebEnabled(enableWeb.getSelection());
        r.web_page_copy_media = webCopy.getSelection();
        r.web_page_auto_build = autoBuild.getSelection();
        r.setWebPrefix(webPrefix.getText());
        r.setWebName(webName.getText());
        File w = new File(webDir.getPath());
        r.setWebPath(w.getAbsolutePath());
        // The web folder is kept with the program's folders too, where the web page is written.
        if (!w.equals(Directories.WEB.getDir())) {
            Directories.setPath(Directories.WEB, w.getAbsolutePath());
            try {
                Directories.save();
            } catch (IOException e) {
                log.error("unable to save the web folder", e);
                return false;
            }
        }
        return true;
    }
}
