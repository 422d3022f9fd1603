package org.jallavex.desktop.swt.manager.views;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;

/**
 * One-line message area of the main window: a text, optionally followed by a link that opens in
 * the browser. Hidden (excluded from the layout) while it has no text.
 */
public class Message extends GridComposite {
    private static final Log LOG = LogFactory.getLog(Message.class);
    public static Message instance;

    final Link link;
    String url = "";

    public Message(Composite parent) {
        super(parent, SWT.NONE, 1, false, GridData.FILL_HORIZONTAL);
        link = new Link(this, SWT.NONE);
        link.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        link.addListener(SWT.Selection, e -> {
            String target = e.text != null && !e.text.isEmpty() ? e.text : url;
            if (!target.isEmpty()) BrowserFactory.instance.browse(target);
        });
        instance = this;
        addDisposeListener(e -> {
            if (instance == this) instance = null;
        });
        show(false);
    }

    /**
     * Shows the text with the url as a link after it; an empty text hides the area. Callable from
     * any thread.
     */
    public void setMessage(String text, String url) {
        SWTAsync.run(() -> {
            if (isDisposed()) return;
            this.url = url == null ? "" : url;
            String t = text == null ? "" : text.replace("&", "&&");
            String s = t;
            if (!this.url.isEmpty()) {
                s += (t.isEmpty() ? "" : "  ") + "<a href=\"" + this.url + "\">" + this.url + "</a>";
            }
            link.setText(s);
            link.setToolTipText(this.url.isEmpty() ? null : this.url);
            show(!s.isEmpty());
            LOG.debug("message: " + text + " " + url);
        });
    }

    private void show(boolean visible) {
        GridData gd = (GridData) getLayoutData();
        if (gd != null) gd.exclude = !visible;
        setVisible(visible);
        if (getParent() != null) getParent().layout(true, true);
    }
}
