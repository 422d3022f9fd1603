package org.jallavex.desktop.swt.util.shop;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * Window placement.
 */
public class LayoutShop {
    private LayoutShop() {
    }

    /**
     * Centers the shell over its parent shell (or on the primary monitor when it has none)
     * and keeps it inside that monitor's client area, shrinking it if it is larger.
     */
    public static void positionShell(Shell shell) {
        if (shell == null || shell.isDisposed()) return;
        Composite parent = shell.getParent();
        Monitor monitor = parent != null && !parent.isDisposed() ? parent.getMonitor() : shell.getDisplay().getPrimaryMonitor();
        Rectangle area = monitor.getClientArea();
        Rectangle around = parent != null && !parent.isDisposed() ? parent.getShell().getBounds() : area;

        Point size = shell.getSize();
        Rectangle placed = place(new Point(Math.max(size.x, 1), Math.max(size.y, 1)), around, area);
        shell.setBounds(placed);
    }

    /**
     * The bounds of a window of the given size centered over around and moved (and cut)
     * to fit inside area.
     */
    static Rectangle place(Point size, Rectangle around, Rectangle area) {
        int w = Math.min(size.x, area.width);
        int h = Math.min(size.y, area.height);
        int x = around.x + (around.width - w) / 2;
        int y = around.y + (around.height - h) / 2;
        x = Math.max(area.x, Math.min(x, area.x + area.width - w));
        y = Math.max(area.y, Math.min(y, area.y + area.height - h));
        return new Rectangle(x, y, w, h);
    }
}
