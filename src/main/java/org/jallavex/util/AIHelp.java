/*
 * Sends a user's question to the support server's chatbot endpoint, together with a JSON
 * diagnostics report about the installation, region, selected book, licence and recent history,
 * and returns the JSON reply. acquireToken can first fetch a session token; once one is stored,
 * requestHelp attaches it to each request. requestHelp does not throw: failures come back as a
 * JSON object with an empty reply and an error message. The enum's single constant holds the token
 * and an enabled flag as shared state.
 */
package org.jallavex.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.AudibleConnectionState;
import org.jallavex.audible.BookStatus;
import org.jallavex.audible.bookstatus.LibraryStatusManager;
import org.jallavex.books.Book;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;

/**
 * AI Help integration.
 * Sends questions together with diagnostics to the support server.
 */
public enum AIHelp {
    instance;
    private static final Log log = LogFactory.getLog(AIHelp.class);
    private String sessionToken = null;

    public String test() {
        // Passes null so diagnostics are gathered here, and pretty-prints the reply with an indent
        // of one space.
        return requestHelp(null, "How do I connect to Audible?", new NullProgressTask()).toString(1);
    }

    boolean enabled = true;

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public boolean getEnabled() {
        return enabled;
    }

    /** Request a session token from the server based on this installation's diagnostics. */
    public void acquireToken() throws Exception {
        // Clearing the token first means a failed call leaves no earlier token behind, so later
        // requests go out without one.
        sessionToken = null;
        JSONObject payload = new JSONObject();
        payload.put("diagnostics", this.getDiagnostics());
        String url = Version.serverBase + "/api/chatbot/token";
        JSONObject result = HTTPUtil.postJSON(url, payload);
        // An "error" field takes precedence over any token in the same reply; a missing or empty
        // token also counts as failure.
        String error = result.optString("error", "");
        if (!error.isEmpty()) {
            throw new Exception(error);
        }
        String token = result.optString("token", "");
        if (token.isEmpty()) {
            throw new Exception("No token received from server");
        }
        sessionToken = token;
    }

    JSONObject getDiagnostics() {
        JSONObject report = new JSONObject();
        report.put("audible_region", APIManager.instance.getRegion(null).name());
        report.put("jallavex_version", "5.3");
        report.put("user_platform", Platform.getPlatform().toString());
        // The beta message is added only for beta builds.
        if (Version.isBeta) {
            report.put("beta", APIManager.instance.getBetaMessage());
        }
        report.put("uid", AudibleGUI.instance.prefs.uid);

        // Book details are included only when a book is selected in the GUI; otherwise the report
        // has no selected_book key.
        Book b = AudibleGUI.instance.firstSelected();

        if (b != null) {
            BookStatus status = Audible.instance.getBookStatus(b);
            JSONObject j = new JSONObject();
            j.put("book", b.toJSON());
            j.put("status", status.toString());
            j.put("file_paths", Audible.instance.getMediaFiles(b).inspect());
            report.put("selected_book", j);
        }
        report.put("demo_mode", AppLicense.instance.isDemo());
        report.put("license", AppLicense.instance.getLicenseCode());
        report.put("compile_date", ManifestReader.instance.getCompileDate());
        report.put("library_status", LibraryStatusManager.instance.toJSON(true));
        report.put("connection_state", AudibleConnectionState.instance.toJSON());
        report.put("last_menu_commands", CommandCenter.instance.history.getAll());
        report.put("last_exceptions", ExceptionHistory.instance.exceptionsToArray());
        report.put("language", Translate.instance.getLanguage());

        return report;
    }

    /**
     * Submit a question to the AI Help endpoint.
     *
     * @param diagnostics the diagnostics JSON (from getDiagnostics()), or null to gather it
     * @param question    the user's question
     * @param task        progress task for UI feedback
     * @return the server's JSON reply, or a JSONObject with an empty "reply" and "error" on failure
     */
    public JSONObject requestHelp(JSONObject diagnostics, String question, IProgressTask task) {
        // Callers that already built a report can pass it in and avoid gathering diagnostics a
        // second time.
        if (diagnostics == null) {
            diagnostics = getDiagnostics();
        }

        JSONObject payload = new JSONObject();
        payload.put("question", question);
        payload.put("diagnostics", diagnostics);
        if (sessionToken != null) {
            payload.put("token", sessionToken);
        }

        String url = Version.serverBase + "/api/chatbot";


        try {
            task.setTask("Contacting support...");
            JSONObject result = HTTPUtil.postJSON(url, payload);
            // Logs at most the first 100 characters of the reply; Math.min keeps substring in
            // range for shorter replies, and a missing reply logs an empty string.
            log.info("chatbot reply: " + result.optString("reply", "").substring(0, Math.min(result.optString("reply", "").length(), 100)));
            return result;
        } catch (Exception e) {
            log.error("requestHelp failed", e);
            // Callers read the same "reply" key on success and on failure. On failure the reply is
            // empty and "error" holds the exception message; if that message is null, org.json's
            // put leaves the error key out.
            JSONObject err = new JSONObject();
            err.put("reply", "");
            err.put("error", e.getMessage());
            return err;
        }
    }
}
