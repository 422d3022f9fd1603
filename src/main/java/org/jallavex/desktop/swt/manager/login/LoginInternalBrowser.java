package org.jallavex.desktop.swt.manager.login;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.browser.Browser;
import org.json.JSONObject;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.AudibleConnectionState;
import org.jallavex.audible.IHtmlPage;
import org.jallavex.audible.api.login.DefaultCookies;
import org.jallavex.audible.api.login.InputOutputs;
import org.jallavex.audible.api.login.Login;
import org.jallavex.desktop.swt.gui.SWTAsync;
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
	Object waiter = new Object();
	static Thread th;

	public static JSONObject login(Login login, InputOutputs io, String url, boolean clearCookies) {
		LoginInternalBrowser l = new LoginInternalBrowser(login, io);

		if (clearCookies)
			l.browser.clearCookies();

		// Preconditions for setAndroidCookies, which uses region, legacy and deviceSerial.
		assert io.getRegion() != null;
		assert io.legacy != null;
		assert io.deviceSerial != null && !io.deviceSerial.isEmpty();

		// Load a blank page first, then set the sign-in cookies before loading the sign-in URL.
		l.browse("about:blank", new NullProgressTask());
		setAndroidCookies(io);
		l.browse(url, new NullProgressTask());

		return null;
	}

	/**
	 * Sets the Android OAuth sign-in cookies ({@code frc} and {@code map-md})
	 * for the active region's sign-in host, on the SWT thread.
	 */
	private static void setAndroidCookies(InputOutputs io) {
		try {
			String host = io.legacy ? io.getRegion().getAudibleHost() : io.getRegion().getAmazonHost();
			String url = (io.legacy ? io.getRegion().audibleURL() : io.getRegion().amazonURL()) + "/ap/";
			String attrs = "; domain=." + host + "; path=/ap; secure";
			String frc = "frc=" + DefaultCookies.instance.androidFrc(io.getRegion(), io.deviceSerial) + attrs;
			String mapMd = "map-md=" + DefaultCookies.instance.androidMapMd() + attrs;
			SWTAsync.block(() -> {
				// The non-short-circuit & makes sure the map-md cookie is set even when setting
				// frc fails.
				boolean ok = Browser.setCookie(frc, url) & Browser.setCookie(mapMd, url);
				log.info("Android sign-in cookies set: " + ok);
			});
		} catch (Throwable th) { // don't block login if cookie setting fails
			log.warn("Unable to set Android sign-in cookies", th);
		}
	}

	LoginInternalBrowser(Login login, InputOutputs io) {
		this.browser = BrowserFactory.instance.createIPhoneBrowser(this);
		this.login = login;
		this.io = io;

	}

	private void browse(String url, IProgressTask progressTask) {
		// The browser is created lazily, with at most one retry. setURL runs in every case.
		if (!browser.has()) {
			browser.get(url, progressTask);
			if (!browser.has()) {
				log.warn("Serious error getting browser... trying one more time...");
				browser.get(url, progressTask);
			}
		}
		browser.setURL(url);
	}

	private boolean mapLandingHandled = false;

	/**
	 * Synchronized because each maplanding event starts its own thread. mapLandingHandled is set
	 * only after credentials are extracted, so a failed attempt lets a later event try again.
	 */
	private synchronized JSONObject handleMapLanding(String mapLandingURL) {
		log.info("handleMapLanding: connected:" + AudibleConnectionState.instance.isConnected() + " URL=" + mapLandingURL);

		// The map landing page may fire more than once; handle it only once.
		if (mapLandingHandled) {
			log.info("handleMapLanding: already handled, ignoring repeat event");
			return null;
		}

		JSONObject j = login.extractCredentialsFromURL(mapLandingURL, io);
		try {
			if (j == null)
				throw new Exception("Error extracting credentials from mapLanding url.");
			mapLandingHandled = true;
			log.info("handleMapLanding internal");
		} catch (Throwable e) {
			log.error("internal browser maplanding error!", e);

			return null;
		}
		log.info("got login " + AudibleConnectionState.instance.isConnected());

		log.info("sending to api");
		// Hidden while the API login runs. It is closed on success, or shown again so the user can
		// retry.
		browser.setVisible(false);
		boolean ok = APIManager.instance.takeLogin(j);

		if (ok && AudibleConnectionState.instance.isConnected()) {
			// close browser.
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

	static int debugIndex = 0;

	private boolean takeURL(final String location, boolean changing) {
		debugIndex++;
		log.info("takeURL: " + location + " changing:" + changing + " debugIndex=" + debugIndex);

		// Beta builds save each finished page for debugging. changing events are skipped because
		// the page is not loaded yet.
		if (Version.isBeta && !changing) {
			try {
				IHtmlPage page = browser.getHTMLPage();
				String name = "login_debug_" + (debugIndex++) + ".html";
				HTMLUtil.debugPage(page, name, false);
			} catch (Throwable th) {
				log.error("error with debug page", th);
			}
		}

		if (location.contains("/ap/maplanding")) {
			// Handled off the browser callback thread so the sleep, the credential extraction and
			// the API login do not hold the callback.
			new Thread(() -> {
				try {
					if (changing) { // page is still changing; give the browser a moment to settle.
						Thread.sleep(250);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handleMapLanding(location);
			}).start();

		}
		// Navigation is never blocked.
		return true;
	}

	private void notice() {
		log.info("wait state changed");
		synchronized (waiter) {
			waiter.notifyAll();
		}
	}

	@Override
	public boolean browserEvent(BrowserEvent e, IBrowser b, final String location) {
		log.info("browserEvent: " + e + " " + location);

		if (Screenshot.instance.movie) {

			// Movie mode clears the email on the amazon.com sign-in page.
			if (e == BrowserEvent.changed && location.startsWith("https://www.amazon.com/ap/signin"))
				Screenshot.instance.clearAPEmail(b);

		}

		switch (e) {
		case changing:
		case changed:
			takeURL(location, e == BrowserEvent.changing);
			break;
		case closed:
			// Wakes any thread waiting on waiter once the browser window is closed.
			quit = true;
			notice();
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * volatile so a write from the browser callback is visible to other threads.
	 */
	volatile boolean quit = false;

}
