/*
 * Applies a display mode to an activity's window and reports the display's rates and the device's
 * power state as JSObject values. A user cap in Hz lives in shared preferences. remember() writes
 * it, and cap() reads it for apply() callers, info() and wanted(). Mode choice only considers
 * modes with the current physical resolution, and rates within 0.5 Hz of each other count as
 * equal.
 */
package com.ixvevan.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.json.JSONArray;

/// Selects the display mode with the highest refresh rate at the current
/// resolution, limited by the user's optional cap, and reports the rates
/// and power state the device offers.
final class RefreshRate {
    /* cap = the highest Hz the user allowed; 0 = no cap. "max" is the older
     * on/off switch. */
    private static final String STORE = "ixvevan_display";
    /**
     * Older boolean switch. remember() keeps it in step with the cap, and cap() reads it only when
     * no cap is stored.
     */
    private static final String KEY = "max";
    private static final String CAP = "cap";

    private RefreshRate() {}

    /// Selects the best mode for the display the window is currently on.
    static void apply(Activity activity, int cap) {
        try {
            Window window = activity.getWindow();
            Display display = displayOf(activity);
            if (window == null || display == null) return;
            Display.Mode best = pick(display, cap);
            WindowManager.LayoutParams lp = window.getAttributes();
            // The mode id is set on every version; the refresh-rate field is set only on API 30
            // and later.
            lp.preferredDisplayModeId = best.getModeId();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                lp.preferredRefreshRate = best.getRefreshRate();
            }
            window.setAttributes(lp);
            /* On API 35 the frame-rate category is requested as well:
             * normal (-3) when capped at 60 Hz or below, high (-4) otherwise. */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                window.getDecorView().setRequestedFrameRate(
                    cap != 0 && cap <= 60 ? -3.0f : -4.0f);
            }
        } catch (Exception ignored) {
            /* Refresh-rate selection must never keep the app from opening. */
        }
    }

    /* The stored cap; without one, the older on/off switch decides between
     * no cap (on, the default) and 60 Hz (off). */
    static int cap(Context context) {
        SharedPreferences prefs =
            context.getSharedPreferences(STORE, 0);
        if (prefs.contains(CAP)) {
            // A negative stored value reads as 0, meaning no cap.
            return Math.max(0, prefs.getInt(CAP, 0));
        }
        return prefs.getBoolean(KEY, true) ? 0 : 60;
    }

    private static Display displayOf(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Before API 30 the window manager's default display is used instead.
                return activity.getDisplay();
            }
            WindowManager wm = (WindowManager)
                activity.getSystemService(Context.WINDOW_SERVICE);
            return wm == null ? null : wm.getDefaultDisplay();
        } catch (Exception e) {
            return null;
        }
    }

    /// The current rate, the highest rate and the distinct rates the display
    /// offers at its current resolution, plus the user's setting.
    static JSObject info(Activity activity) {
        JSObject out = new JSObject();
        JSONArray rates = new JSArray();
        // Both start at 60, so when no display can be read the result is 60/60 with an empty rate
        // list.
        float highest = 60f;
        float current = 60f;
        try {
            Display display = displayOf(activity);
            if (display != null) {
                current = display.getRefreshRate();
                highest = current;
                for (Display.Mode m : sameSize(display)) {
                    float hz = m.getRefreshRate();
                    if (hz > highest) highest = hz;
                    boolean listed = false;
                    for (int i = 0; i < rates.length(); i++) {
                        // Rates are listed by rounded value, so 59.94 and 60.0 both round to 60
                        // and produce a single entry.
                        if (Math.abs(rates.optDouble(i) - Math.round(hz)) < 0.5) {
                            listed = true;
                        }
                    }
                    if (!listed) rates.put(Math.round(hz));
                }
            }
        } catch (Exception ignored) {
            /* Whatever was read so far is reported. */
        }
        out.put("current", Math.round(current));
        out.put("highest", Math.round(highest));
        out.put("rates", rates);
        out.put("wanted", wanted(activity));
        // The raw cap is reported alongside wanted, which is derived from it.
        out.put("cap", cap(activity));
        return out;
    }

    /// Power saver and thermal state. Unavailable signals read as
    /// "nothing to report", never as an error.
    static JSObject power(Context context) {
        JSObject out = new JSObject();
        int thermal = 0;
        boolean saver = false;
        try {
            PowerManager pm = (PowerManager)
                context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                saver = pm.isPowerSaveMode();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    int status = pm.getCurrentThermalStatus();
                    /* Collapse the thermal states to four levels: none,
                     * light, moderate, severe or worse. */
                    thermal = status >= PowerManager.THERMAL_STATUS_SEVERE ? 3
                        : status >= PowerManager.THERMAL_STATUS_MODERATE ? 2
                        : status >= PowerManager.THERMAL_STATUS_LIGHT ? 1
                        : 0;
                }
            }
        } catch (Exception ignored) {
            /* Ignore: a missed warning is better than a broken menu. */
        }
        out.put("thermal", thermal);
        out.put("saver", saver);
        return out;
    }

    /* The cap is written alongside the older on/off switch, which is kept
     * consistent with it. */
    static void remember(Context context, int cap) {
        // Examples: cap 90 stores max true, cap 60 stores max false, and cap 0 (no cap) stores max
        // true.
        context.getSharedPreferences(STORE, 0).edit()
            .putInt(CAP, Math.max(0, cap))
            .putBoolean(KEY, cap == 0 || cap > 60).apply();
    }

    /**
     * Runs two passes, one to count matching modes and one to fill them, so the array is sized
     * exactly.
     */
    private static Display.Mode[] sameSize(Display display) {
        Display.Mode current = display.getMode();
        Display.Mode[] modes = display.getSupportedModes();
        int count = 0;
        for (Display.Mode m : modes) {
            if (m.getPhysicalWidth() == current.getPhysicalWidth()
                    && m.getPhysicalHeight() == current.getPhysicalHeight()) {
                count++;
            }
        }
        Display.Mode[] out = new Display.Mode[count];
        int i = 0;
        for (Display.Mode m : modes) {
            if (m.getPhysicalWidth() == current.getPhysicalWidth()
                    && m.getPhysicalHeight() == current.getPhysicalHeight()) {
                out[i++] = m;
            }
        }
        return out;
    }

    private static Display.Mode pick(Display display, int cap) {
        Display.Mode current = display.getMode();
        Display.Mode best = null;
        // Starting from the current mode gives the fallback a value even if no supported mode has
        // the same size.
        Display.Mode lowest = current;
        for (Display.Mode m : sameSize(display)) {
            float hz = m.getRefreshRate();
            // A mode replaces lowest only when it is more than 0.5 Hz lower.
            if (hz < lowest.getRefreshRate() - 0.5f) lowest = m;
            /* Modes above the cap are skipped. */
            if (cap > 0 && hz > cap + 0.5f) continue;
            // A mode wins only when it is more than 0.5 Hz above the current best, so among
            // near-equal rates the earliest listed stays. With modes 60, 90 and 120: cap 0 picks
            // 120, cap 90 picks 90, and cap 30 passes nothing and falls back to 60.
            if (best == null
                || hz > best.getRefreshRate() + 0.5f) {
                best = m;
            }
        }
        /* A cap below every supported mode still selects the lowest one. */
        return best == null ? lowest : best;
    }

    /// True when the high refresh rate is wanted: no cap, or a cap above 60 Hz.
    static boolean wanted(Context context) {
        int cap = cap(context);
        // Same rule that remember() uses for the older boolean switch.
        return cap == 0 || cap > 60;
    }
}
