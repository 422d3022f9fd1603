package org.jallavex.audible.api.login;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.TimeZone;

import org.json.JSONObject;
import org.jallavex.audible.api.Constants;

/**
 * The browser description ("metadata1") that a sign-in form sends along with the user's input.
 */
public class MetaData {
    public static final MetaData instance = new MetaData();

    /**
     * The description of the app's browser on the given page at the given time (ms; 0 = now) as
     * JSON, base64 encoded.
     */
    public String meta_audible_app(String userAgent, String url, long time) {
        long now = time > 0 ? time : System.currentTimeMillis();
        JSONObject j = new JSONObject();
        j.put("start", now);
        j.put("interact", new JSONObject().put("keys", 0).put("keyPressTimeIntervals", new int[0]).put("copies", 0).put("cuts", 0).put("pastes", 0)
                .put("clicks", 0).put("touches", 0).put("mouseClickPositions", new int[0]).put("keyCycles", new int[0]));
        j.put("timeZone", -TimeZone.getDefault().getOffset(now) / 3600000);
        j.put("screenInfo", "1170-2532-2532-32-*-*-*");
        j.put("userAgent", userAgent);
        j.put("location", url);
        j.put("referrer", "");
        j.put("webDriver", false);
        j.put("app", new JSONObject().put("name", Constants.app_name).put("version", Constants.app_version).put("device", Constants.device_model)
                .put("os", Constants.os_version));
        j.put("end", now);
        return Base64.getEncoder().encodeToString(j.toString().getBytes(StandardCharsets.UTF_8));
    }
}
