/*
 * Capacitor plugin that turns a JavaScript play() call into a validated PlayerRequest, flattens it
 * into Intent extras for IxvevanPlayerActivity and later relays the Activity's result as a retained
 * closed event. The static open flag allows one player at a time: play() and opened() set it,
 * while closed() and the failure paths of play() clear it. The static active field holds the
 * instance loaded last, so the Activity's static closed() call can reach a plugin.
 */
package com.ixvevan.app;

import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "IxvevanPlayer")
public class IxvevanPlayerPlugin extends Plugin {

    /**
     * Exactly # plus six hex digits; short or alpha forms fail, and then no accent extra is sent.
     */
    private static final Pattern ACCENT = Pattern.compile("^#[0-9a-fA-F]{6}$");

    /**
     * Set in load(); while it is null, closed() still clears open but sends no event.
     */
    private static IxvevanPlayerPlugin active;

    /** Accessed from both Capacitor's thread and IxvevanPlayerActivity's main-thread callbacks. */
    private static volatile boolean open;

    @Override public void load() { active = this; }

    @PluginMethod
    public void available(PluginCall call) {
        JSObject result = new JSObject();
        result.put("available", true);
        result.put("version", "1.11.1");
        // Matches the API 26 check the Activity makes before entering picture-in-picture.
        result.put("pictureInPicture", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
        call.resolve(result);
    }

    @PluginMethod
    public void play(PluginCall call) {
        // Only one player may be open at a time
        if (open) {
            call.reject("player already open");
            return;
        }
        try {
            List<String[]> subtitles = new ArrayList<>();
            JSONArray rawSubtitles = call.getArray("subtitles");
            // At most the first 16 raw entries are examined; a non-object entry is skipped yet
            // still uses one of them, and missing keys become empty strings.
            for (int i = 0; rawSubtitles != null && i < rawSubtitles.length()
                && i < 16; i++) {
                JSONObject row = rawSubtitles.optJSONObject(i);
                if (row == null) continue;
                subtitles.add(new String[] {
                    row.optString("url", ""), row.optString("lang", ""), row.optString("label", "")
                });
            }
            // An unusable link surfaces here as IllegalArgumentException.
            Long requestedStart = call.getLong("startMs");
            // startMs defaults to 0, title and mime to empty strings; the Activity later validates
            // the same values again through create.
            PlayerRequest request = PlayerRequest.create(call.getString("url"),
                call.getString("title", ""), call.getString("mime", ""),
                requestedStart != null ? requestedStart : 0, subtitles);

            Intent intent = new Intent(getContext(), IxvevanPlayerActivity.class);
            intent.putExtra(IxvevanPlayerActivity.EXTRA_URL, request.url);
            intent.putExtra(IxvevanPlayerActivity.EXTRA_TITLE, request.title);
            // The raw mime string is forwarded rather than a derived kind, so requestFrom derives
            // it again.
            intent.putExtra(IxvevanPlayerActivity.EXTRA_MIME, call.getString("mime", ""));
            intent.putExtra(IxvevanPlayerActivity.EXTRA_START, request.startMs);
            // Flattened as url, language, label triples, with a null language or label becoming an
            // empty string: the layout requestFrom reads back.
            String[] subtitleRows = new String[request.subtitles.size() * 3];
            for (int i = 0; i < request.subtitles.size(); i++) {
                PlayerRequest.Subtitle subtitle = request.subtitles.get(i);
                subtitleRows[i * 3] = subtitle.url;
                subtitleRows[i * 3 + 1] = subtitle.language == null ? "" : subtitle.language;
                subtitleRows[i * 3 + 2] = subtitle.label == null ? "" : subtitle.label;
            }
            intent.putExtra(IxvevanPlayerActivity.EXTRA_SUBTITLES, subtitleRows);
            // Only a plain #RRGGBB accent is passed on, made fully opaque
            String accent = call.getString("accent", "");
            if (accent != null && ACCENT.matcher(accent).matches()) {
                // Forces full opacity: #1A2B3C parses to 0x1A2B3C and becomes 0xFF1A2B3C.
                intent.putExtra(IxvevanPlayerActivity.EXTRA_ACCENT,
                    0xFF000000 | Integer.parseInt(accent.substring(1), 16));
            }

            // Set before launching, so a second play() during start-up is rejected; both catch
            // blocks clear it.
            open = true;
            if (getActivity() != null) getActivity().startActivity(intent);
            else {
                // Starting from a non-Activity context needs a new task
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }

            // Resolves once the Activity is launched; the playback outcome arrives only through
            // the closed event.
            JSObject result = new JSObject();
            result.put("started", true);
            call.resolve(result);
        } catch (IllegalArgumentException invalidTarget) {
            open = false;
            call.reject("link not accepted");
        } catch (Exception unexpected) {
            open = false;
            call.reject("player could not start");
        }
    }

    /** Called by IxvevanPlayerActivity when it finishes, with the final position
     * and duration in milliseconds, whether playback reached its end, and the
     * last error code. */
    static void closed(long positionMs, long durationMs, boolean ended, int errorCode) {
        open = false;
        if (active == null) return;
        JSObject result = new JSObject();
        result.put("positionMs", positionMs);
        result.put("durationMs", durationMs);
        result.put("ended", ended);
        result.put("error", errorCode);
        // Passing true makes Capacitor keep the event until a listener consumes it.
        active.notifyListeners("closed", result, true);
    }

    static void opened() { open = true; }
}
