package org.jallavex.audible.api.login;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.AudibleRegion;
import org.jallavex.audible.api.Constants;
import org.jallavex.audible.api.Register;

/**
 * The cookies that a sign-in page expects from the app before the first page loads: "frc" (the
 * device's description, tied to its serial) and "map-md" (the app's identity), plus the app id.
 */
public class DefaultCookies {
    public static final DefaultCookies instance = new DefaultCookies();

    private static String b64(JSONObject j) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(j.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The "frc" value for a device serial in a region: base64 (URL-safe, no padding) of JSON with
     * the app, device, language of the region, time zone and a SHA-256 id derived from the serial,
     * so the same serial always gives the same device id.
     */
    public String androidFrc(AudibleRegion region, String deviceSerial) {
        String id;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] d = sha.digest(deviceSerial.getBytes(StandardCharsets.UTF_8));
            id = Base64.getUrlEncoder().withoutPadding().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Locale l = region.getLocale();
        JSONObject j = new JSONObject();
        j.put("ApplicationName", Constants.app_name);
        j.put("ApplicationVersion", Constants.app_version);
        j.put("DeviceOSVersion", Constants.os_version);
        j.put("DeviceName", Constants.device_model);
        j.put("DeviceLanguage", l.getLanguage() + "_" + l.getCountry());
        j.put("TimeZone", TimeZone.getDefault().getID());
        j.put("DeviceJailbroken", false);
        j.put("DeviceFingerprintId", id);
        return b64(j);
    }

    /**
     * The "map-md" value: base64 (URL-safe, no padding) of JSON naming the app and its version.
     */
    public String androidMapMd() {
        JSONObject j = new JSONObject();
        j.put("device_user_dictionary", new JSONArray());
        j.put("device_registration_data", new JSONObject().put("software_version", Constants.software_version));
        j.put("app_identifier", new JSONObject().put("app_version", Constants.app_version).put("bundle_id", "com.audible.iphone"));
        return b64(j);
    }

    /**
     * frc (for a new random serial), map-md and amzn-app-id for a sign-in domain such as
     * amazon.co.uk, valid for the domain and its subdomains, secure, path "/".
     */
    public List<Cookie> getDefaultCookies(String host) {
        AudibleRegion region = AudibleRegion.fromText(host);
        ArrayList<Cookie> out = new ArrayList<>();
        out.add(cookie("frc", androidFrc(region, Register.get_random_device_serial()), host));
        out.add(cookie("map-md", androidMapMd(), host));
        out.add(cookie("amzn-app-id", "Amazon.com/" + Constants.app_version + "/" + Constants.software_version, host));
        return out;
    }

    private static Cookie cookie(String name, String value, String host) {
        BasicClientCookie c = new BasicClientCookie(name, value);
        c.setDomain("." + host);
        c.setPath("/");
        c.setSecure(true);
        c.setAttribute("domain", "." + host);
        return c;
    }
}
