/*
 * Runs the login inside an embedded browser and turns its final redirect into stored credentials.
 * login() creates a browser with this object as listener, points it at the OAuth URL and returns
 * null at once; the rest happens in browserEvent, which the browser calls as pages load. A
 * location containing /ap/maplanding makes takeURL start a thread running handleMapLanding, which
 * pulls credentials from the URL, adds the browser's cookies in TOKEN mode, and passes the result
 * to APIManager.takeLogin. The browser is closed on a successful connection and shown again
 * otherwise; a closed event sets quit and wakes threads waiting on waiter.
 */
package org.jallavex.desktop.swt.manager.login;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.AudibleConnectionState;
import org.jallavex.audible.IHtmlPage;
import org.jallavex.audible.api.AuthMode;
import org.jallavex.audible.api.login.InputOutputs;
import org.jallavex.audible.api.login.Login;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.browser.BrowserEvent;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.desktop.swt.manager.browser.IBrowser;
import org.jallavex.desktop.swt.manager.browser.IBrowserListener;
import org.jallavex.desktop.swt.manager.browser.IPhoneBrowser;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.util.HTMLUtil;

public class LoginInternalBrowser implements IBrowserListener {
    private static final Log log = LogFactory.getLog(LoginInternalBrowser.class);
    String lastAccessToken = "";
    final Login login;
    final InputOutputs io;
    IPhoneBrowser browser;

    /**
     * Monitor that notice signals when the browser is closed.
     */
    Object waiter = new Object();
    static Thread th;


    public static JSONObject login(Login login, InputOutputs io, String url, boolean clearCookies) {
        // With the outside-browser flag the paste dialog is shown instead, and null is returned.
        if (io.externalBrowser) {
            LoginExternalDialog.showDialog(null, url);
            return null;
        }

        LoginInternalBrowser l = new LoginInternalBrowser(login, io);
        // Used by the reconnect path so the sign-in starts without earlier session cookies.
        if (clearCookies) {
            l.browser.clearCookies();
        }

        // Preconditions for building credentials later; they are checked only when assertions are
        // enabled.
        assert (io.getRegion() != null);
        assert (io.legacy != null);
        assert (io.deviceSerial != null && !io.deviceSerial.isEmpty());

        l.browse(url, new NullProgressTask());

        // no waiting for a result here; the login is passed on when the map landing page is reached.
        return null;
    }

    LoginInternalBrowser(Login login, InputOutputs io) {
        this.browser = BrowserFactory.instance.createIPhoneBrowser(this);

        this.login = login;
        this.io = io;
    }

    private void browse(String url, IProgressTask progressTask) {
        // Fetches the page only if the browser is not yet open, retrying once when the first
        // attempt leaves it unopened, then navigates to the URL in either case.
        if (!browser.has()) {

            browser.get(url, progressTask);

            if (!browser.has()) {
                log.warn("Serious error getting browser... trying one more time...");
                // try one more time.
                browser.get(url, progressTask);
            }
        }
        browser.setURL(url);
    }

    /**
     * Synchronized because both the changing and the changed event for the landing page can start
     * a thread; this serializes the two calls.
     */
    private synchronized JSONObject handleMapLanding(String mapLandingURL) {
        log.info("handleMapLanding: connected:" + AudibleConnectionState.instance.isConnected() + " URL=" + mapLandingURL);

        JSONObject j = login.extractCredentialsFromURL(mapLandingURL, io);
        try {
            // A URL without credentials is logged through the catch below and yields null.
            if (j == null)
                throw new Exception("Error extracting credentials from mapLanding url.");

            log.info("handleMapLanding internal");
            if (login.authMode == AuthMode.TOKEN) {
                JSONObject cookies = browser.getCookies();

                // TOKEN mode needs the browser session cookies; none means the landing page came
                // too early to use.
                if (cookies == null || cookies.length() == 0) {
                    throw new Exception("No cookies found for handleMapLanding. Will need to try again. " + cookies);
                }

                JSONArray arr = new JSONArray();

                // Each cookie becomes a Name/Value object; e.g. {"a":"1"} becomes
                // [{"Name":"a","Value":"1"}] under the "cookies" key.
                for (String k : cookies.keySet()) {
                    String value = cookies.getString(k);
                    // todo map domain if it exists...
                    JSONObject jc = new JSONObject();
                    jc.put("Name", k);
                    jc.put("Value", value);
                    arr.put(jc);
                }
                j.put("cookies", arr);
                log.info("internal browser cookies: " + cookies.length());
            }
        } catch (Throwable e) {
            log.error("internal browser cookie error!", e);
            return null;
        }
        log.info("got login " + AudibleConnectionState.instance.isConnected());
        log.info("sending to api");
        // Hidden while credentials are handed over, then either closed or shown again depending on
        // the outcome.
        browser.setVisible(false);

        boolean ok = APIManager.instance.takeLogin(j);

        // Both the takeLogin result and the global connection state must agree before the browser
        // is closed.
        if (ok && AudibleConnectionState.instance.isConnected()) {
            // todo: remove login cookies
            log.info("connected:" + AudibleConnectionState.instance.isConnected() + " closing browser.");
            browser.close();
        } else {

            log.info("Unable to connect, ok=" + ok + " and connected:" + AudibleConnectionState.instance.isConnected());
            browser.setVisible(true);
        }


        return j;
    }

    private void setVisible(boolean b) {
        browser = browser;
    }

    /**
     * Static counter shared by all instances; on a beta build each settled page also increments it
     * while naming the debug file.
     */
    static int debugIndex = 0;

    /**
     * @param location the URL the browser is at or moving to
     * @param changing true if the location is still changing
     * @return true if we should stop event processing.
     */
    private boolean takeURL(String location, boolean changing) {
        debugIndex++;
        log.info("takeURL: " + location + " changing:" + changing + " debugIndex=" + debugIndex);

        // Beta builds save every settled page as an HTML file for debugging; errors there are only
        // logged.
        if (Version.isBeta && !changing) {
            try {
                IHtmlPage page = browser.getHTMLPage();

                String name = "login_debug_" + (debugIndex++) + ".html";

                HTMLUtil.debugPage(page, name, false);
            } catch (Throwable th) {
                log.error("error with debug page", th);
            }
        }

        // Credentials are handled on a new thread so the browser callback returns at once; for a
        // still-changing location the thread first waits 250 ms.
        if (location.contains("/ap/maplanding")) {
            new Thread(() -> {
                try {
                    if (changing)
                        Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handleMapLanding(location);
            }).start();
            return true;
        }

        // puzzle page / let the user solve.
        return true;
    }

    /**
     * Wakes every thread waiting on waiter, holding its monitor as notifyAll requires.
     */
    private void notice() {
        log.info("wait state changed");
        synchronized (waiter) {
            waiter.notifyAll();
        }
    }

    @Override
    public boolean browserEvent(BrowserEvent e, IBrowser b, String location) { // true for more processing.
        log.info("browserEvent: " + e + " " + location);

        // clear .../ap/signin?openid... if movie flag is set
        if (Screenshot.instance.movie && e == BrowserEvent.changed && location.startsWith("https://www.amazon.com/ap/signin"))
            Screenshot.instance.clearAPEmail(b);

        // Both navigation events go to takeURL, with changing telling them apart; its return value
        // is not used here.
        switch (e) {
            case changing:
            case changed:
                takeURL(location, e == BrowserEvent.changing);
                break;
            case closed:
                quit = true;
                notice();
        }
        // Always returns true, so the browser keeps processing its events.
        return true;
    }

    /**
     * Volatile so the value set from the browser event thread is visible to other threads.
     */
    volatile boolean quit = false;
}
