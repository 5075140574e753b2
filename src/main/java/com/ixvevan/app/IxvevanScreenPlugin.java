/*
 * Capacitor plugin that runs a screen-capture session. start() stores size, rate and quality
 * settings and asks for MediaProjection consent; the consent callback installs a frame listener
 * and starts ScreenCaptureService with those stored settings. Every frame and audio chunk is
 * checked against AssistGate using the AssistState values current at delivery time. Refused frames
 * still reach JavaScript with hidden set and no data, while refused audio is dropped.
 */
package com.ixvevan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Asks Android for screen capture consent, starts ScreenCaptureService and
 * forwards its frames and audio to JavaScript while AssistGate allows them.
 */
@CapacitorPlugin(name = "IxvevanScreen")
public class IxvevanScreenPlugin extends Plugin {
    /**
     * Defaults match the getInt fallbacks; the fields carry start()'s values across the consent
     * round trip to projectionResult.
     */
    private int edge = 1280;
    private int fps = 12;
    private int quality = 68;

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        result.put("available", true);
        call.resolve(result);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Rejected only when an assist session is active and the service is running at the same
        // time; either one alone lets a new start proceed.
        if (AssistState.isActive() && ScreenCaptureService.isRunning()) {
            call.reject("busy");
            return;
        }
        // Values are not range-checked here and reach begin() unchanged.
        edge = call.getInt("maxEdge", 1280);
        fps = call.getInt("fps", 12);
        quality = call.getInt("quality", 68);
        MediaProjectionManager projectionManager = (MediaProjectionManager)
            getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (projectionManager == null) { call.reject("unsupported"); return; }
        // API 34 and above use a config that lets the user choose the whole screen or a single
        // app.
        Intent consent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            ? projectionManager.createScreenCaptureIntent(
                MediaProjectionConfig.createConfigForUserChoice())
            : projectionManager.createScreenCaptureIntent();
        // Capacitor saves the call and routes the result to projectionResult by name.
        startActivityForResult(call, consent, "projectionResult");
    }

    @ActivityCallback
    private void projectionResult(PluginCall call, ActivityResult result) {
        // The call can come back null, and then nothing is resolved or started.
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("cancelled"); return;
        }
        // The listener is set before begin() is called.
        ScreenCaptureService.setListener(new ScreenCaptureService.FrameListener() {
            @Override public void onFrame(String base64, int width, int height) {
                JSObject event = new JSObject();
                boolean allowed = AssistGate.frameVisible(AssistState.isActive(),
                    AssistState.scope(), AssistState.allowedPackage(), AssistState.foreground(),
                    AssistState.handingOver());
                // A refused frame keeps its width and height but carries empty data.
                event.put("hidden", !allowed);
                event.put("data", allowed ? base64 : "");
                event.put("width", width);
                event.put("height", height);
                notifyListeners("frame", event);
            }

            @Override public void onAudio(String base64) {
                if (!AssistGate.frameVisible(AssistState.isActive(), AssistState.scope(),
                    AssistState.allowedPackage(), AssistState.foreground(),
                    AssistState.handingOver())) return;
                JSObject event = new JSObject();
                event.put("data", base64);
                notifyListeners("audio", event);
            }

            @Override public void onStopped() {
                notifyListeners("stopped", new JSObject());
            }
        });
        // Capture receives the consent result code and data Intent.
        ScreenCaptureService.begin(getContext(), result.getResultCode(), result.getData(),
            edge, fps, quality);
        // Resolves as soon as begin() returns, not when the first frame arrives.
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        ScreenCaptureService.end(getContext());
        call.resolve();
    }

    @PluginMethod
    public void microphone(PluginCall call) {
        // A missing or null on value counts as false.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("on", false));
        JSObject result = new JSObject();
        result.put("done", ScreenCaptureService.setMicrophone(enabled));
        call.resolve(result);
    }

    @PluginMethod
    public void sound(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("on", false));
        String reason = ScreenCaptureService.setSound(enabled);
        JSObject result = new JSObject();
        // setSound reports success as an empty reason string.
        result.put("done", reason.isEmpty());
        result.put("reason", reason);
        call.resolve(result);
    }
}
