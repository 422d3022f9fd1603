/*
 * Wraps one lazily created IBrowser window and forwards IBrowser calls to it. has() treats a null
 * window and a closed window alike. get builds the window through
 * BrowserFactory.createBrowserShell using the region field, so setURL opens a window on demand
 * while getHTMLPage and executeScript do not. Browser events go to the listener given at
 * construction. Cookies are read and cleared by running JavaScript in the open page.
 */
package org.jallavex.desktop.swt.manager.browser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.AudibleRegion;
import org.jallavex.audible.IHtmlPage;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.Platform;

public class BrowserManager implements IBrowser, IBrowserListener {
    protected IBrowser browser;

    final BrowserKind kind;
    final IBrowserListener listener;
    private static final Log log = LogFactory.getLog(BrowserManager.class);
    /**
     * Region passed to the factory whenever a new window is built.
     */
    AudibleRegion r = AudibleRegion.US;

    public BrowserKind getKind() {
        return kind;
    }

    public BrowserManager(BrowserKind kind, IBrowserListener listener) {
        this.kind = kind;
        this.listener = listener;
    }

    public boolean has() {
        return (browser != null && !browser.isClosed());
    }


    /**
     * Reuses the window while it is open; otherwise builds a new one that replaces a closed
     * instance. Factory failures propagate as exceptions.
     */
    public IBrowser get(String url, IProgressTask task) {
        if (!has()) {
            browser = BrowserFactory.instance.createBrowserShell(this, url, r, task);
        }


        return browser;
    }

    public IBrowser get(String url) {
        return get(url, null);
    }


    /**
     * JSON.stringify makes the result arrive wrapped in quotes. For a result of "sid=abc; lang=en"
     * the outer quotes are stripped, the text is split on semicolons, and each part is cut at its
     * first equals sign, giving sid=abc and lang=en. Parts with no equals sign are skipped, and a
     * repeated key keeps its last value.
     */
    public JSONObject getCookies() throws Exception {
        JSONObject map = new JSONObject();

        if (has()) {
            String func = "return JSON.stringify(document.cookie);";

            String o = null;

            try {
                o = executeScript(func);
            } catch (Exception e) {

                log.error("Error executing js '" + func + "':  " + Platform.getPlatform() + " " + browser, e);
                throw e;
            }

            // A null script result yields an empty map rather than an error.
            if (o == null) {
                log.warn("cookies were null... " + o);
                return map;
            }

            if (o == null)
                throw new Exception("Unable to get cookies, script returned null: " + func);

            String s = trimCookie(o);

            String[] cooks = s.split(";");
            for (String line : cooks) {
                int eq = line.indexOf("=");
                if (eq != -1) {

                    String key = trimCookie(line.substring(0, eq));
                    String value = trimCookie(line.substring(eq + 1));
                    map.put(key, value);
                }
            }
            return map;
        } else {
            throw new Exception("No browser open getCookies");
        }
    }

    /**
     * Errors are printed and swallowed, so clearing cookies never fails for the caller.
     */
    private void deleteCookies() {

        // Expires every cookie visible on the current path.
        String js = "document.cookie.split(\";\").forEach(function(c) { document.cookie = c.replace(/^ +/, \"\").replace(/=.*/, \"=;expires=\" + new Date().toUTCString() + \";path=/\"); });";
        try {
            executeScript(js);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Removes at most one pair of backslash-escaped quotes, then one pair of plain quotes. For
     * example, \"x\" becomes x. An opening quote with no matching close trips the assert when
     * assertions are on; otherwise it is left in place.
     */
    private String trimCookie(String value) {
        value = value.trim();

        if (value.startsWith("\\\"")) {
            boolean ok = value.endsWith("\\\"");
            if (ok)
                value = value.substring(2, value.length() - 2);
            else
                assert (false);
        }
        if (value.startsWith("\"")) {
            boolean ok = value.endsWith("\"");
            if (ok)
                value = value.substring(1, value.length() - 1);
            else
                assert (false);
        }
        return value;
    }

    @Override
    public void close() {
        if (has()) {
            log.info("closing browser");
            browser.close();
            assert (browser.isClosed());
            boolean h = has();
            assert (!h);
        }
    }

    /**
     * Opens a window at the URL when none is open; otherwise navigates the existing one.
     */
    @Override
    public void setURL(String url) {
        if (!has())
            get(url);
        else
            this.browser.setURL(url);

        if (browser == null)
            System.currentTimeMillis();
        else
            System.currentTimeMillis();
    }

    @Override
    public IHtmlPage getHTMLPage() {
        if (has())
            return browser.getHTMLPage();
        else {
            assert (false);
            return null;
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Checks only for null, so the call still reaches a closed window.
        if (browser != null) browser.setVisible(visible);
    }

    @Override
    public boolean isClosed() {
        return (!has());
    }

    @Override
    public String executeScript(String js) throws Exception {
        // Returns null with a warning instead of throwing when no window is open.
        if (has())
            return browser.executeScript(js);
        else {
            log.warn("executeScript called with no browser");
            return null;
        }
    }

    public void clearCookies() {
        deleteCookies();
    }

    public void toFront() {
    }

    @Override
    public boolean browserEvent(BrowserEvent e, IBrowser b, String url) {
        // Without a listener every event returns false.
        if (listener != null) return listener.browserEvent(e, b, url);

        return false;


    }
}
