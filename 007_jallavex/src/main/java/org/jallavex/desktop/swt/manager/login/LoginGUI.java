/*
 * Runs a complete login to Audible by the method the user picks and reports failures in message
 * boxes. login() gets the method from UILoginInteraction, and login(LoginMethod) dispatches it to
 * a dialog-only, internal-browser or external-browser flow. Each flow builds a Login around the
 * shared interaction, which shows LoginDialog steps. A null JSON means the user cancelled. Errors
 * reach login() and become a message whose hint depends on the method tried.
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
import org.jallavex.audible.api.login.InputOutputs;
import org.jallavex.audible.api.login.Login;
import org.jallavex.audible.api.login.LoginInteraction;
import org.jallavex.audible.api.login.LoginInteractionKind;
import org.jallavex.audible.api.login.LoginMethod;
import org.jallavex.desktop.swt.gui.ExternalBrowser;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.util.BugReport;

// Starts the login methods. connectToAudibleAPI() passes the resulting JSON to the APIManager.

@SuppressWarnings("Duplicates")
public class LoginGUI {
    private static final Log log = LogFactory.getLog(LoginGUI.class);

    LoginInteraction interaction = new UILoginInteraction();
    /**
     * Only the dialog-only flow uses this field. The browser flows always pass TOKEN.
     */
    AuthMode authMode = AuthMode.TOKEN;

    // dispatch to the chosen login method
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
        // Reached only for a method with no case, and only when assertions are off.
        return null;
    }

    // login using dialogs only, without a browser
    JSONObject loginWithoutBrowser() throws Exception {
        Login l;
        l = new Login(interaction, authMode);

        try {
            JSONObject j = l.loginDefault();
            return j;
        } catch (NoRouteToHostException e) {
            // Rethrown before the generic handler, so connection failures write no debug file or
            // metric, and login() can show its network message.
            throw e; // No need to create a debug file. We didn't get far enough.
        } catch (Exception e) {
            // Write the debugging info to a file, and send a metric for beta builds.
            try {
                // Dumps Login.debugBuffer with a warning header to a temp file. A failure while
                // writing is only logged, so the original exception is still rethrown.
                File tmp = Directories.TMP.getFile("login_debugBuffer.txt");
                String msg = "Note: This is for debugging only. May contain sensitive login data. Do not post on github.\n"; // try to discourage ppl from posting this.
                msg += Login.debugBuffer.toString();
                FileUtils.writeStringToFile(tmp, msg, "UTF-8");
                log.error("Error logging in. A debug file was written to " + tmp.getAbsolutePath(), e);
            } catch (Throwable th) {
                log.error("Error logging creating report", th);
            }

            if (Version.isBeta) {
                BugReport.sendBetaMetric("loginWithoutBrowser failed", Login.debugBuffer.toJSONArray(), e);
            }

            throw e; // Rethrow exception.
        }
    }

    // with external browser
    JSONObject loginExternal() throws Exception
    {
        Login l;
        l = new Login(interaction, AuthMode.TOKEN);

        InputOutputs io = new InputOutputs();

        {
            // First step asks for region and legacy option. Cancelling or returning an empty user
            // ends the flow with null.
            io = interaction.getInteraction(LoginInteractionKind.ex_request, io);

            if (io == null) {
                return null;
            }

            if (io.getUser().isEmpty()) {
                return null;
            }

            log.info("logging on to audible " + io.region);
            // The OAuth URL is built from the answers and opened in the system's default browser,
            // and the user copies back the URL it lands on.
            String oauth_url = l.build_oauth_url(io);
            log.info("Login URL for external browser is: \n" + oauth_url);

            // use external default browser to login
            ExternalBrowser.instance.browse(oauth_url);
        }

        // Repeats until the pasted URL yields credentials. A cancel or empty text returns null,
        // and a URL yielding no credentials shows a hint and asks again.
        while (true) {
            // This uses the ex_response kind, which shows the URL
            // text area.
            io = interaction.getInteraction(LoginInteractionKind.ex_response, io);
            if (io == null) {
                return null;
            }

            if (io.result.isEmpty()) {
                return null;
            }

            String url = io.result;
            JSONObject j = l.extractCredentialsFromURL(url, io);
            if (j != null) {
                return j;
            }

            // show error.. loop back to user
            String msg = "Copy and paste the URL from the Not Found page into the result text box.";
            MessageBoxFactory.showError(null, msg);
        }
    }

    // with swt browser.
    public JSONObject loginWithInternalBrowser() throws Exception {
        Login login;
        login = new Login(interaction, AuthMode.TOKEN);

        InputOutputs io = new InputOutputs();
        io = interaction.getInteraction(LoginInteractionKind.region, io);
        if (io == null) return null;
        // A null legacy flag is treated as no answer and ends the flow with null. The region
        // dialog sets the flag from its check box on OK.
        if (io.legacy == null) return null;

        log.info("logging on to audible " + io.region);
        String oauth_url = login.build_oauth_url(io);
        log.info("Login URL for external browser is: \n" + oauth_url);

        // The embedded browser finishes the login with the URL and answers and returns the
        // credentials JSON.
        return LoginInternalBrowser.login(login, io, oauth_url);
    }

    public static void connectToAudibleAPI() {
        LoginGUI gui = new LoginGUI();
        gui.login();
    }

    void login() {
        LoginMethod k = UILoginInteraction.getLoginMethod();
        JSONObject j;

        try {
            // A null method means the user made no choice, so nothing runs and no error is shown.
            if (k == null) {
                return;
            }

            j = login(k);

            // Null from any flow means cancelled, so only real credentials reach APIManager.
            if (j != null) {
                APIManager.instance.takeLogin(j);
            }
        }
        catch (NoRouteToHostException ne) {
            log.error("No route to host error", ne);
            MessageBoxFactory.showError(null, "Login Error", "Unable to connect to Audible. \nCheck your internet connection and firewall and try again.");
        }
        catch (Throwable th) {
            log.error("Unable to login!", th);
            String body = "An unexpected error occurred while logging in.\n\n";
            // k is non-null here because null returned earlier. The hint suggests the other in-app
            // method, and the external method gets no hint.
            switch(k)
            {
                case DIALOG:
                    body += "Try logging in with the the internal browser method.\n\n";
                    break;
                case INTERNAL_BROWSER:
                    body += "Try logging in with the the dialog method.\n\n";
                    break;
                default: //External
                    break;
            }
            body += "Error: " + th.getMessage() + "\n\n";
            body += "Check your internet connection and antivirus.\n\n";
            body += "Try logging out and back into your audible account from a regular desktop browser.\n\n";

            MessageBoxFactory.showError(null, "Login Error", body);
        }
    }
}
