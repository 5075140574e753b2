/*
 * Feeds data pushes straight into the messaging service and checks what it does with each: the
 * notifications it posts or cancels, and the receipts it sends to a local https server. The server
 * records each request as its path followed by its body, and the test reads that list in order to
 * see which pushes confirmed delivery. A call push with an http address, and a plain notice, must
 * add nothing to that list.
 */
package com.ixvevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private HttpsServer server;
    private String base;
    /**
     * Filled on the server's own thread, in arrival order, as "path body".
     */
    final List<String> posts = new ArrayList<>();

    /** A local https server on 127.0.0.1 that records each posted body; the client trusts its certificate. */
    @Before
    public void startReceiptServer() throws Exception {
        SSLContext tls = TestKeys.tls("127.0.0.1");
        // Port 0 lets the system pick a free port; base reads it back once the server is bound.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            // The handler runs on the server's thread, so additions are made under the list's
            // lock.
            synchronized (posts) {
                posts.add(exchange.getRequestURI().getPath() + " " + body);
            }
            // Status 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "127.0.0.1".equals(host));
        base = "https://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopReceiptServer() {
        // Stops with no grace delay for open exchanges.
        server.stop(0);
    }

    private static RemoteMessage push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Reads the arguments as key, value, key, value; an odd count would index past the end.
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        return new RemoteMessage.Builder("app@fcm").setData(data).build();
    }

    @Test
    public void pushesShowNotificationsAndConfirmDeliveryOverHttpsOnly() throws Exception {
        MainActivity.visible = false;
        IxvevanMessagingService service = Robolectric.buildService(IxvevanMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = Shadows.shadowOf(manager);

        // A push with no data shows nothing.
        service.onMessageReceived(push());
        assertEquals(0, notifications.size());

        String callId = "0a1b2c3d-0001";
        service.onMessageReceived(push("type", "call", "callId", callId, "callerName", "Sara", "deliveredUrl", base + "/delivered",
            "declineUrl", base + "/decline", "declineToken", "ab12"));
        assertEquals(1, notifications.size());
        Notification incoming = notifications.getAllNotifications().get(0);
        assertEquals(2, incoming.actions.length);
        // The receipt goes to deliveredUrl with the call id and the declineToken value as token,
        // and it is already recorded when onMessageReceived returns, since the test reads it
        // without waiting.
        assertEquals("/delivered {\"callId\":\"" + callId + "\",\"token\":\"ab12\"}", posts.get(0));

        service.onMessageReceived(push("type", "call_end", "callId", callId));
        // A call_end for the same id removes the incoming call notification.
        assertEquals(0, notifications.size());

        service.onMessageReceived(push("type", "call", "callId", "0a1b2c3d-0002", "deliveredUrl", "http://127.0.0.1:1/x", "declineToken", "ab"));
        // The http delivered address is not posted to, so the list still holds one receipt.
        assertEquals(1, posts.size());
        // Clears the second call's notification so the message notification is the first one
        // listed.
        manager.cancelAll();

        service.onMessageReceived(push("type", "message", "messageId", "0f-1", "ackUrl", base + "/ack", "ackToken", "cd34",
            "ackUser", "u_1", "title", "Omar", "body", "hello", "senderId", "u2"));
        Notification message = notifications.getAllNotifications().get(0);
        // The message lands on the channel chosen for its sender's tone.
        assertEquals(IxvevanNotifications.channelFor(service, false, IxvevanNotifications.toneFor(service, false, "u2")), message.getChannelId());
        // The acknowledgement carries messageId, ackUser as userId and ackToken as token.
        assertEquals("/ack {\"messageId\":\"0f-1\",\"userId\":\"u_1\",\"token\":\"cd34\"}", posts.get(1));

        service.onMessageReceived(push("type", "notice", "title", "Update", "body", "new version"));
        // A notice adds a second notification and sends no receipt.
        assertEquals(2, notifications.size());
        assertEquals(2, posts.size());
    }
}
