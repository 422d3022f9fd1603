package org.jallavex.desktop.swt.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The system's file and directory choosers. Every method may be called from any thread (the
 * chooser opens on the display thread) and returns null (or an empty list) when the user cancels.
 * Titles may be translation keys. Filter extensions may be written ".png" or "*.png"; several
 * patterns in one entry are separated by ';'.
 */
public class ChooseFile {
    private static final Log LOG = LogFactory.getLog(ChooseFile.class);

    /**
     * Directory chooser starting in startDir (ignored when empty).
     */
    public static File chooseDirectory(Shell shell, String title, String startDir) {
        return onGUI(shell, owner -> {
            DirectoryDialog d = new DirectoryDialog(owner, SWT.NONE);
            d.setText(MessageBoxFactory.translate(title));
            if (startDir != null && !startDir.isEmpty())
                d.setFilterPath(startDir);
            String path = d.open();
            LOG.info("chooseDirectory " + title + ": " + path);
            return path == null ? null : new File(path);
        });
    }

    /**
     * Open-file chooser. start is a directory to start in, or a file to preselect; may be empty.
     */
    public static File chooseFile(Shell shell, String title, String[] filterExt, String[] filterNames, String start) {
        return onGUI(shell, owner -> {
            FileDialog d = newDialog(owner, SWT.OPEN, title, filterExt, filterNames, start);
            String path = d.open();
            LOG.info("chooseFile " + title + ": " + path);
            return path == null ? null : new File(path);
        });
    }

    /**
     * Open-files chooser allowing several files; returns an empty list when cancelled.
     */
    public static List<File> chooseFiles(Shell shell, String title, String[] filterExt, String[] filterNames, String start) {
        List<File> out = onGUI(shell, owner -> {
            FileDialog d = newDialog(owner, SWT.OPEN | SWT.MULTI, title, filterExt, filterNames, start);
            List<File> list = new ArrayList<>();
            if (d.open() != null) {
                String dir = d.getFilterPath();
                for (String n : d.getFileNames())
                    list.add(new File(dir, n));
            }
            LOG.info("chooseFiles " + title + ": " + list);
            return list;
        });
        return out == null ? new ArrayList<>() : out;
    }

    /**
     * Save-as chooser. suggested is a file name or a full path. When the chosen name has no
     * extension, that of the selected filter is added (if the filter has exactly one). An existing
     * file is not confirmed here; callers decide what to do with it.
     */
    public static File saveAs(Shell shell, String title, String[] filterExt, String[] filterNames, String suggested) {
        return onGUI(shell, owner -> {
            FileDialog d = newDialog(owner, SWT.SAVE, title, filterExt, filterNames, suggested);
            d.setOverwrite(false);
            String path = d.open();
            LOG.info("saveAs " + title + ": " + path);
            if (path == null)
                return null;
            String[] exts = d.getFilterExtensions();
            int i = d.getFilterIndex();
            String ext = (exts != null && i >= 0 && i < exts.length) ? exts[i] : null;
            return new File(addExtension(path, ext));
        });
    }

    private interface Chooser<T> {
        T choose(Shell owner) throws Exception;
    }

    /**
     * Runs the chooser on the display thread with a usable parent shell: the given one, else the
     * active window or main window, else a temporary shell. Failures are logged and give null.
     */
    private static <T> T onGUI(Shell shell, Chooser<T> chooser) {
        return SWTAsync.blockGetQuiet(() -> {
            Shell owner = MessageBoxFactory.parent(shell);
            if (owner != null)
                return chooser.choose(owner);
            Shell temp = new Shell(Display.getCurrent());
            try {
                return chooser.choose(temp);
            } finally {
                temp.dispose();
            }
        });
    }

    private static FileDialog newDialog(Shell shell, int style, String title, String[] filterExt, String[] filterNames, String start) {
        FileDialog d = new FileDialog(shell, style);
        d.setText(MessageBoxFactory.translate(title));
        if (filterExt != null)
            d.setFilterExtensions(normalizeExtensions(filterExt));
        if (filterNames != null)
            d.setFilterNames(filterNames);
        if (start != null && !start.isEmpty()) {
            File f = new File(start);
            if (f.isDirectory()) {
                d.setFilterPath(f.getAbsolutePath());
            } else {
                File parent = f.getParentFile();
                if (parent != null)
                    d.setFilterPath(parent.getAbsolutePath());
                d.setFileName(f.getName());
            }
        }
        return d;
    }

    /**
     * ".png" becomes "*.png"; entries that already are patterns stay as they are.
     */
    static String[] normalizeExtensions(String[] exts) {
        String[] out = new String[exts.length];
        for (int i = 0; i < exts.length; i++) {
            String[] parts = exts[i].split(";");
            for (int p = 0; p < parts.length; p++) {
                String s = parts[p].trim();
                if (s.startsWith("."))
                    s = "*" + s;
                else if (!s.contains("*") && !s.isEmpty())
                    s = "*." + s;
                parts[p] = s;
            }
            out[i] = String.join(";", parts);
        }
        return out;
    }

    /**
     * Adds the extension of a single-pattern filter such as "*.csv" when the file name has none.
     */
    static String addExtension(String path, String filter) {
        if (filter == null || filter.contains(";") || !filter.startsWith("*.") || filter.equals("*.*"))
            return path;
        String name = new File(path).getName();
        if (name.contains("."))
            return path;
        return path + filter.substring(1);
    }
}
