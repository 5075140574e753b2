/*
 * Reacts to the two call-notification actions. A hang-up passes the call id to
 * IxvevanCallPlugin.deliver, stops IxvevanCallService and ends the call through TelecomHost. A decline
 * first cancels the notification named in the intent. Then, if the call id, URL and token are all
 * present and the URL is https, it posts them as JSON on a background thread while goAsync keeps
 * the broadcast open.
 */
package com.ixvevan.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Handles the hang-up and decline actions from the call notification. Decline
 * posts the call id and token to the URL carried by the intent.
 */
public class CallActionReceiver extends BroadcastReceiver {
    public static final String HANGUP = "com.ixvevan.app.CALL_HANGUP";
    public static final String DECLINE = "com.ixvevan.app.CALL_DECLINE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (HANGUP.equals(intent.getAction())) {
            IxvevanCallPlugin.deliver("hangup", intent.getStringExtra("callId"));
            // The stop is wrapped so that a RuntimeException from stopService cannot skip
            // TelecomHost.end below.
            try {
                context.stopService(new Intent(context, IxvevanCallService.class));
            } catch (RuntimeException ignored) {
            }
            TelecomHost.end(context, "");
            return;
        }
        if (!DECLINE.equals(intent.getAction())) return;
        final String callId = intent.getStringExtra("callId");
        final String url = intent.getStringExtra("url");
        final String token = intent.getStringExtra("token");
        // Without this extra the id defaults to 0, so notification 0 is the one cancelled.
        final int notificationId = intent.getIntExtra("notificationId", 0);
        final NotificationManager notifications = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifications != null) {
            notifications.cancel(notificationId);
        }
        if (callId == null || url == null || token == null
                || !url.startsWith("https://")) return;
        // goAsync lets the request outlive onReceive, and the finally block must call finish on
        // every path, or the broadcast stays pending.
        final BroadcastReceiver.PendingResult pending = goAsync();
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Strip everything but the expected characters before
                // placing the values inside JSON.
                String body = "{\"callId\":\"" + callId.replaceAll("[^0-9a-f-]", "")
                        + "\",\"token\":\"" + token.replaceAll("[^0-9a-f]", "") + "\"}";
                // The token filter also removes hyphens, so a token "ab-12" is sent as "ab12".
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
                // Reading the response code makes the request complete, but its value is not
                // checked. The 8 second connect and read timeouts bound each wait.
                connection.getResponseCode();
            } catch (Exception ignored) {
                // Best effort: failures are ignored.
            } finally {
                if (connection != null) connection.disconnect();
                pending.finish();
            }
        }).start();
    }
}
