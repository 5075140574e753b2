package com.ixvevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.Surface;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class AssistTest {
    private static final String ASSIST = "IxvevanAssist";
    private static final String SCREEN = "IxvevanScreen";
    private ServiceController<IxvevanAssistService> assist;
    private ServiceController<ScreenCaptureService> capture;

    @After
    public void endSession() {
        AssistState.end("test");
        if (capture != null) capture.destroy();
        if (assist != null) assist.destroy();
    }

    /** The accessibility service as Android binds it once the owner turns it on. */
    private IxvevanAssistService connect() {
        assist = Robolectric.buildService(IxvevanAssistService.class).create();
        assist.get().onServiceConnected();
        return assist.get();
    }

    /** A window of the given app, reported to the service with the given screen content as root. */
    private static void show(IxvevanAssistService service, String pkg, AccessibilityNodeInfo root) {
        ((ShadowAccessibilityService) Shadows.shadowOf(service)).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(pkg + ".Main");
        service.onAccessibilityEvent(event);
    }

    private static AccessibilityNodeInfo screen(boolean password) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo field = AccessibilityNodeInfo.obtain();
        field.setEditable(true);
        field.setPassword(password);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        Shadows.shadowOf(root).addChild(field);
        return root;
    }

    @Test
    public void aDeviceSessionBeginsAndEndsWithItsEventsOnThePage() {
        Page page = Page.open();
        String ended = page.listen(ASSIST, "ended");
        JSObject status = page.call(ASSIST, "begin", new JSObject().put("scope", "device")).data;
        assertTrue(status.getBool("active"));
        assertEquals("device", status.getString("scope"));
        assertTrue(page.call(ASSIST, "end", new JSObject().put("reason", "owner")).ok);
        assertEquals("owner", page.reply(ended, 0).data.getString("reason"));
        assertFalse(page.call(ASSIST, "status").data.getBool("active"));
    }

    @Test
    public void anAppSessionForAMoneyAppIsRefused() {
        Page page = Page.open();
        Page.Reply reply = page.call(ASSIST, "begin", new JSObject().put("scope", "app").put("package", "com.example.bankapp"));
        assertEquals("refused", reply.code());
        assertFalse(AssistState.isActive());
    }

    @Test
    public void theAgentStartsOnlyWhileTheAccessibilityServiceRuns() {
        Page page = Page.open();
        assertEquals("no-service", page.call(ASSIST, "agentStart").code());
        assertEquals("no-service", page.call(ASSIST, "tap", new JSObject().put("x", 0.5).put("y", 0.5)).code());
        String service = page.listen(ASSIST, "service");
        connect();
        assertTrue(page.reply(service, 0).data.getBool("ready"));
        assertTrue(page.call(ASSIST, "agentStart").ok);
        assertTrue(page.call(ASSIST, "agentStatus").data.getBool("started"));
        page.call(ASSIST, "agentEnd");
    }

    @Test
    public void helperTapsFromThePageRunOnlyWithControlOnAndNeverOverAMoneyApp() {
        Page page = Page.open();
        IxvevanAssistService service = connect();
        ShadowAccessibilityService shadow = Shadows.shadowOf(service);
        shadow.setCanDispatchGestures(true);
        JSObject middle = new JSObject().put("x", 0.5).put("y", 0.5);
        page.call(ASSIST, "begin", new JSObject().put("scope", "device"));
        show(service, "com.example.shop", screen(false));
        assertFalse(page.call(ASSIST, "tap", middle).data.getBool("done"));
        assertTrue(page.call(ASSIST, "setControl", new JSObject().put("on", true)).data.getBool("on"));
        assertTrue(page.call(ASSIST, "tap", middle).data.getBool("done"));
        assertEquals(1, shadow.getGesturesDispatched().size());
        assertFalse(page.call(ASSIST, "type", new JSObject().put("text", "hi")).data.getBool("done"));
        assertEquals("text is required", page.call(ASSIST, "type", new JSObject().put("text", "")).message());
        show(service, "com.example.wallet", screen(false));
        assertFalse(page.call(ASSIST, "tap", middle).data.getBool("done"));
        assertEquals(1, shadow.getGesturesDispatched().size());
    }

    /** The overlay view whose text or content description is exactly the given words, or null. */
    private static View overlay(IxvevanAssistService service, String words) {
        ArrayList<View> found = new ArrayList<>();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windows.getViews()) {
            window.findViewsWithText(found, words, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        }
        for (View view : found) {
            if (words.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
                    || view instanceof TextView && words.contentEquals(((TextView) view).getText())) return view;
        }
        return null;
    }

    @Test
    public void theAgentsLiveBarShowsItsStatusAndItsStopEndsTheRun() {
        Page page = Page.open();
        IxvevanAssistService service = connect();
        String ended = page.listen(ASSIST, "agentEnded");
        assertTrue(page.call(ASSIST, "agentStart").ok);
        Page.idle();
        assertTrue(page.call(ASSIST, "agentStatus").data.getBool("barShown"));
        assertTrue(page.call(ASSIST, "agentDecide", new JSObject().put("tool", "tap")).data.getBool("allowed"));
        page.call(ASSIST, "agentSetStatus", new JSObject().put("status", "يقرأ الشاشة"));
        page.call(ASSIST, "agentError", new JSObject().put("error", "timeout"));
        Page.idle();
        assertNotNull(overlay(service, "يقرأ الشاشة"));
        JSObject status = page.call(ASSIST, "agentStatus").data;
        assertEquals("يقرأ الشاشة", status.getString("status"));
        assertEquals("timeout", status.getString("lastError"));
        overlay(service, "إنهاء عمل المساعد").performClick();
        assertEquals("owner", page.reply(ended, 0).data.getString("reason"));
        assertFalse(page.call(ASSIST, "agentStatus").data.getBool("barShown"));
    }

    /** An event of the given type from a view of the app's window. */
    private static void event(IxvevanAssistService service, String pkg, int type, String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(pkg);
        event.setClassName(className);
        service.onAccessibilityEvent(event);
    }

    @Test
    public void screensAreHandedOverByTheirLabelsAndStayReleasedOnTheSameWindow() {
        Page page = Page.open();
        IxvevanAssistService service = connect();
        page.call(ASSIST, "begin", new JSObject().put("scope", "device"));
        AccessibilityNodeInfo settings = AccessibilityNodeInfo.obtain();
        for (String label : new String[] {"Display", "Security"}) {
            AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
            node.setText(label);
            Shadows.shadowOf(settings).addChild(node);
        }
        show(service, "com.android.settings", settings);
        assertEquals("SECURITY", page.call(ASSIST, "status").data.getString("handover"));

        show(service, "com.example.shop", screen(true));
        assertEquals("PASSWORD", page.call(ASSIST, "status").data.getString("handover"));
        Page.idle();
        overlay(service, "تم، أكمل").performClick();
        event(service, "com.example.shop", AccessibilityEvent.TYPE_VIEW_FOCUSED, "android.widget.EditText");
        assertEquals("NONE", page.call(ASSIST, "status").data.getString("handover"));
    }

    /** The host keeps no pixels for a mirrored display; each image it hands over here is a blue screen. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class BlueImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Image image;

        @Implementation
        protected Object nativeCreatePlanes(int count, int format, long usage) throws Exception {
            ByteBuffer pixels = ByteBuffer.allocateDirect(image.getWidth() * image.getHeight() * 4);
            while (pixels.hasRemaining()) pixels.putInt(0x0000FFFF);
            pixels.rewind();
            Class<?> type = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> plane = type.getDeclaredConstructor(type.getEnclosingClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);
            Object planes = Array.newInstance(type, 1);
            Array.set(planes, 0, plane.newInstance(image, image.getWidth() * 4, 4, pixels));
            return planes;
        }
    }

    @Test
    @Config(shadows = BlueImage.class)
    public void aGrantedCaptureSendsFramesThatAPasswordScreenHides() throws Exception {
        Page page = Page.open();
        String gate = page.listen(ASSIST, "gate");
        String frames = page.listen(SCREEN, "frame");
        IxvevanAssistService service = connect();
        page.call(ASSIST, "begin", new JSObject().put("scope", "device"));
        show(service, "com.example.shop", screen(false));

        String started = page.send(SCREEN, "start", new JSObject().put("maxEdge", 320).put("fps", 30));
        ShadowActivity shadow = Shadows.shadowOf(page.activity);
        for (int i = 0; i < 200 && shadow.peekNextStartedActivityForResult() == null; i++) Page.idle();
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertNotNull(consent);
        Bundle grant = new Bundle();
        grant.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection());
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, new Intent().putExtras(grant));
        assertTrue(page.reply(started, 0).ok);
        Intent start = Shadows.shadowOf(page.activity.getApplication()).getNextStartedService();
        assertEquals(ScreenCaptureService.class.getName(), start.getComponent().getClassName());
        capture = Robolectric.buildService(ScreenCaptureService.class, start).create().startCommand(0, 1);
        assertTrue(ScreenCaptureService.isRunning());

        draw();
        JSObject frame = page.reply(frames, 0).data;
        assertFalse(frame.getBool("hidden"));
        byte[] jpeg = Base64.decode(frame.getString("data"), Base64.DEFAULT);
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        assertEquals(320, Math.max(frame.getInteger("width"), frame.getInteger("height")));

        show(service, "com.example.shop", screen(true));
        assertEquals("handover:password", page.reply(gate, 0).data.getString("gate"));
        assertEquals("PASSWORD", page.call(ASSIST, "status").data.getString("handover"));
        Thread.sleep(50);
        draw();
        frame = page.reply(frames, 1).data;
        assertTrue(frame.getBool("hidden"));
        assertEquals("", frame.getString("data"));
    }

    /** Paints one frame into the surface the screen is mirrored to. */
    private void draw() throws Exception {
        Field field = ScreenCaptureService.class.getDeclaredField("reader");
        field.setAccessible(true);
        Surface surface = ((android.media.ImageReader) field.get(capture.get())).getSurface();
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.BLUE);
        surface.unlockCanvasAndPost(canvas);
        Page.idle();
    }

    /** The projection token the system's consent screen hands back. */
    private static Binder projection() {
        Binder binder = new Binder();
        IMediaProjection token = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
            new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "asBinder": return binder;
                    case "applyVirtualDisplayFlags": return args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    default:
                        Class<?> type = method.getReturnType();
                        if (type == boolean.class) return true;
                        if (type == int.class) return -1;
                        return null;
                }
            });
        binder.attachInterface(token, IMediaProjection.class.getName());
        return binder;
    }

    @Test
    public void handoverKindsFollowTheScreen() {
        List<Handover.Field> password = Collections.singletonList(
            new Handover.Field(true, true, false, true, 0, "Password", "pw", "secret"));
        assertEquals(Handover.Kind.BANK, Handover.classify("com.example.bankapp", null, password));
        assertEquals(Handover.Kind.PERMISSION, Handover.classify("com.android.permissioncontroller", null, null));
        assertEquals(Handover.Kind.SECURITY, Handover.classify("com.android.settings", "Screen lock", null));
        assertEquals(Handover.Kind.NONE, Handover.classify("com.android.settings", "Display", null));
        assertEquals(Handover.Kind.PASSWORD, Handover.classify("com.example.shop", null, password));
        assertEquals(Handover.Kind.NONE, Handover.classify("com.example.shop", null, password, true));
        assertEquals(Handover.Kind.OTP, Handover.classify("com.example.shop", null, Collections.singletonList(
            new Handover.Field(false, true, true, true, 6, "Verification code", "", ""))));
        assertEquals(Handover.Kind.OTP, Handover.classify("com.example.shop", null, Arrays.asList(
            new Handover.Field(false, false, false, false, 0, "", "", "Enter the PIN we sent"),
            new Handover.Field(false, true, true, true, 6, "", "box", ""))));
        assertEquals(Handover.Kind.PAYMENT, Handover.classify("com.example.shop", null, Collections.singletonList(
            new Handover.Field(false, true, false, true, 0, "Card number", "", ""))));
        assertEquals(Handover.Kind.PAYMENT, Handover.classify("com.example.shop", null, Collections.singletonList(
            new Handover.Field(false, false, false, false, 0, "", "", " Pay now "))));
        assertEquals(Handover.Kind.NONE, Handover.classify("com.example.shop", null, Collections.singletonList(
            new Handover.Field(false, false, false, false, 0, "", "", "Pay now $4.99"))));
        assertEquals(Handover.Kind.NONE, Handover.classify("", null, password));
    }

    @Test
    public void aFinishedHandoverStaysReleasedOnItsScreenUnlessStrict() {
        Handover.State state = new Handover.State();
        assertEquals(Handover.Kind.PASSWORD, state.update(Handover.Kind.PASSWORD, null));
        assertEquals(Handover.Kind.OTP, state.update(Handover.Kind.OTP, "A"));
        assertTrue(state.done());
        assertEquals(Handover.Kind.NONE, state.update(Handover.Kind.PASSWORD, "A"));
        assertEquals(Handover.Kind.BANK, state.update(Handover.Kind.BANK, "A"));
        assertFalse(state.done());
        assertEquals(Handover.Kind.OTP, state.update(Handover.Kind.OTP, "B"));
    }

    @Test
    public void theGateShowsAndActsOnlyWhereTheSessionAllows() {
        assertTrue(AssistGate.frameVisible(true, "device", "", "com.example.shop", false));
        assertFalse(AssistGate.frameVisible(false, "device", "", "com.example.shop", false));
        assertFalse(AssistGate.frameVisible(true, "device", "", "com.example.shop", true));
        assertFalse(AssistGate.frameVisible(true, "device", "", "com.example.paypal", false));
        assertFalse(AssistGate.frameVisible(true, "device", "", "com.android.permissioncontroller", false));
        assertTrue(AssistGate.frameVisible(true, "app", "com.example.shop", "com.example.shop", false));
        assertFalse(AssistGate.frameVisible(true, "app", "com.example.shop", "com.example.chat", false));

        assertTrue(AssistGate.canChoose("com.example.shop"));
        assertFalse(AssistGate.canChoose("com.example.mywallet"));
        assertFalse(AssistGate.canChoose("com.ixvevan.app"));
        assertFalse(AssistGate.canChoose("not a package"));

        assertEquals("paused", AssistGate.decideAgent(true, true, true, "tap", false, "", "").reason);
        assertEquals("bar-hidden", AssistGate.decideAgent(true, false, false, "tap", false, "", "").reason);
        assertEquals("secret-field", AssistGate.decideAgent(true, false, true, "type", true, "Password", "").reason);
        assertTrue(AssistGate.decideAgent(true, false, true, "type", true, "Name", "{}").allowed);

        assertFalse(new AssistGate.Snapshot(true, true, "device", "", "com.ixvevan.app", true, false).mayAct());
        assertTrue(new AssistGate.Snapshot(true, true, "device", "", "com.example.shop", false, false).mayAct());
    }

    @Test
    public void theLimiterAdmitsFortyEventsASecond() {
        AssistGate.Limiter limiter = new AssistGate.Limiter(40);
        for (int i = 0; i < 40; i++) assertTrue(limiter.allow(1000 + i));
        assertFalse(limiter.allow(1500));
        assertTrue(limiter.allow(2000));
    }
}
