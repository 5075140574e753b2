package com.ixvevan.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The web page's side of the bridge in tests: calls plugin methods as the page does and records the replies. */
final class Page extends MessageHandler {
    /** One reply to a call: data on success, or the rejection's code and message. */
    static final class Reply {
        final boolean ok;
        final JSObject data;

        Reply(boolean ok, JSObject data) {
            this.ok = ok;
            this.data = data;
        }

        String code() {
            return data.getString("code");
        }

        String message() {
            return data.getString("message");
        }
    }

    final MainActivity activity;
    final Bridge bridge;
    private final Map<String, List<Reply>> replies = new HashMap<>();
    private int nextId;

    private Page(MainActivity activity) {
        super(activity.getBridge(), activity.getBridge().getWebView(), null);
        this.activity = activity;
        this.bridge = activity.getBridge();
    }

    /** Starts MainActivity in the host with the given launch intent, as the launcher does. */
    static Page open(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return new Page(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    static Page open() {
        return open(new Intent(Intent.ACTION_MAIN));
    }

    @Override
    public synchronized void sendResponseMessage(PluginCall call, PluginResult successResult, PluginResult errorResult) {
        try {
            PluginResult result = errorResult != null ? errorResult : successResult;
            JSObject data = result == null ? new JSObject() : new JSObject(result.toString());
            replies.computeIfAbsent(call.getCallbackId(), k -> new ArrayList<>()).add(new Reply(errorResult == null, data));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        if (!call.isKeptAlive()) {
            call.release(bridge);
        }
    }

    /** Sends a call and returns its callback id without waiting. */
    synchronized String send(String plugin, String method, JSObject options) {
        String id = "cb" + nextId++;
        try {
            // Options cross the bridge as JSON text, as the page's do.
            JSObject data = new JSObject(options.toString());
            bridge.callPluginMethod(plugin, method, new PluginCall(this, plugin, id, method, data));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return id;
    }

    /** Calls a plugin method and waits for its first reply. */
    Reply call(String plugin, String method, JSObject options) {
        return reply(send(plugin, method, options), 0);
    }

    Reply call(String plugin, String method) {
        return call(plugin, method, new JSObject());
    }

    /** Adds a page listener for a plugin event; its events are read with {@link #reply}. */
    String listen(String plugin, String event) {
        JSObject options = new JSObject();
        options.put("eventName", event);
        String id = send(plugin, "addListener", options);
        // Plugin calls run in order on the bridge's task thread: the listener is in place once a later task has run.
        CountDownLatch added = new CountDownLatch(1);
        bridge.execute(added::countDown);
        try {
            if (!added.await(15, TimeUnit.SECONDS)) throw new AssertionError("listener not added");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return id;
    }

    /** Waits for the index-th reply on a callback id, running the main looper meanwhile. */
    Reply reply(String id, int index) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            synchronized (this) {
                List<Reply> list = replies.get(id);
                if (list != null && list.size() > index) {
                    return list.get(index);
                }
            }
            idle();
        }
        throw new AssertionError("no reply " + index + " on " + id);
    }

    /** Whether a callback id has had at least count replies, after the pending work has run. */
    synchronized int count(String id) {
        List<Reply> list = replies.get(id);
        return list == null ? 0 : list.size();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper.idleMainLooper();
        if (Looper.myLooper() == null) {
            throw new AssertionError("not on the main thread");
        }
    }
}
