/*
 * Holds the limits, fixed texts and pure decisions the call code relies on. It cleans display
 * names and problem notes, checks actions and call ids, judges heartbeat loss, picks a chronometer
 * base, and chooses foreground service types or Telecom use by SDK level. Every method is static
 * and depends only on its arguments and these constants.
 */
package com.ixvevan.app;

import android.content.pm.ServiceInfo;
import android.os.Build;

/**
 * Pure policy for the call plugin; it uses no Android objects.
 */
final class CallPolicy {
    static final int MAX_NAME = 60;
    static final int MAX_NOTE = 120;
    static final long HEARTBEAT_CHECK_MS = 15_000;
    static final long HEARTBEAT_TIMEOUT_MS = 90_000;
    static final long MAX_CALL_AGE_MS = 24L * 60L * 60L * 1000L;
    static final String DEFAULT_NAME = "أميرو";
    static final int ONGOING_NOTIFICATION_ID = 7_100;

    private CallPolicy() { }

    /**
     * Drops invisible characters, collapses runs of white space and control
     * characters into a single ASCII space and caps the result at MAX_NAME
     * code points.
     */
    static String displayName(String raw) {
        if (raw == null) return DEFAULT_NAME;
        StringBuilder result = new StringBuilder();
        int codePoints = 0;
        boolean separate = false;
        // The loop stops once MAX_NAME code points are kept, so an overlong input is cut rather
        // than rejected.
        for (int offset = 0; offset < raw.length() && codePoints < MAX_NAME; ) {
            int point = raw.codePointAt(offset);
            offset += Character.charCount(point);
            // Directional controls and zero-width characters are dropped.
            if (isInvisible(point)) continue;
            if (Character.isWhitespace(point) || Character.isSpaceChar(point)
                    || Character.isISOControl(point)) {
                // A separator is remembered only after visible text, so leading blanks never
                // produce a space, and a trailing one is never written; "  Ali \t Hassan " becomes
                // "Ali Hassan".
                separate = result.length() > 0;
                continue;
            }
            if (separate) {
                // Refusing the space when it would take the last slot keeps the name from ending
                // in a space.
                if (codePoints + 1 >= MAX_NAME) break;
                result.append(' ');
                codePoints++;
                separate = false;
            }
            result.appendCodePoint(point);
            codePoints++;
        }
        String clean = result.toString();
        // Input made only of blanks or invisible characters yields the default name, just as null
        // does.
        return clean.isEmpty() ? DEFAULT_NAME : clean;
    }

    static String incomingText(boolean video) {
        return video ? "أميرو · مكالمة فيديو واردة" : "أميرو · مكالمة صوتية واردة";
    }

    static String ongoingText(boolean video) {
        return video ? "مكالمة فيديو جارية" : "مكالمة صوتية جارية";
    }

    static String connectingText() {
        return "جارٍ الاتصال…";
    }

    static String problemNote(String message) {
        // Unlike displayName, null or blank input yields an empty note, and the MAX_NOTE cap
        // counts UTF-16 units of the result rather than code points.
        if (message == null) return "";
        StringBuilder result = new StringBuilder();
        boolean separate = false;
        for (int offset = 0; offset < message.length() && result.length() < MAX_NOTE; ) {
            int point = message.codePointAt(offset);
            offset += Character.charCount(point);
            if (isInvisible(point)) continue;
            if (Character.isWhitespace(point) || Character.isSpaceChar(point)
                    || Character.isISOControl(point)) {
                separate = result.length() > 0;
                continue;
            }
            if (separate) {
                if (result.length() + 1 >= MAX_NOTE) break;
                result.append(' ');
                separate = false;
            }
            result.appendCodePoint(point);
        }
        return result.toString();
    }

    /**
     * Returns the action itself for the three known names and null for anything else, including
     * null and differently cased text.
     */
    static String actionOrNull(String action) {
        return "hangup".equals(action) || "answer".equals(action)
                || "decline".equals(action) ? action : null;
    }

    /** Accepts 8 to 64 characters, each a hex digit or a hyphen. */
    static boolean validCallId(String callId) {
        // Upper-case hex digits pass here, and a string such as "0123abcd" with exactly 8
        // characters is the shortest accepted.
        if (callId == null || callId.length() < 8 || callId.length() > 64) return false;
        for (int index = 0; index < callId.length(); index += 1) {
            char character = callId.charAt(index);
            boolean allowed = (character >= '0' && character <= '9')
                    || (character >= 'a' && character <= 'f')
                    || (character >= 'A' && character <= 'F')
                    || character == '-';
            if (!allowed) return false;
        }
        return true;
    }

    /** True once no heartbeat has been seen for longer than HEARTBEAT_TIMEOUT_MS. */
    static boolean abandoned(long lastSeen, long now) {
        // A lastSeen of 0 means no heartbeat yet, and a clock that moved backwards gives false.
        // With lastSeen 1,000, a now of 91,000 is exactly 90 s and still false, while 91,001 gives
        // true.
        return lastSeen > 0 && now > lastSeen && now - lastSeen > HEARTBEAT_TIMEOUT_MS;
    }

    /** A start time in the future or older than MAX_CALL_AGE_MS falls back to now. */
    static long chronometerBase(long callStartedAt, long now) {
        // With now 100,000, a start of 40,000 is kept, while a start of 0 or 150,000 returns
        // 100,000.
        if (callStartedAt > 0 && callStartedAt <= now
                && now - callStartedAt <= MAX_CALL_AGE_MS) return callStartedAt;
        return now;
    }

    static boolean connected(long connectedAt) {
        return connectedAt > 0;
    }

    /**
     * Foreground service type flags to try in order, by SDK level: none below
     * 29, phone call on 29, and from 30 phone call with microphone (plus camera
     * when the flag is set) before phone call alone.
     */
    static int[] foregroundAttempts(int sdkInt, boolean activityUsable) {
        if (sdkInt < Build.VERSION_CODES.Q) return new int[]{ 0 };
        if (sdkInt < Build.VERSION_CODES.R)
            return new int[]{ ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL };
        // From SDK 30 the first entry merges the flags: for SDK 33 the result is {0xC4, 0x4} with
        // activityUsable true and {0x84, 0x4} with false.
        return new int[]{ ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                | (activityUsable ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL };
    }

    private static boolean isInvisible(int point) {
        return point == 0x061C || point == 0x200B
                || point == 0x200E || point == 0x200F
                || (point >= 0x202A && point <= 0x202E)
                || point == 0x2060
                || (point >= 0x2066 && point <= 0x2069)
                || point == 0xFEFF;
    }

    static boolean telecomUsable(int sdkInt, boolean accountRegistered,
            boolean accountEnabled) {
        // Telecom is chosen only from SDK 26 upward with an account that is both registered and
        // enabled; failing any one of these returns false.
        return sdkInt >= Build.VERSION_CODES.O && accountRegistered && accountEnabled;
    }
}
