/*
 * Holds the application's one current license and keeps it checked, stored in license.json under
 * the meta directory, and shared with listeners. License objects come from the license file, from
 * JSON returned by the license server, or from null for demo mode, and every route ends in the
 * private setLicense. That method verifies the license, downgrades its state by expiry, saves it
 * and notifies listeners. The loading flag must be set while reading from disk so that setLicense
 * does not write the file straight back. Accessors read the held license and fall back to demo
 * values when it is null.
 */
package org.jallavex.desktop.license;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.license.Field;
import org.jallavex.license.License;
import org.jallavex.license.LicenseData;
import org.jallavex.license.LicenseManager;
import org.jallavex.license.Source;
import org.jallavex.license.State;
import org.jallavex.util.EventNotifier;
import org.jallavex.util.HTTPUtil;

/**
 * Checks, manages and stores the license.
 * <p>
 * See LicenseData for details on the license.
 */

public class AppLicense extends EventNotifier<ILicenseListener> implements ILicenseListener {
    public static final int LICENSE_LENGTH = 14;
    public static final Log logger = LogFactory.getLog(AppLicense.class);
    /**
     * Shared singleton; canPurchase and canUpgrade read state through it rather than through this.
     */
    public static AppLicense instance = new AppLicense();
    LicenseManager lm = new LicenseManager();

    License license;

    /**
     * True only inside load(), where it stops setLicense from saving a license that was just read
     * from the same file.
     */
    boolean loading = false;

    /**
     * Debug switch for getDebugState; while false that method returns null.
     */
    boolean testStates = false;
    State debugState = null;

    /**
     * Returns the number of entries in the license's hash set, or -1 when no license is held,
     * which lets callers tell "no license" apart from an empty set.
     */
    public int getAudibleAccountCount() {
        if (license != null)
            return getHashSet().size();
        return -1;
    }

    /**
     * The license's account_max field, with 10 as the fallback when the field is absent or no
     * license is held.
     */
    public int getAudibleAccountMax() {

        if (license != null) {
            LicenseData ld = license.data();
            return ld.getInt(Field.account_max, 10);
        }
        return 10;
    }

    /**
     * The count is shown only after more than three accounts, so an empty set from a missing
     * license never shows it.
     */
    public boolean showAccountCount() {
        return getHashSet().size() > 3;
    }

    /**
     * Copies the field into a local first so the null check and the dereference use the same
     * object; with no license it returns an empty set, so contains() checks simply fail.
     */
    HashSet<String> getHashSet() {
        License l = license;
        if (l != null)
            return l.data().getHashSet();
        return new HashSet<>(0);
    }

    /**
     * Only valid and expired_ok count as paid; every other state, and a missing license, is
     * treated as demo.
     */
    public boolean isDemo() {
        if (license != null) switch (license.getState()) {
            case valid:
            case expired_ok:
                return false;
            default:
                break;
        }
        return true;
    }

    private File licenseFile() {
        return new File(Directories.getDir(Directories.META), "license.json");
    }

    public State getState() {
        if (license != null)
            return license.getState();
        return State.demo;
    }

    /* load from the meta directory */
    public void load() {
        // A missing file leaves the current license as it is, which is normally null and so demo.
        if (licenseFile().exists()) {
            loading = true;
            try {
                String json = FileUtils.readFileToString(licenseFile(), StandardCharsets.UTF_8);
                // Any parse, verify or save failure is caught and printed, so a bad file never
                // stops startup.
                License check = lm.create(json);
                setLicense(check);
            } catch (Throwable th) {
                th.printStackTrace();
            } finally {
                // don't save if loaded from file.
                loading = false;
            }
        }
    }

    public void save() throws Exception {
        // Nothing is written in read-only mode or when no license is held.
        if (license != null && !Directories.getReadOnly()) {
            String err = verify(license);
            if (!err.isEmpty()) {
                throw new Exception("Error saving: " + err);

            }

            // convert license back to JSON to verify it loads.
            String str = license.toString();
            License check = lm.create(str);  // all data stored under license, must parse
            err = verify(check);

            // Writes the same JSON string that was just parsed back, so the file holds exactly the
            // form that loads.
            FileUtils.writeStringToFile(licenseFile(), str, StandardCharsets.UTF_8);
        }
    }

    public void delete() throws Exception {
        File f = licenseFile();
        // The result of delete() is not checked; the in-memory license is cleared either way,
        // which notifies listeners of a change to demo.
        if (f.exists())
            f.delete();
        setLicense((License) null);
    }

    // Hashes a key so it can be compared with the hashes stored in the license.
    public static String keyToHash(String key) {
        // Upper-case hex of String.hashCode; for example "a" has hash 97 and gives "61", while a
        // negative hash gives eight hex digits in two's complement.
        return Integer.toHexString(key.hashCode()).toUpperCase();
    }


    // Checks whether the license holds the hash of the decode key.
    public boolean licenseContainsDecodeKey(String key) {
        String h = keyToHash(key);
        return getHashSet().contains(h);
    }

    /**
     * Truncated user IDs are stored in the hash set as they are, without hashing, so the lookup is
     * a direct contains().
     */
    public boolean licenseContainsTruncatedUserID(String uid) {
        assert (uid.length() == 8);
        return getHashSet().contains(uid);
    }

    /**
     * Each call moves one step through State.values() and returns it: null goes to the first
     * state, the last state goes back to null. With N states, N calls return each state in turn,
     * and the next call returns null.
     */
    State getDebugState() {
        if (testStates) {
            if (debugState == null) {
                debugState = State.values()[0];
            } else {
                int o = debugState.ordinal() + 1;
                if (o >= State.values().length) {
                    debugState = null;
                } else {
                    debugState = State.values()[o];
                }
            }
            if (debugState != null) {
                logger.error("Setting debugState to " + debugState);
                return debugState;
            }
        }
        return null;
    }

    public String requestRefund(int convertCount) {

        // Refunds are offered only for a fully valid license; expired states are refused as well.
        if (getState() != State.valid)
            return "Unable to request refund with invalid license.";

        JSONObject json = getLicense().getLicenseWithHashJSON();
        // The server request is the license with its hash plus the prod flag and the caller's
        // conversion count.
        json.put("prod", Version.isProd);
        json.put("convert_count", convertCount);

        String url = Version.serverBase + "/api/request_refund";
        try {
            JSONObject response = HTTPUtil.postJSON(url, json);
            // An "error" key in the reply is returned as the user message, and the license is left
            // unchanged.
            if (response.has("error"))
                return response.getString("error");

            // The reply itself becomes the new license, through verification, and is saved; its
            // optional "message" is then returned, or "" when there is none.
            setLicense(response);
            if (!response.has("message")) return "";
            return response.getString("message");

        } catch (Exception e) {

            AppLicense.logger.error("error with refund request", e);
            return  "Error requesting refund. Please contact support if you need assistance.\nMessage: " + e.getMessage();
        }
    }

    /**
     * Contacts web server to refresh existing license.
     * Or create a license for a new code.
     *
     * @throws Exception if value is bad
     */
    public State createOrUpdateLicense(String value) throws Exception {

        // Codes must be exactly 14 characters, for example "ABCD-1234-EF56", the same shape that
        // validLicenseFormat checks.
        if (value.length() != LICENSE_LENGTH) throw new Exception("Invalid license code");
        JSONObject json = new JSONObject();
        String url = Version.serverBase + "/api/license/" + value;

        logger.info(url + " POST " + json);
        try {
            setLicense(HTTPUtil.postJSON(url, json));
        } catch (Exception e) {
            // Dev builds fail at once. Other builds retry the same path on a fallback host, and if
            // that also fails the first exception is thrown so the caller sees the primary error.
            if (Version.isDev) throw e;

            String url2 = url.replace(Version.serverBase, "http://fallback.example:8081");
            try {
                setLicense(HTTPUtil.postJSON(url2, json));
            } catch (Throwable th) {
                throw e;
            }
        }

        // Returns the state after verification and expiry downgrades, not the raw state the server
        // sent.
        return getState();
    }


    public void addUserAccountToLicense(String truncatedUserId) throws Exception {
        // Uses the code of the license already held; with no license this is "" and fails the
        // length check.
        String license = getLicenseCode();

        if (license.length() != LICENSE_LENGTH) throw new Exception("Invalid license code");
        if (truncatedUserId.length() != 8)
            throw new Exception("Invalid truncatedUserId");

        String url = Version.serverBase + "/api/license/account/" + license + "/" + truncatedUserId;

        logger.info(url + " POST ");
        try {
            // Fetched with getJSON; the fallback handling matches createOrUpdateLicense.
            setLicense(HTTPUtil.getJSON(url));
        } catch (Exception e) {
            if (Version.isDev) throw e;

            String url2 = url.replace(Version.serverBase, "http://fallback.example:8081");
            try {
                setLicense(HTTPUtil.getJSON(url2));
            } catch (Throwable th) {
                throw e;
            }
        }
    }


    /**
     * Rejects JSON whose license fails verification before it replaces the held license, then
     * saves the accepted one.
     */
    public void setLicense(JSONObject obj) throws Exception {
        License lic = lm.createFromJSON(obj);

        String err = verify(lic);
        if (!err.isEmpty()) throw new Exception(err);
        setLicense(lic);
        save();
    }


    /**
     * Clears the license so the app shows demo mode; the checked exception is wrapped because
     * callers of this method don't declare it.
     */
    public void screenshot() {
        try {
            setLicense((License) null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String getPurchaseLink() {
        String url = "https://shop.example/purchase";
        // Adds the test flag to the purchase link while a screenshot movie is being recorded.
        if (Screenshot.instance.movie) {
            url += "?test=true";
        }
        return url;
    }

    public String getUpgradeLink() {
        return Version.serverBase + "/upgrade?license=" + getLicenseCode();
    }

    public static SimpleDateFormat licenseDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public String getReleaseDateAsFormattedString() {

        try {
            // Parses the fixed release-date string and formats it for the user's locale; on
            // failure the raw string is shown.
            Date d = licenseDateFormat.parse("2026-06-30");
            return displayDateString(d);
        } catch (Exception e) {
            logger.error(e);
            return "2026-06-30";
        }
    }

    private String displayDateString(Date d) {
        // Medium-length date in the locale chosen by Translate, not the JVM default locale.
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Translate.instance.getLocale()).format(d);
    }

    private String displayDateString(LocalDate localDate) {
        // Uses local midnight in the system zone, so the shown day matches the LocalDate whatever
        // the zone.
        LocalDateTime localDateTime = localDate.atStartOfDay();
        ZonedDateTime zonedDateTime = localDateTime.atZone(ZoneId.systemDefault());
        Date date = Date.from(zonedDateTime.toInstant());
        return displayDateString(date);
    }

    public String getDisplayValue(Field f) {
        if (f == Field.created) {
            long now = System.currentTimeMillis();
        }

        // State is answered even when no license is held, giving the demo display name.
        if (f == Field.state) {
            return getState().displayName();
        }

        if (license != null) {
            String v = license.data().getString(f);
            if (v != null && !v.isEmpty()) {

                // Date fields are stored as text in the license and are re-read as Date so they
                // can be shown in the user's locale.
                if (f.isDate()) {
                    // convert to user friendly date.
                    return displayDateString(license.data().getDate(f));
                }

                return v;
            }
        }
        return "";
    }

    public String getLicenseCode() {
        return license != null ? license.data().getString(Field.license) : "";
    }

    /**
     * AppLicense is its own listener, so setLicense and setTestState call this method to send each
     * change to every registered listener.
     */
    @Override
    public void licenseChanged(AppLicense source, State prevState, State newState) {
        for (ILicenseListener l : getListeners())
            l.licenseChanged(source, prevState, newState);
    }

    public String getDebug() {

        String out = "";
        if (license != null) {
            LicenseData ld = license.data();
            out += ld.getAccountArray().toString();
        }
        return out;
    }

    /**
     * Returns "" only when the license and its data pass both checks and also pass again after a
     * round trip through toString and lm.create. On any failure the license is invalidated and the
     * two error texts are joined by a space, then trimmed.
     */
    private String verify(License newLicense) {
        String licErr = lm.verify(newLicense);
        String dataErr = newLicense.data().validate();

        if (licErr.isEmpty() && dataErr.isEmpty()) {
            // to fully validate, we want it to convert back to JSON and validate.

            try {
                String str = newLicense.toString();
                License check = lm.create(str);
                licErr = lm.verify(check);
                dataErr = check.data().validate();
                if (licErr.isEmpty() && dataErr.isEmpty()) return ""; // good
            } catch (Throwable th) {
                return th.getMessage();
            }
        }
        newLicense.invalidate();
        return (licErr + " " + dataErr).trim();
    }

    public License getLicense() {
        return license;
    }

    private void setLicense(License newLicense) throws Exception {
        boolean changed = true;

        // A missing license counts as demo on both sides, so clearing a held license reports a
        // change from its state to demo.
        State prevState = license != null ? license.getState() : State.demo;
        State curState = newLicense != null ? newLicense.getState() : State.demo;

        if (newLicense == null) {
            license = newLicense;
        } else {
            String err = verify(newLicense);
            if (!err.isEmpty()) {
                // A license that fails verification is still stored, but with the invalid state.
                curState = State.invalid;  // current version is invalid, never upgrade to another state.
                newLicense.invalidate();
            } else {
                //  notify of downgrades
                SimpleDateFormat date_sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date released = date_sdf.parse("2026-06-30");
                Date license_expired = newLicense.data().getDate(Field.expires);
                // Expiry before the release date gives expired_bad, meaning the license does not
                // cover this version; expiry after release but before now gives expired_ok.
                if (license_expired.before(released)) {
                    curState = newLicense.updateState(State.expired_bad);

                } else if (license_expired.before(new Date())) {
                    curState = newLicense.updateState(State.expired_ok);
                }
            }

            // Only a license with the same state and the same hash as the held one counts as
            // unchanged; that skips both the save and the notification.
            if (license != null && newLicense != null && curState == prevState && license.getHash().equals(newLicense.getHash())) {
                changed = false;
            }
            license = newLicense;
        }

        if (changed) {

            // A null license is never saved, so delete() does not write the file back.
            if (license != null && !loading) {
                // don't save if loading-- already saved.
                save();
            }

            licenseChanged(this, prevState, curState);

        }
    }

    /**
     * Returns the short display name of the license state.
     */
    public String stateStringShort() {
        return getState().displayNameShort();
    }

    public String getString(Field f) {
        if (license != null)
            return license.data().getString(f);
        return "";
    }

    /**
     * Expired licenses are steered to upgrade, demo and invalid ones to purchase, and a valid
     * license to neither.
     */
    public boolean canPurchase() {
        if (canUpgrade())
            return false;
        State s = AppLicense.instance.getState();
        return (s != State.valid);
    }

    public boolean canUpgrade() {
        State s = AppLicense.instance.getState();
        return (s == State.expired_bad || s == State.expired_ok);
    }

    public LocalDate getExpireLocalDate() {
        Date d = getExpireDate();
        if (d != null)
            return ZonedDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault()).toLocalDate();
        return null;
    }

    /**
     * Returns the expires field when present; otherwise one calendar year after the created field;
     * null when neither field is set or no license is held.
     */
    public Date getExpireDate() {
        if (license != null) {
            Date d = license.data().getDate(Field.expires);
            if (d != null)
                return d;

            // without an expiry date, updates run one year from creation
            d = license.data().getDate(Field.created);
            if (d != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                c.add(Calendar.YEAR, 1);
                Date newDate = c.getTime();
                return newDate;
            }

        }


        return null;
    }

    public String getFreeUpdatesUntilDateString() {
        LocalDate d = getExpireLocalDate();
        if (d != null) {
            int yr = d.getYear();
            // A year past 2100, such as 2999, is treated as lifetime updates and shows translated
            // text in place of a date.
            if (yr > 2100)
                return Translate.instance.format("LICENSE_LIFETIME_UPDATES");

            return displayDateString(d);
        }
        return "";

    }

    /**
     * Changes state in memory only, and only from valid; the change is not verified or saved, but
     * listeners are told.
     */
    public void setTestState(State newState) {

        if (license != null) {
            State s = license.getState();
            if (s == State.valid) {
                license.updateState(newState);
                licenseChanged(this, s, newState);
            }

        }
    }


    public void invalidate() {
        setTestState(State.invalid);
    }

    public void expire() {
        setTestState(State.expired_ok);
    }

    public String getName() {
        if (license != null)
            return license.data().getName();
        return "";
    }

    public Source getSource() {
        if (license != null)
            return license.data().getSource();
        return null;
    }

    private static final String LICENSE_PATTERN = "^[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}$";
    /**
     * Needs three groups of four upper-case letters or digits joined by hyphens, for example
     * "AB12-CD34-EF56"; lower case fails.
     */
    public static boolean validLicenseFormat(String license) {
        Pattern pattern = Pattern.compile(LICENSE_PATTERN);
        return pattern.matcher(license).matches();
    }
}
