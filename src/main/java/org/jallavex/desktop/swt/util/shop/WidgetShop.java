package org.jallavex.desktop.swt.util.shop;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

/**
 * Final touches on a dialog after it has been created and themed.
 */
public class WidgetShop {
    private WidgetShop() {
    }

    /**
     * Lets the dialog shrink no smaller than its opening size, or its preferred size where
     * that is smaller, so controls do not get cut off; and keeps it on the screen.
     */
    public static void tweakDialog(Window dialog) {
        Shell shell = dialog.getShell();
        if (shell == null || shell.isDisposed()) return;
        Rectangle area = shell.getMonitor().getClientArea();
        Point pref = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        Rectangle b = shell.getBounds();
        shell.setMinimumSize(Math.min(Math.min(pref.x, b.width), area.width), Math.min(Math.min(pref.y, b.height), area.height));

        if (b.x < area.x || b.y < area.y || b.x + b.width > area.x + area.width || b.y + b.height > area.y + area.height)
            LayoutShop.positionShell(shell);
    }
}
