package org.jallavex.desktop.swt.layout;

/**
 * Told by Theme after the color theme changed (and when a themed control is recolored).
 */
public interface IThemeListener {
    void themeChanged();
}
