package org.jallavex.desktop.swt.manager.player;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jallavex.desktop.swt.layout.GridComposite;

/**
 * A label of a player view showing one GUIElement. Its minimum width is set from a number of
 * characters, so the layout keeps room for a time such as "10:00:00".
 */
public class PlayerLabel {
    public final GUIElement element;
    public final Label label;

    PlayerLabel(Composite parent, GUIElement element, int minChars) {
        this.element = element;
        label = new Label(parent, SWT.NONE);
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        label.setLayoutData(gd);
        if (minChars > 0) {
            gd.minimumWidth = GridComposite.measureStringWidth(label, "0".repeat(minChars));
        }
    }

    /**
     * The label's GridData.
     */
    public GridData gd() {
        return (GridData) label.getLayoutData();
    }

    /**
     * Sets the text unless it is unchanged, so a playing position update does not relayout.
     */
    void setText(String text) {
        if (label.isDisposed()) return;
        String t = text == null ? "" : text.replace("&", "&&");
        if (!t.equals(label.getText())) {
            label.setText(t);
        }
    }
}
