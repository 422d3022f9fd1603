package org.jallavex.desktop.swt.manager.views;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Label;
import org.jallavex.desktop.swt.layout.Style;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.queues.JobStatus;

/**
 * Paints a job row of the JobStatusPanel as a progress bar: a translucent bar under the label text,
 * as wide as the job's percentage, with a thin line along the bottom. The job comes from the
 * label's "jobstatus" data. A finished job is drawn full width in the success colour, a failed
 * one in the error colour.
 */
public class ProgressPaintListener implements PaintListener {
    static final int ALPHA = 70;
    final Label label;

    public ProgressPaintListener(Label label) {
        this.label = label;
    }

    /**
     * Width of the bar for a percentage in 0..100, clamped.
     */
    static int barWidth(double percent, int width) {
        double p = Math.max(0, Math.min(100, percent));
        return (int) Math.round(width * p / 100.0);
    }

    @Override
    public void paintControl(PaintEvent e) {
        Object o = label.getData("jobstatus");
        if (!(o instanceof JobStatus)) return;
        JobStatus j = (JobStatus) o;

        Rectangle b = label.getBounds();
        Rectangle r = new Rectangle(0, 0, b.width, b.height);
        if (r.width <= 0 || r.height <= 0) return;

        Style style;
        int w;
        if (j.error) {
            style = Style.error;
            w = r.width;
        } else if (j.done) {
            style = Style.success;
            w = r.width;
        } else {
            style = Style.interactive;
            w = barWidth(((Number) j.getPercent()).doubleValue(), r.width);
        }
        Color c = Theme.instance.getColor(style);
        if (c == null) return;

        GC gc = e.gc;
        int alpha = gc.getAlpha();
        Color bg = gc.getBackground();
        Color fg = gc.getForeground();
        try {
            gc.setBackground(c);
            gc.setAlpha(ALPHA);
            gc.fillRectangle(r.x, r.y, w, r.height);
            gc.setAlpha(255);
            gc.setForeground(c);
            gc.drawLine(r.x, r.y + r.height - 1, r.x + w, r.y + r.height - 1);
        } finally {
            gc.setAlpha(alpha);
            gc.setBackground(bg);
            gc.setForeground(fg);
        }
    }
}
