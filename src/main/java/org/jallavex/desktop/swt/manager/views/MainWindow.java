package org.jallavex.desktop.swt.manager.views;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jallavex.audible.bookstatus.BookFilterListener;
import org.jallavex.audible.bookstatus.BookFilterManager;
import org.jallavex.audible.bookstatus.ViewMode;
import org.jallavex.desktop.swt.gui.GUI;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.AppLoader;
import org.jallavex.desktop.swt.manager.Application;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.desktop.swt.manager.player.MiniPlayerView;
import org.jallavex.desktop.swt.manager.player.Player;
import org.jallavex.desktop.swt.prefs.WindowPrefs;
import org.jallavex.desktop.swt.util.shop.PaintShop;

/**
 * The main window: menu bar, toolbar with the player, a one-line message, the book table (with
 * the podcast list beside it in podcast view), and below it the library status, the summary/hints
 * text and the job progress (as text when accessibility is on). Every menu and toolbar entry runs through
 * {@link CommandCenter#execute(Command)}.
 */
public class MainWindow {
    private static final Log LOG = LogFactory.getLog(MainWindow.class);

    public static MainWindow instance;

    final Shell shell;
    final SashForm sash;
    final SashForm podcastSash;
    LibraryStatusPanel libraryStatusPanel;
    JobStatusPanel jobStatusPanel;
    StatusView statusView;
    MiniPlayerView playerView;

    /**
     * Tells whether the window has been the active window long enough for a click to count as a
     * click (the click that activates the window is not taken as a command).
     */
    public final ActivateWatcher activateWatcher;

    /**
     * The menus: title key, default title, commands (null = separator).
     */
    static final Object[][] MENUS = {
            {"MENU_FILE", "File", new Command[]{Command.Import_Books, Command.Import_Directory, Command.Import_URL, null,
                    Command.Export_Book_List, Command.Export_Web_Page, Command.Cover_Poster, null,
                    Command.Log_Window, null, Command.Quit}},
            {"MENU_EDIT", "Edit", new Command[]{Command.Get_Info, Command.Rename_Book, Command.Delete_Books, null,
                    Command.Preferences}},
            {"MENU_LIBRARY", "Library", new Command[]{Command.Manage_Libraries, Command.New_Library, Command.Open_Library,
                    Command.Migrate_Library, Command.Library_Settings, null, Command.Refresh_Files, Command.Orphaned_Files}},
            {"MENU_AUDIBLE", "Audible", new Command[]{Command.Connect, Command.Browser, Command.Manage_Accounts, null,
                    Command.Sync_Quick, Command.Sync_Full}},
            {"MENU_ACTIONS", "Actions", new Command[]{Command.Download_All, Command.Convert_All, null,
                    Command.Split_Books, Command.Join_Files, Command.Export_Yoto, null, Command.Transcribe, Command.Try_Transcribe, null,
                    Command.Cancel_All_Jobs}},
            {"MENU_HELP", "Help", new Command[]{Command.AI_Help, Command.Check_For_Updates, Command.Send_Bug_Report,
                    Command.Diagnostics, null, Command.License, Command.Purchase, null, Command.About}},
    };

    static final Command[] TOOLBAR = {Command.Sync_Quick, Command.Download_All, Command.Convert_All, Command.Get_Info, Command.Preferences};

    final List<ToolItem> toolItems = new ArrayList<>();

    public MainWindow(Display display) {
        assert instance == null || instance.shell.isDisposed();
        shell = new Shell(display, SWT.SHELL_TRIM);
        instance = this;
        shell.setText(AppLoader.getAppName());
        Image[] icons = PaintShop.getAppIconList();
        if (icons != null && icons.length > 0) shell.setImages(icons);
        Theme.instance.configureShell(shell, true);
        GUI.shell = shell;

        activateWatcher = new ActivateWatcher(shell);

        GridLayout gl = new GridLayout(1, false);
        gl.marginWidth = gl.marginHeight = 0;
        gl.verticalSpacing = 2;
        shell.setLayout(gl);

        createMenuBar();
        hookSystemMenu();
        createToolBarRow();
        new Message(shell);

        sash = new SashForm(shell, SWT.VERTICAL | SWT.SMOOTH);
        sash.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Podcast list beside the books; shown only in the podcast view.
        podcastSash = new SashForm(sash, SWT.HORIZONTAL | SWT.SMOOTH);
        GridComposite podcasts = new GridComposite(podcastSash, SWT.NONE, 1, false, GridData.FILL_BOTH);
        GridComposite.noMargins(podcasts);
        new PodcastTable(podcasts);
        GridComposite books = new GridComposite(podcastSash, SWT.NONE, 1, false, GridData.FILL_BOTH);
        GridComposite.noMargins(books);
        new BookTable(books);
        podcastSash.setWeights(new int[]{30, 70});
        WindowPrefs.podcast_sash.register(podcastSash, new int[]{30, 70});
        showPodcasts(false);
        BookFilterListener filterListener = f -> SWTAsync.run(() -> {
            if (!podcastSash.isDisposed()) showPodcasts(f != null && f.viewMode == ViewMode.Podcasts);
        });
        BookFilterManager.instance.addListener(filterListener);
        shell.addDisposeListener(e -> BookFilterManager.instance.removeListener(filterListener));

        GridComposite bottom = new GridComposite(sash, SWT.NONE, 3, false, GridData.FILL_BOTH);
        libraryStatusPanel = new LibraryStatusPanel(bottom);
        GridComposite summary = new GridComposite(bottom, SWT.NONE, 1, false, GridData.FILL_BOTH);
        new SummaryPanel(summary);
        if (AudibleGUI.instance != null && AudibleGUI.instance.accessibilityEnabled()) {
            statusView = new StatusView(bottom);
        } else {
            jobStatusPanel = new JobStatusPanel(bottom);
        }

        sash.setWeights(new int[]{65, 35});
        WindowPrefs.main_sash.register(sash, new int[]{65, 35});
        WindowPrefs.window_pos.register(shell, defaultBounds(display));

        shell.addListener(SWT.Close, e -> {
            // Closing the window quits the program; Application disposes the window at the end.
            e.doit = false;
            if (Application.instance != null) Application.instance.quit();
            else shell.dispose();
        });
        shell.addDisposeListener(e -> {
            if (instance == this) instance = null;
        });

        Theme.instance.applyTheme(shell);
        Screenshot.instance.mainWindowCreated(shell);
        shell.open();
    }

    /**
     * The podcast list takes its part of the window only in the podcast view.
     */
    void showPodcasts(boolean show) {
        podcastSash.setMaximizedControl(show ? null : podcastSash.getChildren()[1]);
    }

    private static Rectangle defaultBounds(Display d) {
        Rectangle b = d.getPrimaryMonitor().getClientArea();
        int w = Math.min(1200, b.width - 40);
        int h = Math.min(800, b.height - 40);
        return new Rectangle(b.x + (b.width - w) / 2, b.y + (b.height - h) / 2, w, h);
    }

    private void createMenuBar() {
        Menu bar = new Menu(shell, SWT.BAR);
        shell.setMenuBar(bar);
        Translate t = Translate.instance;
        for (Object[] m : MENUS) {
            MenuItem top = new MenuItem(bar, SWT.CASCADE);
            top.setText(t.getTranslation((String) m[0], (String) m[1]));
            Menu menu = new Menu(shell, SWT.DROP_DOWN);
            top.setMenu(menu);
            List<MenuItem> items = new ArrayList<>();
            for (Command c : (Command[]) m[2]) {
                if (c == null) {
                    new MenuItem(menu, SWT.SEPARATOR);
                    continue;
                }
                MenuItem mi = new MenuItem(menu, SWT.PUSH);
                int key = accelerator(c);
                mi.setText(c.displayName() + (key != 0 ? "\t" + acceleratorText(key) : ""));
                if (key != 0) mi.setAccelerator(key);
                mi.setData(c);
                mi.addListener(SWT.Selection, e -> CommandCenter.instance.execute(c));
                items.add(mi);
            }
            // Entries that can't run now (no library, nothing selected) are greyed when shown.
            menu.addListener(SWT.Show, e -> {
                for (MenuItem mi : items) mi.setEnabled(CommandCenter.instance.isEnabled((Command) mi.getData()));
            });
        }
    }

    /**
     * Keyboard shortcuts (Ctrl, or Cmd on macOS).
     */
    static int accelerator(Command c) {
        switch (c) {
            case Import_Books:
                return SWT.MOD1 + 'O';
            case Get_Info:
                return SWT.MOD1 + 'I';
            case Preferences:
                return SWT.MOD1 + ',';
            case Sync_Quick:
                return SWT.MOD1 + 'R';
            case Quit:
                return SWT.MOD1 + 'Q';
            default:
                return 0;
        }
    }

    private static String acceleratorText(int key) {
        return (GUI.isMac() ? "Cmd+" : "Ctrl+") + Character.toUpperCase((char) (key & SWT.KEY_MASK));
    }

    /**
     * On macOS the application menu's About, Preferences and Quit run the same commands.
     */
    private void hookSystemMenu() {
        Menu sys = shell.getDisplay().getSystemMenu();
        if (sys == null) return;
        for (MenuItem mi : sys.getItems()) {
            Command c = switch (mi.getID()) {
                case SWT.ID_ABOUT -> Command.About;
                case SWT.ID_PREFERENCES -> Command.Preferences;
                case SWT.ID_QUIT -> Command.Quit;
                default -> null;
            };
            if (c != null) mi.addListener(SWT.Selection, e -> CommandCenter.instance.execute(c));
        }
    }

    private void createToolBarRow() {
        GridComposite row = new GridComposite(shell, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);
        ToolBar tb = new ToolBar(row, SWT.FLAT | SWT.RIGHT);
        tb.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        for (Command c : TOOLBAR) {
            ToolItem ti = new ToolItem(tb, SWT.PUSH);
            ti.setText(c.displayName());
            ti.setToolTipText(c.displayName());
            ti.setData(c);
            ti.addListener(SWT.Selection, e -> CommandCenter.instance.execute(c));
            toolItems.add(ti);
        }
        if (Player.isEnabled() && (AudibleGUI.instance == null || AudibleGUI.instance.prefs.isPlayerEnabled())) {
            playerView = new MiniPlayerView(row, Player.getInstance(), SWT.NONE);
        }
    }

    /**
     * Greys toolbar entries that can't run now. Called by the application's periodic update.
     */
    public void updateToolBar() {
        for (ToolItem ti : toolItems) {
            if (!ti.isDisposed()) ti.setEnabled(CommandCenter.instance.isEnabled((Command) ti.getData()));
        }
    }

    public Shell getShell() {
        return shell;
    }

    /**
     * A short report on the window's layout for diagnostics: window and content sizes, the
     * sash weights and the status panel's own check. Problems found are listed first.
     */
    public String checkLayout() {
        if (shell.isDisposed()) return "disposed";
        StringBuilder problems = new StringBuilder();
        Rectangle b = shell.getBounds();
        Rectangle ca = shell.getClientArea();
        Rectangle screen = shell.getDisplay().getBounds();
        if (ca.width <= 0 || ca.height <= 0) problems.append("empty client area; ");
        if (!screen.intersects(b)) problems.append("window off screen; ");
        if (BookTable.instance == null || BookTable.instance.getTable().isDisposed()) problems.append("no book table; ");

        StringBuilder sb = new StringBuilder();
        if (problems.length() > 0) sb.append("PROBLEMS: ").append(problems);
        sb.append("window=").append(b).append(" client=").append(ca).append(" screen=").append(screen);
        int[] w = sash.getWeights();
        sb.append(" sash=");
        for (int i = 0; i < w.length; i++) sb.append(i > 0 ? "," : "").append(w[i]);
        if (libraryStatusPanel != null && !libraryStatusPanel.isDisposed()) {
            try {
                sb.append(" ").append(libraryStatusPanel.checkLayout());
            } catch (Throwable th) {
                sb.append(" library_panel error ").append(th);
            }
        }
        return sb.toString();
    }

    /**
     * Follows the window's activation. A click that merely brings the window to the front must
     * not act on a status row, so isActive() is true only once the window has been active for
     * {@link #SETTLE_MS}.
     */
    public static class ActivateWatcher {
        public static final long SETTLE_MS = 300;
        private volatile boolean active;
        private volatile long activatedAt;

        ActivateWatcher(Shell s) {
            active = s.getDisplay().getActiveShell() == s;
            activatedAt = 0;
            s.addListener(SWT.Activate, e -> {
                active = true;
                activatedAt = System.currentTimeMillis();
            });
            s.addListener(SWT.Deactivate, e -> active = false);
        }

        public boolean isActive() {
            return active && System.currentTimeMillis() - activatedAt >= SETTLE_MS;
        }
    }
}
