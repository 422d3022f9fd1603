package org.jallavex.desktop.swt.manager.login;

import java.net.NoRouteToHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.api.Credentials;
import org.jallavex.audible.api.login.InputOutputs;
import org.jallavex.audible.api.login.Login;
import org.jallavex.audible.api.login.LoginInteraction;
import org.jallavex.audible.api.login.LoginInteractionKind;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;

public class LoginGUI {
	private static final Log log = LogFactory.getLog(LoginGUI.class);
	LoginInteraction interaction = new UILoginInteraction();
	InputOutputs io = new InputOutputs();

	public JSONObject _reconnect(Credentials c) throws Exception {
		// Reconnect takes region and legacy from the saved credentials and skips the dialog. The
		// true argument clears cookies from the earlier session.
		this.io.region = c.getRegion();
		this.io.legacy = c.isLegacyUser();
		Login login = new Login();

		log.info("logging on to audible " + io.region);
		String oauth_url = login.build_oauth_url(io);
		log.info("Login URL for internal browser is: \n" + oauth_url);
		return LoginInternalBrowser.login(login, io, oauth_url, true);
	}

	public JSONObject loginWithBrowser() throws Exception {
		// io is replaced by the dialog result. null means the user cancelled.
		io = interaction.getInteraction(LoginInteractionKind.region, io);

		if (io == null) {
			return null;
		}

		if (io.legacy == null) {
			return null;
		}

		log.info("logging on to audible " + io.region);
		Login login = new Login();

		String oauth_url = login.build_oauth_url(io);

		log.info("Login URL is: \n" + oauth_url);
		if (io.externalBrowser)
			return LoginExternalBrowser.login(login, io, oauth_url);

		return LoginInternalBrowser.login(login, io, oauth_url, false);
	}

	public static void connectToAudibleAPI() {
		LoginGUI gui = new LoginGUI();
		gui.login();
	}

	public static void reconnect(Credentials c) throws Exception {
		LoginGUI gui = new LoginGUI();
		gui._reconnect(c);
	}

	void login() {
		try {
			// For the internal browser, credentials reach APIManager from handleMapLanding
			// instead, so j is null on that path.
			JSONObject j = loginWithBrowser();
			if (j != null)
				APIManager.instance.takeLogin(j);

		} catch (NoRouteToHostException ne) {
			log.error("No route to host error", ne);
			MessageBoxFactory.showError(null, "Login Error", "Unable to connect to Audible. \nCheck your internet connection and firewall and try again.");

		} catch (Throwable th) {
			log.error("Unable to login!", th);
			String body = "An unexpected error occurred while logging in.\n\n";
			body += "Error: " + th.getMessage() + "\n\n";
			body += "Check your internet connection and antivirus.\n\n";
			body += "Try logging out and back into your audible account from a regular desktop browser.\n\n";
			MessageBoxFactory.showError(null, "Login Error", body);
		}
	}
}
