/*
 * Manages the application's color theme for SWT windows. It loads named palettes from JSON (an
 * external file, else a bundled resource), picks the active one from saved preferences, and pushes
 * its colors onto shells and controls. preInit must run before the Display exists, then init
 * builds the shared instance, loads themes and selects the initial theme. Controls are tagged with
 * Style values through setData: applyTheme crawls a widget tree to fill missing tags, and
 * setColors later resolves those tags against the current Palette. setTheme swaps the palette,
 * recomputes darkness, repaints open shells and notifies listeners, while colorMap caches every
 * Color created here.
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
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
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

public class Theme extends EventNotifier<IThemeListener> {
    /**
     * Assigned once by init; the assert there rejects a second initialization when assertions are
     * enabled.
     */
    public static Theme instance;
    private static final Log log = LogFactory.getLog(Theme.class);

    /**
     * Name stored in preferences for the OS theme and listed first by getThemes; isSystemTheme
     * matches it case-insensitively, init matches it exactly.
     */
    static final String systemThemeName = "system"; // use operating system colors
    public static final String useSystemTheme = "org.eclipse.swt.display.useSystemTheme";
    /**
     * Only reported by inspect under "dark_debug"; the local of the same name in loadThemes
     * shadows it and does not assign it.
     */
    static String debug = "";

    /**
     * Shared Color cache: newColor keys entries as "r,g,b", getContrastingColor as the RGB's
     * string plus "_" and the factor, so repeated requests reuse one native Color.
     */
    HashMap<String, Color> colorMap = new HashMap<>();

    /**
     * Starts from the OS setting; _updateDark overwrites it to match the chosen theme.
     */
    boolean isDark = Display.isSystemDarkTheme();
    /**
     * Set once setColors(Shell) has painted a shell, so a later switch back to the system theme
     * still repaints shells instead of leaving palette colors behind.
     */
    boolean needClear = false;

    /**
     * _setTheme stores "" both for any system name and for a name with no JSON entry.
     */
    String theme = ""; // empty means the system theme

    /**
     * Maps a theme name to an object of Style name to "#RRGGBB"; createPalette fills missing keys
     * from defaultColor.
     */
    JSONObject themes = new JSONObject();

    /**
     * Reads preferences without a display, so only the stored name decides the property: empty or
     * "system" gives "true", any other name "false", and missing prefs or a load error keep the
     * default "true".
     */
    public static void preInit() {
        // must be set before the display is created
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

    private static boolean combosBroken = false;

    /**
     * Palette behind getColor; the system palette fills only interactive, error and success, so
     * other styles read as null there.
     */
    Palette currentColors;

    /**
     * Calls the platform's internal SWT OS.setTheme(boolean) by reflection; any Throwable is
     * logged and swallowed, so theme switching carries on.
     */
    void setOSSetTheme(boolean b) {
        try {
            Class<?> osClass = null;
            // non api, accessed via reflection.

            if (Platform.isWindows()) {
                osClass = Class.forName("org.eclipse.swt.internal.win32.OS");
            } else if (Platform.isLinux()) {
                osClass = Class.forName("org.eclipse.swt.internal.gtk.OS");
            } else if (Platform.isMac()) {
                osClass = Class.forName("org.eclipse.swt.internal.cocoa.OS");
            }

            Method m = osClass.getMethod("setTheme", boolean.class);
            m.invoke(null, b);
        } catch (Throwable e) {
            log.error("setOSSetTheme err", e);
        }
    }

    /**
     * Themes must be loaded before _setTheme looks the name up. setOSSetTheme here uses isDark as
     * read from the OS at construction. _applyTheme is not called, so nothing is repainted and no
     * listener fires at startup.
     */
    public static void init(Display display) {
        assert instance == null;
        instance = new Theme();

        String initialTheme = "";
        Prefs p = Directories.loadPrefs();

        if (p != null && !systemThemeName.equals(p.theme))
            initialTheme = p.theme;

        // Flag read in applyTheme(Control, boolean), which leaves Combo colors native on these
        // macOS versions.
        if (Platform.isMac() && Platform.majorVersion() < 14) {
            combosBroken = true;
        }

        // A themes.json in the META directory replaces the bundled themes when present and
        // non-empty.
        instance.loadThemes(Directories.META.getFile("themes.json"));
        instance.setOSSetTheme(instance.isDark());

        instance._setTheme(initialTheme);
        instance.applyMenuSettings(display);

    }

    /**
     * Windows only. A non-system theme whose background has a BT.709 weighted sum below 128 gets
     * dark menu bars, e.g. #202020 gives 32 and applies, #FFFFFF gives 255 and does not. Otherwise
     * every key is reset to null so SWT draws its default menus.
     */
    public void applyMenuSettings(Display display) {
        if (!Platform.isWindows())
            return;

        Color bg = getColor(Style.background);
        Color fg = getColor(Style.foreground);

        boolean applyDark = !isSystem() && bg != null && luminance(bg.getRGB()) < 128;

        if (applyDark) {
            display.setData("org.eclipse.swt.internal.win32.useDarkModeExplorerTheme", Boolean.TRUE);
            display.setData("org.eclipse.swt.internal.win32.menuBarBackgroundColor", bg);
            display.setData("org.eclipse.swt.internal.win32.menuBarBorderColor", bg);
        } else {
            display.setData("org.eclipse.swt.internal.win32.useDarkModeExplorerTheme", null);
            display.setData("org.eclipse.swt.internal.win32.menuBarBackgroundColor", null);
            display.setData("org.eclipse.swt.internal.win32.menuBarForegroundColor", null);
            display.setData("org.eclipse.swt.internal.win32.menuBarBorderColor", null);
        }
    }


    /**
     * Empty themes and the system palette let getColor answer before any themes are loaded.
     */
    private Theme() {
        // call static init() instead for a desktop app.

        themes = new JSONObject();
        currentColors = createSystemPalette();
    }


    /**
     * On any failure themes ends up empty, so every name then falls back to the system palette in
     * _setTheme.
     */
    public void loadThemes() {
        // loads default internal theme colors.
        try (InputStream str = this.getClass().getResourceAsStream("/org/jallavex/themes.json")) {
            themes = new JSONObject(IOUtils.toString(str, StandardCharsets.UTF_8));

            if (Version.isDev) {
                // dev builds get an extra "debug" theme with loud colors
                String debug =
                        """
                                {
                                    "background": "#FAFA00",
                                    "background2": "#00F0F0",
                                    "foreground": "#005000",
                                    "interactive": "#0000A0",
                                    "error": "#FF0000",
                                    "success": "#00FF00"
                                  }""";
                themes.put("debug", new JSONObject(debug));
            }
        } catch (Throwable th) {
            themes = new JSONObject();
            log.error("Theme error", th);
        }
    }

    /**
     * Falls back to the bundled resource when the file is null or missing, fails to read or parse,
     * or parses to an object with no keys.
     */
    public void loadThemes(File f) {
        // load theme from an external json file
        if (f != null && f.exists())
            try {
                themes = new JSONObject(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
                if (themes.keySet().isEmpty())
                    throw new Exception("Expected themes");
                return;
            } catch (Throwable th) {
                log.error(th);
            }
        // else load internal version.
        loadThemes();
    }


    /**
     * "system", "light" and "dark" always lead, even when themes lacks them, followed by the other
     * keys sorted; e.g. keys {dark, ocean, light, forest} give [system, light, dark, forest,
     * ocean].
     */
    public List<String> getThemes() {
        // get a list of possible themes
        ArrayList<String> l = new ArrayList<>();
        for (String k : themes.keySet()) {
            if (!k.equals("dark") && !k.equals("light"))
                l.add(k);
        }
        Collections.sort(l);
        l.add(0, "dark");
        l.add(0, "light");
        l.add(0, systemThemeName);
        return l;
    }


    /**
     * Skips "debug" and any name createPalette cannot find, such as "system" when the JSON has no
     * entry of that name.
     */
    public List<Palette> getPalettes() {
        // get a list of all color palettes
        ArrayList<Palette> paletteList = new ArrayList<>();
        for (String s : getThemes()) {
            if (s.equals("debug"))
                continue;
            Palette p = createPalette(s);
            if (p == null)
                continue;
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
     * Position in getThemes; "" (the system theme) maps to 0, where systemThemeName sits.
     */
    public int getThemeIndex() {
        // get index into available themes.
        if (this.theme.equals(""))
            return 0;
        List<String> list = getThemes();

        for (int x = 0; x < list.size(); x++)
            if (theme.equals(list.get(x)))
                return x;
        assert false;
        return 0;
    }


    /**
     * With the system theme, dark non-Mac systems get black on white text and other cases leave
     * colors to the renderer; a named theme uses its background (or background2) and foreground as
     * hex.
     */
    public String getHTMLCSS(boolean useBG2) {
        String style = "font-size: 12px;";
        style += "font-family: Roboto, Arial, sans-serif;";
        if (isSystem())
            if (isDark() && !Platform.isMac())
                style += "background-color: black; color: white; ";
            else {
                // leave css blank
            }
        else
            style += String.format("background-color: %s; color: %s; ", rgbString(getColor(useBG2 ? Style.background2 : Style.background)), rgbString(getColor(Style.foreground)));

        return style;
    }


    /**
     * Lower-case hex via toHex, e.g. RGB(255, 128, 0) gives "#ff8000".
     */
    public static String rgbString(Color c) {
        RGB rgb = c.getRGB();
        String s = '#' + toHex(rgb.red) + toHex(rgb.green) + toHex(rgb.blue);
        return s;
    }

    public static String rgbString(RGB rgb) {
        String s = '#' + toHex(rgb.red) + toHex(rgb.green) + toHex(rgb.blue);
        return s;
    }

    /**
     * Same hex digits without '#', with the alpha byte appended.
     */
    public static String debugRGB(RGB rgb, int alpha) {
        String s = toHex(rgb.red) + toHex(rgb.green) + toHex(rgb.blue) + toHex(alpha);
        return s;
    }

    /**
     * Pads single digits to two, e.g. 10 gives "a" and then "0a"; callers must pass 0 to 255.
     */
    public static String toHex(int b) {
        assert (b >= 0 && b <= 255);

        String s = Integer.toHexString(b);
        if (s.length() == 1)
            s = "0" + s;
        if (s.length() != 2)
            System.currentTimeMillis();
        assert (s.length() == 2);

        return s;
    }

    /**
     * Fallbacks for styles a theme's JSON omits; none gives null, which newColor(String) passes
     * through as a null Color.
     */
    String defaultColor(Style style) {
        switch (style) {
            // Defaults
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
                return "#E8F5E9";  // Green 50
            case none:
                return null;
            default:
                assert false;
                return "#FFFFFF";
        }

    }

    /**
     * Builds an array indexed by Style ordinal, matching Palette.getColor; each color goes through
     * the cache, so equal values share one Color.
     */
    public Palette createPalette(String name) {
        // returns a new palette for the named theme, or null if it is unknown.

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

    /**
     * Only three slots are filled, each through getSystemColor, so they are lightened when isDark;
     * the null slots make setColors leave widgets untouched, and getColorNotNull substitutes
     * system colors.
     */
    private Palette createSystemPalette() {
        Color[] colors = new Color[Style.values().length];

        colors[Style.interactive.ordinal()] = getSystemColor(SWT.COLOR_BLUE);
        colors[Style.error.ordinal()] = getSystemColor(SWT.COLOR_RED);
        colors[Style.success.ordinal()] = getSystemColor(SWT.COLOR_GREEN);

        return new Palette("", colors);
    }

    /**
     * Returns true only when the normalized name differs from the current one. A name with no JSON
     * entry still returns true but leaves theme "" with the system palette, e.g. "ocean" missing
     * from themes. Darkness is not updated here.
     */
    private boolean _setTheme(String t) {
        boolean system = isSystemTheme(t);
        if (system)
            t = "";

        if (!t.equals(theme)) {
            log.info("Setting color theme to " + t);
            this.theme = t;
            System.setProperty(useSystemTheme, system ? "true" : "false");

            JSONObject j = themes.optJSONObject(t);
            if (j == null) {
                this.theme = "";
                this.currentColors = createSystemPalette();
            } else {
                this.currentColors = createPalette(t);
            }

            return true;
        }
        return false;

    }

    /**
     * Darkness is recomputed before open shells are repainted and listeners are told, so listeners
     * see both the new palette and the new isDark.
     */
    private void _applyTheme() {
        _updateDark();
        updateKnownShells();
        broadcastChange();
    }

    /**
     * Returns false and does nothing when the name normalizes to the current theme.
     */
    public boolean setTheme(String t) {
        if (_setTheme(t)) {
            _applyTheme();
            return true;
        }
        return false;
    }


    private void updateKnownShells() {
        // Before the main GUI exists there are no shells to repaint.
        if (AudibleGUI.instance == null)
            return; // OK at startup

        try {
            // Display.getCurrent() is null off the UI thread, so this must run on it; any error is
            // logged.
            for (Shell s : Display.getCurrent().getShells()) {
                setColors(s);
            }
        } catch (Throwable th) {
            log.error(th);
        }
    }

    private void broadcastChange() {
        for (IThemeListener l : getListeners()) {
            l.themeChanged();
        }
    }


    private Color newGray(int i) {
        return newColor(i, i, i);
    }

    /**
     * Allocates only on a cache miss, on the current (UI-thread) display.
     */
    private Color newColor(int red, int green, int blue) {
        String key = red + "," + green + "," + blue;
        Color c = colorMap.get(key);
        if (c == null) {
            c = new Color(Display.getCurrent(), red, green, blue);
            colorMap.put(key, c);
        }

        return c;
    }

    public boolean isDark() {
        return isDark;
    }

    /**
     * May return null for styles the current palette leaves empty.
     */
    public Color getColor(Style style) {
        return currentColors.getColor(style);
    }

    /**
     * Fallbacks are raw SWT system colors, not lightened for dark mode as getSystemColor does.
     */
    public Color getColorNotNull(Style style) {
        Color c = getColor(style);
        if (c == null) {
            // fall back to a system color so callers never get null.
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
     * Wraps the RGB overload's choice in a cached Color.
     */
    public Color getForegroundForBackgrounds(Color bg1, Color bg2) {
        RGB f = getForegroundForBackgrounds(bg1.getRGB(), bg2.getRGB());

        return newColor(f.red, f.green, f.blue);
    }

    /**
     * White when the average BT.709 sum is below 128, else black; e.g. #000000 and #FFFFFF average
     * 127.5, giving white.
     */
    public RGB getForegroundForBackgroundsOld(RGB bg1, RGB bg2) {
        double luminance1 = luminance(bg1);
        double luminance2 = luminance(bg2);
        double avgLuminance = (luminance1 + luminance2) / 2.0;
        RGB out;
        if (avgLuminance < 128) {
            out = new RGB(0xFF, 0xFF, 0xFF);
        } else {
            out = new RGB(0, 0, 0);
        }


        log.info("Foreground for " + rgbString(bg1) + " and " + rgbString(bg2) + " is " + rgbString(out));
        return out;
    }

    /**
     * Determines the best contrasting color (foreground) for a set of background colors.
     *
     * @param bg1 The first background color
     * @param bg2 The second background color
     * @return The color (white, black, dark gray, light gray or a color of the current palette)
     * with the best contrast for the given background colors.
     */
    public RGB getForegroundForBackgrounds(RGB bg1, RGB bg2) {

        // Common colors to test
        RGB white = new RGB(255, 255, 255);
        RGB black = new RGB(0, 0, 0);
        RGB darkGray = new RGB(85, 85, 85);
        RGB lightGray = new RGB(170, 170, 170);
        // Candidate foreground colors
        ArrayList<RGB> potentialColors = new ArrayList<>();
        potentialColors.add(white);
        potentialColors.add(black);
        potentialColors.add(darkGray);
        potentialColors.add(lightGray);

        // Non-null palette colors compete too, so a theme color can win.
        for (Style s : Style.values()) {
            Color c = getColor(s);
            if (c != null)
                potentialColors.add(c.getRGB());
        }

        // Keeps the candidate whose worse ratio against the two backgrounds is highest; strict >
        // keeps the earlier one on ties. E.g. white and #E0E0E0: black scores min(5101, 4481) =
        // 4481, white scores 1, so black wins.
        double bestContrast = 0;
        RGB bestColor = black; // Default to black

        // Calculate contrast ratio for each potential color against both backgrounds
        for (RGB color : potentialColors) {
            double contrastWithBg1 = contrastRatio(color, bg1);
            double contrastWithBg2 = contrastRatio(color, bg2);
            double minContrast = Math.min(contrastWithBg1, contrastWithBg2); // Use the worst contrast ratio

            if (minContrast > bestContrast) {
                bestContrast = minContrast;
                bestColor = color;
            }
        }

        return bestColor;
    }

    /**
     * Brighter over darker, each plus 0.05, so the result is at least 1.
     */
    private static double contrastRatio(RGB color, RGB other) {
        double l1 = Math.max(luminance(color), luminance(other));
        double l2 = Math.min(luminance(color), luminance(other));
        return (l1 + 0.05) / (l2 + 0.05);
    }

    /**
     * Weights sum to 1, so inputs of 0 to 255 give 0 to 255, not the 0 to 1 scale.
     */
    private static double luminance(RGB rgb) {
        // Standard luminance formula (ITU BT.709)
        return 0.2126 * rgb.red + 0.7152 * rgb.green + 0.0722 * rgb.blue;
    }

    /**
     * Outside prod builds the shell is marked with an Exception that records the first caller's
     * stack; a second call logs that stack and returns unchanged. Prod builds leave no mark, so
     * each call reapplies. Colors are set only when requested and the theme is not the system one.
     */
    public void configureShell(Shell shell, boolean setColors) {

        if (shell.getData("theme_applied") instanceof Exception e) {
            log.error("Theme already applied", e);
            return;
        }

        if (!Version.isProd)
            shell.setData("theme_applied", new Exception("created"));


        shell.setFont(FontShop.instance.dialogFont());

        if (setColors && !isSystem()) {
            shell.setForeground(getColor(Style.foreground));
            shell.setBackground(getColor(Style.background));
        }


        applyTitleBarColor(shell);
    }

    private void applyTitleBarColor(Shell shell) {
        // Windows: apply dark title bar and matching title bar color via reflection
        // on DWM (Desktop Window Manager) APIs.
        if (!Platform.isWindows() || isSystem())
            return;
        try {
            Class<?> OS = Class.forName("org.eclipse.swt.internal.win32.OS");

            // DwmSetWindowAttribute(long hwnd, int attribute, int[] value, int size)
            var dwmSet = OS.getMethod("DwmSetWindowAttribute", long.class, int.class, int[].class, int.class);

            // Native window handle taken from Shell's public handle field.
            long hwnd = shell.getClass().getField("handle").getLong(shell);

            // DWMWA_USE_IMMERSIVE_DARK_MODE = 20
            int dark = isDark() ? 1 : 0;
            dwmSet.invoke(null, hwnd, 20, new int[]{dark}, 4);

            // DWMWA_CAPTION_COLOR = 35
            Color bg = getColor(Style.background);
            // Dark gray fallback when the palette has no background.
            if (bg == null)
                bg = new Color(43, 43, 43);
            // DWM color format is 0x00BBGGRR (reversed from RGB)
            int colorRef = (bg.getRed()) | (bg.getGreen() << 8) | (bg.getBlue() << 16);
            // The shifts pack blue high and red low, e.g. background (0x10, 0x20, 0x30) becomes
            // 0x302010.
            dwmSet.invoke(null, hwnd, 35, new int[]{colorRef}, 4);
        } catch (Throwable e) {
            log.debug("DwmSetWindowAttribute not available: " + e.getMessage());
        }
    }

    /**
     * Children are tagged before setColors paints, since painting reads those tags; the shell
     * itself keeps no tag and is painted from the palette directly.
     */
    public void applyTheme(Shell shell) {

        FontShop.instance.applyFonts(shell);
        _updateDark();
        applyMenuSettings(shell.getDisplay());

        for (Control c : shell.getChildren()) {
            applyTheme(c, false);
        }
        setColors(shell);

        if (Version.isDev) {
            GridComposite.getAllControls(shell);
        }
    }

    public Color getBackground() {
        return getColor(Style.background);
    }

    public Color getBackground2() {
        return getColor(Style.background2);
    }

    /**
     * Integer BT.601 weights, e.g. (0, 0, 128) gives 114 * 128 / 1000 = 14, so dark. Needs a
     * non-null background, which a palette from createPalette has.
     */
    boolean isDarkBackground() {
        Color bg = getBackground();
        // Not every hue is equally perceived brightness
        int luminance = (bg.getRed() * 299 + bg.getGreen() * 587 + bg.getBlue() * 114) / 1000;
        return luminance < 128;
    }


    /**
     * "dark" and "light" are decided by name, the system theme by the OS, any other theme by its
     * background brightness; the result is then pushed to SWT.
     */
    private void _updateDark() {
        if (isSystem()) {
            isDark = Display.isSystemDarkTheme();
        } else if (theme.equals("dark")) {
            isDark = true;
        } else if (theme.equals("light")) {
            isDark = false;
        } else {
            isDark = isDarkBackground();
        }
        setOSSetTheme(isDark);
    }


    /**
     * Tags the whole subtree first, then paints it.
     */
    public void applyTheme(Control c) {
        applyTheme(c, false);
        setColors(c);
    }

    /**
     * Only empty tags are filled, so styles set earlier win. A Group switches its own default and
     * every descendant's to background2. Style.background.name() is "background", the same key
     * setBackground and setColors use.
     */
    private void applyTheme(Control c, boolean inBackground2) {
        // recursive crawl, set default background color

        if (c instanceof Group) {
            inBackground2 = true;
        }

        if (c instanceof StyledText st) {
            // A tag from setBackground or an earlier crawl is applied to StyledText right away.
            Style bs = (Style) c.getData("background");
            if (bs != null)
                st.setBackground(getColor(bs));
        }


        if (Version.isDev) {
            Font font = c.getFont();
            if (font != null) {
                boolean cached = FontShop.instance.isCachedFont(font);
                if (!cached && !(c instanceof Sash)) {
                    System.out.println("uncached font:" + font.getFontData()[0].getName() + " for " + c);
                }
            }
        }

        // Tagging both as none makes setColors leave these Combos in native colors.
        if (combosBroken && c instanceof Combo) {
            c.setData(Style.foreground.name(), Style.none);
            c.setData(Style.background.name(), Style.none);
        }

        if (c.getData(Style.background.name()) == null) {
            c.setData(Style.background.name(), inBackground2 ? Style.background2 : Style.background);
        }
        if (c.getData(Style.foreground.name()) == null) {
            c.setData(Style.foreground.name(), Style.foreground);
        }

        // Parents are tagged before their children.
        if (c instanceof Composite co) {
            for (Control ch : co.getChildren()) {
                applyTheme(ch, inBackground2);
            }
        }

        // Button data holding a JFace dialog id; only labels still equal to the stock OK or Cancel
        // text are translated, so custom labels stay.
        if (c instanceof Button) {
            Button button = (Button) c;
            Object data = button.getData();
            // translate default JFace OK and Cancel labels
            if (data instanceof Integer) {
                int buttonId = (Integer) data;
                switch (buttonId) {
                    case IDialogConstants.OK_ID:
                        if (IDialogConstants.OK_LABEL.equals(button.getText())) {
                            button.setText(Translate.instance.getTranslation("BUTTON_OK"));
                        }
                        break;
                    case IDialogConstants.CANCEL_ID:
                        if (IDialogConstants.CANCEL_LABEL.equals(button.getText())) {
                            button.setText(Translate.instance.getTranslation("BUTTON_CANCEL"));
                        }
                        break;
                }
            }
        }
    }

    /**
     * The system theme skips painting until a named theme has painted once; INHERIT_FORCE makes
     * children draw the shell background unless they set their own.
     */
    private void setColors(Shell shell) {
        if (shell == null)
            return;

        if (isSystem() && !needClear)
            return;

        needClear = true;
        shell.setForeground(getColor(Style.foreground));
        shell.setBackground(getColor(Style.background));
        shell.setBackgroundMode(SWT.INHERIT_FORCE);

        Control[] children = shell.getChildren();
        for (Control c : children) {
            setColors(c);
        }
    }

    /**
     * Reads two-digit hex pairs, e.g. "#2E7D32" gives (46, 125, 50); null gives null. Short
     * strings throw from substring, non-hex digits throw NumberFormatException.
     */
    public Color newColor(String colorStr) {
        if (colorStr == null)
            return null;
        assert (colorStr.startsWith("#"));
        assert (colorStr.length() == 7);

        Color c = newColor(Integer.valueOf(colorStr.substring(1, 3), 16), Integer.valueOf(colorStr.substring(3, 5), 16), Integer.valueOf(colorStr.substring(5, 7), 16));
        assert (colorStr.equalsIgnoreCase(rgbString(c)));
        return c;

    }

    /**
     * The stored tag lets setColors reapply the same role after a theme change.
     */
    public void setBackground(Control c, Style f) {
        c.setData("background", f);
        c.setBackground(getColor(f));
    }

    public void setForeground(Control c, Style f) {
        c.setData("foreground", f);
        c.setForeground(getColor(f));
    }

    /**
     * Untagged controls use background and foreground.
     */
    private void setColors(Control c) {
        if (c == null)
            return;
        Style b = (Style) c.getData("background");
        Style f = (Style) c.getData("foreground");


        if (b == null)
            b = Style.background;
        if (f == null)
            f = Style.foreground;

        try {
            Color fc = getColor(f);
            Color bc = getColor(b);
            if (c instanceof Composite com)
                com.setBackgroundMode(SWT.INHERIT_DEFAULT);

            // With a null color the colors of this control are left as is; children are still
            // visited.
            // A foreground tagged "none" keeps the control's own colors but still gets theme
            // change notices.
            if (f != Style.none && fc != null && bc != null) {
                c.setForeground(fc);
                c.setBackground(bc);

                // Table and Tree bodies always get background2 and headers background, whatever
                // the tag.
                if (c instanceof Table) {
                    Table table = (Table) c;
                    table.setHeaderBackground(getColor(Style.background));
                    table.setBackground(getColor(Style.background2));
                    table.setHeaderForeground(fc);
                }

                if (c instanceof Tree t) {
                    t.setHeaderBackground(getColor(Style.background));
                    t.setBackground(getColor(Style.background2));
                    t.setHeaderForeground(fc);
                }

                if (c instanceof CTabFolder tabFolder) {
                    tabFolder.setSelectionBackground(bc);
                    tabFolder.setSelectionForeground(fc);
                }


            }

            // Controls implementing the listener are told on each repaint, even when their colors
            // were left alone.
            if (c instanceof IThemeListener l)
                l.themeChanged();
        } catch (Exception e) {
            // ignore widgets whose colors can't be set
        }


        // Recursion sits outside the try, so a control that throws still has its children painted.
        if (c instanceof Composite co)
            for (Control ch : co.getChildren()) {
                setColors(ch);
            }


    }


    /**
     * Moves each channel toward 255 by the factor and truncates, e.g. 0.5 on (0, 0, 255) gives
     * (127, 127, 255).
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

    /**
     * In dark mode system colors are lightened halfway toward white.
     */
    public Color getSystemColor(int c) {
        Color color = Display.getCurrent().getSystemColor(c);
        if (isDark())
            return getContrastingColor(color, 0.5f);
        return color;
    }

    /**
     * Diagnostic snapshot; the system theme is reported as "system" and an unset property as
     * "null".
     */
    public JSONObject inspect() {
        JSONObject o = new JSONObject();
        String ust = System.getProperty("org.eclipse.swt.display.useSystemTheme");
        if (ust == null) ust = "null";
        o.put("theme", theme.isEmpty() ? "system" : theme);
        o.put("org.eclipse.swt.display.useSystemTheme", ust);
        o.put("is_dark", isDark());
        o.put("dark_debug", debug);

        return o;
    }

    /**
     * Null, empty, or "system" in any case count as the system theme.
     */
    public boolean isSystemTheme(String n) {
        return (n == null || n.isEmpty() || n.equalsIgnoreCase(systemThemeName));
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
