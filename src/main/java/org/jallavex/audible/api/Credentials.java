/*
 * Wraps one account-and-device registration stored as a JSON object, with typed reads that fall
 * back to defaults and writes that go straight into that object. Tokens, expiry, nickname, region,
 * active flag, scan date, library state token and error message all live in the same JSON, which
 * get() hands out, so a caller that saves it saves every change. User id and name are copied from
 * customer_info once, in the constructor. Ordering, equality and hashing rest on region, user id
 * and device name only.
 */
package org.jallavex.audible.api;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.AudibleRegion;
import org.jallavex.util.Util;

public class Credentials implements Comparable<Credentials> {
    public final static Log logger = LogFactory.getLog(Credentials.class);
    /**
     * Holds all mutable state; get() returns this same object, not a copy.
     */
    final JSONObject creds;
    private final String user_name, user_id;

    public Credentials(JSONObject in) {
        // Serialising and reparsing makes a deep copy, so later writes never reach the caller's
        // object.
        this.creds = new JSONObject(in.toString());
        // With assertions enabled, these calls check both token prefixes while the object is
        // built.
        String rt = refresh_token();
        String at = access_token();

         JSONObject customer_info = customer_info();
         if (customer_info != null) {
             // optString with no default gives an empty string for a missing key, so both ids are
             // never null.
             user_id = customer_info.optString("user_id");
             user_name = customer_info.optString("name");
         } else {
             user_id = "";
             user_name = "";
         }
    }

    @Override
    public String toString() {
        return "creds: " + getNickName() + " " + getUserIdTruncated() + " " + getRegion() + " " + getDeviceName() + " active=" + isActive();
    }

    public JSONObject get() {
        return creds;
    }


    public String getADPToken() {
        String r = creds.optString("adp_token");
        assert r != null;

        return r;
    }

    public String getPrivateKey() {
        return creds.getString("device_private_key");
    }

    public String locale() {
        return creds.optString("locale", "us");
    }
    public String refresh_token() {
        String r = creds.optString("refresh_token", "");
        // A missing token yields an empty string, which fails this check only when assertions are
        // enabled; otherwise it is returned as is.
        assert r.startsWith("Atnr");
        return r;
    }

    public String access_token() {
        String r = creds.optString("access_token", "");
        assert r.startsWith("Atna");
        return r;
    }

    /**
     * Stores both tokens only if both carry the expected prefixes, and otherwise returns false and
     * changes nothing; with assertions enabled, a bad token throws AssertionError before that
     * check.
     */
    public boolean setAccessTokens(JSONObject j) {
        String t = j.optString("access_token", "");
        String r = j.optString("refresh_token", "");
        assert t.startsWith("Atna");
        assert r.startsWith("Atnr");
        if (!t.startsWith("Atna") || !r.startsWith("Atnr"))
            return false;
        creds.put("access_token", t);
        creds.put("refresh_token", r);
        return true;
    }

    public String name() {
        return creds.optString("name", "");
    }

    public void setName(String n) {
        creds.put("name", n);
    }

    public boolean isExpired() {
        // expires holds epoch milliseconds; 0 or a missing value means the credentials never
        // expire.
        long l = creds.optLong("expires", 0);
        if (l == 0) return false;
        boolean exp = l < System.currentTimeMillis();
        return exp;
    }

    public String inspectExpire() {
        long l = creds.optLong("expires", 0);
        long now = System.currentTimeMillis();
        // Taken as absolute, so an expiry one hour past and one hour ahead both report a one-hour
        // delta, and the isExpired flag tells the two apart.
        long delta = Math.abs(l - now);
        String tm = Util.instance.timeStringLong(delta);
        boolean isExpired = l != 0 && l < now;
        return "exp=" + (isExpired ? "Expired" : "Not expired") + " " + (l == 0 ? "never" : new Date(l)) + " now=" + new Date(now) + " delta=" + tm;
    }
     public void setLastScanDate(long tm) {
        creds.put("last_scan", tm);
    }
     public long getLastScanDate() {
        return creds.optLong("last_scan", 0);
    }
    /**
     * Empty when no library scan has stored a state token yet.
     */
    public String getLibraryStateToken() {
        return creds.optString("library_state_token", "");
    }
    public void setLibraryStateToken(String t) {
        creds.put("library_state_token", t);
    }
    /**
     * A missing expiry gives the epoch, not a null date.
     */
    public Date expireDate() {
        long l = creds.optLong("expires", 0);
        return new Date(l);
    }
    public JSONObject device_info() {
        return creds.optJSONObject("device_info");
    }
    public JSONObject customer_info() {
        return creds.optJSONObject("customer_info");
    }

    public String getUserId() {
        return user_id;
    }
    public String getUserIdTruncated() {
        // Keeps the last 8 characters for display: a 20-character id returns characters 12 to 19,
        // and shorter ids come back whole.
        int len = user_id.length();
        if (len < 8) return user_id;
        return user_id.substring(len - 8);
    }

    public String getUserName() {
         return user_name;
    }

    public JSONObject login_cookies() {
        return creds.optJSONObject("login_cookies");
    }
    public String getDomain() {
         return  creds.optString("domain", "com");
    }

    public void setRegion(AudibleRegion r) {
        creds.put("audible_region", r.name());
    }

    public AudibleRegion getRegion() {
        return AudibleRegion.fromText(creds.optString("audible_region", null));
    }

    /**
     * Joins cookies as k1=v1; k2=v2 in keySet order, and returns an empty string when there are no
     * cookies.
     */
    public String login_cookiesAggregated() {
        String out = "";
        JSONObject c = login_cookies();
        if (c != null) {
            for (String k : c.keySet()) {
                if (!out.isEmpty()) out += "; ";
                String v = c.optString(k, "");
                out += k + "=" + v;
            }
        }
        return out;
    }

    public int getRenewCount() {
        return creds.optInt("renew_count", 0);
    }
    public void incrementRenewCount() {
        creds.put("renew_count", getRenewCount() + 1);
        creds.put("renew_date", new Date().toString());
    }

    /**
     * l is the lifetime in seconds, so 3600 at time T stores T + 3,600,000 ms; a value of 0 or
     * less is stored unchanged, so 0 means never expires.
     */
    public void refreshed(String t, long l) {
        creds.put("access_token", t);
        incrementRenewCount();

        if (l > 0) l = System.currentTimeMillis() + l * 1000;
        creds.put("expires", l);
    }

    public String getDeviceSerialNumber() {
       JSONObject device_info = creds.optJSONObject("device_info");
       if (device_info!=null) {
           return device_info.optString("device_serial_number");
       } else return "";
    }

    public boolean isLegacyUser() {
        return creds.optBoolean("legacy_user",false);
    }

    public void setLegacyUser(boolean b) {
        creds.put("legacy_user", b);
    }

    public String getDeviceName() {
        JSONObject device_info = creds.optJSONObject("device_info");
        if (device_info!=null) {
            return device_info.optString("device_name");
        } else return "";
    }

    // Registrations made as the iPhone app are named "... for iPhone" (see getNickName).
    public DeviceProfile getDeviceProfile() {
        return getDeviceName().contains("iPhone") ? DeviceProfile.IPHONE : DeviceProfile.OTHER;
    }

    /**
     * Returns true only when the flag actually changes; a missing active counts as true, so
     * setActive(true) on fresh credentials returns false.
     */
    public boolean setActive(boolean selection) {
        if (isActive() == selection) return false;
        creds.put("active", selection);
        return true;
    }

    public boolean isActive() {
        return creds.optBoolean("active", true);
    }

    public String getNickName() {
        String nn = creds.optString("nick_name", "");
        // Falls back to the device name and removes every " for iPhone", so a device named Kitchen
        // for iPhone shows as Kitchen.
        if (nn.isEmpty()) nn = getDeviceName();
        nn = nn.replace(" for iPhone", "");
        return nn;
    }


    public boolean setNickName(String n) {
        assert !n.isEmpty();
        // Compares with the displayed name, so setting the stripped device name on credentials
        // with no nick_name stores nothing and returns false.
        if (!n.isEmpty() && !n.equals(getNickName())) {
            creds.put("nick_name", n);
            return true;
        } else return false;

    }

    public String details() {
        String out = "";
        out += "Device: " + getDeviceName() + "\n";
        out += "User ID: " + getUserId() + "\n";
        out += "User Name: " + getUserName() + "\n";
        out += "Nickname: " + getNickName() + "\n";
        out += "Region: " + getRegion() + "\n";
        out += "Active: " + isActive() + "\n";
        // A last_scan of 0 prints as the epoch.
        out += "Last Scan: " + new Date(getLastScanDate()) + "\n";
        out += "Expires: " + inspectExpire() + "\n";
        out += "Error: " +  getError() + "\n";
        // trim drops the trailing newline.
        return out.trim();
    }
    public void setError(String msg) {
        creds.put("error", msg);
    }
    public String getError() {
        return creds.optString("error","");
    }
    public boolean isError() {
        String err = getError();
        return !err.isEmpty();
    }
    public long getExpirationTime() {
        return creds.optLong("expires", 0);
    }

    @Override
    public int compareTo(Credentials o) {
        // Orders by region, then user id, then device name; tokens and nickname play no part, so
        // registrations that differ only there compare equal.
        int i = getRegion().compareTo(o.getRegion());
        if (i==0) i = getUserId().compareTo(o.getUserId());
        if (i == 0) i = getDeviceName().compareTo(o.getDeviceName());
        return i;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Credentials c) {
            // Equal exactly when compareTo finds region, user id and device name all the same.
            return compareTo(c)==0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Sums the hashes of the same three values compareTo uses, so equal objects hash alike;
        // calling setRegion or changing device_info changes the hash.
        return getRegion().hashCode() + getUserId().hashCode() + getDeviceName().hashCode();
    }
}
