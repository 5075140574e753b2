/*
 * Maps the platform's audio devices onto four route ids (earpiece, speaker, wired, bluetooth) and
 * reports or changes the route used for calls, returning results as Capacitor objects. From API 31
 * it uses the communication-device APIs; below that it uses output-device listing and the older
 * speakerphone and Bluetooth SCO switches. select first asks TelecomHost to route and drives
 * AudioManager directly only if that returns false, and reset clears any direct routing.
 */
package com.ixvevan.app;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** Lists and selects the audio route for calls: earpiece, speaker, wired or bluetooth. */
final class AudioRoutes {
    private AudioRoutes() {}

    /**
     * From API 31 only devices with a known kind are listed. Below that, Bluetooth A2DP outputs
     * are also kept even though kind() maps them to "".
     */
    private static List<AudioDeviceInfo> devices(AudioManager m) {
        List<AudioDeviceInfo> out = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (AudioDeviceInfo d : m.getAvailableCommunicationDevices()) {
                if (!kind(d.getType()).isEmpty()) out.add(d);
            }
            return out;
        }
        for (AudioDeviceInfo d : m.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int t = d.getType();
            if (!kind(t).isEmpty() || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) out.add(d);
        }
        return out;
    }

    private static String kind(int t) {
        switch (t) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "earpiece";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "speaker";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "wired";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "bluetooth";
            default:
                // BLE headsets count as bluetooth only on API 31 and up. Every other type maps to
                // "", which the rest of the class treats as unsupported.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && t == AudioDeviceInfo.TYPE_BLE_HEADSET
                        ? "bluetooth" : "";
        }
    }

    @SuppressWarnings("deprecation")
    static JSObject list(Context c) {
        AudioManager m = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        JSObject out = new JSObject();
        JSONArray routes = new JSArray();
        String active = "earpiece";
        if (m != null) {
            // Each id is listed at most once, since these flags skip later devices of a kind
            // already seen; two Bluetooth devices yield one bluetooth entry named after the first.
            boolean ear = false, spk = false, wired = false, bt = false;
            for (AudioDeviceInfo d : devices(m)) {
                String id = kind(d.getType());
                // Only A2DP devices from the pre-31 listing reach this point with an empty kind,
                // and they are reported as bluetooth.
                if (id.isEmpty()) id = "bluetooth";
                if ((id.equals("earpiece") && ear) || (id.equals("speaker") && spk)
                        || (id.equals("wired") && wired) || (id.equals("bluetooth") && bt)) continue;
                ear |= id.equals("earpiece"); spk |= id.equals("speaker");
                wired |= id.equals("wired"); bt |= id.equals("bluetooth");
                JSObject r = new JSObject();
                r.put("id", id);
                CharSequence n = d.getProductName();
                r.put("name", n == null ? "" : n.toString());
                routes.put(r);
            }
            // If no device qualified, earpiece and speaker are offered with empty names so the
            // caller always has a choice.
            if (routes.length() == 0) {
                String[] fallback = {"earpiece", "speaker"};
                for (String id : fallback) { JSObject r = new JSObject(); r.put("id", id); r.put("name", ""); routes.put(r); }
            }
            // active stays earpiece when AudioManager is null or the current device has no known
            // kind.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo d = m.getCommunicationDevice();
                if (d != null && !kind(d.getType()).isEmpty()) active = kind(d.getType());
            } else {
                // The checks run in priority order: SCO, then speakerphone, then wired headset,
                // and none of them leaves earpiece.
                if (m.isBluetoothScoOn()) active = "bluetooth";
                else if (m.isSpeakerphoneOn()) active = "speaker";
                else if (m.isWiredHeadsetOn()) active = "wired";
            }
        }
        out.put("routes", routes);
        out.put("active", active);
        return out;
    }

    @SuppressWarnings("deprecation")
    static boolean select(Context c, String route) {
        // A true from TelecomHost ends the call here; otherwise AudioManager is driven directly.
        if (TelecomHost.route(route)) return true;
        return selectDirect(c, route);
    }

    @SuppressWarnings("deprecation")
    static boolean selectDirect(Context c, String route) {
        AudioManager m = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (m == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (AudioDeviceInfo d : devices(m)) {
                // The first listed device whose kind equals the route is chosen. An unknown route,
                // or one with no matching device, returns false.
                if (kind(d.getType()).equals(route)) return m.setCommunicationDevice(d);
            }
            return false;
        }
        switch (route) {
            case "speaker":
                m.stopBluetoothSco(); m.setBluetoothScoOn(false); m.setSpeakerphoneOn(true); return true;
            case "wired":
            // Wired and earpiece share this branch: both just turn off SCO and the speakerphone,
            // and true only reports that these calls were made.
            case "earpiece":
                m.stopBluetoothSco(); m.setBluetoothScoOn(false); m.setSpeakerphoneOn(false); return true;
            case "bluetooth":
                m.setSpeakerphoneOn(false); m.startBluetoothSco(); m.setBluetoothScoOn(true); return true;
            default: return false;
        }
    }

    @SuppressWarnings("deprecation")
    static void reset(Context c) {
        AudioManager m = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (m == null) return;
        try {
            // Any exception from the platform is swallowed, so reset never throws to its caller.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) m.clearCommunicationDevice();
            else { m.stopBluetoothSco(); m.setBluetoothScoOn(false); m.setSpeakerphoneOn(false); }
        } catch (Exception ignored) {}
    }
}
