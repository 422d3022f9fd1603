/* Stand-in for Eclipse Nebula's slider renderer settings (outside library, not served by any registry):
 * the colours and font that NebulaSlider paints with. */
package org.eclipse.nebula.widgets.opal.nebulaslider;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

public class NebularSliderDefaultConfiguration {
    final Color track;
    final Color selection;
    final Color thumb;
    final Color text;
    Font font;

    public NebularSliderDefaultConfiguration(NebulaSlider slider) {
        track = slider.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
        selection = slider.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION);
        thumb = slider.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION);
        text = slider.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT);
    }

    public void setFont(Font font) {
        this.font = font;
    }
}
