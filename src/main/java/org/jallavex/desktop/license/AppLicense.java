/*
 * Keeps the application's single license in memory, loads and stores it as JSON in the meta
 * directory, and tells registered listeners when its state changes. Licenses come from that file,
 * from server replies to activation, account and refund requests, or are cleared. Every path runs
 * through setLicense, which verifies the license, checks it again after a round trip through its
 * text form, downgrades it to an expired state by its expiry date, and saves it unless a load is
 * in progress. Accessors give a demo state, empty strings or default limits when no license is
 * held.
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
 *
 * Holds the application license and notifies listeners when its state changes.
 *
 */
public class AppLicense extends EventNotifier<ILicenseListener> implements ILicenseListener {
    /**
     * A code in the 4-4-4 dashed pattern is 4 + 1 + 4 + 1 + 4 = 14 characters; codes of any other
     * length are rejected before the server is contacted.
     */
    public static final int LICENSE_LENGTH = 14;
    public static final Log logger = LogFactory.getLog(AppLicense.class);


    /**
     * Counts the entries of the license's hash set as accounts; -1 means no license is held.
     */
    public int getAudibleAccountCount() {
        if (license != null) {
            return (getHashSet().size());
        }
        return -1;
    }

    /**
     * Falls back to 10 both without a license and when the license data lacks account_max.
     */
    public int getAudibleAccountMax() {
        if (license != null) {
            LicenseData ld = license.data();
            return (ld.getInt(Field.account_max, 10));

        }

        return 10;
    }

    /**
     * Only more than three stored hashes make the count worth showing; without a license the set
     * is empty and this is false.
     */
    public boolean showAccountCount() {
        return getHashSet().size() > 3;
    }

    /**
     * Returns an empty set rather than null without a license, so callers can use size and
     * contains directly.
     */
    HashSet<String> getHashSet() {
        License l = license;
        if (l != null) {
            return l.data().getHashSet();
        }
        return new HashSet<>(0);
    }

    /**
     * Only the valid and expired_ok states count as licensed; every other state, and having no
     * license, means demo.
     */
    public boolean isDemo() {
        if (license != null) {
            switch (license.getState()) {
                case valid:
                case expired_ok:
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    private java.io.File licenseFile() {
        return new File(Directories.getDir(Directories.META), "license.json");
    }

    /**
     * Shared instance; canPurchase and canUpgrade read their state from it.
     */
    public static AppLicense instance = new AppLicense();

    LicenseManager lm = new LicenseManager();

    License license;


    public State getState() {
        if (license != null) {
            return license.getState();
        }

        return State.demo;
    }

    /**
     * Set while load runs so setLicense does not write back the file that was just read.
     */
    boolean loading = false;


    /**
     * A missing file leaves the license untouched, as does a read or parse failure, which is only
     * printed; a license that fails verification is still set, marked invalid.
     */
    public void load() {
        if (!licenseFile().exists())
            return;

        loading = true;
        try {
            String json = FileUtils.readFileToString(licenseFile(), StandardCharsets.UTF_8);
            License check = lm.create(json);
            setLicense(check);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            loading = false;
        }

    }

    /**
     * Skipped without a license or when directories are read-only; a license failing verification
     * is refused with an exception, and the file holds its toString form.
     */
    public void save() throws Exception {
        if (license != null && !Directories.getReadOnly()) {
            String err = verify(license);

            if (!err.isEmpty())
                throw new Exception("Error saving: " + err);

            String str = license.toString();
            License check = lm.create(str);
            err = verify(check);

            FileUtils.writeStringToFile(licenseFile(), str, StandardCharsets.UTF_8);
        }
    }

    /**
     * Clearing afterwards tells listeners about the move to demo; a null license is never saved.
     */
    public void delete() throws Exception {
        File f = licenseFile();
        if (f.exists()) {
            f.delete();
        }

        setLicense((License) null);
    }

    public static String keyToHash(String key) {
        return License.keyToHash(key);
    }

    /**
     * Decode keys are looked up by their hash, while truncated user IDs below are looked up as
     * given and must be eight characters.
     */
    public boolean licenseContainsDecodeKey(String key) {
        String h = keyToHash(key);
        return getHashSet().contains(h);
    }

    public boolean licenseContainsTruncatedUserID(String uid) {
        assert (uid.length() == 8);
        return getHashSet().contains(uid);
    }

    State debugState = null;

    boolean testStates = false;

    /**
     * With testStates on, each call steps debugState through the State values in order, gives null
     * once past the last, and then starts again at the first; with testStates off it always
     * returns null.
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

    /**
     * Only a valid license may ask for a refund. It returns a server error text, the server
     * message, an empty string when the reply has neither, or a help text if the request fails; a
     * successful reply replaces the license.
     */
    public String requestRefund(int convertCount) {
        if (getState() != State.valid)
            return "Unable to request refund with invalid license.";

        JSONObject json = getLicense().getLicenseWithHashJSON();
        json.put("prod", Version.isProd);
        json.put("convert_count", convertCount);
        String url = Version.serverBase + "/api/request_refund";


        try {
            JSONObject r = HTTPUtil.postJSON(url, json);

            if (r.has("error"))
                return r.getString("error");

            setLicense(r);

            if (!r.has("message"))
                return "";

            return r.getString("message");
        } catch (Exception e) {
            logger.error("error with refund request", e);
            return "Error requesting refund. Please contact support if you need assistance.\nMessage: " + e.getMessage();
        }

    }

    /**
     * The code goes in the URL with an empty JSON body; the reply passes through
     * setLicense(JSONObject), which throws if it fails verification.
     */
    public State createOrUpdateLicense(String value) throws Exception {
        if (value.length() != LICENSE_LENGTH)
            throw new Exception("Invalid license code");

        JSONObject json = new JSONObject();
        String url = Version.serverBase + "/api/license/" + value;
        logger.info(url + " POST " + json);

        setLicense(HTTPUtil.postJSON(url, json));

        return getState();
    }

    /**
     * Needs a held license whose code has the right length and an eight-character user ID; the
     * server's reply becomes the new license.
     */
    public void addUserAccountToLicense(String truncatedUserId) throws Exception {

        String license = getLicenseCode();

        if (license.length() != LICENSE_LENGTH)
            throw new Exception("Invalid license code");

        if (truncatedUserId.length() != 8)
            throw new Exception("Invalid truncatedUserId");


        String url = Version.serverBase + "/api/license/account/" + license + "/" + truncatedUserId;
        logger.info(url);

        setLicense(HTTPUtil.getJSON(url));
    }

    /**
     * A reply that fails verification is rejected here with an exception, before it can be stored
     * as an invalid license.
     */
    public void setLicense(JSONObject obj) throws Exception {
        License lic = lm.createFromJSON(obj);

        String err = verify(lic);
        if (!err.isEmpty())
            throw new Exception(err);

        setLicense(lic);
        save();
    }

    /**
     * Clears the license, sending listeners a change to demo, and wraps any failure in an
     * unchecked exception.
     */
    public void screenshot() {
        try {
            setLicense((License) null);

            return;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String getPurchaseLink() {
        String url = "https://shop.example/purchase";

        // In screenshot movie mode a test flag is added to the purchase link.
        if (Screenshot.instance.movie)
            url += "?test=true";
        return url;
    }

    public String getUpgradeLink() {
        return Version.serverBase + "/upgrade?license=" + getLicenseCode();
    }


    static public SimpleDateFormat licenseDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Three groups of four uppercase letters or digits joined by dashes, 14 characters in all,
     * matching LICENSE_LENGTH.
     */
    private static final String LICENSE_PATTERN =   "^[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}$";
    /**
     * Formats the fixed release date in the current locale, falling back to the raw string if
     * parsing fails.
     */
    public String getReleaseDateAsFormattedString() {
        try {
            Date d = licenseDateFormat.parse("2026-11-22");
            return displayDateString(d);
        } catch (Exception e) {
            logger.error(e);
        }
        return "2026-11-22";
    }

    /**
     * Medium date style in the translator's locale.
     */
    private String displayDateString(Date d) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Translate.instance.getLocale()).format(d);
    }

    /**
     * Midnight in the system zone keeps the same calendar day when formatted.
     */
    private String displayDateString(LocalDate localDate) {
        // Convert LocalDate -> LocalDateTime (at start of day) -> ZonedDateTime -> Date
        LocalDateTime localDateTime = localDate.atStartOfDay();
        ZonedDateTime zonedDateTime = localDateTime.atZone(ZoneId.systemDefault());

        Date date = Date.from(zonedDateTime.toInstant());
        return displayDateString(date);
    }


    /**
     * State is always shown by its display name, even without a license; other fields give an
     * empty string when missing or blank, and date fields are reformatted for display instead of
     * returned raw.
     */
    public String getDisplayValue(Field f) {

        if (f == Field.created) {
            System.currentTimeMillis();
        }
        if (f == Field.state)
            return getState().displayName();

        if (license != null) {
            String v = license.data().getString(f);
            if (v != null && !v.isEmpty()) {
                if (f.isDate()) {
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
     * Forwards to each registered listener; setLicense and setTestState call it directly to
     * announce changes.
     */
    public void licenseChanged(AppLicense s, State prevState, State newState) {
        for (ILicenseListener l : getListeners()) {
            l.licenseChanged(s, prevState, newState);
        }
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
     * Returns an empty string only if the license passes both the manager check and its own data
     * validation, before and after a round trip through its text form. Otherwise the license is
     * invalidated and the joined messages are returned, while an exception during the round trip
     * returns its message without invalidating.
     */
    private String verify(License n) {
        String e1, e2;

        e1 = lm.verify(n);
        e2 = n.data().validate();
        if (e1.isEmpty() && e2.isEmpty()) {
            try {
                String str = n.toString();
                License check = lm.create(str);
                e1 = lm.verify(check);
                e2 = check.data().validate();

                if (e1.isEmpty() && e2.isEmpty())
                    return ""; // no error! Everything looks good!
            } catch (Throwable t) {
                return t.getMessage();
            }
        }

        // Missing or bad data.
        n.invalidate();
        return (e1 + " " + e2).trim();
    }

    public License getLicense() {
        return license;
    }

    /**
     * Null clears the license to demo. Otherwise a license failing verification is still stored,
     * marked invalid; a verified one becomes expired_bad if it expires before the release date, or
     * expired_ok if it has only passed today. Listeners hear of every change except when the
     * replacement has the same hash and state as the current license.
     */
    private void setLicense(License n) throws Exception {
        boolean changed = true;
        State prevState = license != null ? license.getState() : State.demo;
        State curState = (n != null) ? n.getState() : State.demo;

        if (n == null) {
            license = n;
        } else {
            String err = verify(n);
            if (!err.isEmpty()) {
                curState = State.invalid;
                n.invalidate();
            } else {
                SimpleDateFormat date_sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date released = date_sdf.parse("2026-11-22");
                Date license_expired = n.data().getDate(Field.expires);

                if (license_expired.before(released)) {
                    curState = n.updateState(State.expired_bad);
                } else if (license_expired.before(new Date())) {
                    curState = n.updateState(State.expired_ok);
                }
            }


            // Only update if there's something different!
            if (license != null && n != null && curState == prevState && license.getHash().equals(n.getHash())) {
                changed = false;
            }

            license = n;
        }

        // Clearing always counts as a change, so listeners are told even when no license was held.
        if (changed) {
            if (license != null && !loading) {
                save(); // then update.
            }
            licenseChanged(this, prevState, curState);
        }
    }

    public String stateStringShort() {

        return getState().displayNameShort();

    }


    public String getString(Field f) {
        if (license != null)
            return license.data().getString(f);
        return "";

    }

    /**
     * Purchase is offered for every state but valid and the two expired ones, which are sent to
     * upgrade instead.
     */
    public boolean canPurchase() {
        if (canUpgrade())
            return false;

        AppLicense l = AppLicense.instance;
        State s = l.getState();

        return s != State.valid;
    }

    public boolean canUpgrade() {
        AppLicense l = AppLicense.instance;
        State s = l.getState();
        return s == State.expired_bad || s == State.expired_ok;
    }

    /**
     * Converts in the system zone so the day matches what displayDateString shows.
     */
    public LocalDate getExpireLocalDate() {
        Date d = getExpireDate();
        if (d != null) {
            return ZonedDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault()).toLocalDate();
        }
        return null;
    }

    /**
     * Returns null without a license, or when neither an expires nor a created date is set.
     */
    public Date getExpireDate() {
        if (license != null) {
            Date d = license.data().getDate(Field.expires);
            if (d != null)
                return d;

            // Without an expiry date, the license runs one year from creation.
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

    /**
     * An expiry year past 2100 is shown as a translated lifetime phrase rather than a date; no
     * expiry gives an empty string.
     */
    public String getFreeUpdatesUntilDateString() {
        LocalDate d = getExpireLocalDate();

        if (d != null) {

            int yr = d.getYear();
            if (yr > 2100) {
                return Translate.instance.format("LICENSE_LIFETIME_UPDATES");

            }

            return displayDateString(d);
        }


        return "";

    }

    /**
     * Only a valid license is changed; the new state is not saved, and listeners are told
     * directly.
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

    /**
     * Compiles the pattern on each call and checks only the format of the code, not whether the
     * server knows it.
     */
    public static boolean validLicenseFormat(String license) {

        Pattern pattern = Pattern.compile(LICENSE_PATTERN);
        return pattern.matcher(license).matches();
    }

}
