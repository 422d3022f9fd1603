/*
 * Saves and restores window layout (shell bounds, sash weights and table layouts) in one shared
 * JSON object stored as windows.json in the META directory. Each enum constant names one window or
 * view. register binds a control, loads the file on first use and applies any stored entry for
 * that name. save runs updateData on the display thread through SWTAsync.block, asks every
 * constant for its current state, records monitor bounds, then writes the file. The table
 * constants take their state from the BookTable and PodcastTable singletons rather than a
 * registered control.
 */
package org.jallavex.desktop.swt.prefs;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.views.BookTable;
import org.jallavex.desktop.swt.manager.views.LogWindow;
import org.jallavex.desktop.swt.manager.views.PodcastTable;

public enum WindowPrefs {
    book_table, episode_table, podcast_table, podcast_sash, window_pos, main_sash, console_win, desktop_browser, job_progress, status_window, transcript_win;
    private final static Log log = LogFactory.getLog(WindowPrefs.class);
    static String fileName = "windows.json";
    int[] def_ints;
    Rectangle def_rect;
    Control control;
    static Rectangle screenRect = null;
    /**
     * Shared by all constants and null until the first load. Load replaces it with an empty object
     * even when the file is missing or unreadable.
     */
    private static JSONObject json = null;
    /**
     * Trimmed from every monitor edge before the visibility test. For example, a 1920x1080 monitor
     * at 0,0 becomes the area 50,50,1820,980, and a window must overlap that area.
     */
    private static final int MARGIN = 50; // Set 0 for no margin, or 50 for default

    static Rectangle determineScreenRect() {
        Display display = Display.getCurrent();
        screenRect = display.getBounds();
        return screenRect;
    }

    /**
     * Resets json before reading, so a parse failure leaves an empty object rather than null.
     * Errors are logged with the raw text and then swallowed.
     */
    static void load() {
        var f = Directories.META.getFile(fileName);
        json = new JSONObject();

        if (f.exists()) {
            String str = "";
            try {
                str = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
                json = new JSONObject(str);
                postLoad(json);
            } catch (Throwable e) {
                log.error("Error opening WindowPrefs:" + f.getAbsolutePath() + ":" + str, e);
            }
        }
    }

    private static void postLoad(JSONObject json) {
        if (SWTAsync.inDisplayThread()) {
        }
    }

    public static void save() {
        SWTAsync.block(() -> updateData());

        var f = Directories.META.getFile(fileName);
        try {
            // One-space indentation via toString(1); nothing is written while json is empty.
            if (json != null && json.length() > 0)
                FileUtils.writeStringToFile(f, json.toString(1), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            log.error("error saving windowprefs", e);
            // Failures are only logged; the assert stops execution only when assertions are
            // enabled.
            assert (false);
        }
    }

    /**
     * Must call in SWT thread.
     *
     * @return json for this window
     */
    private JSONObject update() {
        JSONObject value = getData();
        // A null result, such as no live control or an off-screen shell, leaves the previously
        // stored entry untouched, so the last good position survives.
        if (value != null) {
            synchronized (json) {
                json.put(name(), value);
            }
        }
        return value;
    }

    /**
     * Must call in SWT thread.
     */
    private static void updateData() {
        SWTAsync.assertGUI();
        // Every constant is polled, including unregistered ones, which return null and so keep
        // their old entries.
        for (var w : WindowPrefs.values()) {
            w.update();
        }
        // update with monitor info on every update..
        var monsj = new JSONArray();

        // Monitor bounds are rewritten under the key monitors on every update, alongside the
        // per-window entries.
        for (var m : Display.getCurrent().getMonitors()) {
            JSONObject mj = new JSONObject();
            mj.put("x", m.getBounds().x);
            mj.put("y", m.getBounds().y);
            mj.put("width", m.getBounds().width);
            mj.put("height", m.getBounds().height);
            monsj.put(mj);
        }
        json.put("monitors", monsj);
    }

    static JSONObject toJSON(SashForm f) {
        JSONObject j = new JSONObject();
        j.put("weights", new JSONArray(f.getWeights()));
        return j;
    }

    static boolean fromJSON(JSONObject j, SashForm f) {
        var arr = j.optJSONArray("weights");

        // Weights are restored only when the stored count matches the sash's current count. For
        // example, a stored [30,70] on a three-pane sash is ignored and false is returned.
        if (arr != null && arr.length() == f.getWeights().length) {
            f.setWeights(toIntArray(arr));
            return true;
        }

        return false;
    }

    /**
     * Applies JSON data to the given shell, restoring its position (and size, if resizable).
     * Bounds are only applied if they are at least partially within a visible screen area.
     *
     * @param j JSONObject containing the shell attributes.
     * @param s The shell to update.
     * @return True if the JSON contained a stored position.
     */

    static boolean fromJSON(JSONObject j, Shell s) {
        // The x key marks a stored position. A shell without SWT.RESIZE keeps its current size,
        // and only x and y are taken from the JSON.
        if (j.has("x")) {
            if ((s.getStyle() & SWT.RESIZE) == SWT.RESIZE) {
                s.setMaximized(j.optBoolean("maximized", false));
                Rectangle bounds = new Rectangle(j.getInt("x"), j.getInt("y"), j.getInt("width"), j.getInt("height"));
                if (validBounds(bounds)) s.setBounds(bounds);
            } else {
                Rectangle bounds = s.getBounds();
                bounds.x = j.getInt("x");
                bounds.y = j.getInt("y");
                if (validBounds(bounds)) s.setBounds(bounds);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true on the first monitor of the default display whose margin-shrunk area intersects
     * the rectangle; otherwise it logs a warning.
     */
    private static boolean validBounds(Rectangle bounds) {
        Monitor[] monitors = Display.getDefault().getMonitors();
        for (Monitor monitor : monitors) {
            Rectangle screen = monitor.getBounds();
            // Adjust the screen area to include a MARGIN.
            Rectangle adjustedScreen = new Rectangle(screen.x + MARGIN, screen.y + MARGIN, screen.width - (MARGIN * 2), screen.height - (MARGIN * 2));
            if (isRectangleVisibleOnScreen(bounds, adjustedScreen)) {
                return true;
            }
        }
        log.warn("Window position " + bounds + " is not within any screen area.");
        return false;
    }

    private static boolean isRectangleVisibleOnScreen(Rectangle window, Rectangle screen) {
        return screen.intersects(window);
    }

    static JSONObject toJSON(Shell s) {
        JSONObject j = new JSONObject();
        var r = s.getBounds();
        // A shell outside every monitor's inner area yields null, so update keeps the earlier
        // entry instead of storing the off-screen position.
        if (validBounds(r)) {
            j.put("maximized", s.getMaximized());

            j.put("x", r.x);
            j.put("y", r.y);
            j.put("width", r.width);
            j.put("height", r.height);
            j.put("open", true); // set open on start window.

            return j;
        }
        return null;
    }

    /**
     * Set by quit so that setOpenOnStart stops changing the open flags once quitting has begun.
     */
    private static boolean quitting = false;

    public static void quit() {
        quitting = true;
    }

    private JSONObject getData() {
        if (this == console_win) {
            System.currentTimeMillis();
        }

        // book_table and episode_table both read from the BookTable singleton, distinguished by
        // the boolean flag. Each table is skipped once its widget is disposed.
        if (this == book_table && BookTable.instance != null && !BookTable.instance.getTable().isDisposed()) {
            return BookTable.instance.getLayoutJSON(false);
        }
        if (this == episode_table && BookTable.instance != null && !BookTable.instance.getTable().isDisposed()) {
            return BookTable.instance.getLayoutJSON(true);
        }
        if (this == podcast_table && PodcastTable.instance != null && !PodcastTable.instance.getTable().isDisposed()) {
            return PodcastTable.instance.toJSON();
        }

        Control c = control;

        // Constants without table handling use the registered control; a control that is neither a
        // sash nor a shell gives null.
        if (control != null && !control.isDisposed()) {
            if (c instanceof SashForm) {
                SashForm f = (SashForm) c;
                return toJSON(f);
            } else if (c instanceof Shell) {
                Shell s = (Shell) c;
                return toJSON(s);
            }
            assert (false);
            return null;
        } else
            return null;
    }

    static int[] toIntArray(JSONArray arr) {
        int[] i = new int[arr.length()];

        for (int x = 0; x < i.length; x++)
            i[x] = arr.getInt(x);

        return i;
    }

    private boolean setData() {
        Control c = control;
        assert (control != null && !control.isDisposed());

        if (control != null && !control.isDisposed()) {
            // A missing entry for this name returns false, which lets register callers fall back
            // to their defaults.
            JSONObject j = json.optJSONObject(name());
            if (j == null) return false;

            assert (!(c instanceof Table));
            if (c instanceof SashForm) {
                return fromJSON(j, (SashForm) c);
            } else if (c instanceof Shell) {
                return fromJSON(j, (Shell) c);
            }
            return false;
        } else
            return false;
    }

    public static String inspect() {
        // The snapshot is refreshed only on the display thread; from other threads the last stored
        // data is shown.
        if (SWTAsync.inDisplayThread()) updateData();
        String out = json.toString(1);
        if (desktop_browser.control != null && !desktop_browser.control.isDisposed()) {
            out += "desktop:\n" + GridComposite.inspectControl(desktop_browser.control);
        }

        if (LogWindow.isOpen()) {
            var s = LogWindow.getOpenShell();
            out += "\nLog Window: " + inspect(s);
        } else {
            out += "\nLog Window Closed";
        }
        return out;
    }

    public static String inspect(Shell s) {
        String out = "";
        if (s.isDisposed()) {
            return "disposed";
        }
        out += "Shell " + s.getText() + " bounds " + s.getBounds() + " maximized " + s.getMaximized() + " visible " + s.isVisible();
        return out;
    }

    public void register(Shell shell, Rectangle def) {
        int d[] = null;
        def_rect = def;
        // d is always null here, so this resolves to the Control/int[] overload. The default
        // rectangle is applied only when no stored position was restored.
        if (!register(shell, d) && def != null) {
            shell.setBounds(def);
        }
    }

    public void register(Shell shell) {
        register(shell, (int[]) null);
        // Unlike the rectangle overload, this one keeps the entry current by calling update on
        // every focus loss and move.
        shell.addListener(SWT.FocusOut, e -> update());
        shell.addListener(SWT.Move, e -> update());
    }

    /**
     * @return true if json settings are ready.
     */
    public boolean register(Control c, int[] def) {
        // Loads lazily on first registration. The assert expects each constant to be bound to at
        // most one live control at a time.
        if (json == null) load();
        assert (control == null || control.isDisposed());
        control = c;
        def_ints = def;

        return setData();
    }

    public JSONObject getJSON() {
        return getJSON(name());
    }

    public void setJSON(JSONObject o) {
        setJSON(name(), o);
    }

    /**
     * These static accessors let other code keep arbitrary named entries in the same file, and
     * they load it lazily.
     */
    public static JSONObject getJSON(String name) {
        if (json == null) load();
        return json.optJSONObject(name);
    }

    public static void setJSON(String name, JSONObject j) {
        if (json == null) load();
        json.put(name, j);
    }

    public void setOpenOnStart(boolean b) {
        // Unlike getJSON, this does not call load, so json must already be loaded. A missing entry
        // is created before the flag is set.
        if (!quitting) {
            JSONObject j = json.optJSONObject(name());
            if (j == null) {
                j = new JSONObject();
                json.put(name(), j);
            }
            j.put("open", b);
        }
    }

    public boolean getOpenOnStart() {
        JSONObject j = json.optJSONObject(name());

        // Defaults to false when the window has no entry or no open key; like setOpenOnStart, it
        // needs json already loaded.
        if (j == null) return false;

        return j.optBoolean("open", false);
    }
}
