package org.jallavex.desktop.swt.manager.menu;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.audible.api.AccountManager;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.Application;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Diagnostics;
import org.jallavex.desktop.swt.manager.ExportBooks;
import org.jallavex.desktop.swt.manager.ImportBooks;
import org.jallavex.desktop.swt.manager.SplitJoinGUI;
import org.jallavex.desktop.swt.manager.VersionCheck;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.desktop.swt.manager.dialogs.AIHelpDialog;
import org.jallavex.desktop.swt.manager.dialogs.BugReportDialog;
import org.jallavex.desktop.swt.manager.dialogs.CreatePosterDialog;
import org.jallavex.desktop.swt.manager.dialogs.DemoAlertDialog;
import org.jallavex.desktop.swt.manager.dialogs.LibrarySettingsDialog;
import org.jallavex.desktop.swt.manager.dialogs.LicenseDialog;
import org.jallavex.desktop.swt.manager.dialogs.ManageLibraryDialog;
import org.jallavex.desktop.swt.manager.dialogs.NewAboutDialog;
import org.jallavex.desktop.swt.manager.login.LoginGUI;
import org.jallavex.desktop.swt.manager.views.LogWindow;
import org.jallavex.desktop.swt.manager.views.Preferences;
import org.jallavex.library.LibraryManager;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.queues.AudibleQueues;
import org.jallavex.util.queues.ThreadedQueue;

/**
 * Runs the application's commands. Menus, hint links, dialogs and the META/commands.json file
 * all go through {@link #execute(Command)}, which keeps a short history for diagnostics and bug
 * reports. Also holds the clipboard helpers.
 */
public class CommandCenter {
    private static final Log LOG = LogFactory.getLog(CommandCenter.class);

    public static CommandCenter instance = new CommandCenter();

    /**
     * Set by the version check when the server says this build may no longer be used (killed or
     * an upgrade is required): import and download are refused from then on.
     */
    public volatile boolean expiredApp = false;

    public final CommandHistory history = new CommandHistory();

    /**
     * The most recent commands run, oldest first, for diagnostics and bug reports.
     */
    public static class CommandHistory {
        static final int MAX = 50;
        private final Deque<JSONObject> items = new ArrayDeque<>();

        public synchronized void add(Command c, String source) {
            JSONObject o = new JSONObject();
            o.put("cmd", c.name());
            o.put("time", System.currentTimeMillis());
            o.put("source", source);
            items.addLast(o);
            while (items.size() > MAX) items.removeFirst();
        }

        public synchronized JSONArray getAll() {
            JSONArray a = new JSONArray();
            for (JSONObject o : items) a.put(new JSONObject(o.toString()));
            return a;
        }
    }

    CommandCenter() {
    }

    /**
     * An HTML link that runs the command from the summary panel, e.g.
     * {@code <a href='cmd://Sync_Quick'>Quick Sync</a>}.
     */
    public String commandLink(Command c) {
        return "<a href='cmd://" + c.name() + "'>" + c.displayName() + "</a>";
    }

    /**
     * Runs a command. Safe from any thread: the work is done on the SWT thread.
     */
    public void execute(Command c) {
        execute(c, "gui");
    }

    void execute(Command c, String source) {
        if (c == null) return;
        history.add(c, source);
        LOG.info("execute " + c.name() + " (" + source + ")");
        boolean automated = !"gui".equals(source);
        if (SWTAsync.inDisplayThread()) {
            run(c, automated);
        } else if ("command_file".equals(source)) {
            SWTAsync.block(() -> run(c, true)); // returns once it has ended (a sync: its progress window closed)
        } else {
            SWTAsync.run(() -> run(c, automated));
        }
    }

    /**
     * Runs the commands another program wrote to META/commands.json, in order, each once the one
     * before it has ended (Download_All and Convert_All once their queue is empty). They run on a
     * thread of their own, which is returned, so that neither the window nor the caller waits. Names
     * that are not commands, and commands the file may not carry, are logged and skipped.
     */
    public Thread runCommands(JSONArray arr) {
        Thread t = new Thread(() -> runInOrder(arr), "command file");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void runInOrder(JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            String name = String.valueOf(arr.opt(i)).trim();
            Command c;
            try {
                c = Command.valueOf(name);
            } catch (IllegalArgumentException e) {
                LOG.warn("Unknown command in command file: " + name);
                continue;
            }
            if (!c.allowedInCommandFile()) {
                LOG.warn("Command not allowed in command file: " + name);
                continue;
            }
            execute(c, "command_file");
            ThreadedQueue<?> q = c == Command.Download_All ? AudibleQueues.instance.downloadQueue : c == Command.Convert_All ? AudibleQueues.instance.convertQueue : null;
            if (q != null) q.drain(new NullProgressTask());
        }
    }

    /**
     * Why a command can't run now, or "" when it can.
     */
    public String whyDisabled(Command c) {
        AudibleGUI gui = AudibleGUI.instance;
        if (gui == null) return "no gui";
        if (c.needsLibrary() && Audible.instance == null) return "no library";
        if (c.needsSelection() && gui.getSelected().isEmpty()) return "no selection";
        if (c == Command.Rename_Book && gui.onlyOneSelected() == null) return "select one book";
        return "";
    }

    public boolean isEnabled(Command c) {
        return whyDisabled(c).isEmpty();
    }

    /**
     * Gates that stay in force whatever starts the command: an expired build may not import or
     * download, and the demo may not split.
     */
    private boolean allowed(Command c) {
        switch (c) {
            case Import_Books:
            case Import_Directory:
            case Import_URL:
            case Download_All:
                if (expiredApp) {
                    MessageBoxFactory.showWarning(getShell(), "APP_EXPIRED_TITLE", Translate.instance.getTranslation("APP_EXPIRED_BODY", "This version has expired. Please update to import or download books."));
                    return false;
                }
                return true;
            case Split_Books:
            case Export_Yoto: // splits the books too
                if (AppLicense.instance.isDemo()) {
                    DemoAlertDialog.showDialog(c);
                    return false;
                }
                return true;
            default:
                return true;
        }
    }

    private void run(Command c, boolean automated) {
        try {
            String why = whyDisabled(c);
            if (!why.isEmpty()) {
                LOG.info("Command " + c.name() + " not available: " + why);
                return;
            }
            if (!allowed(c)) return;
            dispatch(c, automated);
        } catch (Throwable th) {
            LOG.error("Error running " + c.name(), th);
            MessageBoxFactory.showError(getShell(), th);
        }
    }

    private void dispatch(Command c, boolean automated) throws Exception {
        AudibleGUI gui = AudibleGUI.instance;
        Shell shell = getShell();
        switch (c) {
            case Import_Books:
                ImportBooks.getInstance().importFilesGUI();
                break;
            case Import_Directory:
                ImportBooks.getInstance().importDirectoryGUI();
                break;
            case Import_URL:
                ImportBooks.getInstance().importURLGUI();
                break;
            case Export_Book_List:
            case Export_CSV:
            case Export_JSON:
            case Export_Excel:
                ExportBooks.getInstance().exportBookListGUI(c);
                break;
            case Export_Web_Page: {
                File index = ExportBooks.getInstance().exportWebPage();
                if (!automated && index != null && index.exists()) gui.browse(index.toURI().toString());
                break;
            }
            case Cover_Poster:
                CreatePosterDialog.open(shell);
                break;
            case Log_Window:
                LogWindow.show();
                break;
            case Quit:
                actionExit();
                break;

            case Get_Info:
                gui.getInfoGUI();
                break;
            case Rename_Book:
                gui.renameSelectedGUI();
                break;
            case Delete_Books:
                gui.deleteSelectedGUI();
                break;
            case Refresh_Files:
                gui.refreshFiles();
                break;
            case Orphaned_Files:
                org.jallavex.desktop.swt.gui.progress.ProgressDialog.doProgressTaskShowError("COMMAND_ORPHANED_FILES", task -> gui.checkOrphansGUI(task, true));
                break;
            case Manage_Libraries: {
                Object choice = ManageLibraryDialog.getLibraryDialogChoice(shell);
                if (choice instanceof Command next) execute(next);
                break;
            }
            case New_Library:
                LibraryManager.instance.newLibrary();
                break;
            case Open_Library:
                LibraryManager.instance.openLibrary();
                break;
            case Migrate_Library:
                LibraryManager.instance.migrateLibrary(shell);
                break;
            case Library_Settings:
                LibrarySettingsDialog.open(shell);
                break;
            case Preferences:
                Preferences.show(shell);
                break;

            case Connect:
                AccountManager.instance.connectGUI(shell);
                break;
            case Browser:
                LoginGUI.connectToAudibleAPI();
                break;
            case Manage_Accounts:
                AccountManager.instance.manageGUI(shell);
                break;
            case Sync_Quick:
                gui.sync(false);
                break;
            case Sync_Full:
                gui.sync(true);
                break;

            case Download_All:
                LOG.info("Download_All queued " + gui.downloadAll());
                break;
            case Convert_All:
                LOG.info("Convert_All queued " + gui.convertAll());
                break;
            case Split_Books:
                SplitJoinGUI.splitSelectedBooksGUI();
                break;
            case Join_Files:
                SplitJoinGUI.joinAudioFilesGUI();
                break;
            case Export_Yoto:
                SplitJoinGUI.exportSelectedToYotoGUI();
                break;
            case Transcribe:
                gui.transcribe(gui.getSelected());
                break;
            case Try_Transcribe:
                gui.tryTranscribe();
                break;
            case Cancel_All_Jobs:
                gui.cancelAllJobs(c.name());
                break;

            case AI_Help:
                AIHelpDialog.open(shell);
                break;
            case About:
                NewAboutDialog.doAbout(shell);
                break;
            case License:
                LicenseDialog.showLicenseDialog(shell);
                break;
            case Purchase:
                BrowserFactory.instance.purchase();
                break;
            case Check_For_Updates:
                // The request must not run on the SWT thread; the check shows its own dialog.
                new Thread(() -> VersionCheck.instance.checkForUpdate(getShell(), true), "version check").start();
                break;
            case Send_Bug_Report:
                BugReportDialog.reportError(shell);
                break;
            case Diagnostics:
                Diagnostics.instance.showDiagnostics();
                break;
        }
    }

    /**
     * Ends the program the normal way: the main loop stops, the status file is written and the
     * window closes.
     */
    public void actionExit() {
        if (Application.instance != null) Application.instance.quit();
    }

    Shell getShell() {
        return AudibleGUI.instance != null ? AudibleGUI.instance.getShell() : null;
    }

    // ---- clipboard ---------------------------------------------------------------------------

    public void setClipboard(String text) {
        if (text == null) return;
        SWTAsync.run(() -> {
            Clipboard cb = new Clipboard(Display.getDefault());
            try {
                if (text.isEmpty()) cb.clearContents();
                else cb.setContents(new Object[]{text}, new Transfer[]{TextTransfer.getInstance()});
            } finally {
                cb.dispose();
            }
        });
    }

    /**
     * Copies the picture in the file (e.g. a cover) to the clipboard.
     */
    public void imageToClipboard(File f) {
        if (f == null || !f.isFile()) return;
        SWTAsync.run(() -> {
            Clipboard cb = new Clipboard(Display.getDefault());
            try {
                ImageData[] data = new ImageLoader().load(f.getAbsolutePath());
                if (data.length > 0) cb.setContents(new Object[]{data[0]}, new Transfer[]{ImageTransfer.getInstance()});
            } catch (Throwable th) {
                LOG.error("Unable to copy image " + f, th);
                MessageBoxFactory.showError(getShell(), th);
            } finally {
                cb.dispose();
            }
        });
    }

    /**
     * Adds clipboard keys to a table or text field.
     *
     * @param control   a Table or Text
     * @param copy      Ctrl/Cmd+C copies the selected rows (cells tab separated) or text
     * @param selectAll Ctrl/Cmd+A selects everything
     * @param menu      a right-click menu with the same actions
     * @param paste     Ctrl/Cmd+V pastes text into a Text field
     */
    public void addCopyPasteListeners(Object control, boolean copy, boolean selectAll, boolean menu, boolean paste) {
        if (!(control instanceof Control ctl) || ctl.isDisposed()) return;
        ctl.addListener(SWT.KeyDown, e -> {
            if ((e.stateMask & SWT.MOD1) == 0) return;
            int k = Character.toLowerCase(e.keyCode);
            if (copy && k == 'c') {
                copySelection(ctl);
                e.doit = false;
            } else if (selectAll && k == 'a') {
                selectAll(ctl);
                e.doit = false;
            } else if (paste && k == 'v' && ctl instanceof Text) {
                pasteInto((Text) ctl);
                e.doit = false;
            }
        });
        if (menu) {
            Menu m = new Menu(ctl);
            if (copy) addMenuItem(m, "COMMAND_COPY", "Copy", e -> copySelection(ctl));
            if (paste && ctl instanceof Text) addMenuItem(m, "COMMAND_PASTE", "Paste", e -> pasteInto((Text) ctl));
            if (selectAll) addMenuItem(m, "COMMAND_SELECT_ALL", "Select All", e -> selectAll(ctl));
            ctl.setMenu(m);
        }
    }

    private static void addMenuItem(Menu m, String key, String def, org.eclipse.swt.widgets.Listener l) {
        MenuItem mi = new MenuItem(m, SWT.PUSH);
        mi.setText(Translate.instance.getTranslation(key, def));
        mi.addListener(SWT.Selection, l);
    }

    /**
     * The text a copy takes: for a table, the selected rows with cells tab separated and rows
     * on separate lines; for a text field, its selection.
     */
    static String selectionText(Control ctl) {
        if (ctl instanceof Table t) {
            StringBuilder sb = new StringBuilder();
            int cols = Math.max(1, t.getColumnCount());
            for (TableItem ti : t.getSelection()) {
                for (int i = 0; i < cols; i++) {
                    if (i > 0) sb.append('\t');
                    sb.append(ti.getText(i));
                }
                sb.append('\n');
            }
            return sb.toString();
        }
        if (ctl instanceof Text t) return t.getSelectionText();
        return "";
    }

    private void copySelection(Control ctl) {
        String s = selectionText(ctl);
        if (!s.isEmpty()) setClipboard(s);
    }

    private static void selectAll(Control ctl) {
        if (ctl instanceof Table t) {
            t.selectAll();
            // tell the table's listeners, as a user selection would
            t.notifyListeners(SWT.Selection, new Event());
        } else if (ctl instanceof Text t) {
            t.selectAll();
        }
    }

    private static void pasteInto(Text t) {
        Clipboard cb = new Clipboard(t.getDisplay());
        try {
            Object o = cb.getContents(TextTransfer.getInstance());
            if (o instanceof String s) t.insert(s);
        } finally {
            cb.dispose();
        }
    }
}
