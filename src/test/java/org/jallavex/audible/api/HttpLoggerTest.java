package org.jallavex.audible.api;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HttpLoggerTest {

    @Test
    void recordHidesSecrets() {
        HttpPost post = new HttpPost("https://api.example.invalid/auth/token");
        post.setHeader("x-adp-token", "secret1");
        post.setHeader("Authorization", "Bearer secret2");
        post.setHeader("Accept", "application/json");
        BasicHttpResponse resp = new BasicHttpResponse(HttpVersion.HTTP_1_1, 400, "Bad Request");
        resp.setHeader("Set-Cookie", "s=secret3");

        JSONObject reply = new JSONObject().put("response", new JSONObject().put("tokens",
                new JSONObject().put("device_private_key", "secret4").put("expires_in", 5)));
        JSONObject rec = HttpLogger.instance.log(post, "app_name=A&source_token=secret5", resp, reply.toString());

        String all = rec.toString();
        for (int i = 1; i <= 5; i++) assertFalse(all.contains("secret" + i), all);
        assertEquals("application/json", rec.getJSONObject("request_headers").getString("Accept"));
        assertEquals("app_name=A&source_token=***", rec.getString("request_body"));
        assertEquals(5, rec.getJSONObject("response_body").getJSONObject("response").getJSONObject("tokens").getInt("expires_in"));
        assertEquals(400, rec.getInt("status"));

        JSONObject body = new JSONObject().put("auth_data", new JSONObject().put("access_token", "secret6"));
        assertFalse(HttpLogger.instance.log(post, body, resp, "x".repeat(10000)).toString().contains("secret6"));
        assertTrue(body.toString().contains("secret6"), "the caller's object stays unchanged");
    }
}
