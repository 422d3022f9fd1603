/*
 * A double-buffered canvas that fills itself with its background color and draws its label
 * centered in its foreground color, so callers color it by setting those two properties on the
 * control.
 */
package org.jallavex.desktop.swt.manager.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class ThemeSwatch extends Canvas implements PaintListener {
    private final String labelText;

    public ThemeSwatch(Composite parent, int style, String text) {
        super(parent, style | SWT.DOUBLE_BUFFERED);
        this.labelText = text;
        addPaintListener(this);
    }

    @Override
    public void paintControl(PaintEvent e) {
        Point sz = getSize();
        Color bg = getBackground();
        Color fg = getForeground();
        // When a color is null, the GC keeps its default for that color.
        if (bg != null) {
            e.gc.setBackground(bg);
        }
        if (fg != null) {
            e.gc.setForeground(fg);
        }
        e.gc.fillRectangle(0, 0, sz.x, sz.y);
        int stringWidth = e.gc.stringExtent(labelText).x;
        int stringHeight = e.gc.stringExtent(labelText).y;
        // For example, a swatch 100 wide with text 40 wide starts the text at x 30; text wider
        // than the swatch gets a negative offset and is clipped on both sides.
        int x = (getSize().x - stringWidth) / 2;
        int y = (getSize().y - stringHeight) / 2;

        // Transparent drawing keeps the filled background behind the glyphs.
        e.gc.drawString(labelText, x, y, true);
    }
}
