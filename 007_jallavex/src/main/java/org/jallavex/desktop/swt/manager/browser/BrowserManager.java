/*
 * Holds one lazily built browser shell of a given kind and forwards the IBrowser calls to it,
 * building a new shell through BrowserFactory whenever none is open or the last one was closed.
 * has() is the liveness test every forwarding method checks first. Being an IBrowserListener
 * itself, it passes events on to the listener it was given. Cookies are read and cleared by
 * running JavaScript in the page.
 */
package org.jallavex.desktop.swt.manager.browser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.AudibleRegion;
import org.jallavex.audible.IHtmlPage;
import org.jallavex.progress.IProgressTask;

// shows desktop or iphone browser
public class BrowserManager
        implements IBrowser, IBrowserListener
{
    public BrowserKind getKind()
    {
        return kind;
    }

    final BrowserKind kind;
    final IBrowserListener listener;
    /**
     * Null until the first get or setURL; a closed browser is replaced by a new one on the next
     * get.
     */
    protected IBrowser browser;

    private static final Log log = LogFactory.getLog(BrowserManager.class);
    /**
     * Region passed to the shell builder; stays US unless changed.
     */
    AudibleRegion r = AudibleRegion.US;

    public BrowserManager(BrowserKind kind, IBrowserListener listener)
    {
        this.kind = kind;
        this.listener = listener;
    }

    public boolean has()
    {
        return browser != null && !browser.isClosed();
    }

    /**
     * Reuses an open browser, otherwise builds one with this manager as its listener; the url is
     * used only when building.
     */
    public IBrowser get(String url, IProgressTask task)
    {
        if (!has())
        {
            browser = BrowserFactory.instance.createBrowserShell(this, url, r, task);
        }
        return browser;
    }

    public IBrowser get(String url)
    {
        return get(url, null);
    }

    /**
     * document.cookie comes back as a JSON string, e.g. "\"a=1; b=x=y\"", which trimCookie
     * unquotes and then splits on ";" and the first "=", giving {a:"1", b:"x=y"}. Entries without
     * "=" are skipped and a repeated key keeps its last value.
     */
    public JSONObject getCookies() throws Exception
    {
        JSONObject map = new JSONObject();

        if (!has())
        {
            throw new Exception("No browser open getCookies");
        }

        String func;
        func = "return JSON.stringify(document.cookie);";

        // A null result yields an empty map, not an exception.
        String o = executeScript(func);
        if (o == null)
        {
            log.warn("cookies were null... " + o);
            return map;
        }

        if (o == null)
            throw new Exception("Unable to get cookies, script returned null: " + func);

        String s = trimCookie(o);
        String[] cooks = s.split(";");

        for (String line : cooks)
        {
            int eq = line.indexOf("=");
            if (eq != -1)
            {
                String key = trimCookie(line.substring(0, eq));
                String value = trimCookie(line.substring(eq + 1));
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Resets every cookie to expire now with path /; script errors are printed, not thrown.
     */
    private void deleteCookies()
    {
        String js =
                "document.cookie.split(\";\").forEach(function(c) { document.cookie = c.replace(/^ +/, \"\")" +
                        ".replace(/=.*/, \"=;expires=\" + new Date().toUTCString() + \";path=/\"); });";
        try
        {
            executeScript(js);
        } catch (Throwable th)
        {
            th.printStackTrace();
        }
    }

    /**
     * Strips one pair of escaped quotes, then one pair of plain quotes, e.g. \"abc\" becomes abc.
     * An unmatched opening quote leaves the value as it is, failing the assert only with
     * assertions enabled.
     */
    private String trimCookie(String value)
    {
        value = value.trim();

        if (value.startsWith("\\\""))
        {
            // cookie was a string.
            boolean ok = value.endsWith("\\\"");

            if (ok)
                value = value.substring(2, value.length() - 2);
            else
                assert false;
        }

        if (value.startsWith("\""))
        {
            // cookie was a string.
            boolean ok = value.endsWith("\"");

            if (ok)
                value = value.substring(1, value.length() - 1);
            else
                assert false;
        }

        return value;
    }

    @Override
    public void close()
    {
        if (has())
        {
            browser.close();
            assert (browser.isClosed());
            boolean h = has();
            assert (!h);
        }
    }

    @Override
    public void setURL(String url)
    {
        if (!has())
        {
            browser = get(url);
        } else
        {
            browser.setURL(url);
        }

        if (browser == null)
        {
            long t1 = System.currentTimeMillis();
            int xx = 3;
        } else
        {
            long t1 = System.currentTimeMillis();
            int x = 4;
        }
    }

    public void toFront()
    {
    }

    @Override
    public IHtmlPage getHTMLPage()
    {
        // Without an open browser it returns null, after an assert that fails only with assertions
        // enabled.
        if (has())
            return browser.getHTMLPage();
        assert (false);
        return null;
    }

    @Override
    public boolean isClosed()
    {
        return !has();
    }

    @Override
    public String executeScript(String js) throws Exception
    {
        // Returns null instead of throwing when no browser is open.
        if (has())
            return browser.executeScript(js);

        log.warn("executeScript called with no browser");
        return null;
    }

    public void clearCookies()
    {
        deleteCookies();
    }

    @Override
    public boolean browserEvent(BrowserEvent e, IBrowser b, String url)
    {
        if (listener != null)
            return listener.browserEvent(e, b, url);

        return false;
    }
}
