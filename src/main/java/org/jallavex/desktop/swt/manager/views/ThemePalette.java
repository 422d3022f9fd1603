/*
 * Draws a horizontal strip of colored squares, one for each theme style except none, each filled
 * with the current theme's color for that style. The constructor lays out the squares once and
 * sizes the control to fit them. It registers with the shared Theme instance so that every theme
 * change triggers a repaint, and it unregisters on dispose. Nothing is painted while the system
 * theme is active.
 */
package org.jallavex.desktop.swt.manager.views;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.IThemeListener;
import org.jallavex.desktop.swt.layout.Style;
import org.jallavex.desktop.swt.layout.Theme;

public class ThemePalette extends GridComposite implements IThemeListener, PaintListener {
    /**
     * Indexed by Style ordinal, so the slot for Style.none stays null; painting walks styles,
     * which excludes none, and so never reads that slot.
     */
    final Rectangle[] rects = new Rectangle[Style.values().length];
    List<Style> styles = new ArrayList<>();
    final Rectangle bounds;
    /**
     * Captured once at construction; themeChanged compares the live theme against it.
     */
    final String initialTheme = Theme.instance.getTheme();

    public ThemePalette(Composite parent, int style, int squareSize, int padding) {
        super(parent, style);
        styles.addAll(List.of(Style.values()));
        styles.remove(Style.none);

        int x = 0;
        for (Style s : styles) {
            // Squares sit at x = 0, size+padding, 2*(size+padding) and so on; for example, size 20
            // with padding 4 gives x values 0, 24 and 48.
            rects[s.ordinal()] = new Rectangle(x, 0, squareSize, squareSize);
            x += squareSize + padding;
        }
        // The width is the running x after the last square, so it includes one trailing padding:
        // three squares of 20 with padding 4 give 72.
        bounds = new Rectangle(0, 0, x, squareSize);

        addPaintListener(this);
        Theme.instance.addListener(this);
        addDisposeListener(
                e -> {
                    Theme.instance.removeListener(this);
                });

        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
        gd.widthHint = bounds.width;
        gd.heightHint = bounds.height;
        setLayoutData(gd);

    }

    @Override
    public Point computeSize(int wHint, int hHint) {
        // Ignores both hints and reports the precomputed strip size.
        return new Point(bounds.width, bounds.height);
    }

    @Override
    public void themeChanged() {
        // The palette becomes visible only once the theme differs from the one at construction;
        // this method never hides it.
        if (!initialTheme.equals(Theme.instance.getTheme())) {
            setVisible(true);
        }
        redraw();
    }

    @Override
    public void paintControl(PaintEvent e) {
        if (Theme.instance.isSystem()) return;
        e.gc.setBackground(Theme.instance.getColorNotNull(Style.background));

        // The whole control is filled first so that the gaps between squares show the theme
        // background.
        e.gc.fillRectangle(0, 0, getBounds().width, getBounds().height);
        for (Style style : styles) {
            Color c = Theme.instance.getColorNotNull(style);
            e.gc.setBackground(c);
            e.gc.fillRectangle(rects[style.ordinal()]);
            if (style.name().contains("background")) {
            }
        }
    }
}
