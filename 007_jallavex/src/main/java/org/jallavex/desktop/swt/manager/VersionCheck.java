/*
 * Asks a remote endpoint for release information, compares it with this build and turns the reply
 * into a dialog title and message. getParams gathers client details, and getVersion(Params)
 * fetches the JSON, adds a diff from VersionCompare, applies remote flags and license data, and
 * sets state. It then writes msg and title into that same JSON object, which displayUpdateResults
 * shows. initialize schedules CheckRunner once; after that each run reschedules itself on the
 * single-thread scheduler, using the last reply in version to pick the interval.
 */
package org.jallavex.desktop.swt.manager;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.DownloadPermissions;
import org.jallavex.audible.api.Params;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.desktop.swt.manager.views.Message;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.HTTPUtil;
import org.jallavex.util.Platform;
import org.jallavex.util.PlatformPackaging;
import org.jallavex.util.VersionCompare;

public enum VersionCheck {
    instance;

    private static final Log log = LogFactory.getLog(VersionCheck.class);

    /**
     * The last reply from getVersion, extended with diff, params, msg and title; it stays null
     * until a fetch succeeds.
     */
    public JSONObject version = null;
    private String summary;

    public boolean isCurrent() {
        return state == State.current;
    }

    /**
     * Keeps to one update dialog at a time; displayUpdateResults returns early while it is set.
     */
    AtomicBoolean showingDialog = new AtomicBoolean(false);

    final long startTime = System.currentTimeMillis();
    int checkCount = 0;

    enum State {unknown, old, current, prerelease}

    /**
     * Remains unknown until a reply is processed, so isCurrent is false before the first
     * successful check.
     */
    State state = State.unknown;


    /**
     * Translated once in the constructor; i18 falls back to the key itself when a translation is
     * missing.
     */
    final String _required, _anUpdateAvailable, _yourVersion, _releaseVersion, _noUpdate, _using_Latest;

    VersionCheck() {
        _required = i18("VERSION_REQUIRED");
        _anUpdateAvailable = i18("VERSION_ANUPDATEAVAILABLE");
        _yourVersion = i18("VERSION_YOURVERSION");
        _releaseVersion = i18("VERSION_RELEASEVERSION");
        _noUpdate = i18("VERSION_NOUPDATE");
        _using_Latest = i18("VERSION_USING_LATEST");
    }

    class CheckRunner implements Runnable {
        @Override
        public void run() {
            checkCount++;

            checkForUpdate(AudibleGUI.instance.getShell(), false);

            // The interval defaults to 1440 minutes (one day); a recheck_minutes of 60 in the last
            // reply would mean hourly checks. If this check failed, the previous reply or the
            // default still applies. Rescheduling stops once version checking is disabled.
            int min = 24 * 60; // 1 day
            if (version != null) min = version.optInt("recheck_minutes", min);
            if (!AudibleGUI.instance.disableVersionCheck()) {
                scheduler.schedule(checkRunner, min, TimeUnit.MINUTES);
            }
        }
    }

    final CheckRunner checkRunner = new CheckRunner();

    /**
     * A single thread, so scheduled checks run one at a time; a manual check runs on the caller's
     * thread instead.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);


    public void initialize() {
        // Check for app updates 3 seconds after startup, unless disabled or in dev mode.
        if (!AudibleGUI.instance.disableVersionCheck() && !Version.isDev)
            scheduler.schedule(checkRunner, 3, TimeUnit.SECONDS);
    }

    /////
    // checkForUpdate:
    //
    // Show an error message window if problems with version check
    // Show update message window if version is older than available release
    // Show up to date message window if up to date.

    // Called manually if verbose, and automatically on startup.
    public void checkForUpdate(Shell shell, boolean verbose) {
        // Every failure is caught: automatic checks only log it, and a verbose (manual) check also
        // shows an error box.
        try {
            JSONObject obj = getVersion();
            displayUpdateResults(shell, verbose, obj);
        } catch (Exception e) {
            log.error("Error with version check", e);
            //  OK to log non-fatal problems with version check
            if (verbose) {
                MessageBoxFactory.showError(null, "MESSAGE_BOX_TITLE_ERROR", Translate.instance.format("VERSION_ERROR", "" + e));
            }
        }
    }

    public void displayUpdateResults(Shell shell, boolean verbose, JSONObject obj) {
        // This early return also skips the message-of-the-day update; the compareAndSet below is
        // what actually claims the flag, and finally always releases it.
        if (showingDialog.get()) return; // let current message clear first.

        String msg = obj.optString("msg");
        String title = obj.optString("title", "Version Check");

        assert (obj.has("diff"));
        // getVersion always stores diff, so getInt does not fail for replies produced there.
        int diff = obj.getInt("diff");

        // Remote controlled "marketing" or "MOTD" - message of the day.

        if (obj.has("MOTD")) {
            Message.instance.setMessage(obj.getString("MOTD"), obj.optString("MOTD_link"));
        }

        if (diff != 0) log.info("Version Check: " + msg);
        if (!showingDialog.compareAndSet(false, true)) return; // let current message clear first.
        try {

            // If there is a new version we should update to.
            if (diff < 0) {
                String[] buttons = new String[]{"VERSION_VIEW_WEBPAGE", "VERSION_REMIND_ME_LATER"};

                // An available update offers two buttons with index 1, "remind me later", as the
                // default; only choice 0 with a site entry opens the browser.
                int result = MessageBoxFactory.showGeneral(shell, title, msg, buttons, 1, MessageBoxFactory.MessageDialogIcon.INFO);
                if (result == 0 && obj.has("site")) { // View Webpage
                    String url = obj.getString("site");
                    BrowserFactory.instance.browse(url);
                }
            } else if (verbose) {
                // if versions match, or if in prerelease (future) version
                MessageBoxFactory.showInformation(shell, title, msg);
            } else if (diff == 0 && obj.has("alert_msg")) {
                // if on the latest release, display the alert
                title = obj.getString("alert_title");
                msg = obj.getString("alert_msg");
                MessageBoxFactory.showInformation(shell, title, msg);
            }
        } finally {
            showingDialog.set(false);
        }
    }

    public Params getParams() {
        Params p = new Params();

        p.put("platform", Platform.getPlatform().toString());
        PlatformPackaging pf = PlatformPackaging.get();
        if (pf != null)
            p.put("packaging", pf.name());
        // This value is what getVersion compares with the server's release; testUpgradeNotices
        // overrides it per simulated run.
        p.put("version", "4.1.1");
        // The mode is sent only when the build is not in prod mode.
        if (Version.mode != Version.Mode.prod) p.put("mode", Version.mode.name());
        p.put("bc", org.jallavex.Audible.instance.getBookCount());
        p.put("mc", org.jallavex.Audible.instance.stats.getConvertCount());
        p.put("region", APIManager.instance.getRegion(null).name());
        p.put("id", AudibleGUI.instance.prefs.uid);
        p.put("uptime", System.currentTimeMillis() - startTime);
        p.put("lo", Translate.instance.getLocale().toString());
        p.put("lang", Translate.instance.getLanguage().name());

        p.put("build", "2024-03-04");
        p.put("lic", AppLicense.instance.getLicenseCode());
        p.put("state", AppLicense.instance.getState().name());
        return p;
    }

    // Gets version info for upgrade
    // Builds parameters that are sent to server
    // For optimization, most will happen server side.
    public JSONObject getVersion() throws Exception {
        Params p = getParams();
        return getVersion(p);
    }

    private static String i18(String key) {
        // A missing translation prints a notice, trips the assert when assertions are on, and
        // otherwise returns the key so the text is never null.
        String v = Translate.getInstance().getTranslation(key, null);
        if (v == null) {
            System.out.println("no translation for " + key);
            assert (false);
            return key;
        }
        return v;
    }


    public JSONObject getVersion(Params p) throws Exception {

        JSONObject obj = null;

        log.info("versionCheck: " + Version.versionLink);

        obj = HTTPUtil.getJSON(Version.versionLink, p);

        String title, msg;
        // The reply is stored before processing, so version holds it even if a later step throws.
        version = obj;

        boolean simulate = p.containsKey("simulate");

        Date expire_date = AppLicense.instance.getExpireDate();
        Date release_date = AppLicense.licenseDateFormat.parse(obj.getString("release_date"));

        // An "expired" simulation replaces the license expiry with a fixed date so the
        // paid-upgrade branch can be exercised.
        if (simulate && "expired".equals(p.get("simulate"))) {
            expire_date = AppLicense.licenseDateFormat.parse("2020-01-01");
        }
        // if its an old release...


        String thisVersion = p.get("version"); // 1.1.6
        String releaseVersion = version.getString("version"); // 1.1.7
        // The code below treats a negative diff as this build being older than the release, a
        // positive one as newer, and zero as equal.
        int diff = VersionCompare.versionCompare(thisVersion, releaseVersion);
        version.put("diff", diff);

        // The request parameters are echoed into the reply for later inspection.
        JSONObject params = new JSONObject(p);
        version.put("params", params);


        if (obj.has("kill")) {
            // Kill command - remotely disable app? - require upgrade to continue
            CommandCenter.instance.expiredApp = true;
        }

        if (obj.has("no_ayce")) {
            DownloadPermissions.disabledByVersionCheck(); // All You Can Eat - is this allowed?
        }

        // A license in the reply replaces the stored one except in simulation, and the dates are
        // then re-read; any failure here is only logged.
        if (obj.has("license")) {
            try {

                JSONObject lic = obj.getJSONObject("license");
                // Don't ever update license in simulation mode
                assert (!simulate);
                if (!simulate) {
                    AppLicense.instance.setLicense(lic);
                }

                expire_date = AppLicense.instance.getExpireDate();
                release_date = AppLicense.licenseDateFormat.parse(obj.getString("release_date"));

            } catch (Throwable e) {
                log.error("license update", e);
            }


        } else {
            // optString yields an empty string when state is absent, so only an explicit invalid
            // or demo state deletes the local license.
            String state = obj.optString("state");

            if (state.equals("invalid") || state.equals("demo")) {
                log.warn("Invalid license");
                AppLicense.instance.delete();

            }

        }


        if (diff < 0) {
            this.state = State.old;
            title = _anUpdateAvailable;
            msg = title + ("\n") + _yourVersion + ": " + thisVersion + "\n" + _releaseVersion + ":" + releaseVersion;
            if (obj.optBoolean("required", false)) {
                msg += "\n" + _required;
                // A required update marks the app expired, except in simulation.
                if (!simulate) CommandCenter.instance.expiredApp = true;
            }

            String news = obj.optString("old_news", "");
            if (!news.isEmpty()) {
                msg += "\n" + news;
            }

            String warnUpgrade = "";
            // When the release date falls after the license expiry, the message gains a
            // paid-upgrade warning and the reply is flagged with paid_upgrade.
            if (release_date != null && expire_date != null && release_date.after(expire_date)) {
                warnUpgrade = Translate.getInstance().getString("LICENSE_UPGRADE_WARN");
                msg += "\n" + warnUpgrade;
                obj.put("paid_upgrade", true);
            }

        } else if (diff > 0) {
            this.state = State.prerelease;
            title = Translate.instance.getTranslation("TITLE_USING_PRE-RELEASE");
            msg = title + ("\n") + _yourVersion + ": " + thisVersion + "\n" + _releaseVersion + ":" + releaseVersion;
            msg += "\n" + obj.optString("pre_release_news", "");
        } else {
            this.state = State.current;
            // diff = 0
            title = _noUpdate;
            // this is not a pre-release, but the most recent
            msg = _using_Latest;
            msg += "\n" + obj.optString("current_news", "");

        }

        // The kill text is appended whatever the diff is.
        if (obj.has("kill")) {
            msg += "\n" +  obj.getString("kill");
        }

        // msg and title go into the same object held in version, which is what
        // displayUpdateResults reads.
        obj.put("msg", msg);
        obj.put("title", title);
        return obj;
    }


    /**
     * Runs 3 versions × 4 license kinds = 12 real requests, each with prod mode forced, and
     * collects one summary line per request. Each request also updates version and state like a
     * normal check.
     */
    public JSONArray testUpgradeNotices(IProgressTask t) throws Exception {
        t.setTask("Simulating upgrade notices");

        String[] versions = new String[]{"1.1.8", "3.1", "4.1.1"};
        String[] kinds = new String[]{"expired", "valid", "demo", "invalid"};

        JSONArray arr = new JSONArray();

        for (String v : versions) {
            for (String k : kinds) {

                Params params = getParams();
                params.put("version", v);
                params.put("simulate", k);
                params.put("mode", "prod"); // force prod mode url.


                JSONObject obj = getVersion(params);

                obj.put("simulate", k);
                obj.put("version_in", v);
                System.out.println(obj.toString(1));

                boolean req = obj.optBoolean("required", false);
                String more = "";
                if (req) more += " REQUIRED";

                String summary = "v=" + v + " k=" + k + " title=" + obj.getString("title") + " msg=" + obj.getString("msg") + more;
                t.setSubTask(summary);


                arr.put(summary);
                // A 20 ms pause between consecutive requests.
                Thread.sleep(20);
            }
        }
        return arr;
    }
}
