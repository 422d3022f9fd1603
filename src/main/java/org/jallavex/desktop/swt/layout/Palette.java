/*
 * Holds a theme name and colors indexed by Style ordinal; ordinals beyond the array read as null.
 */
package org.jallavex.desktop.swt.layout;

import org.eclipse.swt.graphics.Color;

public class Palette {
    final String name;
    final Color[] colors;

    public Palette(String name, Color[] colors) {
        this.name = name;
        this.colors = colors;
    }

    public Color getColor(Style s) {
        return s.ordinal() < colors.length ? colors[s.ordinal()] : null;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
