package org.jallavex.desktop.swt.util.shop;

import java.util.Objects;

/**
 * A font name and point size, as chosen in the font dialog and saved in the preferences.
 */
public class FontInfo {
    private final String fontName;
    private final int fontSize;

    public FontInfo(String fontName, int fontSize) {
        this.fontName = fontName == null ? "" : fontName;
        this.fontSize = fontSize;
    }

    public FontInfo(FontInfo other) {
        this(other.fontName, other.fontSize);
    }

    public String getFontName() {
        return fontName;
    }

    public int getFontSize() {
        return fontSize;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FontInfo)) return false;
        FontInfo f = (FontInfo) o;
        return fontSize == f.fontSize && fontName.equals(f.fontName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fontName, fontSize);
    }

    @Override
    public String toString() {
        return fontName + " " + fontSize;
    }
}
