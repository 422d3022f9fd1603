package org.jallavex.audible.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.AudibleRegion;
import org.jallavex.audible.api.login.Login;
import org.jallavex.util.EnvProps;
import org.jallavex.util.HTTPUtil;

/**
 * Device serials, and the device registration calls of the sign-in service: register a device with
 * a completed sign-in, refresh its access token, and deregister it.
 * <p>
 * The service's base URL per region is the setting OA_AMAZON_API_&lt;REGION&gt; or OA_AMAZON_API
 * (read through EnvProps), by default https://api.&lt;amazon host of the region&gt;; it must be
 * https.
 */
public class Register {
    private static final Log LOG = LogFactory.getLog(Register.class);

    /**
     * The first 40 hex digits (upper case) of SHA-256 over the parts joined, so the same user always
     * gets the same serial; no parts (or only empty ones) give the serial that AccountManager knows
     * as invalid.
     */
    public static String get_nonrandom_device_serial(String... parts) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (String p : parts)
                if (p != null) sha.update(p.getBytes(StandardCharsets.UTF_8));
            return Hex.encodeHexString(sha.digest()).substring(0, 40).toUpperCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 40 random hex digits (upper case).
     */
    public static String get_random_device_serial() {
        byte[] b = new byte[20];
        new SecureRandom().nextBytes(b);
        return Hex.encodeHexString(b).toUpperCase();
    }

    static String getAmazonAPI(AudibleRegion r) throws Exception {
        String base = EnvProps.get("OA_AMAZON_API_" + r.name());
        if (base.isEmpty()) base = EnvProps.get("OA_AMAZON_API");
        if (base.isEmpty()) base = "https://api." + r.getAmazonHost();
        base = base.trim();
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        if (!base.startsWith("https://")) throw new Exception("illegal base " + base);
        return base;
    }

    /**
     * The body of a registration request for a sign-in result from Login.extractCredentialsFromURL:
     * a TOKEN sign-in sends its access token, a CODE sign-in its authorization code with the PKCE
     * verifier and the client id of the device serial.
     */
    static JSONObject buildRegisterRequest(JSONObject login, AudibleRegion region) {
        String serial = login.getString("serial");
        JSONObject auth = new JSONObject();
        if ("CODE".equals(login.optString("auth_mode"))) {
            auth.put("client_id", Login.build_client_id(serial));
            auth.put("authorization_code", login.getString("authorization_code"));
            auth.put("code_verifier", login.getString("code_verifier"));
            auth.put("code_algorithm", "SHA-256");
            auth.put("client_domain", "DeviceLegacy");
        } else {
            auth.put("access_token", login.getString("token"));
        }

        JSONObject reg = new JSONObject();
        reg.put("domain", "Device");
        reg.put("app_version", Constants.app_version);
        reg.put("device_serial", serial);
        reg.put("device_type", Constants.device_type);
        reg.put("device_name", "%FIRST_NAME%%FIRST_NAME_POSSESSIVE_STRING%%DUPE_STRATEGY_1ST%Audible for iPhone");
        reg.put("os_version", Constants.os_version);
        reg.put("software_version", Constants.software_version);
        reg.put("device_model", Constants.device_model);
        reg.put("app_name", Constants.app_name);

        JSONObject cookies = new JSONObject();
        cookies.put("website_cookies", login.optJSONArray("cookies") != null ? login.getJSONArray("cookies") : new JSONArray());
        cookies.put("domain", "." + region.getAmazonHost());

        JSONObject body = new JSONObject();
        body.put("requested_token_type", new JSONArray().put("bearer").put("mac_dms").put("website_cookies").put("store_authentication_cookie"));
        body.put("cookies", cookies);
        body.put("registration_data", reg);
        body.put("auth_data", auth);
        body.put("requested_extensions", new JSONArray().put("device_info").put("customer_info"));
        return body;
    }

    /**
     * Turns a registration reply into the stored form that Credentials reads: tokens, device key,
     * expiry time in ms, sign-in cookies as name/value pairs, device and customer info, region and
     * the legacy flag.
     */
    static JSONObject credentialsFromResponse(JSONObject reply, JSONObject login, AudibleRegion region) throws Exception {
        JSONObject success = reply.optJSONObject("response") != null ? reply.getJSONObject("response").optJSONObject("success") : null;
        if (success == null)
            throw new Exception("Device registration failed: " + reply.toString());
        JSONObject tokens = success.getJSONObject("tokens");
        JSONObject ext = success.optJSONObject("extensions");
        JSONObject bearer = tokens.getJSONObject("bearer");
        JSONObject mac = tokens.getJSONObject("mac_dms");

        JSONObject c = new JSONObject();
        c.put("adp_token", mac.getString("adp_token"));
        c.put("device_private_key", mac.getString("device_private_key"));
        c.put("access_token", bearer.getString("access_token"));
        c.put("refresh_token", bearer.getString("refresh_token"));
        long expiresIn = bearer.optLong("expires_in", 0);
        c.put("expires", expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000 : 0);

        JSONObject cookies = new JSONObject();
        JSONArray wc = tokens.optJSONArray("website_cookies");
        if (wc != null) {
            for (int i = 0; i < wc.length(); i++) {
                JSONObject o = wc.getJSONObject(i);
                cookies.put(o.optString("Name"), o.optString("Value").replace("\"", ""));
            }
        }
        c.put("login_cookies", cookies);
        if (tokens.has("store_authentication_cookie"))
            c.put("store_authentication_cookie", tokens.get("store_authentication_cookie"));
        if (ext != null) {
            if (ext.has("device_info")) c.put("device_info", ext.getJSONObject("device_info"));
            if (ext.has("customer_info")) c.put("customer_info", ext.getJSONObject("customer_info"));
        }
        c.put("audible_region", region.name());
        c.put("legacy_user", login.optBoolean("legacy", false));
        c.put("locale", region.getLocale().getCountry().toLowerCase());
        return c;
    }

    /**
     * Registers this program as a device of the signed-in account and returns the credentials
     * JSON to build Credentials from.
     */
    public static JSONObject register(JSONObject login) throws Exception {
        AudibleRegion region = AudibleRegion.fromText(login.optString("region"));
        String url = getAmazonAPI(region) + "/auth/register";
        LOG.info("registering device " + login.optString("serial") + " in " + region);
        JSONObject reply = HTTPUtil.postJSON(url, buildRegisterRequest(login, region));
        return credentialsFromResponse(reply, login, region);
    }

    /**
     * Gets a new access token with the refresh token and stores it (with its expiry) in c.
     */
    public static void refreshAccessToken(Credentials c) throws Exception {
        Params p = new Params();
        p.put("app_name", Constants.app_name);
        p.put("app_version", Constants.app_version);
        p.put("source_token", c.refresh_token());
        p.put("requested_token_type", "access_token");
        p.put("source_token_type", "refresh_token");
        JSONObject j = HTTPUtil.postURLEncoded(getAmazonAPI(c.getRegion()) + "/auth/token", p, null);
        String token = j.optString("access_token", "");
        if (token.isEmpty())
            throw new Exception("No access token in refresh reply");
        c.refreshed(token, j.optLong("expires_in", 0));
    }

    /**
     * Removes the device registration of c from the account; uses c's access token, refreshed
     * first when it has expired.
     */
    public static void deregister(Credentials c) throws Exception {
        if (c.isExpired())
            refreshAccessToken(c);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + c.access_token());
        JSONObject body = new JSONObject();
        body.put("deregister_all_existing_accounts", false);
        HTTPUtil.postJSON(getAmazonAPI(c.getRegion()) + "/auth/deregister", body, headers);
        LOG.info("deregistered " + c);
    }
}
