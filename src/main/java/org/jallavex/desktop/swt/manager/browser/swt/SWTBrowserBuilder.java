package org.jallavex.desktop.swt.manager.browser.swt;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jallavex.AudibleRegion;
import org.jallavex.audible.IHtmlPage;
import org.jallavex.desktop.swt.gui.GUI;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.browser.BTN;
import org.jallavex.desktop.swt.manager.browser.BrowserEvent;
import org.jallavex.desktop.swt.manager.browser.BrowserKind;
import org.jallavex.desktop.swt.manager.browser.BrowserManager;
import org.jallavex.desktop.swt.manager.browser.IBrowser;
import org.jallavex.desktop.swt.prefs.WindowPrefs;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.Platform;

/**
 * Builds the internal web browser: a window holding an SWT Browser widget. The iPhone kind (used
 * for signing in) is a phone-sized window that sends the app's iPhone user agent; the desktop kind
 * is a larger window with Back/Forward/Refresh/Stop buttons and an address field. Navigation,
 * title and close events go to the BrowserManager, which may veto a navigation.
 */
public class SWTBrowserBuilder {
    private static final Log LOG = LogFactory.getLog(SWTBrowserBuilder.class);

    public static final SWTBrowserBuilder instance = new SWTBrowserBuilder();

    /** User agent the sign-in window sends, the same as the app's sign-in requests. */
    static final String IPHONE_USER_AGENT = "Mozilla/5.0 (iPhone; CPU iPhone OS 15_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148";

    /** Engine of the last browser built ("ie", "edge", "webkit", ...); empty before the first. */
    public volatile String swtBrowserType = "";
    /** SWT style the browser widget is made with: Edge on Windows, the platform default elsewhere. */
    public final int swtBrowserStyle = Platform.isWindows() ? SWT.EDGE : SWT.NONE;

    private SWTBrowserBuilder() {
    }

    /**
     * Opens a browser window at url, on the display thread. Throws when the platform has no usable
     * browser engine.
     */
    public IBrowser create(BrowserManager mgr, String url, AudibleRegion region, IProgressTask task) throws Exception {
        if (task != null) task.setTask("Opening web browser", region == null ? "" : region.getAudibleHost());
        return SWTAsync.blockGet(() -> new SWTBrowser(mgr, url, region));
    }

    /** One browser window. Every method may be called from any thread. */
    class SWTBrowser implements IBrowser {
        final BrowserManager mgr;
        final boolean iphone;
        final Shell shell;
        final Browser browser;
        Text address;
        volatile boolean closed = false;
        volatile String requestURL = "";

        SWTBrowser(BrowserManager mgr, String url, AudibleRegion region) {
            this.mgr = mgr;
            this.iphone = mgr.getKind() == BrowserKind.IPHONE;
            Display display = Display.getCurrent();
            shell = GUI.shell != null && !GUI.shell.isDisposed() ? new Shell(GUI.shell, SWT.SHELL_TRIM) : new Shell(display, SWT.SHELL_TRIM);
            shell.setImages(PaintShop.getAppIconList());
            shell.setText(region == null ? "JallaVex" : "JallaVex - " + region.getAudibleHost());
            shell.setLayout(new org.eclipse.swt.layout.GridLayout(1, false));

            if (!iphone) createToolbar();

            try {
                browser = new Browser(shell, swtBrowserStyle);
            } catch (Throwable th) {
                shell.dispose();
                throw th;
            }
            swtBrowserType = browser.getBrowserType();
            browser.setLayoutData(new GridData(GridData.FILL_BOTH));
            LOG.info("Created SWT browser type=" + swtBrowserType + " style=" + swtBrowserStyle + " kind=" + mgr.getKind());

            browser.addLocationListener(new LocationListener() {
                @Override
                public void changing(LocationEvent e) {
                    requestURL = e.location;
                    e.doit = mgr.browserEvent(BrowserEvent.changing, SWTBrowser.this, e.location);
                }

                @Override
                public void changed(LocationEvent e) {
                    if (!e.top) return;
                    if (address != null && !address.isDisposed()) address.setText(e.location);
                    mgr.browserEvent(BrowserEvent.changed, SWTBrowser.this, e.location);
                }
            });
            browser.addTitleListener(e -> {
                if (!iphone) shell.setText(e.title);
                mgr.browserEvent(BrowserEvent.title, SWTBrowser.this, browser.getUrl());
            });
            shell.addDisposeListener(e -> {
                closed = true;
                mgr.browserEvent(BrowserEvent.closed, SWTBrowser.this, "");
            });

            Rectangle area = display.getPrimaryMonitor().getClientArea();
            if (iphone) {
                shell.setBounds(area.x + Math.max(0, (area.width - 420) / 2), area.y + 40, 420, Math.min(860, area.height - 80));
            } else {
                int w = Math.min(1200, area.width - 80), h = Math.min(900, area.height - 80);
                WindowPrefs.desktop_browser.register(shell, new Rectangle(area.x + (area.width - w) / 2, area.y + (area.height - h) / 2, w, h));
            }
            shell.open();
            go(url);
        }

        private void createToolbar() {
            GridComposite bar = new GridComposite(shell, SWT.NONE, BTN.values().length + 1, false, GridData.FILL_HORIZONTAL);
            for (BTN b : BTN.values()) {
                if (b == BTN.Go) continue;
                Button button = bar.newButton(b.name());
                button.addListener(SWT.Selection, e -> press(b));
            }
            address = new Text(bar, SWT.BORDER | SWT.SINGLE);
            address.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            address.addListener(SWT.DefaultSelection, e -> press(BTN.Go));
            Button go = bar.newButton(BTN.Go.name());
            go.addListener(SWT.Selection, e -> press(BTN.Go));
        }

        private void press(BTN b) {
            switch (b) {
                case Back -> browser.back();
                case Forward -> browser.forward();
                case Refresh -> browser.refresh();
                case Stop -> browser.stop();
                case Go -> go(address.getText().trim());
            }
        }

        /** Display thread only. */
        private void go(String url) {
            if (url == null || url.isEmpty()) return;
            requestURL = url;
            if (iphone)
                browser.setUrl(url, null, new String[]{"User-Agent: " + IPHONE_USER_AGENT});
            else
                browser.setUrl(url);
        }

        @Override
        public boolean isClosed() {
            return closed || shell.isDisposed();
        }

        @Override
        public void close() {
            closed = true;
            SWTAsync.block(() -> {
                if (!shell.isDisposed()) shell.dispose();
            });
        }

        @Override
        public void setURL(String url) {
            SWTAsync.block(() -> {
                if (shell.isDisposed()) return;
                go(url);
                shell.forceActive();
            });
        }

        @Override
        public void setVisible(boolean visible) {
            SWTAsync.block(() -> {
                if (!shell.isDisposed()) shell.setVisible(visible);
            });
        }

        @Override
        public IHtmlPage getHTMLPage() {
            String[] page = SWTAsync.blockGetQuiet(() -> browser.isDisposed() ? null : new String[]{browser.getText(), browser.getUrl()});
            final String html = page == null ? "" : page[0];
            final String response = page == null ? "" : page[1];
            final String request = requestURL;
            return new IHtmlPage() {
                @Override
                public String getHtml() {
                    return html;
                }

                @Override
                public String getRequestURL() {
                    return request;
                }

                @Override
                public String getResponseURL() {
                    return response;
                }
            };
        }

        /** Runs the script (which must return a value) and gives its result as text, or null. */
        @Override
        public String executeScript(String js) throws Exception {
            Object o = SWTAsync.blockGet(() -> browser.isDisposed() ? null : browser.evaluate(js));
            return o == null ? null : o.toString();
        }

        @Override
        public String toString() {
            return "SWTBrowser " + mgr.getKind() + " " + swtBrowserType;
        }
    }
}
