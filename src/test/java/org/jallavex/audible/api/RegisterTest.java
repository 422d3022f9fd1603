package org.jallavex.audible.api;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.AudibleRegion;
import org.junit.jupiter.api.Test;

class RegisterTest {

    @Test
    void serials() {
        String a = Register.get_nonrandom_device_serial("someone");
        assertEquals(a, Register.get_nonrandom_device_serial("someone"));
        assertNotEquals(a, Register.get_nonrandom_device_serial("someone else"));
        assertTrue(a.matches("[0-9A-F]{40}"));
        // no user gives the serial AccountManager knows as invalid
        assertEquals("E3B0C44298FC1C149AFBF4C8996FB92427AE41E4", Register.get_nonrandom_device_serial(""));

        String r = Register.get_random_device_serial();
        assertTrue(r.matches("[0-9A-F]{40}"));
        assertNotEquals(r, Register.get_random_device_serial());
    }

    @Test
    void registrationRequestCarriesTokenOrCodeWithVerifier() {
        JSONObject token = new JSONObject().put("auth_mode", "TOKEN").put("token", "Atna|t").put("serial", "S1")
                .put("cookies", new JSONArray().put(new JSONObject().put("Name", "a").put("Value", "b")));
        JSONObject body = Register.buildRegisterRequest(token, AudibleRegion.UK);
        assertEquals("Atna|t", body.getJSONObject("auth_data").getString("access_token"));
        assertEquals("S1", body.getJSONObject("registration_data").getString("device_serial"));
        assertEquals(Constants.device_type, body.getJSONObject("registration_data").getString("device_type"));
        assertEquals(1, body.getJSONObject("cookies").getJSONArray("website_cookies").length());

        JSONObject code = new JSONObject().put("auth_mode", "CODE").put("authorization_code", "C").put("code_verifier", "V").put("serial", "S1");
        JSONObject auth = Register.buildRegisterRequest(code, AudibleRegion.US).getJSONObject("auth_data");
        assertEquals("C", auth.getString("authorization_code"));
        assertEquals("V", auth.getString("code_verifier"));
        assertEquals("SHA-256", auth.getString("code_algorithm"));
        assertFalse(auth.has("access_token"));
    }

    @Test
    void registrationReplyBecomesCredentials() throws Exception {
        JSONObject tokens = new JSONObject()
                .put("bearer", new JSONObject().put("access_token", "Atna|a").put("refresh_token", "Atnr|r").put("expires_in", "3600"))
                .put("mac_dms", new JSONObject().put("adp_token", "{adp}").put("device_private_key", "KEY"))
                .put("website_cookies", new JSONArray().put(new JSONObject().put("Name", "session-id").put("Value", "\"123\"")));
        JSONObject ext = new JSONObject()
                .put("device_info", new JSONObject().put("device_serial_number", "S1").put("device_name", "Jo's Audible for iPhone"))
                .put("customer_info", new JSONObject().put("user_id", "amzn1.account.ABCDEFGHIJKL").put("name", "Jo"));
        JSONObject reply = new JSONObject().put("response", new JSONObject().put("success", new JSONObject().put("tokens", tokens).put("extensions", ext)));
        long before = System.currentTimeMillis();

        Credentials c = new Credentials(Register.credentialsFromResponse(reply, new JSONObject().put("legacy", true), AudibleRegion.DE));
        assertEquals("{adp}", c.getADPToken());
        assertEquals("KEY", c.getPrivateKey());
        assertEquals("Atnr|r", c.refresh_token());
        assertTrue(c.getExpirationTime() >= before + 3600_000L);
        assertEquals("session-id=123", c.login_cookiesAggregated());
        assertEquals("S1", c.getDeviceSerialNumber());
        assertEquals("EFGHIJKL", c.getUserIdTruncated());
        assertEquals(AudibleRegion.DE, c.getRegion());
        assertTrue(c.isLegacyUser());
        assertEquals(DeviceProfile.IPHONE, c.getDeviceProfile());

        assertThrows(Exception.class, () -> Register.credentialsFromResponse(new JSONObject().put("response", new JSONObject()), new JSONObject(), AudibleRegion.US));
    }
}
