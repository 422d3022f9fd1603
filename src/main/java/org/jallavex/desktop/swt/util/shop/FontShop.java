package org.jallavex.desktop.swt.util.shop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Owns the program's fonts. All fonts are made from one base font (the system font, or
 * the font chosen in the preferences) and cached, so a control never holds a font that
 * someone else disposes. The constructor makes the new shop the shared instance.
 * <p>
 * A shell (or control) whose data "NOFONT" is set keeps its own fonts.
 */
public class FontShop {
    private static final Log LOG = LogFactory.getLog(FontShop.class);
    public static FontShop instance;

    /** Data key that keeps applyFonts away from a shell or control. */
    public static final String NOFONT = "NOFONT";

    /**
     * The roles a font plays. Fonts of a role follow the base font when it changes.
     */
    public enum FontType {
        DIALOG, DIALOG_BOLD, TABLE, TABLE_BOLD, TEXT
    }

    private static final int[] SIZES = {6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 18, 20, 22, 24, 28, 32, 36};

    final Display display;
    private final FontInfo systemFontInfo;
    private FontInfo fontInfo;
    private final Map<String, Font> cache = new HashMap<>();
    private final Set<Font> cached = new HashSet<>();
    /** The role of each font handed out by getFont(FontType); identity, since fonts compare by handle. */
    private final Map<Font, FontType> roles = new IdentityHashMap<>();

    public FontShop(Display display) {
        this(display, "", 0);
    }

    /**
     * @param fontName the saved font, or "" for the system font
     * @param fontSize the saved size, or 0 for the system font
     */
    public FontShop(Display display, String fontName, int fontSize) {
        this.display = display;
        FontData sys = display.getSystemFont().getFontData()[0];
        systemFontInfo = new FontInfo(sys.getName(), sys.getHeight());
        if (fontName != null && !fontName.isEmpty() && fontSize > 0)
            fontInfo = new FontInfo(fontName, fontSize);
        else
            fontInfo = systemFontInfo;
        instance = this;
        LOG.info("Font: " + fontInfo + " (system " + systemFontInfo + ")");
    }

    public FontInfo getSystemFontInfo() {
        return systemFontInfo;
    }

    public FontInfo getFontInfo() {
        return fontInfo;
    }

    /**
     * True when the font differs from the system font, so it must be saved.
     */
    public boolean isCustomFont(FontInfo f) {
        return f != null && !f.getFontName().isEmpty() && f.getFontSize() > 0 && !f.equals(systemFontInfo);
    }

    public boolean isCachedFont(Font f) {
        return f != null && cached.contains(f);
    }

    private Font cachedFont(String name, int size, int style) {
        String key = name + "|" + size + "|" + style;
        Font f = cache.get(key);
        if (f == null || f.isDisposed()) {
            f = new Font(display, name, size, style);
            cache.put(key, f);
            cached.add(f);
        }
        return f;
    }

    public Font getFont(FontInfo f) {
        if (f == null) f = fontInfo;
        return cachedFont(f.getFontName(), f.getFontSize(), SWT.NORMAL);
    }

    public Font getFont(FontType t) {
        int style = (t == FontType.DIALOG_BOLD || t == FontType.TABLE_BOLD) ? SWT.BOLD : SWT.NORMAL;
        Font f = cachedFont(fontInfo.getFontName(), fontInfo.getFontSize(), style);
        // The same font can serve several roles; the first one is kept.
        roles.putIfAbsent(f, t);
        return f;
    }

    public Font dialogFont() {
        return getFont(FontType.DIALOG);
    }

    public Font dialogFontBold() {
        return getFont(FontType.DIALOG_BOLD);
    }

    public Font tableFont() {
        return getFont(FontType.TABLE);
    }

    public Font tableFontBold() {
        return getFont(FontType.TABLE_BOLD);
    }

    public Font textFont() {
        return getFont(FontType.TEXT);
    }

    /**
     * Makes f the base font and refits every open shell.
     */
    public void setGlobalFont(FontInfo f) {
        if (f == null || f.getFontName().isEmpty() || f.getFontSize() <= 0) f = systemFontInfo;
        if (f.equals(fontInfo)) return;
        LOG.info("Global font " + fontInfo + " -> " + f);
        fontInfo = f;
        for (Shell s : display.getShells()) applyFonts(s);
    }

    /**
     * Gives each control of the shell the current font of its role: controls that hold a
     * font of a role get that role's current font, all others the dialog font.
     */
    public void applyFonts(Shell shell) {
        if (shell == null || shell.isDisposed() || shell.getData(NOFONT) != null) return;
        shell.setFont(dialogFont());
        for (Control c : shell.getChildren()) applyFonts(c);
        shell.layout(true, true);
    }

    private void applyFonts(Control c) {
        if (c.isDisposed() || c.getData(NOFONT) != null) return;
        Font f = c.getFont();
        FontType role = f == null ? null : roles.get(f);
        if (role != null) {
            c.setFont(getFont(role));
        } else if (!isCachedFont(f)) {
            c.setFont(dialogFont());
        }
        if (c instanceof Composite) {
            for (Control ch : ((Composite) c).getChildren()) applyFonts(ch);
        }
    }

    /**
     * Scalable font names, sorted, always with the system and current font in the list.
     */
    public List<String> getFontNames() {
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (FontData fd : display.getFontList(null, true)) names.add(fd.getName());
        names.add(systemFontInfo.getFontName());
        names.add(fontInfo.getFontName());
        return new ArrayList<>(names);
    }

    /**
     * The standard sizes, always with the system and current size in the list.
     */
    public int[] getSizeList() {
        TreeSet<Integer> sizes = new TreeSet<>();
        for (int s : SIZES) sizes.add(s);
        sizes.add(systemFontInfo.getFontSize());
        sizes.add(fontInfo.getFontSize());
        return sizes.stream().mapToInt(Integer::intValue).toArray();
    }
}
