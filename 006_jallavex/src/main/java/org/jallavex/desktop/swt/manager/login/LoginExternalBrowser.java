/*
 * Runs the external-browser login step: LoginExternalDialog asks for the landing URL for the given
 * login URL, and the login extracts credentials from it. Returns null when no URL comes back.
 */
package org.jallavex.desktop.swt.manager.login;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.audible.api.AuthMode;
import org.jallavex.audible.api.login.InputOutputs;
import org.jallavex.audible.api.login.Login;

public class LoginExternalBrowser {
    private static final Log log = LogFactory.getLog(LoginExternalBrowser.class);


    public static JSONObject login(Login login, InputOutputs io, String url) {
        // Only valid when external-browser login is chosen and code-based auth is in use.
        assert (io.externalBrowser);
        assert (login.authMode == AuthMode.CODE);


        String mapLandingURL = LoginExternalDialog.showDialog(null, url);

        if (mapLandingURL != null) {
            JSONObject json = login.extractCredentialsFromURL(mapLandingURL, io);
            return json;
        }

        return null;
    }
}
