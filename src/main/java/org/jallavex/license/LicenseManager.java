package org.jallavex.license;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds licences from their JSON form and checks them.
 * <p>
 * A licence holds its data and a signature (the "hash") that the licence server made over the
 * data with its private key. verify() checks that signature with the licence server's public key,
 * read from the class path resource {@link #PUBLIC_KEY_RESOURCE}. The application does not ship
 * or make a key: without the resource no licence verifies, so the program runs as the demo.
 */
public class LicenseManager {
    private static final Log LOG = LogFactory.getLog(LicenseManager.class);

    public static final String PUBLIC_KEY_RESOURCE = "/license/license_public_key.pem";
    static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    public LicenseManager() {
    }

    /**
     * Parses the saved text form ({license_data, license_hash}). Throws if either part is missing.
     */
    public License create(String json) throws Exception {
        return new License(json);
    }

    /**
     * Takes a licence server reply. A reply carrying an "error" throws with that message.
     */
    public License createFromJSON(JSONObject obj) throws Exception {
        if (obj == null) throw new Exception("No license");
        if (obj.has(License.ERROR) && !obj.has(License.DATA)) throw new Exception(obj.optString(License.ERROR));
        return new License(obj);
    }

    /**
     * @return "" when the licence data carries a good signature, else the reason it does not.
     */
    public String verify(License lic) {
        if (lic == null) return "No license";
        JSONObject data;
        String hash;
        try {
            data = lic.getData();
            hash = lic.getHash();
        } catch (Throwable th) {
            return "Missing license data";
        }
        if (hash == null || hash.isEmpty()) return "Missing license signature";

        PublicKey key = publicKey();
        if (key == null) return "License can not be verified";

        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(key);
            sig.update(canonical(data).getBytes(StandardCharsets.UTF_8));
            byte[] signature = Base64.getDecoder().decode(hash.trim());
            if (!sig.verify(signature)) return "License signature does not match";
        } catch (IllegalArgumentException e) {
            return "License signature is not valid";
        } catch (Exception e) {
            LOG.warn("license verify failed", e);
            return "License signature is not valid";
        }
        return "";
    }

    private PublicKey cachedKey;
    private boolean keyLoaded;

    synchronized PublicKey publicKey() {
        if (!keyLoaded) {
            keyLoaded = true;
            cachedKey = readKey();
        }
        return cachedKey;
    }

    private static PublicKey readKey() {
        try (InputStream in = LicenseManager.class.getResourceAsStream(PUBLIC_KEY_RESOURCE)) {
            if (in == null) {
                LOG.info("No license verification key: " + PUBLIC_KEY_RESOURCE);
                return null;
            }
            String pem = IOUtils.toString(in, StandardCharsets.UTF_8);
            String b64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            byte[] der = Base64.getDecoder().decode(b64);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            LOG.error("Unable to read license verification key", e);
            return null;
        }
    }

    /**
     * The text that is signed: the data with object keys sorted at every level, so the same data
     * always gives the same bytes whatever order a JSON library keeps keys in.
     */
    static String canonical(Object o) {
        StringBuilder sb = new StringBuilder();
        appendCanonical(sb, o);
        return sb.toString();
    }

    private static void appendCanonical(StringBuilder sb, Object o) {
        if (o instanceof JSONObject j) {
            List<String> keys = new ArrayList<>(j.keySet());
            Collections.sort(keys);
            sb.append('{');
            boolean first = true;
            for (String k : keys) {
                if (!first) sb.append(',');
                first = false;
                sb.append(JSONObject.quote(k)).append(':');
                appendCanonical(sb, j.get(k));
            }
            sb.append('}');
        } else if (o instanceof JSONArray a) {
            sb.append('[');
            for (int i = 0; i < a.length(); i++) {
                if (i > 0) sb.append(',');
                appendCanonical(sb, a.get(i));
            }
            sb.append(']');
        } else {
            sb.append(JSONObject.valueToString(o));
        }
    }
}
