/*
 * Robolectric tests that drive the call plugin through Page the way the web page would, by plugin
 * name and method, and then inspect the Android side. The areas covered are the started service
 * and its notification, broadcast actions from that notification, audio device routing, and the
 * self-managed telecom path. Each test opens its own Page: call results expose ok, data and code,
 * while listen and reply read events pushed back to the page. The telecom test reaches the live
 * Connection by reflection on TelecomCallBridge, so it depends on that class keeping its field
 * names.
 */
package com.ixvevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;
import com.ixvevan.app.telecom.TelecomCallBridge;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class CallPluginTest {
    /**
     * Plugin name that every page.call in this class addresses.
     */
    private static final String CALL = "IxvevanCall";
    /**
     * Thirteen hex digits and hyphens, within the 8 to 64 range that CallPolicyTest shows
     * validCallId accepting.
     */
    private static final String ID = "0a1b2c3d-4e5f";

    @Test
    public void startingACallRunsTheServiceInTheForegroundAndRefusesABadId() throws Exception {
        Page page = Page.open();
        // The bad id has spaces and non-hex letters, so start rejects it before starting anything;
        // the next started service read below therefore comes from the second call.
        assertEquals("invalid-call", page.call(CALL, "start", new JSObject().put("callId", "not a call")).code());
        assertTrue(page.call(CALL, "start", new JSObject().put("callId", ID).put("name", "Sara")).ok);
        Intent started = Shadows.shadowOf(page.activity.getApplication()).getNextStartedService();
        assertEquals(IxvevanCallService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started intent, so the test builds the service from it and
        // runs startCommand by hand to get the foreground notification.
        IxvevanCallService service = Robolectric.buildService(IxvevanCallService.class, started).create().startCommand(0, 1).get();
        Notification note = Shadows.shadowOf(service).getLastForegroundNotification();
        // The hang-up action is read from the notification extras, and its saved intent must carry
        // the HANGUP action and the same call id.
        PendingIntent hangup = note.extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent.class);
        Intent action = Shadows.shadowOf(hangup).getSavedIntent();
        assertEquals(CallActionReceiver.HANGUP, action.getAction());
        assertEquals(ID, action.getStringExtra("callId"));
    }

    @Test
    public void hangUpFromTheNotificationReachesThePageAndStopsTheService() {
        Page page = Page.open();
        // listen returns a callback id for "call" events, and reply(events, 0) takes the first
        // event delivered to it.
        String events = page.listen(CALL, "call");
        Application app = page.activity.getApplication();
        // The receiver is invoked directly, as the notification button's broadcast would reach it.
        new CallActionReceiver().onReceive(app, new Intent(CallActionReceiver.HANGUP).putExtra("callId", ID));
        JSObject event = page.reply(events, 0).data;
        assertEquals("hangup", event.getString("action"));
        assertEquals(ID, event.getString("callId"));
        assertEquals(IxvevanCallService.class.getName(), Shadows.shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Once the call has been hung up, deliver is expected to return false for that id.
        assertFalse(IxvevanCallPlugin.deliver("ring", ID));
    }

    @Test
    public void declineCancelsTheNotificationAndPostsNothingOffHttps() throws Exception {
        AtomicInteger posts = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port, and the handler counts every request
        // so the test can show that none arrived.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posts.incrementAndGet();
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            Application app = org.robolectric.RuntimeEnvironment.getApplication();
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // A notification is posted under id 42 first, so the decline can be seen cancelling it
            // through the notificationId extra.
            manager.notify(42, new NotificationCompat.Builder(app, "calls").setSmallIcon(R.drawable.ic_stat_ixvevan).build());
            // The URL is plain http, so the receiver is expected not to post the token there even
            // though every other extra is present.
            Intent decline = new Intent(CallActionReceiver.DECLINE).putExtra("callId", ID).putExtra("token", "ab12")
                .putExtra("notificationId", 42).putExtra("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/decline");
            new CallActionReceiver().onReceive(app, decline);
            // The pause gives any background request time to reach the server before posts is
            // read; without it, a late post would go uncounted.
            Thread.sleep(300);
            assertEquals(0, Shadows.shadowOf(manager).size());
            assertEquals(0, posts.get());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void audioRoutesAreListedAndSelected() throws Exception {
        Page page = Page.open();
        AudioManager audio = (AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE);
        // The speaker device is kept so the selected communication device can be compared with it.
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        Shadows.shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(), speaker));
        JSObject routes = page.call(CALL, "audioRoutes").data;
        assertEquals(2, routes.getJSONArray("routes").length());
        // Routes follow the order of the available devices, so the speaker, listed second, appears
        // at index 1 with id "speaker".
        assertEquals("speaker", routes.getJSONArray("routes").getJSONObject(1).getString("id"));
        assertTrue(page.call(CALL, "selectAudioRoute", new JSObject().put("route", "speaker")).data.getBoolean("done"));
        assertEquals(speaker, audio.getCommunicationDevice());
        // A route with no matching device resolves with done false rather than rejecting.
        assertFalse(page.call(CALL, "selectAudioRoute", new JSObject().put("route", "bluetooth")).data.getBoolean("done"));
        // resetAudio clears the communication device, which is why the next read is null.
        assertTrue(page.call(CALL, "resetAudio").ok);
        assertNull(audio.getCommunicationDevice());
    }

    /**
     * Reads the static field current with get(null), then that object's connection field;
     * setAccessible lets the test read both whatever their access modifiers.
     */
    static Connection connection() throws Exception {
        java.lang.reflect.Field current = TelecomCallBridge.class.getDeclaredField("current");
        current.setAccessible(true);
        java.lang.reflect.Field connection = TelecomCallBridge.class.getDeclaredField("connection");
        connection.setAccessible(true);
        return (Connection) connection.get(current.get(null));
    }

    @Test
    public void telecomOptInBuildsTheBridgeAndUpdatesReachTheConnection() throws Exception {
        Page page = Page.open();
        TelecomManager telecom = (TelecomManager) page.activity.getSystemService(Context.TELECOM_SERVICE);
        // Telecom is opt-in, so setTelecom must run before telecomStatus reports usable.
        assertTrue(page.call(CALL, "setTelecom", new JSObject().put("on", true)).ok);
        assertTrue(page.call(CALL, "telecomStatus").data.getBoolean("usable"));
        assertTrue(page.call(CALL, "telecomUpdate", new JSObject().put("name", "Sara").put("note", "ringing")).ok);
        // This note carries a zero-width space and a double space, which the connection extras
        // later show removed and collapsed.
        assertTrue(page.call(CALL, "telecomUpdate", new JSObject().put("name", "Sara").put("note", "Omar\u200B  Ali")).ok);
        // The system takes the self-managed incoming call on its own thread, once for both updates.
        assertEquals(1, Shadows.shadowOf(telecom).getAllIncomingCalls().size());
        // Allowing the pending incoming call lets the shadow create the Connection, and only after
        // that does connection() return it.
        Shadows.shadowOf(telecom).allowIncomingCall(Shadows.shadowOf(telecom).getOnlyIncomingCall());
        Connection call = connection();
        assertEquals("Sara", call.getCallerDisplayName());
        assertEquals("Omar Ali", call.getExtras().getString("note"));
        assertEquals(1, Shadows.shadowOf(telecom).getAllPhoneAccountsCount());
        // Telecom offers no wired route here, so "wired" is refused and selected directly.
        java.lang.reflect.Method state = Connection.class.getDeclaredMethod("setCallAudioState", CallAudioState.class);
        state.setAccessible(true);
        state.invoke(call, new CallAudioState(false, CallAudioState.ROUTE_EARPIECE,
            CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER));
        AudioManager audio = (AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo wired = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        Shadows.shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(wired));
        assertTrue(page.call(CALL, "selectAudioRoute", new JSObject().put("route", "wired")).data.getBoolean("done"));
        assertEquals(wired, audio.getCommunicationDevice());
        // telecomEnd disconnects the Connection and the bridge drops it, so the helper then
        // returns null.
        assertTrue(page.call(CALL, "telecomEnd").ok);
        assertEquals(Connection.STATE_DISCONNECTED, call.getState());
        assertNull(connection());
    }
}
