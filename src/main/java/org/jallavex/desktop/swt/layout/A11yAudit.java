package org.jallavex.desktop.swt.layout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * Accessibility check of open windows. An input control (text, combo, spinner, table,
 * tree, slider) needs a name a screen reader can speak: one set through
 * GridComposite.setAccessibleName, a tooltip, or a label just before it. A button that
 * shows only an image needs a tooltip or a name.
 * <p>
 * check() logs the problems of one window; during a sweep (Screenshot's audit), collect()
 * records them per window and summary() reports them all.
 */
public class A11yAudit {
    private static final Log LOG = LogFactory.getLog(A11yAudit.class);
    /** Control data key holding the name given by GridComposite.setAccessibleName. */
    public static final String NAME_KEY = "a11y.name";

    private static final Map<String, List<String>> findings = new LinkedHashMap<>();

    private A11yAudit() {
    }

    public static synchronized void beginSweep() {
        findings.clear();
    }

    /**
     * Logs the problems of the shell (at debug level).
     */
    public static void check(Shell shell) {
        if (shell == null || shell.isDisposed()) return;
        for (String p : problems(shell)) LOG.debug("a11y: " + shell.getText() + ": " + p);
    }

    /**
     * Records the shell's problems under the window name for the summary.
     */
    public static synchronized void collect(Shell shell, String name) {
        if (shell == null || shell.isDisposed()) {
            LOG.warn("a11y: no window for " + name);
            return;
        }
        List<String> p = problems(shell);
        findings.put(name, p);
        LOG.info("a11y: " + name + ": " + p.size() + " problem(s)");
    }

    public static synchronized String summary() {
        int total = 0;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> e : findings.entrySet()) {
            total += e.getValue().size();
            sb.append('\n').append(e.getKey()).append(": ").append(e.getValue().size()).append(" problem(s)");
            for (String p : e.getValue()) sb.append("\n  ").append(p);
        }
        return "Accessibility audit: " + findings.size() + " window(s), " + total + " problem(s)" + sb;
    }

    static List<String> problems(Shell shell) {
        List<String> out = new ArrayList<>();
        walk(shell, "", out);
        return out;
    }

    private static void walk(Composite parent, String path, List<String> out) {
        Control[] children = parent.getChildren();
        for (int i = 0; i < children.length; i++) {
            Control c = children[i];
            if (c.isDisposed()) continue;
            String where = path + "/" + c.getClass().getSimpleName() + "[" + i + "]";
            if (needsName(c) && !hasName(c) && !labelledBy(children, i))
                out.add(where + " has no accessible name");
            if (c instanceof Button) {
                Button b = (Button) c;
                boolean noText = b.getText() == null || b.getText().trim().isEmpty();
                if (noText && b.getImage() != null && !hasName(c))
                    out.add(where + " shows only an image and has no tooltip");
            }
            if (c instanceof Composite && !(c instanceof Table) && !(c instanceof Tree))
                walk((Composite) c, where, out);
        }
    }

    private static boolean needsName(Control c) {
        return c instanceof Text || c instanceof Combo || c instanceof Spinner || c instanceof StyledText
                || c instanceof Table || c instanceof Tree || c instanceof Slider || c instanceof Scale
                || (c.getClass().getSimpleName().equals("NebulaSlider"));
    }

    private static boolean hasName(Control c) {
        Object n = c.getData(NAME_KEY);
        if (n instanceof String && !((String) n).isEmpty()) return true;
        String tip = c.getToolTipText();
        return tip != null && !tip.trim().isEmpty();
    }

    private static boolean labelledBy(Control[] siblings, int i) {
        if (i == 0) return false;
        Control prev = siblings[i - 1];
        if (!(prev instanceof Label)) return false;
        Label l = (Label) prev;
        return (l.getStyle() & SWT.SEPARATOR) == 0 && l.getText() != null && !l.getText().trim().isEmpty();
    }
}
