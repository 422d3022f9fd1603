package org.jallavex.download;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.audible.api.Credentials;
import org.jallavex.desktop.swt.i8n.Translate;
import org.json.JSONObject;

/**
 * What the downloads of each account did in this run. The service answers an account that
 * downloads too much with "too many requests" (429) or "unavailable" (503): that account is then
 * throttled for a while and its downloads wait. A refused sign-in (401/403) means the account must
 * sign in again; that lasts until a download succeeds or the account is signed in anew (a new
 * device registration).
 */
public class DownloadActivity {
    private static final Log LOG = LogFactory.getLog(DownloadActivity.class);

    public static final DownloadActivity instance = new DownloadActivity();

    /** How long an account stays throttled after the service asked to slow down. */
    static final long THROTTLE_MS = 60L * 60 * 1000;

    static class Activity {
        int succeeded, failed;
        long lastSuccess, lastFailure, throttledAt;
        int lastStatus;
        String lastError = "";
        /** device serial of the sign-in the service refused, or null */
        String refusedDevice;
    }

    private final Map<String, Activity> accounts = new LinkedHashMap<>();

    DownloadActivity() {
    }

    private static String key(Credentials c) {
        return c.getRegion().name() + ":" + c.getUserId();
    }

    private Activity get(Credentials c) {
        return accounts.computeIfAbsent(key(c), k -> new Activity());
    }

    /** A download of the account succeeded: clears its throttle and relogin state. */
    public synchronized void succeeded(Credentials c) {
        if (c == null) return;
        Activity a = get(c);
        a.succeeded++;
        a.lastSuccess = System.currentTimeMillis();
        a.throttledAt = 0;
        a.refusedDevice = null;
    }

    /**
     * A download of the account failed with the HTTP status (0 when there was no answer). True when
     * this refusal is the one that marks the account as needing to sign in again.
     */
    public synchronized boolean failed(Credentials c, int status, String error) {
        if (c == null) return false;
        Activity a = get(c);
        long now = System.currentTimeMillis();
        a.failed++;
        a.lastFailure = now;
        a.lastStatus = status;
        a.lastError = error == null ? "" : error;
        if (status == 429 || status == 503) {
            a.throttledAt = now;
            LOG.warn("Downloads throttled for " + c + ": HTTP " + status);
        } else if (status == 401 || status == 403) {
            boolean first = !needsRelogin(c);
            a.refusedDevice = c.getDeviceSerialNumber();
            LOG.warn("Download refused for " + c + ": HTTP " + status);
            return first;
        }
        return false;
    }

    public synchronized boolean isThrottled(Credentials c) {
        Activity a = accounts.get(key(c));
        return a != null && a.throttledAt != 0 && System.currentTimeMillis() - a.throttledAt < THROTTLE_MS;
    }

    /** The service refused this sign-in, and it has not been renewed since. */
    public synchronized boolean needsRelogin(Credentials c) {
        Activity a = accounts.get(key(c));
        return a != null && a.refusedDevice != null && a.refusedDevice.equals(c.getDeviceSerialNumber());
    }

    /** Why downloads of the account wait now, or "" when they don't. */
    public synchronized String blockReason(Credentials c) {
        Activity a = accounts.get(key(c));
        if (a == null) return "";
        if (isThrottled(c)) {
            long minutes = Math.max(1, (THROTTLE_MS - (System.currentTimeMillis() - a.throttledAt)) / 60000);
            return Translate.instance.format("DOWNLOAD_THROTTLED", a.lastStatus, minutes);
        }
        if (needsRelogin(c)) return Translate.instance.format("DOWNLOAD_NEEDS_RELOGIN", a.lastStatus);
        return "";
    }

    public synchronized JSONObject toJSON() {
        JSONObject out = new JSONObject();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Activity> e : accounts.entrySet()) {
            Activity a = e.getValue();
            JSONObject j = new JSONObject();
            j.put("succeeded", a.succeeded);
            j.put("failed", a.failed);
            if (a.lastSuccess != 0) j.put("last_success", new Date(a.lastSuccess).toString());
            if (a.lastFailure != 0) {
                j.put("last_failure", new Date(a.lastFailure).toString());
                j.put("last_status", a.lastStatus);
                j.put("last_error", a.lastError);
            }
            j.put("throttled", a.throttledAt != 0 && now - a.throttledAt < THROTTLE_MS);
            j.put("needs_relogin", a.refusedDevice != null);
            out.put(e.getKey(), j);
        }
        return out;
    }
}
