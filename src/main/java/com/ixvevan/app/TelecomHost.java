/*
 * Lazily builds the optional Telecom call implementation and passes call updates, audio-route
 * requests and hang-ups to it. The first update from a usable context constructs the bridge
 * through bridge(context). A failure there sets broken permanently, and later calls get null
 * without retrying. end, problem and route read the cached bridge under the class lock, call it
 * outside the lock and never construct it, so they do nothing until update has run. The opt-in
 * lives in a private preferences file, and CallPolicy combines it with the SDK level and class
 * presence.
 */
package com.ixvevan.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.ixvevan.app.telecom.TelecomCallBridge;

/**
 * Access to the optional Telecom call implementation, which is loaded
 * reflectively and whose failures are recorded instead of propagated.
 */
final class TelecomHost {

    /**
     * Preferences file name and key of the opt-in flag, which defaults to false when unset.
     */
    private static final String PREFS = "ixvevan_call";
    private static final String WANTED = "telecom";
    static final String IMPLEMENTATION =
        "com.ixvevan.app.telecom.TelecomCallBridge";

    /** The implementation, once constructed. */
    private static CallBridge bridge;

    /** Set once loading or constructing the implementation failed. */
    private static boolean broken;

    /** Why the bridge could not start. */
    private static String brokenWhy = "";

    private TelecomHost() {}

    /**
     * Returns the cached bridge, or null for good once broken is set; synchronized so two threads
     * cannot construct it twice.
     */
    private static synchronized CallBridge bridge(final Context context) {
        if (bridge != null || broken) {
            return bridge;
        }
        try {
            // Reading a static field loads and initializes the implementation class here.
            final int linked = TelecomCallBridge.linkCheck;
            // The constructor must take exactly (Context, CallBridge.Listener), and both arguments
            // are built from the application context, not from the context passed in.
            final java.lang.reflect.Constructor<?> constructor =
                TelecomCallBridge.class.getConstructor(Context.class, CallBridge.Listener.class);
            bridge = (CallBridge) constructor.newInstance(
                context.getApplicationContext(), listener(context.getApplicationContext()));
        } catch (final Exception | LinkageError failure) {
            // newInstance wraps constructor exceptions in InvocationTargetException, so the cause
            // is unwrapped; a constructor throwing SecurityException records load:
            // SecurityException.
            final Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
            broken = true;
            brokenWhy = "load: " + cause.getClass().getSimpleName();
        }
        return bridge;
    }

    /**
     * Does nothing when no bridge was built. A null reason is passed as an empty string, and
     * failures from the bridge are swallowed.
     */
    static void end(final Context context, final String reason) {
        final CallBridge present;
        synchronized (TelecomHost.class) {
            present = bridge;
        }
        if (present != null) {
            try {
                present.end(reason == null ? "" : reason);
            } catch (final RuntimeException | LinkageError ignored) {
            }
        }
    }

    private static CallBridge.Listener listener(final Context app) {
        return new CallBridge.Listener() {
            @Override
            public void routeRefused(final String reason) {
                // Select the route directly instead.
                try {
                    // Failures of the direct route selection are swallowed so this callback does
                    // not throw back into the bridge.
                    AudioRoutes.selectDirect(app, reason);
                } catch (final RuntimeException ignored) {
                }
            }

            @Override
            public void systemHangup(final String reason) {
                // Stop the service only when the web page could not be told.
                if (!IxvevanCallPlugin.deliver("hangup", reason)) {
                    try {
                        app.stopService(new Intent(app, IxvevanCallService.class));
                    } catch (final RuntimeException ignored) {
                    }
                }
            }
        };
    }

    /** Preferences holding the Telecom opt-in. */
    private static SharedPreferences prefs(final Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Whether the calling-account implementation shipped in this build. */
    static boolean present() {
        try {
            // initialize is false, so this checks availability without running the class's static
            // initializer, which first runs in bridge().
            Class.forName(IMPLEMENTATION, false, TelecomHost.class.getClassLoader());
            return true;
        } catch (final ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }

    /**
     * Empty when nothing was attempted, the failure note when loading broke, and otherwise the
     * live bridge's problem text; each result goes through CallPolicy.problemNote.
     */
    static String problem() {
        final CallBridge present;
        synchronized (TelecomHost.class) {
            present = bridge;
            if (present == null) {
                return broken ? CallPolicy.problemNote(brokenWhy) : "";
            }
        }
        try {
            return CallPolicy.problemNote(present.problem());
        } catch (final RuntimeException | LinkageError ignored) {
            return "";
        }
    }

    /** Asks an active bridge to apply an audio route; true only when it did. */
    static boolean route(final String step) {
        final CallBridge present;
        synchronized (TelecomHost.class) {
            present = bridge;
        }
        if (present == null) {
            return false;
        }
        try {
            // Short-circuits, so route is never called on an inactive bridge.
            return present.active() && present.route(step);
        } catch (final RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    static void setWanted(final Context context, final boolean wanted) {
        prefs(context).edit().putBoolean(WANTED, wanted).apply();
    }

    /**
     * The only path that constructs the bridge. It returns early unless CallPolicy reports Telecom
     * usable for this SDK level, opt-in and class presence.
     */
    static void update(final Context context, final String number, final String name,
            final boolean holding, final boolean muted, final boolean speakering) {
        if (!usable(context)) {
            return;
        }
        try {
            final CallBridge present = bridge(context);
            if (present != null) {
                // The name is reshaped by CallPolicy.displayName before reaching the bridge, while
                // the number is passed unchanged.
                present.update(number, CallPolicy.displayName(name), holding, muted, speakering);
            }
        } catch (final RuntimeException | LinkageError ignored) {
            // failures of the optional implementation are ignored
        }
    }

    static boolean usable(final Context context) {
        // Recomputed on every call: the preference is read and the class is looked up each time.
        return CallPolicy.telecomUsable(Build.VERSION.SDK_INT, wanted(context), present());
    }

    static boolean wanted(final Context context) {
        return prefs(context).getBoolean(WANTED, false);
    }
}
