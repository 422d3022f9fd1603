/*
 * Keeps the application's color theme. A singleton holds palettes parsed from a themes JSON
 * object, the active theme name (empty for the OS theme) and the Palette of colors built from it.
 * At startup, preInit sets the SWT system-theme property from saved prefs. init then loads the
 * themes, picks the initial palette and sets the OS and menu dark state without painting anything.
 * Views call configureShell before filling a shell and applyTheme after. applyTheme tags each
 * control with background/foreground Style data, then paints it from the current palette. setTheme
 * swaps the palette, repaints open shells and notifies listeners. On Windows, reflective calls
 * into SWT internals make title bars, menus and native controls follow the palette.
 */
package org.jallavex.desktop.swt.layout;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.json.JSONObject;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.util.EventNotifier;
import org.jallavex.util.Platform;

/**
 * Listeners registered through EventNotifier receive themeChanged after each successful setTheme.
 * Controls that implement IThemeListener are also called from every setColors pass over them.
 */
public class Theme extends EventNotifier<IThemeListener> {
    /**
     * Created once by init; the assert there guards against a second call.
     */
    public static Theme instance;
    private final static Log log = LogFactory.getLog(Theme.class);

    static final String systemThemeName = "system";
    public static final String useSystemTheme = "org.eclipse.swt.display.useSystemTheme";
    static String debug = "";
    /**
     * Cache so repeated requests for one color return the same object. Keys are "r,g,b" text from
     * newColor or an RGB-plus-factor string from getContrastingColor.
     */
    HashMap<String, Color> colorMap = new HashMap<>();
    /**
     * Starts from the OS dark state and is recomputed by _updateDark on every applyTheme and
     * setTheme.
     */
    boolean isDark = Display.isSystemDarkTheme();
    /**
     * Once any shell has been painted, setColors(Shell) keeps painting even on the system theme,
     * so switching back to system resets colors set by an earlier palette. Before that,
     * system-theme shells are left untouched.
     */
    boolean needClear = false;
    String theme = ""; // never return null, use "" if none.
    /**
     * Maps a theme name to an object whose keys are Style names and whose values are "#RRGGBB"
     * strings.
     */
    JSONObject themes = new JSONObject();

    /**
     * Missing prefs, an empty or "system" theme, or an exception while loading all leave the
     * property "true"; any other saved name sets it to "false".
     */
    public static void preInit() {
        // Use the OS theme unless the saved preferences name a color theme.
        boolean set = true;
        try {
            Prefs p = Directories.loadPrefs();
            if (p != null) {
                boolean isSystem = p.theme.isEmpty() || p.theme.equals(systemThemeName);
                set = isSystem;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.setProperty(useSystemTheme, set ? "true" : "false");
    }

    // Set on macOS before 14; combos are then left unthemed.
    private static boolean combosBroken = false;

    // Win32 MENUITEMINFO values
    private static final int MIIM_BITMAP = 128;
    private static final int MIIM_FTYPE = 256;
    private static final int MFT_OWNERDRAW = 256;
    private static final long HBMMENU_CALLBACK = -1L;

    /**
     * Calls OS.setTheme(boolean dark) reflectively so this compiles/runs on platforms where that method doesn't exist.
     */
    void setOSSetTheme(boolean b) {
        // On a platform other than the three, or when the class or its setTheme method is absent,
        // the error is logged and nothing changes.
        try {
            Class<?> osClass = null;
            if (Platform.isWindows()) {
                osClass = Class.forName("org.eclipse.swt.internal.win32.OS");
            } else if (Platform.isLinux()) {
                osClass = Class.forName("org.eclipse.swt.internal.gtk.OS");
            } else if (Platform.isMac()) {
                osClass = Class.forName("org.eclipse.swt.internal.cocoa.OS");
            }
            java.lang.reflect.Method m = osClass.getMethod("setTheme", boolean.class);
            m.invoke(null, b);
        } catch (Throwable e) {
            log.error("setOSSetTheme err", e);
        }
    }


    /**
     * Order matters: themes must be loaded before _setTheme looks the name up, or every name would
     * fall back to the system palette. setOSSetTheme still sees the OS dark value from the field
     * initializer. Menu settings run last so they read the chosen palette.
     */
    public static void init(Display display) {
        assert instance == null;
        instance = new Theme();

        // load theme before startup
        String initialTheme = "";
        // With no saved prefs, initialTheme stays "" and the system palette is used.
        Prefs p = Directories.loadPrefs();
        if (p != null) {
            if (systemThemeName.equals(p.theme))
                initialTheme = ""; // system theme, no need to load
            else
                initialTheme = p.theme;
        }

        // macOS < 14: must decide up front, before any combo is ever created.
        if (Platform.isMac() && Platform.majorVersion() < 14) {
            combosBroken = true;
        }

        // A missing, empty or unparseable file in the META directory falls back to the bundled
        // resource.
        instance.loadThemes(Directories.META.getFile("themes.json"));
        instance.setOSSetTheme(instance.isDark()); // Update OS dark mode
        // No shells exist yet, so only the name, the palette and the system-theme property change
        // here.
        instance._setTheme(initialTheme);          // Load theme, but don't update views.
        instance.applyMenuSettings(display);
    }

    /**
     * Windows only: when the palette's background is dark (and not the system theme),
     * switch menus to native dark mode with the palette background; otherwise clear
     * those settings.
     */
    public void applyMenuSettings(Display d) {
        if (!Platform.isWindows()) return;
        Color bg = getColor(Style.background);
        getColor(Style.foreground);
        // Example: a palette background of #202020 has luminance 32, below 128, so menus go dark
        // with that color on the bar and its border. #F0F0F0 has luminance 240, so the settings
        // are cleared.
        final boolean applyDark = useNativeDark();

        if (applyDark) {

            d.setData("org.eclipse.swt.internal.win32.useDarkModeExplorerTheme", Boolean.TRUE);
            d.setData("org.eclipse.swt.internal.win32.menuBarBackgroundColor", bg);
            d.setData("org.eclipse.swt.internal.win32.menuBarBorderColor", bg);
        } else {
            // Setting the keys to null removes them, so SWT falls back to its own menu colors.
            d.setData("org.eclipse.swt.internal.win32.useDarkModeExplorerTheme", null);
            d.setData("org.eclipse.swt.internal.win32.menuBarBackgroundColor", null);
            d.setData("org.eclipse.swt.internal.win32.menuBarForegroundColor", null);
            d.setData("org.eclipse.swt.internal.win32.menuBarBorderColor", null);
        }
    }

    /**
     * True only for a named palette whose background weighs under 128 on the 0–255 luminance
     * scale; the system theme never counts here, even when the OS itself is dark.
     */
    private boolean useNativeDark() {
        Color bg = getColor(Style.background);
        return (!isSystem() && bg != null) && luminance(bg.getRGB()) < 128;
    }

    /**
     * Make window chrome follow our palette on Windows:
     * - title bar (dark mode flag and caption color via DWM)
     * - native dark mode of the shell and its controls
     * - repaint of the menu bar
     */
    public void applyWindowChrome(Shell shell) {
        if (!Platform.isWindows() || shell == null || shell.isDisposed()) return;
        applyTitleBarColor(shell);

        // Reapply all dark mode application
        applyNativeDarkMode(shell);
        // The title bar comes first, then the window tree, then the menu bar, which is repainted
        // last so it shows the state set above.
        refreshMenuBar(shell);
    }

    /**
     * Refresh the OS menu bar entries: re-runs SWT's menu theming and resets the type and
     * bitmap of each top-level item, then redraws the bar.
     */
    private void refreshMenuBar(Shell shell) {
        // A shell without a menu bar is left as is.
        Menu bar = shell.getMenuBar();
        if (bar == null) return;
        try {
            // access private members
            swtCall(bar, "initThemeColors");
            // These private Menu methods re-run SWT's own theming of the bar before its items are
            // rewritten.
            swtCall(bar, "updateBackground");

            // When the bar needs menu callbacks, every top-level item is switched to owner draw
            // below.
            boolean callback = (Boolean) swtCall(bar, "needsMenuCallback");
            Class<?> OS = Class.forName("org.eclipse.swt.internal.win32.OS");
            Class<?> infoClass = Class.forName("org.eclipse.swt.internal.win32.MENUITEMINFO");
            Method setItemInfo = OS.getMethod("SetMenuItemInfo", long.class, int.class, boolean.class, infoClass);

            long hMenu;
            // MENUITEMINFO's size field must be filled in before each SetMenuItemInfo call.
            int sizeof = infoClass.getField("sizeof").getInt(null);

            // items are owner drawn when the menu needs callbacks, otherwise they get their widget style back.
            hMenu = bar.getClass().getField("handle").getLong(bar);

            MenuItem[] items = bar.getItems();
            for (int i = 0; i < items.length; i++) {
                // Without callbacks, only items that have no image get their bitmap cleared; items
                // with an image keep their bitmap.
                boolean setBitmap = callback || items[i].getImage() == null;
                // The item type is MFT_OWNERDRAW under callbacks, otherwise the item's own widget
                // style from SWT.
                int fType = callback ? MFT_OWNERDRAW : (Integer) swtCall(items[i], "widgetStyle");
                Object info = infoClass.getConstructor().newInstance();
                infoClass.getField("cbSize").setInt(info, sizeof);
                // The mask names the fields SetMenuItemInfo should apply: always the type, and the
                // bitmap only when setBitmap is true.
                infoClass.getField("fMask").setInt(info, MIIM_FTYPE | (setBitmap ? MIIM_BITMAP : 0));
                infoClass.getField("fType").setInt(info, fType);
                if (setBitmap)
                    infoClass.getField("hbmpItem").setLong(info, callback ? HBMMENU_CALLBACK : 0L);
                // The true argument means i is a position in the bar, matching the order of
                // getItems.
                setItemInfo.invoke(null, hMenu, i, true, info);
            }

            // trigger redraw
            long hwnd = shell.getClass().getField("handle").getLong(shell);
            OS.getMethod("DrawMenuBar", long.class).invoke(null, hwnd);
        } catch (Throwable e) {
            // Any reflective or native failure is logged at debug level only, and the bar keeps
            // its current look.
            log.debug("menu bar refresh not available: " + e.getMessage());
        }
    }

    /**
     * Invokes a no-argument method declared on the target's class, even if it is private.
     */
    private static Object swtCall(Object target, String name) throws Exception {
        // getDeclaredMethod searches only the target's exact runtime class, so a method declared
        // on a superclass throws here. Callers catch that as a Throwable.
        Method m = target.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /**
     * Apply native dark mode to the shell or reset it
     */
    private void applyNativeDarkMode(Shell shell) {
        // per-window dark mode so native controls follow the theme
        try {
            Class<?> OS = Class.forName("org.eclipse.swt.internal.win32.OS");
            final boolean darkAvail = (Boolean) OS.getMethod("IsDarkModeAvailable").invoke(null);
            // Without OS dark mode support, no window is touched.
            if (!darkAvail) return;
            Method allow = OS.getMethod("AllowDarkModeForWindow", long.class, boolean.class);
            Method setWindowTheme = OS.getMethod("SetWindowTheme", long.class, char[].class, char[].class);
            // The same useNativeDark rule used for the menus decides here, so menus and controls
            // agree.
            setNativeDarkMode(shell, useNativeDark(), allow, setWindowTheme);
        } catch (Throwable e) {
            // not windows or API unsupported
            log.debug("AllowDarkModeForWindow not available: " + e.getMessage());
        }
    }

    // window theme name passed to SetWindowTheme
    private final static char[] explorerTheme = "Explorer\0".toCharArray();
    /**
     * Never null after construction; _setTheme replaces it only with the system palette or a
     * palette from a JSON entry that exists.
     */
    Palette currentColors;
    /**
     * Reset by each public applyTheme and counted up by the recursive pass; a nonzero value
     * triggers a relayout.
     */
    private int padRepairs;

    /**
     * Allows or disallows dark mode for the control and all its children, using the
     * Explorer theme when dark and always for tables and trees.
     *
     * @param allow is dark?
     */
    private void setNativeDarkMode(Control c, boolean allow, Method allowDark, Method setWindowTheme)
            throws Exception {
        // A disposed control is skipped together with its whole subtree.
        if (c.isDisposed()) return;
        final long hwnd = c.getClass().getField("handle").getLong(c);
        allowDark.invoke(null, hwnd, allow);

        // Tables and trees always get the Explorer theme; other controls get it only when dark,
        // and a null name reverts them to their default theme.
        final boolean explorer = allow || (c instanceof Table || c instanceof Tree);
        setWindowTheme.invoke(null, hwnd, explorer ? explorerTheme : null, null);

        if (c instanceof Composite co)
            for (Control ch : co.getChildren()) setNativeDarkMode(ch, allow, allowDark, setWindowTheme);
    }

    /**
     * Starting on the system palette lets getColor work before init has loaded any themes.
     */
    private Theme() {
        themes = new JSONObject();
        currentColors = createSystemPalette();
    }

    /**
     * Any failure leaves themes empty. getThemes then lists only system, light and dark, and every
     * name falls back to the system palette.
     */
    public void loadThemes() {
        try (InputStream str = getClass().getResourceAsStream("/org/jallavex/themes.json")) {
            themes = new JSONObject(IOUtils.toString(str, StandardCharsets.UTF_8));
            if (Version.isDev) {
                // debug palette, dev builds only
                String debug = "{\n" +
                        "    \"background\": \"#FAFA00\",\n" +
                        "    \"background2\": \"#00F0F0\",\n" +
                        "    \"foreground\": \"#005000\",\n" +
                        "    \"interactive\": \"#0000A0\",\n" +
                        "    \"error\": \"#FF0000\",\n" +
                        "    \"success\": \"#00FF00\"\n" +
                        "  }";

                // Added under "debug" so getThemes lists it; getPalettes leaves it out.
                themes.put("debug", new JSONObject(debug));


            }
        } catch (Throwable th) {
            themes = new JSONObject();
            log.error("Theme error", th);
        }
    }

    /**
     * The external file wins over the bundled resource. A null or missing file, or one that fails
     * to parse or holds no themes, is logged if needed and replaced by the resource.
     */
    public void loadThemes(File f) {
        if (f != null && f.exists()) {
            try {
                themes = new JSONObject(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
                if (themes.keySet().isEmpty())
                    throw new Exception("Expected themes");
                return;
            } catch (Throwable th) {
                log.error(th);
            }
        }
        loadThemes();
    }

    /**
     * Order is "system", "light", "dark", then every other key alphabetically. Example: keys
     * {dark, light, ocean, amber} give [system, light, dark, amber, ocean]. Light and dark are
     * listed even when the JSON lacks them.
     */
    public List<String> getThemes() {
        ArrayList<String> l = new ArrayList<>();

        for (String k : themes.keySet()) {
            if (k.equals("dark") || k.equals("light"))
                continue;

            l.add(k);
        }
        Collections.sort(l); // alphabetize

        l.add(0, "dark");
        l.add(0, "light");
        l.add(0, systemThemeName);

        return l;
    }

    /**
     * "system" has no JSON entry, so createPalette returns null and it is skipped, as are light or
     * dark when absent.
     */
    public List<Palette> getPalettes() {
        ArrayList<Palette> paletteList = new ArrayList<>();
        for (String s : getThemes()) {
            if (s.equals("debug")) continue;
            Palette p = createPalette(s);
            if (p == null) continue;
            paletteList.add(p);
        }
        return paletteList;
    }

    public String getTheme() {
        return theme;
    }

    public List<String> getThemeNames() {
        return getThemes();
    }

    /**
     * An index into getThemes: "" maps to 0, the "system" entry, and "dark" maps to 2.
     */
    public int getThemeIndex() {
        if (theme.equals(""))
            return 0;
        List<String> list = getThemes();
        for (int x = 0; x < list.size(); x++)
            if (theme.equals(list.get(x))) return x;
        assert false; // should always be in them.
        return 0;
    }

    /**
     * Returns inline CSS declarations. On the system theme, colors are added only for a dark OS
     * other than macOS. A palette adds its background (or background2) and foreground, e.g.
     * "background-color: #202020; color: #e0e0e0; ".
     */
    public String getHTMLCSS(boolean useBG2) {
        String style = "font-size: 12px;" + "font-family: Roboto, Arial, sans-serif;";
        if (isSystem()) {
            if (isDark() && !Platform.isMac())
                style += "background-color: black; color: white; "; // dark system theme, except on mac
        } else {
            style += String.format("background-color: %s; color: %s; ", rgbString(getColor(useBG2 ? Style.background2 : Style.background)), rgbString(getColor(Style.foreground)));
        }

        return style;
    }

    /**
     * Two lowercase hex digits per channel: RGB(255,128,0) gives "#ff8000".
     */
    public static String rgbString(Color c) {
        RGB rgb = c.getRGB();
        String s = "#" + toHex(rgb.red) + toHex(rgb.green) + toHex(rgb.blue);
        return s;
    }

    public static String rgbString(RGB rgb) {
        String s = "#" + toHex(rgb.red) + toHex(rgb.green) + toHex(rgb.blue);
        return s;
    }

    /**
     * No "#", with alpha appended: (255,128,0) with alpha 64 gives "ff800040".
     */
    public static String debugRGB(RGB rgb, int alpha) {
        String s = (toHex(rgb.red) + toHex(rgb.green) + toHex(rgb.blue)) + toHex(alpha);
        return s;
    }

    /**
     * Expects 0–255 and pads a single digit, so 10 gives "0a" and 255 gives "ff".
     */
    public static String toHex(int b) {

        assert b >= 0 && b <= 255;
        String s = Integer.toHexString(b);
        if (s.length() == 1) s = "0" + s;
        if (s.length() != 2) {
            long x = System.currentTimeMillis();
        }

        assert s.length() == 2;
        return s;

    }

    // Fallback color for a style a theme doesn't define.
    String defaultColor(Style style) {
        // Used by createPalette for keys a theme leaves out. none yields null, which leaves that
        // palette slot empty.
        switch (style) {
            case background:
                return "#FFFFFF";
            case background2:
                return "#E0E0E0";
            case foreground:
                return "#000000";
            case interactive:
                return "#0000F0";
            case error:
                return "#FF0000";
            case success:
                return "#2E7D32";
            case success_background:
                return "#E8F5E9";
            case none:
                return null;
        }
        // Reached only for a Style constant that has no case above.
        assert false;
        return "#FFFFFF";
    }

    /**
     * Builds one Color per Style, indexed by ordinal, from the theme key named like the constant,
     * or from defaultColor. Example: {"background":"#202020"} gives background #202020 and
     * foreground #000000. An unknown name returns null.
     */
    public Palette createPalette(String name) {
        JSONObject j = themes.optJSONObject(name);
        if (j == null)
            return null;

        Color[] colors = new Color[Style.values().length];
        for (Style c : Style.values()) {

            colors[c.ordinal()] = newColor(j.optString(c.name(), defaultColor(c)));
        }
        return new Palette(name, colors);
    }

    public boolean isSystem() {
        return isSystemTheme(theme);
    }

    // return the Palette given the system colors;
    private Palette createSystemPalette() {
        // Only interactive, error and success are filled. The other slots stay null, so getColor
        // returns null for the backgrounds and foreground, and controls given null keep SWT's
        // defaults.
        Color[] colors = new Color[Style.values().length];

        colors[Style.interactive.ordinal()] = getSystemColor(SWT.COLOR_BLUE);
        colors[Style.error.ordinal()] = getSystemColor(SWT.COLOR_RED);
        colors[Style.success.ordinal()] = getSystemColor(SWT.COLOR_GREEN);

        return new Palette("", colors);
    }

    // do not update visuals or send notification
    private boolean _setTheme(String t) {
        // Returns false only when t matches the stored name, e.g. "" while on system or "dark"
        // while on "dark". A name with no JSON entry, "system" included, ends with theme "" and
        // the system palette, and still returns true.
        boolean system = isSystemTheme(t);
        boolean wasSystem = theme.isEmpty();
        // Example: moving from "dark" to "" compares "" with "" and finds them equal. The
        // wasSystem flag, captured before this reset, still lets the change through.
        if (system)
            theme = ""; // the system theme is stored as ""

        if (!t.equals(theme) || (system && !wasSystem)) {
            log.info("Setting color theme to " + t);
            theme = t;

            // Keeps the SWT system-theme property in step with the stored name.
            System.setProperty(useSystemTheme, system ? "true" : "false");
            JSONObject j = this.themes.optJSONObject(t);
            if (j == null) {
                theme = "";
                currentColors = createSystemPalette();
            } else {
                // set color cache
                currentColors = createPalette(t);
            }
            return true;
        }
        return false;
    }

    // Update dark state, menus and open shells, then notify listeners
    private void _applyTheme() {
        // Dark state is computed first because the menu settings and window chrome applied below
        // read it. With no Display on the calling thread, menu settings are skipped.
        _updateDark();
        Display d = Display.getCurrent();
        if (d != null) applyMenuSettings(d);
        updateKnownShells();
        broadcastChange();
    }

    // set theme, update visuals and notify listeners
    public boolean setTheme(String t) {
        // Returns whether the theme changed; shells are repainted and listeners notified only when
        // it did.
        if (_setTheme(t)) {
            _applyTheme();
            return true;
        }
        return false;
    }

    // apply current theme to all open shells.
    private void updateKnownShells() {
        // Before the main GUI exists there are no shells to repaint.
        if (AudibleGUI.instance == null) return;
        try {
            for (Shell s : Display.getCurrent().getShells()) {
                setColors(s);
                applyWindowChrome(s);
            }
        } catch (Throwable th) {
            log.error(th);
        }
    }

    private void broadcastChange() {
        // broadcast theme change to listeners. 
        for (IThemeListener l : getListeners()) l.themeChanged();
    }

    private Color newGray(int i) {
        return newColor(i, i, i);
    }

    /**
     * Cached by "r,g,b" text, e.g. "32,32,32", on the current thread's Display.
     */
    private Color newColor(int r, int g, int b) {
        String key = r + "," + g + "," + b;
        Color c = colorMap.get(key);
        if (c == null) {
            c = new Color(Display.getCurrent(), r, g, b);
            colorMap.put(key, c);
        }
        return c;
    }

    public boolean isDark() {
        return isDark;
    }

    public Color getColor(Style style) {
        return currentColors.getColor(style);
    }

    /**
     * Fills empty palette slots with plain SWT system colors. On the system theme, background
     * gives COLOR_WHITE and background2 gives COLOR_WIDGET_BACKGROUND; these are not lightened for
     * dark mode.
     */
    public Color getColorNotNull(Style style) {
        Color c = getColor(style);
        if (c == null) {
            int systemColor = SWT.COLOR_WHITE;
            switch (style) {
                case background:
                    systemColor = SWT.COLOR_WHITE;
                    break;
                case background2:
                    systemColor = SWT.COLOR_WIDGET_BACKGROUND;
                    break;
                case foreground:
                    systemColor = SWT.COLOR_BLACK;
                    break;
                case interactive:
                    systemColor = SWT.COLOR_BLUE;
                    break;
                case error:
                    systemColor = SWT.COLOR_RED;
                    break;
                case success:
                    systemColor = SWT.COLOR_DARK_GREEN;
                    break;
                case success_background:
                    systemColor = SWT.COLOR_GREEN;
                    break;
                case none:
                    assert false;
                    systemColor = SWT.COLOR_WHITE;
                    break;
            }
            c = Display.getCurrent().getSystemColor(systemColor);
            assert c != null;

        }
        return c;
    }

    /**
     * Picks the candidate color with the best minimum contrast against both backgrounds.
     *
     * @param c1 bg
     * @param c2 bg2
     */
    public Color getForegroundForBackgrounds(Color c1, Color c2) {
        // The chosen RGB goes through the newColor cache, so repeated calls return the same Color.
        RGB f = getForegroundForBackgrounds(c1.getRGB(), c2.getRGB());
        return newColor(f.red, f.green, f.blue);
    }

    /**
     * Threshold on the average luminance: white and black backgrounds average 127.5, just under
     * 128, so white text is returned.
     */
    public RGB getForegroundForBackgroundsOld(RGB c1, RGB c2) {
        double luminance1 = luminance(c1);
        double luminance2 = luminance(c2);

        double avgLuminance = (luminance1 + luminance2) / 2;

        RGB out;
        if (avgLuminance < 128) {
            out = new RGB(255, 255, 255);
        } else {
            out = new RGB(0, 0, 0);
        }
        log.info("Foreground for " + rgbString(c1) + " and " + rgbString(c2) + " is " + rgbString(out));
        return out;
    }

    /**
     * Candidates are white, black, two grays and every non-null palette color. The one whose worse
     * contrast against the two backgrounds is highest wins; on a tie the earlier candidate stays.
     * Example: for white and #E0E0E0, black scores about 4481 against the darker background and
     * gray (85,85,85) about 2.6, so black is chosen.
     */
    public RGB getForegroundForBackgrounds(RGB bg1, RGB bg2) {
        RGB white = new RGB(255, 255, 255);
        RGB black = new RGB(0, 0, 0);
        RGB gray1 = new RGB(85, 85, 85);
        RGB gray2 = new RGB(170, 170, 170);

        ArrayList<RGB> potentialColors = new ArrayList<>();
        potentialColors.add(white);
        potentialColors.add(black);
        potentialColors.add(gray1);
        potentialColors.add(gray2);

        for (Style s : Style.values()) {
            Color c = getColor(s);
            if (c != null)
                potentialColors.add(c.getRGB());
        }

        double bestContrast = 0;
        RGB bestColor = black;

        for (RGB color : potentialColors) {
            double contrastWithBg1 = contrastRatio(color, bg1);
            double contrastWithBg2 = contrastRatio(color, bg2);

            double minContrast = Math.min(contrastWithBg1, contrastWithBg2);
            if (minContrast > bestContrast) {
                bestContrast = minContrast;
                bestColor = color;
            }
        }

        return bestColor;
    }

    /**
     * Either argument order gives the same result, because the brighter luminance is always the
     * numerator, so the ratio is at least 1.
     */
    private static double contrastRatio(RGB c1, RGB c2) {
        double l1 = Math.max(luminance(c1), luminance(c2));
        double l2 = Math.min(luminance(c1), luminance(c2));
        return (l1 + 0.05) / (l2 + 0.05);
    }

    /**
     * The weights sum to 1, so a gray (v,v,v) maps to v, while pure green (0,255,0) gives about
     * 182.4.
     */
    private static double luminance(RGB rgb) {
        // relative luminance 0(darkest) - 255(brightest)

        return 0.2126 * rgb.red + 0.7152 * rgb.green + 0.0722 * rgb.blue;
    }

    /**
     * Prepare a shell/dialog before its controls are created: font shop, dark
     * title bar (Windows), and optional palette-derived bg/fg.
     */
    public void configureShell(Shell shell, boolean setColors) {
        // In non-production builds, the stored Exception records where the shell was first
        // configured, and a second call logs that stack and returns. Production builds set no
        // marker, so repeated calls run again.
        if (shell.getData("theme_applied") instanceof Exception) {
            Exception e = (Exception) shell.getData("theme_applied");
            log.error("Theme already applied", e);
            return;
        }
        if (!Version.isProd)
            shell.setData("theme_applied", new Exception("created"));

        shell.setFont(FontShop.instance.dialogFont());
        // The system theme leaves the OS colors in place.
        if (setColors && !isSystem()) {
            shell.setForeground(getColor(Style.foreground));
            shell.setBackground(getColor(Style.background));
        }
        applyTitleBarColor(shell);
    }

    /**
     * Windows only: DwmSetWindowAttribute with DWMWA_USE_IMMERSIVE_DARK_MODE (20) toggles the dark chrome,
     * DWMWA_CAPTION_COLOR (35) sets the caption to the palette background, or the default on the system theme.
     */
    private void applyTitleBarColor(Shell shell) {
        if (!Platform.isWindows()) return;
        try {
            Class<?> OS = Class.forName("org.eclipse.swt.internal.win32.OS");
            Method dwmSet = OS.getMethod("DwmSetWindowAttribute", long.class, int.class, int[].class, int.class);
            long hwnd = shell.getClass().getField("handle").getLong(shell);

            // 1. dark vs light caption
            int[] dark = new int[]{isDark() ? 1 : 0};
            // The last argument is the byte size of the single int passed.
            dwmSet.invoke(null, hwnd, 20, dark, 4);

            // 2. custom caption color
            final int DWMWA_COLOR_DEFAULT = 0xFFFFFFFF;
            // On the system theme the default sentinel is sent, which hands the caption color back
            // to the OS.
            Color bg = isSystem() ? null : getColor(Style.background);
            int colorRef = DWMWA_COLOR_DEFAULT;
            // Example: #203040 packs to 0x403020.
            if (bg != null) // COLORREF is 0x00BBGGRR
                colorRef = bg.getRed() | (bg.getGreen() << 8) | (bg.getBlue() << 16);

            dwmSet.invoke(null, hwnd, 35, new int[]{colorRef}, 4);
        } catch (Throwable e) {
            log.debug("DwmSetWindowAttribute not available: " + e.getMessage());
        }
    }

    /**
     * Applies fonts, dark state, menu settings and palette colors to a shell and its
     * controls, pads clipped check/radio buttons, updates the window chrome and runs
     * the accessibility audit.
     */
    public void applyTheme(Shell shell) {
        // Fonts and dark state come first. Style data is then set on the whole tree so that
        // setColors finds it, and the window chrome is applied last.
        FontShop.instance.applyFonts(shell);
        _updateDark();

        Display d = shell.getDisplay();
        applyMenuSettings(d); // refresh window menu


        padRepairs = 0;
        for (Control c : shell.getChildren()) applyTheme(c, false);

        // Set colors after the style data is set on the whole tree.
        setColors(shell);
        applyWindowChrome(shell);


        // relayout if any buttons were padded
        if (padRepairs > 0) shell.layout(true, true);

        if (Version.isDev) GridComposite.getAllControls(shell);
        A11yAudit.check(shell);
    }

    public Color getBackground() {
        return getColor(Style.background);
    }

    public Color getBackground2() {
        return getColor(Style.background2);
    }

    /**
     * Uses different weights from luminance(), in integer math: #336699 gives (51·299 + 102·587 +
     * 153·114)/1000 = 92, so it counts as dark. It is called only for named palettes, whose
     * background comes from the theme or the default.
     */
    boolean isDarkBackground() {
        Color bg = getBackground();
        int luminance = (bg.getRed() * 299 + bg.getGreen() * 587 + bg.getBlue() * 114) / 1000;
        return luminance < 128;
    }

    private void _updateDark() {

        // "dark" and "light" are decided by name regardless of their colors; any other named
        // palette is judged by its background.
        if (isSystem()) {
            isDark = Display.isSystemDarkTheme();
        } else if (theme.equals("dark")) {
            isDark = true;
        } else if (theme.equals("light")) {
            isDark = false;
        } else {
            // derived from the background luminance
            isDark = isDarkBackground();
        }

        // Refresh os dark state
        setOSSetTheme(isDark);
    }

    /**
     * For controls added after their shell was themed. The parent is relaid out because padded
     * buttons change size.
     */
    public void applyTheme(Control c) {
        padRepairs = 0;
        applyTheme(c, false);
        setColors(c);

        // relayout if any buttons were padded
        if (padRepairs > 0 && c.getParent() != null) c.getParent().layout(true, true);
    }

    /**
     * Once a Group is reached, inBackground2 passes down to every descendant, so Group contents
     * default to background2. Style data is written only where absent, so choices made through
     * setBackground and setForeground survive.
     */
    private void applyTheme(Control c, boolean inBackground2) {
        if (c instanceof Group) inBackground2 = true;

        if (c instanceof StyledText) {
            StyledText st = (StyledText) c;
            // The "background" key is the same string as Style.background.name(), so this reads
            // the style set by setBackground or by an earlier pass.
            Style bs = (Style) c.getData("background");
            if (bs != null) st.setBackground(backgroundFor(c, bs));
        }

        if (Version.isDev) {
            Font font = c.getFont();
            if (font != null) {
                boolean cached = FontShop.instance.isCachedFont(font);
                if (!cached && !(c instanceof Sash)) System.out.println("uncached font:" + font.getFontData()[0].getName() + " for " + c);
            }
        }

        // macOS 13 and earlier
        // Set "none" to skip foreground/background, i.e. system colors only for combos.
        if (combosBroken && c instanceof Combo) {
            // setColors skips both colors whenever the foreground style is none.
            c.setData(Style.foreground.name(), Style.none);
            c.setData(Style.background.name(), Style.none);
        }

        // only set data if not set
        if (c.getData(Style.background.name()) == null)
            c.setData(Style.background.name(), inBackground2 ? Style.background2 : Style.background);

        if (c.getData(Style.foreground.name()) == null)
            c.setData(Style.foreground.name(), Style.foreground);


        if (c instanceof Composite) {
            Composite co = (Composite) c;
            for (Control ch : co.getChildren()) applyTheme(ch, inBackground2);
        }
        // Repair native checkboxes/radios whose focus rectangle clipped their text.
        if (c instanceof Button) {
            Button b = (Button) c;
            // padCheckWidth returns true when it had to widen the button.
            if (GridComposite.padCheckWidth(b)) {
                padRepairs++;
                if (Version.isDev) log.warn("check/radio needed focus-rectangle padding: \"" + b.getText() + "\" in " + b.getParent().getClass().getSimpleName());
            }

            // Translate default OK/Cancel labels:
            Object data = b.getData();
            // Only buttons whose data is an OK or Cancel dialog id are relabeled, and only while
            // they still show the default label, so custom text is kept.
            if (data instanceof Integer) {
                Integer i = (Integer) data;
                switch (i) {
                    case IDialogConstants.OK_ID:
                        if (IDialogConstants.OK_LABEL.equals(b.getText()))
                            b.setText(Translate.instance.getTranslation("BUTTON_OK"));
                        break;
                    case IDialogConstants.CANCEL_ID:
                        if (IDialogConstants.CANCEL_LABEL.equals(b.getText()))
                            b.setText(Translate.instance.getTranslation("BUTTON_CANCEL"));
                        break;
                }
            }
        }
    }

    private void setColors(Shell shell) {
        if (shell != null) {
            // On the system theme, nothing is painted until a palette has been applied once.
            if (isSystem() && !needClear) return;
            needClear = true;

            shell.setForeground(getColor(Style.foreground));
            shell.setBackground(getColor(Style.background));
            // INHERIT_FORCE makes every child draw with the shell background under a palette;
            // INHERIT_NONE returns to native backgrounds.
            shell.setBackgroundMode(isSystem() ? SWT.INHERIT_NONE : SWT.INHERIT_FORCE);
            Control[] children = shell.getChildren();
            for (Control c : children) setColors(c);
        }
    }

    /**
     * Parses "#RRGGBB" as three two-digit hex numbers, e.g. "#1E90FF" gives 30,144,255, through
     * the cache; null gives null. The case-insensitive assert is needed because rgbString writes
     * lowercase.
     */
    public Color newColor(String colorStr) {
        if (colorStr == null) return null;
        assert colorStr.startsWith("#");
        assert colorStr.length() == 7;

        Color c = newColor(
                Integer.valueOf(colorStr.substring(1, 3), 16),
                Integer.valueOf(colorStr.substring(3, 5), 16),
                Integer.valueOf(colorStr.substring(5, 7), 16)
        );

        assert colorStr.equalsIgnoreCase(rgbString(c));
        return c;
    }

    /**
     * The stored style lets later setColors passes repaint the control the same way after a theme
     * change.
     */
    public void setBackground(Control c, Style f) {
        c.setData("background", f);
        c.setBackground(backgroundFor(c, f));
    }

    // background2 inside a Group on macOS uses the group's measured fill color;
    // otherwise falls back to the parent's background when the palette has none.
    private Color backgroundFor(Control c, Style b) {
        // Only background2 with a parent is adjusted. On macOS inside a Group it uses the sampled
        // group fill, and a Group with no fill uses the palette background. Elsewhere an empty
        // slot (system palette) falls back to the parent's background.
        Color bc = getColor(b);
        if (b == Style.background2 && c.getParent() != null) {
            Color fill = null;
            if (Platform.isMac()) {
                Color base = getColor(Style.background);
                fill = macGroupFill(c, base);
                if (c instanceof Group && fill == null && base != null) return base;
            }
            if (fill != null) bc = fill;
            else if (bc == null) bc = c.getParent().getBackground();
        }
        return bc;
    }

    /**
     * Keyed by base hex plus the dark flag, e.g. "#202020true", or "systemfalse" when there is no
     * base.
     */
    private final java.util.HashMap<String, Color> macGroupFills = new java.util.HashMap<>();

    // Paints an offscreen sibling Group once and samples its center pixel; cached per base color and dark state.
    private Color macGroupFill(Control c, Color base) {
        // The search starts at the parent, so a Group finds only an enclosing Group, not itself.
        Group group = null;
        for (Composite p = c.getParent(); p != null; p = p.getParent()) {
            if (p instanceof Group) {
                group = (Group) p;
                break;
            }
        }
        if (group == null) return null;
        String key = (base == null ? "system" : rgbString(base)) + isDark;
        Color fill = macGroupFills.get(key);
        if (fill != null) return fill;

        Composite host = group.getParent();
        Group probe = null;
        org.eclipse.swt.graphics.Image img = null;
        org.eclipse.swt.graphics.GC gc = null;
        try {
            final int size = 60;
            probe = new Group(host, group.getStyle());
            // The negative position keeps the probe off the visible area.
            probe.setBounds(-120, -120, size, size);
            if (base != null) probe.setBackground(base);
            img = new org.eclipse.swt.graphics.Image(c.getDisplay(), size, size);
            gc = new org.eclipse.swt.graphics.GC(img);
            // Pre-filling with the base color means areas the Group leaves unpainted sample as the
            // base.
            gc.setBackground(base != null ? base : host.getBackground());
            gc.fillRectangle(0, 0, size, size);
            probe.print(gc); // snapshot
            // Samples pixel (30,30), the center of the 60-pixel image.
            org.eclipse.swt.graphics.RGB rgb = img.getImageData().palette
                    .getRGB(img.getImageData().getPixel(size / 2, size / 2));
            fill = new Color(rgb);
            macGroupFills.put(key, fill);
            return fill;
        } catch (Throwable e) {
            log.debug("group fill probe failed: " + e.getMessage());
            return null;
        } finally {
            if (gc != null) gc.dispose();
            if (img != null) img.dispose();
            // The probe, GC and image are released on every path; only the sampled Color stays, in
            // the cache.
            if (probe != null) probe.dispose();
        }
    }

    public void setForeground(Control c, Style f) {
        c.setData("foreground", f);
        c.setForeground(getColor(f));
    }

    /**
     * Styles fall back to background and foreground when a control was never tagged.
     */
    private void setColors(Control c) {
        if (c != null) {

            Style b = (Style) c.getData("background");
            Style f = (Style) c.getData("foreground");

            if (b == null) b = Style.background;
            if (f == null) f = Style.foreground;

            try {
                Color fc = getColor(f);
                Color bc = backgroundFor(c, b);
                // macOS push and toggle buttons keep their system colors.
                if (Platform.isMac() && c instanceof Button
                        && (((Button) c).getStyle() & (SWT.PUSH | SWT.TOGGLE)) != 0) {
                    fc = null;
                    bc = null;
                }


                if (c instanceof Composite) {
                    Composite cc = (Composite) c;
                    // Under a palette, INHERIT_DEFAULT lets children without their own background
                    // show the composite's.
                    cc.setBackgroundMode(isSystem() ? SWT.INHERIT_NONE : SWT.INHERIT_DEFAULT);
                }

                // A none foreground, as set for combos on older macOS, skips both colors.
                if (f != Style.none) {
                    c.setForeground(fc);
                    c.setBackground(bc);
                    if (c instanceof Table) {
                        // Apply theme here, not in child.
                        Table table = (Table) c;
                        // Tables and trees use background2 for rows and background for headers,
                        // overriding bc set just above.
                        table.setHeaderBackground(getColor(Style.background));
                        table.setBackground(getColor(Style.background2));
                        table.setHeaderForeground(fc);
                    }
                    if (c instanceof Tree) {
                        Tree t = (Tree) c;
                        t.setHeaderBackground(getColor(Style.background));
                        t.setBackground(getColor(Style.background2));
                        t.setHeaderForeground(fc);
                    }
                    if (c instanceof CTabFolder) {
                        CTabFolder tabFolder = (CTabFolder) c;
                        tabFolder.setSelectionBackground(bc);
                        tabFolder.setSelectionForeground(fc);
                    }
                    if (c instanceof TabFolder) {
                        TabFolder tabFolder = (TabFolder) c;
                        tabFolder.setBackgroundMode(SWT.INHERIT_NONE);
                        tabFolder.setBackground(bc);
                    }

                }

                if (c instanceof IThemeListener) {
                    IThemeListener l = (IThemeListener) c;
                    l.themeChanged();
                }


            } catch (Exception e) {
                // Errors are logged per control; children are still visited, since the recursion
                // is outside the try.
                log.error("setColors error", e);
            }

            if (c instanceof Composite) {
                for (Control ch : ((Composite) c).getChildren()) {
                    setColors(ch);
                }
            }
        }
    }

    /**
     * Moves each channel toward 255 by the factor: (0,0,255) at 0.5 gives (127,127,255),
     * truncated. The result is cached under the RGB text plus "_0.5".
     */
    private Color getContrastingColor(Color color, float correctionFactor) {
        float red = (255 - color.getRed()) * correctionFactor + color.getRed();
        float green = (255 - color.getGreen()) * correctionFactor + color.getGreen();
        float blue = (255 - color.getBlue()) * correctionFactor + color.getBlue();

        String rgb = color.getRGB() + "_" + correctionFactor;
        Color out = colorMap.get(rgb);
        if (out == null) {
            out = new Color(Display.getCurrent(), (int) red, (int) green, (int) blue);
            colorMap.put(rgb, out);
        }
        return out;
    }

    public Color getSystemColor(int c) {
        Color color = Display.getCurrent().getSystemColor(c);

        // In dark state, system colors are lightened halfway to white.
        if (isDark()) {
            return getContrastingColor(color, 0.5f);
        }
        return color;
    }

    /**
     * A diagnostic snapshot: theme "" is reported as "system", and an unset property as "null".
     */
    public JSONObject inspect() {
        JSONObject o = new JSONObject();
        String ust = System.getProperty(useSystemTheme);
        if (ust == null) ust = "null";
        o.put("theme", theme.isEmpty() ? systemThemeName : theme);
        o.put(useSystemTheme, ust);
        o.put("is_dark", isDark());

        o.put("dark_debug", debug);
        return o;

    }

    public boolean isSystemTheme(String n) {
        // Null, "" and "system" in any case, e.g. "System", all count as the system theme.
        return n == null || n.isEmpty() || n.equalsIgnoreCase(systemThemeName);
    }

    public Palette getPalette() {
        return currentColors;
    }

    public Color getForeground() {
        return getColor(Style.foreground);
    }

    public Color getError() {
        return getColor(Style.error);
    }

    public Color getSuccess() {
        return getColor(Style.success);
    }

    public Color getInteractive() {
        return getColor(Style.interactive);
    }


}
