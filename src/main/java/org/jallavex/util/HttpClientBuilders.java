package org.jallavex.util;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Pre-configured Apache HttpClient builders. Both honour the JVM's proxy and TLS system
 * properties and give every request default timeouts, so a stalled server fails instead of
 * hanging; a request may still set its own config.
 */
public class HttpClientBuilders {

    static final int TIMEOUT_MS = 30 * 1000;
    /**
     * Library pages of the API can be slow to produce, so its reads may take longer.
     */
    static final int API_SOCKET_TIMEOUT_MS = 120 * 1000;

    /**
     * Connect, pool-lease and read timeouts of 30 seconds each.
     */
    public static HttpClientBuilder getDefaultWithTimeout() {
        return builder(TIMEOUT_MS, TIMEOUT_MS);
    }

    /**
     * For the account API: 30-second connect and pool-lease timeouts, 120-second reads.
     */
    public static HttpClientBuilder getAPIClientBuilder() {
        return builder(TIMEOUT_MS, API_SOCKET_TIMEOUT_MS);
    }

    private static HttpClientBuilder builder(int connectMs, int socketMs) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(connectMs)
                .setConnectionRequestTimeout(connectMs)
                .setSocketTimeout(socketMs)
                .build();
        return HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(config);
    }
}
