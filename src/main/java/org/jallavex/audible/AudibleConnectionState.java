package org.jallavex.audible;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.Style;

/**
 * How many active accounts currently connect without error and how many have errors (set by
 * AccountManager), and what that means for the status line and the hints. Listeners hear of every
 * change.
 */
public class AudibleConnectionState {
    private static final Log LOG = LogFactory.getLog(AudibleConnectionState.class);
    public static final AudibleConnectionState instance = new AudibleConnectionState();

    public enum ConnectionHint {
        HINT_NOT_CONNECTED, HINT_CONNECT_ERRORS, HINT_CONNECTED
    }

    private final CopyOnWriteArrayList<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private volatile int good = 0;
    private volatile int bad = 0;

    public void addListener(ConnectionListener l) {
        if (!listeners.contains(l)) listeners.add(l);
    }

    /**
     * Stores the counts and tells the listeners when either changed.
     */
    public void setConnected(int good, int bad) {
        boolean changed;
        synchronized (this) {
            changed = good != this.good || bad != this.bad;
            this.good = good;
            this.bad = bad;
        }
        if (!changed) return;
        LOG.info("connection state: ok=" + good + " errors=" + bad);
        for (ConnectionListener l : listeners) {
            try {
                l.connectionChanged();
            } catch (Throwable th) {
                LOG.error("connection listener " + l, th);
            }
        }
    }

    /**
     * Connected while at least one active account works.
     */
    public boolean isConnected() {
        return good > 0;
    }

    /**
     * Errors win over a working account, so a broken account is not hidden by another one.
     */
    public ConnectionHint getConnectionHint() {
        if (bad > 0) return ConnectionHint.HINT_CONNECT_ERRORS;
        if (good > 0) return ConnectionHint.HINT_CONNECTED;
        return ConnectionHint.HINT_NOT_CONNECTED;
    }

    /**
     * "Connected" (with "(n)" for several accounts), "Connected (n of m)" when some accounts fail,
     * "Error" when all fail, "Not Connected" without accounts.
     */
    public String getConnectedString() {
        Translate t = Translate.instance;
        int g = good, b = bad;
        if (g == 0 && b == 0) return t.getTranslation("NOT_CONNECTED");
        if (g == 0) return t.getTranslation("ERROR");
        String s = t.getTranslation("LABEL_CONNECTED");
        if (b > 0) return s + " (" + g + " of " + (g + b) + ")";
        if (g > 1) return s + " (" + g + ")";
        return s;
    }

    /**
     * success when all accounts work, error when any fails, interactive (a link to connect) when
     * there is none.
     */
    public Style getStyle() {
        switch (getConnectionHint()) {
            case HINT_CONNECTED:
                return Style.success;
            case HINT_CONNECT_ERRORS:
                return Style.error;
            default:
                return Style.interactive;
        }
    }

    public JSONObject toJSON() {
        JSONObject j = new JSONObject();
        j.put("connected", isConnected());
        j.put("ok", good);
        j.put("errors", bad);
        j.put("hint", getConnectionHint().name());
        return j;
    }
}
