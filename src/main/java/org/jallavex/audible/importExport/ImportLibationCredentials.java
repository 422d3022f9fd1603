package org.jallavex.audible.importExport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.AudibleRegion;
import org.jallavex.audible.api.Credentials;
import org.jallavex.libation.LibationInstall;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the accounts a Libation install has signed in (its AccountsSettings.json) and turns each
 * into Credentials in the form of META/credentials.json, so the account can be used here without
 * signing in again.
 */
public class ImportLibationCredentials {
    private static final Log LOG = LogFactory.getLog(ImportLibationCredentials.class);

    /** Name of Libation's accounts file, in its config folder. */
    public static final String libationAccountsFileName = "AccountsSettings.json";

    /** Libation's locale names that are not a region name or domain ending. */
    private static final Map<String, AudibleRegion> LOCALE_NAMES = Map.ofEntries(
            Map.entry("united states", AudibleRegion.US), Map.entry("usa", AudibleRegion.US),
            Map.entry("united kingdom", AudibleRegion.UK), Map.entry("germany", AudibleRegion.DE),
            Map.entry("france", AudibleRegion.FR), Map.entry("australia", AudibleRegion.AU),
            Map.entry("canada", AudibleRegion.CA), Map.entry("italy", AudibleRegion.IT),
            Map.entry("india", AudibleRegion.IN), Map.entry("japan", AudibleRegion.JP),
            Map.entry("spain", AudibleRegion.ES), Map.entry("brazil", AudibleRegion.BR));

    public static List<Credentials> read(LibationInstall install) throws IOException {
        return read(install.getAccountsFile());
    }

    /**
     * The usable accounts of the file. Accounts lacking an access or refresh token, private key or
     * ADP token (never signed in) are left out: Credentials holds both tokens from the start.
     */
    public static List<Credentials> read(File accountsFile) throws IOException {
        String s = FileUtils.readFileToString(accountsFile, StandardCharsets.UTF_8);
        if (s.startsWith("\uFEFF")) s = s.substring(1);
        JSONObject root = new JSONObject(s);
        JSONArray accounts = root.optJSONArray("Accounts");
        List<Credentials> out = new ArrayList<>();
        if (accounts == null) return out;

        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.optJSONObject(i);
            if (a == null) continue;
            JSONObject c = toCredentialsJSON(a);
            if (c == null) {
                LOG.warn("Skipping Libation account without sign-in tokens: " + a.optString("AccountName"));
                continue;
            }
            out.add(new Credentials(c));
        }
        return out;
    }

    /** One Libation account as a credentials.json entry, or null when it has no usable tokens. */
    static JSONObject toCredentialsJSON(JSONObject account) {
        JSONObject id = account.optJSONObject("IdentityTokens");
        if (id == null) return null;

        String refresh = tokenValue(id.opt("RefreshToken"), "Value");
        String access = tokenValue(id.opt("ExistingAccessToken"), "TokenValue");
        String privateKey = id.optString("PrivateKey", "");
        String adp = id.optString("AdpToken", "");
        if (refresh.isEmpty() || access.isEmpty() || privateKey.isEmpty() || adp.isEmpty()) return null;

        AudibleRegion region = region(id, account);
        String nick = account.optString("AccountName", "");
        String accountId = account.optString("AccountId", "");

        JSONObject c = new JSONObject();
        c.put("adp_token", adp);
        c.put("device_private_key", privateKey);
        c.put("access_token", access);
        c.put("refresh_token", refresh);
        c.put("expires", expires(id.opt("ExistingAccessToken")));
        c.put("locale", region.name().toLowerCase(Locale.ROOT));
        c.put("name", accountId);
        c.put("nick_name", nick.isEmpty() ? accountId : nick);
        c.put("active", account.optBoolean("LibraryScan", true));
        c.put("audible_region", region.name());
        c.put("domain", region.getAudibleHost().replaceFirst("^audible\\.", ""));

        JSONObject device = new JSONObject();
        device.put("device_serial_number", id.optString("DeviceSerialNumber", ""));
        device.put("device_name", id.optString("DeviceName", ""));
        device.put("device_type", id.optString("DeviceType", ""));
        c.put("device_info", device);

        JSONObject customer = new JSONObject();
        customer.put("user_id", id.optString("AmazonAccountId", ""));
        customer.put("name", nick.isEmpty() ? accountId : nick);
        c.put("customer_info", customer);

        JSONObject cookies = new JSONObject();
        JSONArray arr = id.optJSONArray("Cookies");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject kv = arr.optJSONObject(i);
                if (kv != null && !kv.optString("Key").isEmpty())
                    cookies.put(kv.optString("Key"), kv.optString("Value", ""));
            }
        }
        c.put("login_cookies", cookies);
        return c;
    }

    /** A token written either as a plain string or as an object holding it under key. */
    private static String tokenValue(Object o, String key) {
        if (o instanceof JSONObject j) return j.optString(key, "");
        if (o instanceof String s) return s;
        return "";
    }

    /** Expiry of the access token in ms since 1970; 0 (unknown) when not given. */
    private static long expires(Object token) {
        if (!(token instanceof JSONObject j)) return 0;
        String s = j.optString("Expires", "").trim();
        if (s.isEmpty()) return 0;
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (Exception e) {
            try {
                return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (Exception e2) {
                LOG.warn("Unknown expiry date: " + s);
                return 0;
            }
        }
    }

    /** The region from the locale name (of the tokens, else of the account); US when none is given. */
    private static AudibleRegion region(JSONObject id, JSONObject account) {
        String name = id.optString("LocaleName", "");
        if (name.isEmpty()) {
            Object l = account.opt("Locale");
            if (l instanceof JSONObject j) name = j.optString("Name", "");
            else if (l instanceof String s) name = s;
        }
        String key = name.trim().toLowerCase(Locale.ROOT);
        AudibleRegion r = LOCALE_NAMES.get(key);
        return r != null ? r : AudibleRegion.fromText(key);
    }
}
