package org.jallavex.desktop.swt.manager.dialogs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.Reveal;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.jallavex.desktop.swt.prefs.TranscribePrefs;
import org.jallavex.transcribe.Models;
import org.jallavex.transcribe.WhisperModel;
import org.jallavex.util.EnvProps;
import org.jallavex.util.HTTPUtil;

/**
 * Lists the whisper speech models (the known ones and any model file placed in the models folder by
 * hand), downloads a known model into the models folder and deletes installed ones. Downloads come
 * from the address in the setting OA_MODELS_URL; without it, models are placed in the folder by hand.
 */
public class ModelsDialog extends JFaceDialog {
    private static final Log LOG = LogFactory.getLog(ModelsDialog.class);

    static final String MODELS_URL_SETTING = "OA_MODELS_URL";

    /** A row: a model's id and file name, with its WhisperModel when it is a known one (else null). */
    record Entry(String id, String fileName, WhisperModel model) {
    }

    final TranscribePrefs prefs;
    /** File name of the model last downloaded here, "" when none was. */
    public String installed = "";
    private List<Entry> entries = new ArrayList<>();
    private Table table;
    private Button download, delete;

    public ModelsDialog(Shell parent, TranscribePrefs prefs) {
        super(parent);
        this.prefs = prefs;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    /** Where a model file is downloaded from. */
    static String downloadUrl(String fileName) {
        String base = EnvProps.get(MODELS_URL_SETTING).trim();
        if (base.isEmpty()) return "";
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/" + fileName;
    }

    /** Every known model, followed by the installed model files that are no known model. */
    static List<Entry> entries(List<File> installedFiles) {
        List<Entry> out = new ArrayList<>();
        for (WhisperModel m : WhisperModel.values()) out.add(new Entry(m.id, m.fileName, m));
        for (File f : installedFiles) {
            if (WhisperModel.find(f) == null) out.add(new Entry(Models.toId(f), f.getName(), null));
        }
        return out;
    }

    private File fileOf(Entry e) {
        return new File(Models.getModelDir(prefs), e.fileName());
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Translate.instance.getTranslation("MODELS_DIALOG_TITLE"));
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        GridComposite c = new GridComposite(parent, SWT.NONE, 1, false, GridData.FILL_BOTH);
        Label folder = c.newLabel("");
        folder.setText(Translate.instance.format("MODELS_FOLDER", Models.getModelDir(prefs).getAbsolutePath()).replace("&", "&&"));
        c.newLabel("MODELS_HINT");

        table = new Table(c, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
        table.setHeaderVisible(true);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.heightHint = 14 * table.getItemHeight();
        table.setLayoutData(gd);
        new TableColumn(table, SWT.LEFT).setText(Translate.instance.getTranslation("LABEL_MODEL"));
        new TableColumn(table, SWT.LEFT).setText(Translate.instance.getTranslation("MODEL_COLUMN_STATUS"));
        GridComposite.setAccessibleName(table, Translate.instance.getTranslation("MODELS_DIALOG_TITLE"));
        table.addListener(SWT.Selection, e -> updateButtons());

        GridComposite buttons = new GridComposite(c, SWT.NONE, 3, false, 0);
        download = buttons.newButton("DOWNLOAD_MODEL", () -> download(selected()));
        delete = buttons.newButton("DELETE", () -> delete(selected()));
        buttons.newButton("REVEAL", this::revealFolder);

        refresh();
        Screenshot.ready(Screenshot.Target.models_dialog, getShell());
        return c;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.CLOSE_ID, Translate.instance.buttonName("CLOSE"), true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.CLOSE_ID) close();
        else super.buttonPressed(buttonId);
    }

    private void refresh() {
        Entry keep = selected();
        entries = entries(Models.installed(prefs));
        table.removeAll();
        for (Entry e : entries) {
            File f = fileOf(e);
            String status = f.isFile()
                    ? Translate.instance.format("MODEL_INSTALLED_SIZE", f.length() / (1024 * 1024))
                    : Translate.instance.getTranslation("MODEL_NOT_INSTALLED");
            TableItem item = new TableItem(table, SWT.NONE);
            item.setText(new String[]{e.id(), status});
            if (e.equals(keep)) table.setSelection(item);
        }
        for (TableColumn col : table.getColumns()) col.pack();
        updateButtons();
    }

    private Entry selected() {
        int i = table == null ? -1 : table.getSelectionIndex();
        return i < 0 || i >= entries.size() ? null : entries.get(i);
    }

    private void updateButtons() {
        Entry e = selected();
        boolean present = e != null && fileOf(e).isFile();
        download.setEnabled(e != null && e.model() != null && !present && !downloadUrl(e.fileName()).isEmpty());
        delete.setEnabled(present);
    }

    /**
     * Downloads to "<file>.part" in the models folder and renames it when complete, so a canceled
     * or failed download leaves no model file behind.
     */
    private void download(Entry e) {
        if (e == null || e.model() == null) return;
        File dest = fileOf(e);
        File part = new File(dest.getParentFile(), dest.getName() + ".part");
        String url = downloadUrl(e.fileName());
        ProgressDialog.doProgressTaskShowError("MODEL_DOWNLOAD_TITLE", task -> {
            task.setTask(Translate.instance.format("MODEL_DOWNLOADING", e.id()), url);
            File dir = dest.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to create " + dir);
            LOG.info("Downloading model " + url + " to " + dest);
            HTTPUtil.downloadWithProgress(url, part, task);
            Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            installed = dest.getName();
        });
        refresh();
    }

    private void delete(Entry e) {
        if (e == null || !fileOf(e).isFile()) return;
        if (!MessageBoxFactory.showWarnYesNo(getShell(), "MODEL_DELETE_TITLE", Translate.instance.format("MODEL_DELETE_CONFIRM", e.id())))
            return;
        try {
            Files.delete(fileOf(e).toPath());
            if (installed.equals(e.fileName())) installed = "";
        } catch (IOException ex) {
            MessageBoxFactory.showError(getShell(), "MODEL_DELETE_TITLE", fileOf(e).getAbsolutePath(), ex);
        }
        refresh();
    }

    private void revealFolder() {
        File dir = Models.getModelDir(prefs);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            MessageBoxFactory.showError(getShell(), "MODELS_DIALOG_TITLE", "Unable to create " + dir.getAbsolutePath());
            return;
        }
        Reveal.reveal(dir);
    }
}
