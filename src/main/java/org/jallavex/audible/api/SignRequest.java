package org.jallavex.audible.api;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Signs API requests with a registered device's private key and ADP token.
 * <p>
 * The signed text is "METHOD\nPATH\nDATE\nBODY\nADP_TOKEN" (PATH with its query, BODY empty for
 * GET); the SHA256withRSA signature goes out base64 encoded as "x-adp-signature: SIG:DATE", beside
 * "x-adp-token" and "x-adp-alg".
 */
public class SignRequest {
    public static final String ALG = "SHA256withRSA:1.0";

    // e.g. 2024-03-01T12:00:00.123456Z
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);

    private final PrivateKey key;
    private final String adpToken;

    /**
     * @param privateKeyPem the device key as PEM, PKCS#1 ("BEGIN RSA PRIVATE KEY") or PKCS#8
     *                      ("BEGIN PRIVATE KEY"); an unreadable key throws here.
     * @param adpToken      the device's ADP token; must not be empty.
     */
    public SignRequest(String privateKeyPem, String adpToken) throws Exception {
        if (adpToken == null || adpToken.isEmpty())
            throw new IllegalArgumentException("missing adp token");
        this.key = readKey(privateKeyPem);
        this.adpToken = adpToken;
    }

    public Collection<Header> signRequest(String path, String method, String body) throws Exception {
        return signRequest(path, method, body, DATE.format(Instant.now()));
    }

    public Collection<Header> signRequest(String path, String method, String body, String date) throws Exception {
        String data = method + "\n" + path + "\n" + date + "\n" + (body == null ? "" : body) + "\n" + adpToken;
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        s.update(data.getBytes(StandardCharsets.UTF_8));
        String sig = Base64.getEncoder().encodeToString(s.sign());

        ArrayList<Header> out = new ArrayList<>(3);
        out.add(new BasicHeader("x-adp-token", adpToken));
        out.add(new BasicHeader("x-adp-alg", ALG));
        out.add(new BasicHeader("x-adp-signature", sig + ":" + date));
        return out;
    }

    static PrivateKey readKey(String pem) throws Exception {
        if (pem == null || pem.isBlank())
            throw new IllegalArgumentException("missing device private key");
        boolean pkcs1 = pem.contains("BEGIN RSA PRIVATE KEY");
        String b64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        byte[] der = Base64.getDecoder().decode(b64);
        if (pkcs1)
            der = pkcs1ToPkcs8(der);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /**
     * Wraps an RSAPrivateKey structure in a PrivateKeyInfo: SEQUENCE { INTEGER 0, SEQUENCE { OID
     * rsaEncryption, NULL }, OCTET STRING { key } }.
     */
    static byte[] pkcs1ToPkcs8(byte[] pkcs1) {
        byte[] version = {0x02, 0x01, 0x00};
        byte[] algorithm = {0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00};
        byte[] octets = tlv(0x04, pkcs1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(version);
        body.writeBytes(algorithm);
        body.writeBytes(octets);
        return tlv(0x30, body.toByteArray());
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = value.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = 0;
            for (int l = len; l > 0; l >>= 8) n++;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) out.write((len >> (8 * i)) & 0xff);
        }
        out.writeBytes(value);
        return out.toByteArray();
    }
}
