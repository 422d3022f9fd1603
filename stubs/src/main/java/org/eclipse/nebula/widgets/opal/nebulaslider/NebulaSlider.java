/* Stand-in for Eclipse Nebula's NebulaSlider (outside library, not served by any registry): a slider drawn on a
 * canvas, horizontal or SWT.VERTICAL, with a labelled thumb. The mouse (click or drag) and, after
 * enableKeyboard(), the arrow, page, Home and End keys change the value; each change sends SWT.Selection. */
package org.eclipse.nebula.widgets.opal.nebulaslider;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

import java.util.function.IntFunction;

public class NebulaSlider extends Canvas {
    private static final int THUMB = 28;
    public boolean drawArrows = true;
    private final boolean vertical;
    private int minimum = 0, maximum = 100, value = 0;
    private IntFunction<String> labelFormat = String::valueOf;
    private NebularSliderDefaultConfiguration renderer;
    private boolean dragging;

    public NebulaSlider(Composite parent, int style) {
        super(parent, SWT.DOUBLE_BUFFERED | (style & SWT.BORDER));
        vertical = (style & SWT.VERTICAL) != 0;
        renderer = new NebularSliderDefaultConfiguration(this);
        addListener(SWT.Paint, e -> paint(e.gc));
        addListener(SWT.MouseDown, e -> {
            dragging = true;
            moveTo(e.x, e.y);
        });
        addListener(SWT.MouseMove, e -> {
            if (dragging) moveTo(e.x, e.y);
        });
        addListener(SWT.MouseUp, e -> dragging = false);
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
        setValue(value);
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
        setValue(value);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int v) {
        value = Math.max(minimum, Math.min(maximum, v));
        redraw();
    }

    public void setLabelFormatProvider(IntFunction<String> provider) {
        labelFormat = provider;
        redraw();
    }

    public void setRenderer(NebularSliderDefaultConfiguration renderer) {
        this.renderer = renderer;
        redraw();
    }

    public void enableKeyboard() {
        addListener(SWT.KeyDown, e -> {
            int step = Math.max(1, (maximum - minimum) / 10);
            switch (e.keyCode) {
                case SWT.ARROW_UP, SWT.ARROW_RIGHT -> change(value + 1);
                case SWT.ARROW_DOWN, SWT.ARROW_LEFT -> change(value - 1);
                case SWT.PAGE_UP -> change(value + step);
                case SWT.PAGE_DOWN -> change(value - step);
                case SWT.HOME -> change(minimum);
                case SWT.END -> change(maximum);
                default -> {
                }
            }
        });
        addListener(SWT.Traverse, e -> e.doit = e.detail != SWT.TRAVERSE_ARROW_NEXT && e.detail != SWT.TRAVERSE_ARROW_PREVIOUS);
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        Point p = vertical ? new Point(40, 160) : new Point(200, 32);
        return new Point(wHint == SWT.DEFAULT ? p.x : wHint, hHint == SWT.DEFAULT ? p.y : hHint);
    }

    private void change(int v) {
        int old = value;
        setValue(v);
        if (value != old) notifyListeners(SWT.Selection, new Event());
    }

    private void moveTo(int x, int y) {
        Rectangle r = getClientArea();
        int length = Math.max(1, (vertical ? r.height : r.width) - THUMB);
        int pos = vertical ? r.height - THUMB / 2 - y : x - THUMB / 2;
        double fraction = Math.max(0, Math.min(1, pos / (double) length));
        change(minimum + (int) Math.round(fraction * (maximum - minimum)));
    }

    private void paint(GC gc) {
        Rectangle r = getClientArea();
        if (renderer.font != null) gc.setFont(renderer.font);
        double fraction = maximum == minimum ? 0 : (value - minimum) / (double) (maximum - minimum);
        gc.setBackground(renderer.track);
        Rectangle thumb;
        if (vertical) {
            gc.fillRectangle(r.width / 2 - 2, THUMB / 2, 4, r.height - THUMB);
            int y = r.height - THUMB - (int) (fraction * (r.height - THUMB));
            thumb = new Rectangle(0, y, r.width, THUMB);
        } else {
            gc.fillRectangle(THUMB / 2, r.height / 2 - 2, r.width - THUMB, 4);
            int x = (int) (fraction * (r.width - THUMB));
            String label = labelFormat.apply(value);
            int w = Math.max(THUMB, gc.textExtent(label).x + 8);
            thumb = new Rectangle(Math.min(x, r.width - w), 0, w, r.height);
        }
        gc.setBackground(renderer.thumb);
        gc.fillRoundRectangle(thumb.x, thumb.y, thumb.width, thumb.height, 8, 8);
        String label = labelFormat.apply(value);
        Point ext = gc.textExtent(label);
        gc.setForeground(renderer.text);
        gc.drawText(label, thumb.x + (thumb.width - ext.x) / 2, thumb.y + (thumb.height - ext.y) / 2, true);
    }
}
