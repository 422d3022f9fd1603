/*
 * Turns a numeric item picked in a Combo into a scale factor for the owning ImageViewerWindow.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

class ScaleSelectionListener extends SelectionAdapter {
        final ImageViewerWindow owner;

        ScaleSelectionListener(final ImageViewerWindow owner) {
            super();
            this.owner = owner;
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            Combo c = (Combo) e.widget;

            int i = c.getSelectionIndex();
            // The index is -1 when nothing is selected; item "10" gives factor 1.0, and "5" gives
            // 0.5.
            if (i >= 0) {
                float p = Float.parseFloat(c.getItem(i)) / 10f;
                owner.setScaleFactor(p);
            }
        }
    }
