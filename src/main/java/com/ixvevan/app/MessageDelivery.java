package com.ixvevan.app;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/// Confirms push deliveries over HTTPS.
final class MessageDelivery {
    private MessageDelivery() {}

    /// POST a JSON confirmation to the envelope's ack URL. Each field is
    /// reduced to its allowed characters before it is put into the body.
    static void confirm(Map<String, String> envelope) {
        String messageId = envelope.get("messageId");
        String ackUrl = envelope.get("ackUrl");
        String ackToken = envelope.get("ackToken");
        String ackUser = envelope.get("ackUser");
        if (messageId == null || ackUrl == null || ackToken == null
                || ackUser == null || !ackUrl.startsWith("https://")) {
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ackUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Each value is stripped to a fixed character set, so no quote or backslash can reach
            // the hand-built JSON. For example, a messageId of "AB-12" becomes "-12", because
            // uppercase letters fall outside [0-9a-f-].
            String body = "{\"messageId\":\""
                    + messageId.replaceAll("[^0-9a-f-]", "")
                    + "\",\"userId\":\""
                    + ackUser.replaceAll("[^A-Za-z0-9_-]", "")
                    + "\",\"token\":\""
                    + ackToken.replaceAll("[^0-9a-f]", "") + "\"}";
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code makes the request complete and waits for the server's
            // reply; the code itself is discarded.
            connection.getResponseCode();
        } catch (Exception ignored) {
            // Confirmation is best effort.
        } finally {
            // Runs on both the success and the failure path, so the connection is released either
            // way.
            if (connection != null) { connection.disconnect(); }
        }
    }
}
