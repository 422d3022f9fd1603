/*
 * Runs an interactive sign-in to Audible and hands the credentials it produces, as JSON, to
 * APIManager. The user first picks a login method, and login(LoginMethod) sends it to one of three
 * flows: a plain dialog, the internal browser or the external browser. Each flow fills the shared
 * InputOutputs through prompts from the interaction object, has Login build an OAuth URL from it,
 * and returns credentials or null when the user cancels. Errors end as message boxes, and a lost
 * connection gets its own message. Reconnecting seeds region and legacy flag from stored
 * credentials and goes straight to the internal browser without prompting.
 */
package org.jallavex.desktop.swt.manager.login;

import java.io.File;
import java.net.NoRouteToHostException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.Directories;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.api.AuthMode;
import org.jallavex.audible.api.Credentials;
import org.jallavex.audible.api.login.InputOutputs;
import org.jallavex.audible.api.login.Login;
import org.jallavex.audible.api.login.LoginInteraction;
import org.jallavex.audible.api.login.LoginInteractionKind;
import org.jallavex.audible.api.login.LoginMethod;
import org.jallavex.desktop.swt.gui.ExternalBrowser;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.util.BugReport;

public class LoginGUI {
    private static final Log log = LogFactory.getLog(LoginGUI.class);
    LoginInteraction interaction = new UILoginInteraction();
    AuthMode authMode = AuthMode.CODE;
    /**
     * Each getInteraction call reassigns io and receives the previous io, so values the user
     * entered in an earlier prompt carry into later ones.
     */
    InputOutputs io = new InputOutputs();

    /**
     * With assertions disabled, an unmatched method falls through to return null, which login()
     * treats as no login rather than an error.
     */
    protected JSONObject login(LoginMethod method) throws Exception {
        switch (method) {
            case DIALOG:
                return loginWithoutBrowser();
            case INTERNAL_BROWSER:
                return loginWithInternalBrowser();
            case EXTERNAL_BROWSER:
                return loginExternal();
            default:
                assert (false);
        }
        return null;
    }

    JSONObject loginWithoutBrowser() throws Exception {
        Login l = new Login(interaction, authMode);
        try {
            // NoRouteToHostException is rethrown unchanged so login() can show its connectivity
            // message; any other failure is first dumped to a debug file.
            JSONObject j = l.loginDefault();
            return j;
        } catch (NoRouteToHostException e) {
            // bubble up. this is a connectivity problem.
            throw e;
        } catch (Exception e) {
            // Errors while writing the report are only logged, so the original exception still
            // reaches the rethrow below.
            try {
                // write the login debug buffer to a temp file for the error report.
                File tmp = Directories.TMP.getFile("login_debugBuffer.txt");
                String msg = "Note: This is for debugging only. May contain sensitive login data. Do not post on github.\n";

                msg = msg + Login.debugBuffer.toString();
                FileUtils.writeStringToFile(tmp, msg, "UTF-8");
                log.error("Error logging in. A debug file was written to " + tmp.getAbsolutePath(), e);
            } catch (Throwable th) {
                log.error("Error logging creating report", th);
            }

            // The metric carries the same static debug buffer as the file, and only beta builds
            // send it.
            if (Version.isBeta) {
                BugReport.sendBetaMetric("loginWithoutBrowser failed", Login.debugBuffer.toJSONArray(), e);
            }

            throw e;
        }
    }

    JSONObject loginExternal() throws Exception {
        Login login = new Login(interaction, AuthMode.getDefault());

        io = interaction.getInteraction(LoginInteractionKind.ex_request, io);
        // A null io means the prompt was cancelled, and an empty user name is also treated as
        // giving up; both yield null.
        if (io == null) return null;
        if (io.getUser().isEmpty()) return null;
        log.info("logging on to audible " + io.region);

        String oauth_url = login.build_oauth_url(io);
        log.info("Login URL for external browser is: \n" + oauth_url);
        ExternalBrowser.instance.browse(oauth_url);
        while (true) {
            io = interaction.getInteraction(LoginInteractionKind.ex_response, io);
            if (io == null) return null;
            if (!io.result.startsWith("https://")) return null;

            String url = io.result;

            JSONObject j = login.extractCredentialsFromURL(url, io);
            if (j != null) return j;
            // no credentials in the pasted URL. Try again...

            String msg = "Copy and paste the URL from the Not Found page into the result text box.";

            // After the error box the loop prompts again with the same io, so the earlier input is
            // kept.
            MessageBoxFactory.showError(null, msg);
        }
    }

    /**
     * Skips the region prompt by copying region and legacy flag from the stored credentials, then
     * logs in through the internal browser with the extra flag set to true.
     */
    public JSONObject _reconnect(Credentials c) throws Exception {
        io.region = c.getRegion();
        io.legacy = c.isLegacyUser();

        Login login = new Login(interaction, AuthMode.getDefault());

        log.info("logging on to audible " + io.region);

        String oauth_url = login.build_oauth_url(io);
        log.info("Login URL for external browser is: \n" + oauth_url);

        // TODO: return JSONObject from serverCode or accessToken (use accessToken only for external browser)

        return LoginInternalBrowser.login(login, io, oauth_url, true);
    }

    public JSONObject loginWithInternalBrowser() throws Exception {
        Login login = new Login(interaction, AuthMode.getDefault());

        io = interaction.getInteraction(LoginInteractionKind.region, io);
        if (io == null) return null;
        // A null legacy flag after the region prompt is taken as a cancelled or incomplete choice.
        if (io.legacy == null) return null;
        log.info("logging on to audible " + io.region);

        if (io.externalBrowser) {
            // Replaces the default-mode Login with one in CODE mode, so the URL below and the
            // external browser flow both use that mode.
            login = new Login(interaction, AuthMode.CODE);
            String oauth_url = login.build_oauth_url(io);
            log.info("Login URL for external browser is: \n" + oauth_url);

            return LoginExternalBrowser.login(login, io, oauth_url);
        }

        String oauth_url = login.build_oauth_url(io);
        log.info("Login URL for external browser is: \n" + oauth_url);

        // TODO: return JSONObject from serverCode or accessToken (use accessToken only for external browser)
        return LoginInternalBrowser.login(login, io, oauth_url, false);
    }

    public static void connectToAudibleAPI() {

        // A new instance per call gives each attempt a fresh InputOutputs instead of one left over
        // from an earlier attempt.
        LoginGUI gui = new LoginGUI();
        gui.login();
    }

    public static void reconnect(Credentials c) throws Exception {
        LoginGUI gui = new LoginGUI();
        gui._reconnect(c);
    }

    void login() {
        LoginMethod k = UILoginInteraction.getLoginMethod();
        try {
            // A null method means the user closed the chooser; returning inside the try shows no
            // error.
            if (k == null)
                return;
            JSONObject j = login(k);
            // A null result is a cancelled flow and leaves the API state unchanged.
            if (j != null) {
                APIManager.instance.takeLogin(j);
            }
        } catch (NoRouteToHostException ne) {
            log.error("No route to host error", ne);
            MessageBoxFactory.showError(null, "Login Error", "Unable to connect to Audible. \nCheck your internet connection and firewall and try again.");
        } catch (Throwable th) {
            log.error("Unable to login!", th);

            String body = "An unexpected error occurred while logging in.\n\n";
            // The message suggests the other in-app method only for DIALOG and INTERNAL_BROWSER;
            // EXTERNAL_BROWSER gets no suggestion.
            switch (k) {
                case DIALOG:
                    body += "Try logging in with the the internal browser method.\n\n";
                    break;
                case INTERNAL_BROWSER:
                    body += "Try logging in with the the dialog method.\n\n";
                    break;
            }
            body += "Error: " + th.getMessage() + "\n\n";
            body += "Check your internet connection and antivirus.\n\n";
            body += "Try logging out and back into your audible account from a regular desktop browser.\n\n";

            MessageBoxFactory.showError(null, "Login Error", body);
        }
    }
}
