/*
 * Exposes an app lock to JavaScript through Capacitor. unavailableReason turns the
 * BiometricManager check into a reason string, where an empty string means usable. status reports
 * that string. authenticate checks it again, then builds and shows a BiometricPrompt on the UI
 * thread. The prompt's callback later resolves or rejects the pending call with a code of
 * locked-out, cancelled or unavailable.
 */
package com.ixvevan.app;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import androidx.core.content.ContextCompat;

/**
 * App Lock: biometric or device-credential prompt.
 *
 * JS surface:
 *   IxvevanAppLock.status()             -> {available, reason}
 *   IxvevanAppLock.authenticate({title, subtitle}) -> resolve {ok:true} | reject(msg)
 */
@CapacitorPlugin(name = "IxvevanAppLock")
public class IxvevanAppLockPlugin extends Plugin {

    // Allowed authenticator flags: biometrics or device credential.
    private static final int ALLOWED = 33023;

    /** Empty string when usable, else a stable reason code. */
    static String unavailableReason(Context context) {
        int result = BiometricManager.from(context).canAuthenticate(ALLOWED);
        switch (result) {
            // 0 is the only result that yields an empty reason, so available is true only in this
            // case.
            case 0:
                return "";
            case 11:
                return "none-enrolled";
            case 12:
                return "no-hardware";
            case 1:
                return "hardware-unavailable";
            // Any result not listed, including ones added later, maps to "unsupported".
            default:
                return "unsupported";
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        String reason = unavailableReason(getContext());
        JSObject ret = new JSObject();
        ret.put("available", reason.isEmpty());
        ret.put("reason", reason);
        call.resolve(ret);
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        String reason = unavailableReason(getContext());
        // When the check fails, the call is rejected with code "unavailable" and no prompt is
        // shown.
        if (!reason.isEmpty()) {
            call.reject("unavailable: " + reason, "unavailable");
            return;
        }
        if (getActivity() == null) {
            call.reject("no activity", "unavailable");
            return;
        }
        final FragmentActivity activity = getActivity();
        // Falls back to the title "IXVEVAN" and an empty subtitle when the call omits them.
        final String title = call.getString("title", "IXVEVAN");
        final String subtitle = call.getString("subtitle", "");

        // The prompt must be created on the UI thread; authenticate returns at once and the call
        // stays pending until a callback settles it.
        activity.runOnUiThread(() -> {
            try {
                BiometricPrompt.PromptInfo.Builder info =
                    new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(title)
                        .setAllowedAuthenticators(ALLOWED)
                        .setConfirmationRequired(false);
                // An empty subtitle is left unset, so no blank line is shown.
                if (!subtitle.isEmpty()) info.setSubtitle(subtitle);

                // Callbacks arrive on the main executor, so call.resolve and call.reject run on
                // the main thread.
                BiometricPrompt prompt = new BiometricPrompt(
                    activity,
                    ContextCompat.getMainExecutor(activity),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int code, CharSequence msg) {
                            // 7 and 9 are lockouts; 5, 10 and 13 are cancellations
                            boolean lockedOut = code == 7 || code == 9;
                            boolean cancelled = code == 10 || code == 13 || code == 5;
                            // Error codes outside both groups are reported as "unavailable", with
                            // the system message as the text.
                            call.reject(
                                String.valueOf(msg),
                                lockedOut ? "locked-out" : (cancelled ? "cancelled" : "unavailable")
                            );
                        }

                        @Override
                        public void onAuthenticationSucceeded(
                            BiometricPrompt.AuthenticationResult res) {
                            JSObject ok = new JSObject();
                            ok.put("ok", true);
                            call.resolve(ok);
                        }
                    }
                );
                prompt.authenticate(info.build());
            } catch (Exception e) {
                // Any exception while building or showing the prompt rejects with a generic
                // message instead of leaving the call pending.
                call.reject("prompt failed", "unavailable");
            }
        });
    }
}
