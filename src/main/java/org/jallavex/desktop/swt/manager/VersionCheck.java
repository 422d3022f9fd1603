/*
 * Checks a remote version endpoint for newer releases, keeps the reply and a derived state, and
 * offers the user an update dialog. initialize schedules a CheckRunner on a single-thread
 * scheduler. Each run calls checkForUpdate, then schedules itself again using the reply's recheck
 * interval. checkForUpdate calls getVersion, which sends the getParams values, adds diff, title
 * and msg to the reply, and applies its license and kill flags; the reply then goes to
 * displayUpdateResults. getHintInfo builds a status hint from the stored reply or the last error,
 * and install4jUpdate downloads the release on its own thread and launches the updater in process.
 */
package org.jallavex.desktop.swt.manager;

import com.install4j.api.launcher.ApplicationLauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.DownloadPermissions;
import org.jallavex.audible.api.Params;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.EnvProps;
import org.jallavex.util.HTTPUtil;
import org.jallavex.util.Platform;
import org.jallavex.util.PlatformPackaging;
import org.jallavex.util.VersionCompare;

/**
 * A single-constant enum used as a process-wide singleton, so its mutable fields are shared by the
 * scheduler thread and any caller of checkForUpdate; showingDialog is the only field accessed
 * atomically.
 */
public enum VersionCheck {
    instance;
    private static final Log log = LogFactory.getLog(VersionCheck.class);

    /**
     * The reply from the last successful request; null until then. It is assigned right after the
     * HTTP call, so it stays set even if later parsing in getVersion throws, and in that case it
     * may lack diff.
     */
    public JSONObject version = null;

    private String summary;

    /**
     * True only after a reply whose diff was zero; the unknown and prerelease states make both
     * this and isUpdateAvailable return false.
     */
    public boolean isCurrent() {
        return state == State.current;
    }

    public boolean isUpdateAvailable() {
        return state == State.old;
    }

    public String getLatestVersion() {
        if (version != null)
            return version.optString("version");
        return "";
    }

    /**
     * Lets at most one version dialog be open at a time, across threads.
     */
    AtomicBoolean showingDialog = new AtomicBoolean(false);

    /**
     * Set when the singleton is built; getParams reports the milliseconds since then as uptime.
     */
    final long startTime = System.currentTimeMillis();
    int checkCount = 0;
    int testUpgradeCount = 0;

    public void testUpgrade() throws Exception {
        // The post-increment logs the old count before bumping it, so the first call sees 1 in the
        // check below and runs install4jUpdate, and later calls take the other branch.
        log.info("testUpgradeCount=" + testUpgradeCount++);
        if (testUpgradeCount == 1) {
            install4jUpdate();
        } else {
            if (PlatformPackaging.get() == PlatformPackaging.docker) {
                File upgrade = new File("/app/upgrade.sh");
            }
        }
    }


    /**
     * @return Returns user hint for display
     */
    public String getHintInfo() {
        StringBuilder msg = new StringBuilder();
        if (version != null) {
            // diff defaults to 0 when absent, as when getVersion threw before adding it, so no
            // update notice is added.
            int diff = version.optInt("diff", 0);

            if (diff < 0) {
                String releaseVersion = version.getString("version");
                String url = version.optString("site", "https://vendor.example");
                msg.append(_anUpdateAvailable + "\n");
                String updateHintMsg = Translate.instance.format("HINT_STATUS_UPDATE_AVAILABLE", "5.3", releaseVersion);
                String link = "<a href='%s'>%s</a>";
                msg.append(updateHintMsg);
                msg.append("\n");
                msg.append(String.format(link, url, url));
                msg.append("\n");
            }

            String text = version.optString("hint_text");
            if (!text.isEmpty()) {
                String link = version.optString("hint_link");
                if (!link.isEmpty()) {
                    // add link
                    msg.append("<a href='").append(link).append("'>").append(text).append("</a>");
                } else {
                    msg.append(text);
                }
            }
        } else {
            // With no reply, the translated error from the last failed check is returned, or an
            // empty string if no check has failed.
            if (!translatedVersionCheckError.isEmpty()) {
                return translatedVersionCheckError;
            }

        }
        return msg.toString();
    }

    /**
     * Stays unknown until getVersion gets past its parsing; after that it is old for a negative
     * diff, current for zero and prerelease for a positive one.
     */
    enum State {
        unknown,
        old,
        current,
        prerelease
    }

    State state = State.unknown;
    /**
     * Resolved once, when the singleton is built; i18 returns the key itself when no translation
     * exists, so these fields never hold null.
     */
    final String _required = i18("VERSION_REQUIRED");
    final String _anUpdateAvailable = i18("VERSION_ANUPDATEAVAILABLE");
    final String _yourVersion = i18("VERSION_YOURVERSION");
    final String _releaseVersion = i18("VERSION_RELEASEVERSION");
    final String _noUpdate = i18("VERSION_NOUPDATE");
    final String _using_Latest = i18("VERSION_USING_LATEST");

    class CheckRunner implements Runnable {
        public void run() {
            // Runs on the scheduler thread and passes verbose=false, so only update prompts or
            // server alerts appear, never the up-to-date message.
            checkCount++;
            checkForUpdate(AudibleGUI.instance.getShell(), false);
            // The default delay is one day (24*60 = 1440 minutes) unless the reply gives
            // recheck_minutes. version is not cleared on failure, so the last good reply's
            // interval still applies.
            int min = 24 * 60;
            if (version != null)
                min = version.optInt("recheck_minutes", min);
            // Once version checks are disabled, no further run is scheduled and the loop ends.
            if (!AudibleGUI.instance.disableVersionCheck()) {
                scheduler.schedule(checkRunner, min, TimeUnit.MINUTES);
            }
        }
    }

    final CheckRunner checkRunner = new CheckRunner();
    /**
     * A single thread, so scheduled checks never overlap each other.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    public void initialize() {
        // The first check runs three seconds after this call; it is skipped in dev builds or when
        // checks are disabled.
        if (!AudibleGUI.instance.disableVersionCheck() && !Version.isDev) {
            scheduler.schedule(checkRunner, 3, TimeUnit.SECONDS);
        }
    }

    /**
     * Empty means the last check succeeded.
     */
    String translatedVersionCheckError = "";

    public void checkForUpdate(final Shell shell, boolean verbose) {

        // does version check HTTP request, inline from calling thread (BG thread)
        String last = getHintInfo();
        try {
            // Cleared first, so a success after an earlier failure drops the old error text from
            // the hint.
            translatedVersionCheckError = "";
            JSONObject obj = getVersion();
            displayUpdateResults(shell, verbose, obj);
        } catch (Exception e) {
            log.error("Error with version check", e);
            // Network, JSON and date-parsing failures all land here; the error box appears only
            // for verbose checks.
            translatedVersionCheckError = Translate.instance.format("VERSION_ERROR", "" + e);
            if (verbose) {
                MessageBoxFactory.showError(null, "MESSAGE_BOX_TITLE_ERROR", translatedVersionCheckError);
            }
        }
        String newHint = getHintInfo();
        if (!newHint.equals(last)) {
            HintManager.instance.updateHintIfShown();
        }
    }

    void testInstall(JSONObject obj) {
    }

    /**
     * Expects the msg, title and diff keys that getVersion adds; getInt throws if diff is missing.
     */
    public void displayUpdateResults(Shell shell, boolean verbose, JSONObject obj) {
        // Don't pop up dialog twice!
        if (showingDialog.get())
            return;

        // Bring up dialog
        final String msg = obj.optString("msg");
        String title = obj.optString("title", "Version Check");

        int diff = obj.getInt("diff");
        if (diff != 0)
            log.info("Version Check: " + msg);
        // The earlier get is only a cheap early exit; this compareAndSet is what claims the flag,
        // so two threads that both passed the first check cannot both open a dialog.
        if (!showingDialog.compareAndSet(false, true))
            return; // let current message clear first.
        try {
            // A non-negative diff means no newer release: a verbose check shows the message,
            // otherwise only a server alert for the current version is shown.
            if (diff >= 0) {
                if (verbose) {
                    MessageBoxFactory.showInformation(shell, title, msg);
                } else if (diff == 0 && obj.has("alert_msg")) {
                    // show an info message if the current version has an alert for it.
                    title = obj.getString("alert_title");
                    String alert_msg = obj.getString("alert_msg");
                    MessageBoxFactory.showInformation(shell, title, alert_msg);
                }
                // The return still runs the finally block, which releases the flag.
                return;
            }

            String url = obj.optString("site");
            boolean installable = obj.optBoolean("installable", false);

            // The install button is offered only when the reply marks the release installable and
            // Upgrade reports it can upgrade here.
            Upgrade upgrade = new Upgrade(obj);
            if (!upgrade.canUpgrade()) {
                installable = false;
            }
            List<Choice> choices = new ArrayList<Choice>();
            if (installable)
                choices.add(Choice.VERSION_INSTALL_BUTTON);
            choices.add(Choice.VERSION_VIEW_WEBPAGE);
            choices.add(Choice.VERSION_REMIND_ME_LATER);

            // Button labels are the Choice names, so the chosen index maps back to a Choice
            // through valueOf.
            String[] buttons = new String[choices.size()];
            int i = 0;
            for (Choice c : choices) {
                buttons[i++] = c.name();
            }
            int result = MessageBoxFactory.showGeneral(shell, title, msg, buttons, 1, MessageBoxFactory.MessageDialogIcon.INFO);

            if (result == -1) {
                // just closed w/o making a selection
                return;
            }

            // Indexes the same array that built the dialog; for example, without the install
            // button, index 0 is VERSION_VIEW_WEBPAGE.
            Choice choice = Choice.valueOf(buttons[result]);

            switch (choice) {
                case VERSION_INSTALL_BUTTON:
                    install4jUpdate();
                    break;

                case VERSION_VIEW_WEBPAGE:
                    BrowserFactory.instance.browse(url);
                    break;

                case VERSION_REMIND_ME_LATER:
                    break;
            }
        } finally {
            showingDialog.set(false);
        }
    }

    /**
     * Returns at once, because the download and launch run on a new named thread; it reads the
     * stored version reply, so a check must have succeeded first.
     */
    public void install4jUpdate() {
        Runnable task = () -> {
            log.info("In install4jUpdate thread");
            // The updater's UpgradeAction runs the installer named by its first argument: the
            // release's download for this platform, fetched here.
            String[] args;
            try {
                Upgrade upgrade = new Upgrade(version);
                upgrade.download();
                upgrade.getFile().setExecutable(true);
                args = new String[]{upgrade.getFile().getAbsolutePath()};
            } catch (Throwable th) {
                // A download or file error is shown to the user and stops the launch.
                MessageBoxFactory.showError(null, "VERSION_INSTALL_BUTTON", "", th);
                return;
            }

            ApplicationLauncher.WindowMode mode = ApplicationLauncher.WindowMode.FRAME;
            // The prepareShutdown callback closes this app: in kiosk mode it exits the JVM at
            // once, otherwise the exit action is passed to SWTAsync.run.
            ApplicationLauncher.launchApplicationInProcess("506", args, new ApplicationLauncher.Callback() {
                @Override
                public void exited(int exitValue) {
                    log.info("Upgrade exited with value: " + exitValue);
                }

                @Override
                public void prepareShutdown() {
                    log.info("Upgrade prepareShutdown:" + CommandCenter.instance);
                    if (CommandCenter.instance != null) {
                        if (EnvProps.get("OA_KIOSK").equals("true")) {
                            System.exit(0);
                        } else {
                            SWTAsync.run(() -> CommandCenter.instance.actionExit());
                        }
                    }
                }
            }, mode, null);
        };

        Thread th = new Thread(task);
        th.setName("install4jUpdate");
        th.start();
        log.info("started install4jUpdate thread");

    }

    /**
     * Builds the query sent to the version endpoint, describing this build, its usage counts,
     * locale and license.
     */
    public Params getParams() {
        Params p = new Params();
        p.put("platform", Platform.getPlatform().toString());
        PlatformPackaging pf = PlatformPackaging.get();

        // Packaging is left out when it cannot be determined.
        if (pf != null) p.put("packaging", pf.name());
        p.put("version", "5.3");
        // mode is sent only for non-prod builds.
        if (Version.mode != Version.Mode.prod)
            p.put("mode", Version.mode.name());
        p.put("bc", Audible.instance.getBookCount());
        p.put("mc", Audible.instance.stats.getConvertCount());
        p.put("region", APIManager.instance.getRegion(null).name());
        p.put("id", AudibleGUI.instance.prefs.uid);
        p.put("uptime", (System.currentTimeMillis() - startTime));
        p.put("lo", Translate.instance.getLocale().toString());
        p.put("lang", Translate.instance.getLanguage().name());
        p.put("build", "2026-06-30");

        p.put("lic", AppLicense.instance.getLicenseCode());
        p.put("state", AppLicense.instance.getState().name());

        p.put("arch", System.getProperty("os.arch"));
        return p;
    }

    /**
     * Uses live parameters; testUpgradeNotices calls the Params overload directly so it can
     * override version and add simulate.
     */
    public JSONObject getVersion() throws Exception {
        Params p = getParams();
        return getVersion(p);
    }

    /**
     * Missing keys are reported on stdout, and the key itself is used as the text.
     */
    private static String i18(String key) {
        String v = Translate.getInstance().getTranslation(key, null);
        if (v == null) {
            System.out.println("no translation for " + key);
            assert false;
            return key;
        }
        return v;
    }

    public JSONObject getVersion(Params p) throws Exception {
        JSONObject obj = null;

        log.info("versionCheck: " + Version.versionLink);

        obj = HTTPUtil.getJSON(Version.versionLink, p);

        version = obj;

        // Warn if we are trying to test a paid upgrade from a trial or expired version.
        boolean simulate = p.containsKey("simulate");
        Date expire_date = AppLicense.instance.getExpireDate();
        Date release_date = AppLicense.licenseDateFormat.parse(obj.getString("release_date"));
        if (simulate) {
            // The expired simulation swaps in a fixed past expiry date, so the paid-upgrade
            // comparison below can be exercised.
            if ("expired".equals(p.get("simulate"))) {
                expire_date = AppLicense.licenseDateFormat.parse("2020-01-01");
            }
        }

        String thisVersion = p.get("version");
        String releaseVersion = version.getString("version");
        // As used below, a negative result means the release is newer than this build, zero means
        // equal, and positive means this build is ahead.
        int diff = VersionCompare.versionCompare(thisVersion, releaseVersion);
        version.put("diff", diff);
        // The request parameters are attached to the reply under params.
        JSONObject params = new JSONObject(p);
        version.put("params", params);
        // A kill key locks import and download for the rest of the session; its text is appended
        // to the message further down.
        if (obj.has("kill")) {
            CommandCenter.instance.expiredApp = true; // don't allow import/download
        }
        if (obj.has("no_ayce")) {
            DownloadPermissions.disabledByVersionCheck();
        }
        // A license in the reply replaces the stored one, and both dates are read again so the
        // expiry check uses the new license; failures here are only logged and do not abort the
        // check.
        if (obj.has("license")) {
            // update license
            try {
                JSONObject lic = obj.getJSONObject("license");
                assert (!simulate);
                if (!simulate) {
                    AppLicense.instance.setLicense(lic);
                }
                expire_date = AppLicense.instance.getExpireDate();
                release_date = AppLicense.licenseDateFormat.parse(obj.getString("release_date"));
            } catch (java.lang.Throwable e) {
                log.error("license update", e);
            }
        } else {
            // With no license in the reply, a state of invalid or demo deletes the local license.
            String state = obj.optString("state");
            if (state.equals("invalid") || state.equals("demo")) {
                // delete existing license (expired?)
                log.warn("Invalid license");
                AppLicense.instance.delete();
            }
        }

        String title;
        String msg;

        if (diff < 0) {
            state = State.old;
            title = _anUpdateAvailable;
            msg = title + "\n" + _yourVersion + ": " + thisVersion + "\n" + _releaseVersion + ":" + releaseVersion;
            // A required update also locks import and download until the user upgrades.
            boolean required = obj.optBoolean("required", false);
            if (required) {
                msg += "\n" + _required;
                if (!simulate) {
                    CommandCenter.instance.expiredApp = true; // don't allow import/download without upgrade
                }
            }
            String news = obj.optString("old_news", "");
            if (!news.isEmpty()) {
                msg += "\n" + news;
            }
            String warnUpgrade = "";
            // If the release came out after the license expired, the update is flagged as
            // paid_upgrade and a warning is appended. For example, a license expiring before the
            // release date makes after() true.
            if (release_date != null && expire_date != null) {
                if (release_date.after(expire_date)) {
                    // license expires before this release was available
                    warnUpgrade = Translate.getInstance().getString("LICENSE_UPGRADE_WARN");
                    msg += "\n" + warnUpgrade;
                    obj.put("paid_upgrade", true);
                }
            }

        } else if (diff > 0) {
            state = State.prerelease;
            title = Translate.instance.getTranslation("TITLE_USING_PRE-RELEASE");
            msg = title + "\n" + _yourVersion + ": " + thisVersion + "\n" + _releaseVersion + ":" + releaseVersion;
            msg += "\n" + obj.optString("pre_release_news", "");
        } else {
            state = State.current;
            title = _noUpdate;
            msg = _using_Latest;
            msg += "\n" + obj.optString("current_news", "");
        }
        // The kill text is appended whatever the diff.
        if (obj.has("kill")) {
            msg += "\n" + obj.getString("kill");
        }

        // These keys go onto the same object held in version, so displayUpdateResults and
        // getHintInfo both see them.
        obj.put("msg", msg);
        obj.put("title", title);
        return obj;
    }

    /**
     * Runs 3 versions × 4 license kinds = 12 requests through getVersion with simulate set,
     * collecting one summary line per case; each request also overwrites version and state, so
     * afterwards they reflect the last case.
     */
    public JSONArray testUpgradeNotices(IProgressTask t) throws Exception {
        t.setTask("Simulating upgrade notices");
        String[] versions = new String[]{"1.1.8", "3.1", "4.8.7"};
        String[] kinds = new String[]{"expired", "valid", "demo", "invalid"};
        JSONArray arr = new JSONArray();
        for (String v : versions) {
            for (String k : kinds) {
                Params p = getParams();
                p.put("version", v);
                p.put("simulate", k);
                // Forces the prod mode, overriding the mode that getParams adds for non-prod
                // builds.
                p.put("mode", "prod");
                JSONObject obj = getVersion(p);
                obj.put("simulate", k);
                obj.put("version_in", v);
                System.out.println(obj.toString(1));
                boolean req = obj.optBoolean("required", false);
                String more = "";
                if (req) more += " REQUIRED";
                String summary = "v=" + v + " k=" + k + " title=" + obj.getString("title") + " msg=" + obj.getString("msg") + more;
                t.setSubTask(summary);
                arr.put(summary);
                // A short pause between the twelve requests.
                Thread.sleep(20);
            }
        }

        return arr;
    }

    /**
     * The button order comes from the list built in displayUpdateResults, not from the order
     * declared here.
     */
    enum Choice {
        VERSION_INSTALL_BUTTON, VERSION_VIEW_WEBPAGE, VERSION_REMIND_ME_LATER
    }
}
