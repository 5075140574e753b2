/*
 * Sends a delivery receipt for a pushed call. It reads callId, deliveredUrl and declineToken from
 * the push data and, when all three are present and the address is https, posts a small JSON body
 * with the call id and token. The request runs on the caller's thread, so the caller waits while
 * it completes; each connect and read wait is bounded by 4 seconds, and every failure is
 * swallowed.
 */
package com.ixvevan.app;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts a delivery receipt for a pushed call to the https address carried in
 * the push data.
 */
final class CallDelivery {
    private CallDelivery() { }

    static void confirm(Map<String, String> data) {
        final String callId = data.get("callId");
        final String deliveredUrl = data.get("deliveredUrl");
        final String declineToken = data.get("declineToken");
        if (callId == null || deliveredUrl == null || declineToken == null
                || !deliveredUrl.startsWith("https://")) return;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(deliveredUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The body has the same shape as the decline request: declineToken is sent under the
            // token key and stripped to lowercase hex digits.
            String body = "{\"callId\":\"" + callId.replaceAll("[^0-9a-f-]", "")
                    + "\",\"token\":\"" + declineToken.replaceAll("[^0-9a-f]", "") + "\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            connection.getResponseCode();
        } catch (Exception ignored) {
            // Best effort: failures are ignored.
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
