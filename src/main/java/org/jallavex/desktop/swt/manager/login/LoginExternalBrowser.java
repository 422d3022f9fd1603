package org.jallavex.desktop.swt.manager.login;

import org.json.JSONObject;
import org.jallavex.audible.api.login.InputOutputs;
import org.jallavex.audible.api.login.Login;

public class LoginExternalBrowser {
	/**
	 * Use an external (desktop) browser for login.
	 *
	 * @param login An audible login object reference.
	 * @param io login settings.
	 * @param url The URL to start at.
	 * @return A JSONObject containing the credentials required for API access,
	 * or null if no map landing URL was entered.
	 */
	public static JSONObject login(Login login, InputOutputs io, String url) {
		// Checked only when assertions are enabled.
		assert (io.externalBrowser);

		// The user pastes the map landing URL reached in their own browser. null means they gave
		// none.
		String mapLandingURL = LoginExternalDialog.showDialog(null, url);
		if (mapLandingURL != null)
			return login.extractCredentialsFromURL(mapLandingURL, io);
		return null;
	}

}
