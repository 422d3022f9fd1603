package org.jallavex.desktop.swt.layout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;

/**
 * A Composite with a GridLayout (gridLayout) that sits in its parent with a GridData
 * (gridData), plus factories for the controls the views build. Every control made here gets
 * a GridData, so callers may cast getLayoutData() to GridData.
 * <p>
 * Text arguments are translation keys: labels use the key's text (LABEL_KEY for the label of
 * a pair), buttons and checks BUTTON_KEY (with TIP_KEY as tooltip when there is one). A text
 * without a translation is shown as written, so plain text may be passed as well.
 */
public class GridComposite extends Composite {
    private static final Log LOG = LogFactory.getLog(GridComposite.class);
    /** Set -Djallavex.layout.debug=true to log layouts from debugLayout. */
    static final boolean DEBUG_LAYOUT = Boolean.getBoolean("jallavex.layout.debug");

    public GridLayout gridLayout;
    public GridData gridData;

    /**
     * One column, filling the parent's width; callers usually follow with initLayout.
     */
    public GridComposite(Composite parent, int style) {
        this(parent, style, 1, false, GridData.FILL_HORIZONTAL);
    }

    /**
     * @param numColumns      columns of this composite's grid
     * @param equalWidth      whether all columns get the same width
     * @param gridDataStyle   GridData style of this composite in its parent (GridData.FILL_*)
     */
    public GridComposite(Composite parent, int style, int numColumns, boolean equalWidth, int gridDataStyle) {
        // SWT.CENTER, an alignment, has the value of SWT.EMBEDDED, which GTK makes an undrawn socket.
        super(parent, style & ~SWT.CENTER);
        initLayout(numColumns, equalWidth, gridDataStyle);
    }

    public void initLayout(int numColumns, boolean equalWidth, int gridDataStyle) {
        gridLayout = new GridLayout(numColumns, equalWidth);
        setLayout(gridLayout);
        gridData = new GridData(gridDataStyle);
        setLayoutData(gridData);
    }

    /**
     * Keeps the column count and fills (and grabs) all the space the parent gives.
     */
    public void initLayoutFillMax() {
        int cols = gridLayout == null ? 1 : gridLayout.numColumns;
        boolean equal = gridLayout != null && gridLayout.makeColumnsEqualWidth;
        initLayout(cols, equal, GridData.FILL_BOTH);
    }

    public GridData gd() {
        return gridData;
    }

    public GridData getGridData() {
        return gridData;
    }

    public void setMargins(int m) {
        gridLayout.marginWidth = m;
        gridLayout.marginHeight = m;
        layout();
    }

    public void noMargins() {
        setMargins(0);
    }

    /**
     * Removes the margins of any composite with a GridLayout.
     */
    public static void noMargins(Composite c) {
        Layout l = c.getLayout();
        if (l instanceof GridLayout) {
            ((GridLayout) l).marginWidth = 0;
            ((GridLayout) l).marginHeight = 0;
        }
    }

    public static GridComposite newFillBoth(Composite parent) {
        return new GridComposite(parent, SWT.NONE, 1, false, GridData.FILL_BOTH);
    }

    public static GridComposite newFillHorizontal(Composite parent) {
        return new GridComposite(parent, SWT.NONE, 1, false, GridData.FILL_HORIZONTAL);
    }

    /**
     * A child grid in this one, filling the width.
     */
    public GridComposite newGridComposite(int numColumns, int style) {
        return new GridComposite(this, style, numColumns, false, GridData.FILL_HORIZONTAL);
    }

    // ---------------------------------------------------------------- text of keys

    private static String text(String key) {
        if (key == null) return "";
        return Translate.instance.getTranslation(key);
    }

    private static String pairLabel(String key) {
        String t = key == null ? "" : Translate.instance.labelName(key);
        return t.isEmpty() || t.endsWith(":") ? t : t + ":";
    }

    private static int columns(Composite c) {
        Layout l = c.getLayout();
        return l instanceof GridLayout ? Math.max(1, ((GridLayout) l).numColumns) : 1;
    }

    // ---------------------------------------------------------------- labels

    public Label newLabel() {
        return newLabel(this, SWT.NONE, "");
    }

    public Label newLabel(String key) {
        return newLabel(this, SWT.NONE, key);
    }

    public Label newLabel(int style, String key) {
        return newLabel(this, style, key);
    }

    public static Label newLabel(Composite parent, String key) {
        return newLabel(parent, SWT.NONE, key);
    }

    /**
     * A label that fills its cell's width (grabbing extra space) showing the key's text.
     */
    public static Label newLabel(Composite parent, int style, String key) {
        Label l = new Label(parent, style | SWT.WRAP);
        l.setText(text(key));
        l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return l;
    }

    /**
     * A bold label (the key's LABEL_ text).
     */
    public Label newHeaderLabel(String key) {
        Label l = new Label(this, SWT.NONE);
        l.setText(Translate.instance.labelName(key));
        l.setFont(FontShop.instance.dialogFontBold());
        l.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        return l;
    }

    /**
     * A "Name:" label followed by an empty value label; returns the value label.
     */
    public Label newLabelPair(String key) {
        return createNewLabelPair(pairLabel(key), SWT.NONE)[1];
    }

    /**
     * A label with the text (translated if it is a key) and a value label after it, which
     * fills the rest of the width. Returns {label, value}.
     */
    public Label[] createNewLabelPair(String labelText, int style) {
        Label l = new Label(this, style);
        l.setText(text(labelText));
        l.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        Label v = new Label(this, style);
        v.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return new Label[]{l, v};
    }

    public Label newImage(Image image) {
        Label l = new Label(this, SWT.NONE);
        if (image != null) l.setImage(image);
        l.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        return l;
    }

    /**
     * An empty label in the error color, spanning span columns.
     */
    public static Label createErrorLabel(Composite parent, int span) {
        Label l = new Label(parent, SWT.WRAP);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = span;
        l.setLayoutData(gd);
        if (Theme.instance != null) Theme.instance.setForeground(l, Style.error);
        return l;
    }

    /**
     * A line across all columns.
     */
    public void newHorizontalSeparator() {
        Label l = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = columns(this);
        l.setLayoutData(gd);
    }

    // ---------------------------------------------------------------- text input

    public Text newTextPair(String key) {
        return newTextPair(key, SWT.BORDER | SWT.SINGLE);
    }

    /**
     * A "Name:" label and a text field after it that fills the rest of the row; the field is
     * named after the label for screen readers.
     */
    public Text newTextPair(String key, int style) {
        return newTextPair(this, key, style);
    }

    public static Text newTextPair(Composite parent, String key) {
        return newTextPair(parent, key, SWT.BORDER | SWT.SINGLE);
    }

    private static Text newTextPair(Composite parent, String key, int style) {
        Label l = new Label(parent, SWT.NONE);
        l.setText(pairLabel(key));
        l.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        Text t = new Text(parent, style);
        t.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        setAccessibleName(t, l);
        return t;
    }

    public Text newTextInput() {
        return newTextInput(this, null, SWT.BORDER | SWT.SINGLE);
    }

    public Text newTextInput(int style) {
        return newTextInput(this, null, style);
    }

    /**
     * A text field filling the width, after a "Name:" label when labelKey is not null.
     */
    public static Text newTextInput(Composite parent, String labelKey, int style) {
        if (labelKey != null) return newTextPair(parent, labelKey, style);
        Text t = new Text(parent, style);
        t.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return t;
    }

    /**
     * A text field with the given content.
     */
    public Text newText(int style, String content) {
        Text t = new Text(this, style);
        t.setText(content == null ? "" : content);
        t.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return t;
    }

    /**
     * A StyledText across the row. Read-only: shows text (translated if it is a key).
     * Editable: starts empty, and text (a key) names it and is its tooltip.
     */
    public StyledText newStyledText(boolean editable, int style, String text) {
        StyledText st = new StyledText(this, style);
        st.setEditable(editable);
        st.setFont(FontShop.instance.textFont());
        if (editable) {
            String name = text(text);
            if (!name.isEmpty()) {
                st.setToolTipText(name);
                setAccessibleName(st, name);
            }
        } else {
            st.setText(text(text));
        }
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = columns(this);
        st.setLayoutData(gd);
        return st;
    }

    /**
     * A read-only-looking multi-line text in the text font; the caller sets its layout data.
     */
    public StyledText createStyledText(Composite parent) {
        StyledText st = new StyledText(parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        st.setFont(FontShop.instance.textFont());
        return st;
    }

    /**
     * Ctrl/Cmd+A selects all of the text.
     */
    public void addKeyListener(StyledText st) {
        st.addListener(SWT.KeyDown, e -> {
            if ((e.stateMask & SWT.MOD1) != 0 && (e.keyCode == 'a' || e.keyCode == 'A')) {
                st.selectAll();
                e.doit = false;
            }
        });
    }

    // ---------------------------------------------------------------- buttons

    public Button newCheck(String key) {
        return newCheck(this, key);
    }

    /**
     * A check box with the key's BUTTON_ text and TIP_ tooltip; null gives a bare box.
     */
    public static Button newCheck(Composite parent, String key) {
        return newButton(parent, SWT.CHECK, key);
    }

    public Button newRadio(String key) {
        return newButton(this, SWT.RADIO, key);
    }

    public Button newButton(String key) {
        return newButton(this, SWT.PUSH, key);
    }

    public Button newButton(int style, String key) {
        return newButton(this, style, key);
    }

    /**
     * A push button that runs action when pressed.
     */
    public Button newButton(String key, Runnable action) {
        Button b = newButton(this, SWT.PUSH, key);
        b.addListener(SWT.Selection, e -> action.run());
        return b;
    }

    /**
     * A button of the style with the key's BUTTON_ text (or the text as given) and its TIP_
     * tooltip when there is one.
     */
    public static Button newButton(Composite parent, int style, String key) {
        Button b = new Button(parent, style);
        if (key != null && !key.isEmpty()) {
            b.setText(Translate.instance.buttonName(key));
            String tip = Translate.instance.tipName(key);
            if (tip != null) b.setToolTipText(tip);
        }
        b.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        return b;
    }

    public Button newImageButton(String imageName, String tipKey, Runnable action) {
        return newImageButton(this, imageName, tipKey, action);
    }

    /**
     * A flat button showing the image, with the tip's text as tooltip and accessible name
     * (and as text when the image is missing).
     */
    public static Button newImageButton(Composite parent, String imageName, String tipKey, Runnable action) {
        Button b = new Button(parent, SWT.PUSH | SWT.FLAT);
        String tip = text(tipKey);
        Image i = PaintShop.getImage(imageName);
        if (i != null) b.setImage(i);
        else b.setText(tip);
        if (!tip.isEmpty()) {
            b.setToolTipText(tip);
            setAccessibleName(b, tip);
        }
        b.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        b.addListener(SWT.Selection, e -> action.run());
        return b;
    }

    /**
     * A row of push buttons, one per command (text from its name, the command as data),
     * calling handler with the command when pressed.
     */
    public List<Button> createButtonBar(int style, Object[] commands, Consumer<Object> handler) {
        GridComposite bar = new GridComposite(this, style, Math.max(1, commands.length), false, GridData.HORIZONTAL_ALIGN_BEGINNING);
        bar.noMargins();
        List<Button> out = new ArrayList<>();
        for (Object c : commands) {
            Button b = newButton(bar, SWT.PUSH, c.toString());
            b.setData(c);
            b.addListener(SWT.Selection, e -> handler.accept(c));
            out.add(b);
        }
        return out;
    }

    /**
     * A group (titled with the text of title) holding one radio per option; the option is
     * the radio's data, its text the option's translation. The selected option is checked.
     * Vertical lists the radios in one column, else in one row.
     */
    public Button[] newRadioGroup(String title, Object[] options, Object selected, boolean vertical) {
        Group g = newGroup(title, vertical ? 1 : Math.max(1, options.length));
        Button[] out = new Button[options.length];
        for (int i = 0; i < options.length; i++) {
            out[i] = newButton(g, SWT.RADIO, String.valueOf(options[i]));
            out[i].setData(options[i]);
            out[i].setSelection(options[i] != null && options[i].equals(selected));
        }
        return out;
    }

    /**
     * The data of the selected radio, or null when none is selected.
     */
    public static Object getRadioData(Button[] radios) {
        if (radios == null) return null;
        for (Button b : radios) {
            if (b != null && !b.isDisposed() && b.getSelection()) return b.getData();
        }
        return null;
    }

    /**
     * Gives the buttons the width of the widest one plus extra pixels.
     */
    public static void makeSameWidth(Button[] buttons, int extra) {
        if (buttons == null) return;
        int max = 0;
        for (Button b : buttons) {
            if (b != null && !b.isDisposed()) max = Math.max(max, b.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
        }
        for (Button b : buttons) {
            if (b == null || b.isDisposed()) continue;
            GridData gd = b.getLayoutData() instanceof GridData ? (GridData) b.getLayoutData() : new GridData();
            gd.widthHint = max + extra;
            b.setLayoutData(gd);
            b.getParent().layout(true);
        }
    }

    /**
     * Native check boxes and radios whose focus rectangle clips the text get a wider width
     * hint. Returns true when the button was widened (once per button).
     */
    public static boolean padCheckWidth(Button b) {
        if ((b.getStyle() & (SWT.CHECK | SWT.RADIO)) == 0) return false;
        if (b.getData("padded") != null || !(b.getLayoutData() instanceof GridData)) return false;
        String t = b.getText();
        if (t == null || t.isEmpty()) return false;
        int needed = textExtent(b, t).x + 2 * b.computeSize(0, SWT.DEFAULT).y + 4;
        GridData gd = (GridData) b.getLayoutData();
        int current = gd.widthHint != SWT.DEFAULT ? gd.widthHint : b.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        if (current >= needed) return false;
        gd.widthHint = needed;
        b.setData("padded", Boolean.TRUE);
        return true;
    }

    // ---------------------------------------------------------------- combos and groups

    public Combo newCombo() {
        return newCombo(this, null, (List<?>) null, null, null);
    }

    /**
     * A "Name:" label and an empty read-only combo.
     */
    public Combo newCombo(String labelKey) {
        return newCombo(this, labelKey, (List<?>) null, null, null);
    }

    public Combo newCombo(String labelKey, List<?> items, Object selected, Consumer<String> onChange) {
        return newCombo(this, labelKey, items, selected, onChange);
    }

    /**
     * A combo of constants (such as enum values) shown by the translation of their names;
     * the selection index is the constant's index.
     */
    public static Combo newCombo(Composite parent, String labelKey, Object[] items, Object selected) {
        Combo c = newCombo(parent, labelKey, (List<?>) null, null, null);
        for (int i = 0; i < items.length; i++) {
            c.add(text(String.valueOf(items[i])));
            if (items[i] != null && items[i].equals(selected)) c.select(i);
        }
        return c;
    }

    /**
     * A read-only combo (after a "Name:" label when labelKey is not null) listing the items'
     * texts, with selected chosen, telling onChange the chosen text.
     */
    public static Combo newCombo(Composite parent, String labelKey, List<?> items, Object selected, Consumer<String> onChange) {
        Label label = null;
        if (labelKey != null) {
            label = new Label(parent, SWT.NONE);
            label.setText(pairLabel(labelKey));
            label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        }
        Combo c = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
        c.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        if (items != null) setComboItems(c, items, selected);
        if (label != null) setAccessibleName(c, label);
        if (onChange != null) c.addListener(SWT.Selection, e -> onChange.accept(c.getText()));
        return c;
    }

    /**
     * Replaces the combo's items with the items' texts and selects selected.
     */
    public static void setComboItems(Combo combo, List<?> items, Object selected) {
        combo.removeAll();
        int sel = -1;
        for (int i = 0; i < items.size(); i++) {
            Object o = items.get(i);
            combo.add(String.valueOf(o));
            if (selected != null && selected.equals(o)) sel = i;
        }
        if (sel >= 0) combo.select(sel);
    }

    /**
     * A titled group with a grid of the given columns, filling the width.
     */
    public Group newGroup(String title, int numColumns) {
        return newGroup(this, title, numColumns);
    }

    private static Group newGroup(Composite parent, String title, int numColumns) {
        Group g = new Group(parent, SWT.NONE);
        g.setText(text(title));
        g.setLayout(new GridLayout(numColumns, false));
        g.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return g;
    }

    // ---------------------------------------------------------------- accessibility

    /**
     * True when the user turned on accessibility in the preferences.
     */
    public static boolean accessibilityOn() {
        return AudibleGUI.instance != null && AudibleGUI.instance.accessibilityEnabled();
    }

    public static void setAccessibleName(Control c, String name) {
        setAccessibleName(c, name, null);
    }

    /**
     * Names the control for screen readers; the description is read after the name.
     */
    public static void setAccessibleName(Control c, String name, String description) {
        if (c == null || name == null) return;
        c.setData(A11yAudit.NAME_KEY, name);
        c.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(AccessibleEvent e) {
                Object n = c.getData(A11yAudit.NAME_KEY);
                if (n != null) e.result = n.toString();
            }

            @Override
            public void getDescription(AccessibleEvent e) {
                if (description != null) e.result = description;
            }
        });
    }

    public static void setAccessibleName(Control c, Label label) {
        setAccessibleName(c, label, null);
    }

    /**
     * Names the control with the label's text (without a trailing colon).
     */
    public static void setAccessibleName(Control c, Label label, String description) {
        String t = label.getText().trim();
        if (t.endsWith(":")) t = t.substring(0, t.length() - 1).trim();
        setAccessibleName(c, t, description);
    }

    // ---------------------------------------------------------------- measuring

    public static Point textExtent(Control c, String s) {
        GC gc = new GC(c);
        try {
            gc.setFont(c.getFont());
            return gc.textExtent(s == null ? "" : s);
        } finally {
            gc.dispose();
        }
    }

    public static int measureStringWidth(Control c, String s) {
        return textExtent(c, s).x;
    }

    public static int measureStringHeight(Control c, String s) {
        return textExtent(c, s).y;
    }

    /**
     * The width of chars average characters in the control's font.
     */
    public static int stringWidth(Control c, int chars) {
        GC gc = new GC(c);
        try {
            gc.setFont(c.getFont());
            return (int) Math.ceil(gc.getFontMetrics().getAverageCharacterWidth() * chars);
        } finally {
            gc.dispose();
        }
    }

    /**
     * Makes the control at least chars characters wide.
     */
    public static void setMinCharWidth(Control c, int chars) {
        int w = stringWidth(c, chars);
        GridData gd = c.getLayoutData() instanceof GridData ? (GridData) c.getLayoutData() : new GridData();
        gd.minimumWidth = w;
        gd.widthHint = Math.max(gd.widthHint, w);
        c.setLayoutData(gd);
    }

    // ---------------------------------------------------------------- debugging

    /**
     * Logs this composite's control tree when layout debugging is on.
     */
    public void debugLayout() {
        debugLayout(Integer.MAX_VALUE);
    }

    /**
     * Logs this composite's control tree, depth levels deep, when layout debugging is on.
     */
    public void debugLayout(int depth) {
        if (!DEBUG_LAYOUT) return;
        StringBuilder sb = new StringBuilder();
        inspect(this, 0, depth, sb);
        LOG.info("layout:\n" + sb);
    }

    /**
     * Logs the control's size, preferred size and layout data when layout debugging is on.
     */
    public static void debugLayout(Control c, int depth) {
        if (!DEBUG_LAYOUT) return;
        StringBuilder sb = new StringBuilder();
        inspect(c, 0, depth, sb);
        LOG.info("layout:\n" + sb);
    }

    /**
     * Checks the shell's tree for controls whose layout data does not fit a GridLayout parent,
     * and logs them.
     */
    public static void getAllControls(Shell shell) {
        List<Control> all = new ArrayList<>();
        collect(shell, all);
        int bad = 0;
        for (Control c : all) {
            Object ld = c.getLayoutData();
            if (c.getParent() != null && c.getParent().getLayout() instanceof GridLayout && ld != null && !(ld instanceof GridData)) {
                bad++;
                LOG.warn("Layout data " + ld.getClass().getSimpleName() + " in a grid: " + c);
            }
        }
        LOG.debug(shell.getText() + ": " + all.size() + " controls, " + bad + " with wrong layout data");
    }

    private static void collect(Composite parent, List<Control> out) {
        for (Control c : parent.getChildren()) {
            out.add(c);
            if (c instanceof Composite) collect((Composite) c, out);
        }
    }

    /**
     * A text dump of a control tree (class, text, bounds, preferred size, layout data); other
     * objects as their string.
     */
    public static String inspectControl(Object o) {
        if (o instanceof Control) {
            StringBuilder sb = new StringBuilder();
            inspect((Control) o, 0, Integer.MAX_VALUE, sb);
            return sb.toString();
        }
        if (o instanceof Object[]) return Arrays.deepToString((Object[]) o);
        return String.valueOf(o);
    }

    private static void inspect(Control c, int level, int maxDepth, StringBuilder sb) {
        sb.append("  ".repeat(level)).append(c.getClass().getSimpleName());
        if (c.isDisposed()) {
            sb.append(" (disposed)\n");
            return;
        }
        String t = null;
        if (c instanceof Label) t = ((Label) c).getText();
        else if (c instanceof Button) t = ((Button) c).getText();
        else if (c instanceof Group) t = ((Group) c).getText();
        else if (c instanceof Shell) t = ((Shell) c).getText();
        if (t != null && !t.isEmpty()) sb.append(" \"").append(t.length() > 40 ? t.substring(0, 40) + "…" : t).append('"');
        sb.append(" bounds=").append(c.getBounds());
        sb.append(" pref=").append(c.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        Object ld = c.getLayoutData();
        if (ld != null) sb.append(' ').append(ld);
        if (c instanceof Composite && ((Composite) c).getLayout() != null)
            sb.append(" layout=").append(((Composite) c).getLayout());
        sb.append('\n');
        if (c instanceof Composite && level < maxDepth) {
            for (Control ch : ((Composite) c).getChildren()) inspect(ch, level + 1, maxDepth, sb);
        }
    }
}
