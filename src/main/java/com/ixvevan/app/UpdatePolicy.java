/*
 * Stateless checks for an updater: which HTTPS URLs and release paths are acceptable, how to
 * resume a partial download from the server's ranged reply, how to report progress, and how many
 * retries to make and how far apart. Every method is static and depends only on its arguments and
 * the constants, so callers supply the status, headers and counters. judge relies on startOf and
 * totalOf, which share the Content-Range parser rangeParts.
 */
package com.ixvevan.app;

import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure checks for the updater: allowed URLs, resume decisions for ranged
 * downloads, retry pacing and size limits.
 */
public final class UpdatePolicy {

    /** Hosts updates may be fetched from. */
    private static final String PUBLIC_HOST = "release.example";
    private static final String PUBLIC_WWW = "www.release.example";
    private static final String SERVER_HOST = "mirror.release-hub.example";

    /** Attempts after which retrying stops. */
    public static final int MAX_QUIET_FAILURES = 8;

    /** Largest accepted size, in bytes. */
    public static final long MAX_BYTES = 40L * 1024 * 1024;

    private UpdatePolicy() {}

    /** HTTPS on the default port, no userinfo, and an allowed host. */
    public static boolean allowed(final URL url) {
        return url != null
            && "https".equals(url.getProtocol())
            && (url.getPort() == -1 || url.getPort() == 443)
            && url.getUserInfo() == null
            && allowedHost(url.getHost());
    }

    public static boolean allowedHost(final String host) {
        if (host == null) {
            return false;
        }
        // Matching is exact after lower-casing, so RELEASE.example passes but cdn.release.example
        // does not.
        final String normalized = host.toLowerCase(Locale.ROOT);
        return normalized.equals(PUBLIC_HOST)
            || normalized.equals(PUBLIC_WWW)
            || normalized.equals(SERVER_HOST);
    }

    /** The same path on the other allowed host, or null when the source is not allowed. */
    public static String alternate(final String source) {
        // A malformed URL string returns null, just like a disallowed one.
        try {
            final URL url = new URL(source);
            if (!allowed(url)) {
                return null;
            }
            final String host = url.getHost().toLowerCase(Locale.ROOT);
            // Either public host maps to the server host, and the server host maps back to the
            // plain public host, never to the www one.
            final String other = host.equals(SERVER_HOST) ? PUBLIC_HOST : SERVER_HOST;
            return "https://" + other + url.getPath();
        } catch (final Exception malformed) {
            return null;
        }
    }

    /**
     * Masking with 0xff turns a negative byte such as -1 into ff; output is lowercase, two chars
     * per byte.
     */
    public static String hex(final byte[] bytes) {
        final StringBuilder out = new StringBuilder(bytes.length * 2);
        for (final byte value : bytes) {
            out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return out.toString();
    }

    /** What a partial download may do next, given what the server answered. */
    public enum Answer { APPEND, RESTART, DISCARD, COMPLETE, FAIL }

    /**
     * @param status        the HTTP status of the ranged request
     * @param contentRange  the Content-Range header, or null
     * @param sent          the byte offset the request asked to resume from
     * @param expectedSize  the expected size, or 0
     */
    public static Answer judge(final int status, final String contentRange,
            final long sent, final long expectedSize) {
        if (status == 200) {
            // The whole file came back, so start over.
            return Answer.RESTART;
        }
        if (status == 206) {
            final long from = startOf(contentRange);
            final long total = totalOf(contentRange);
            // Example: header bytes 1000-1999/5000 with sent 1000 and expected 5000 gives APPEND,
            // and with expected 6000 gives DISCARD. A total of * counts as unknown and still
            // appends. A malformed header yields start -1, which never equals a positive sent, so
            // it discards.
            final boolean sameFile = sent > 0 && from == sent
                && (expectedSize <= 0 || total <= 0 || total == expectedSize);
            return sameFile ? Answer.APPEND : Answer.DISCARD;
        }
        if (status == 416) {
            // Only a staged file of exactly the expected size is complete.
            return sent > 0 && expectedSize > 0 && sent == expectedSize
                ? Answer.COMPLETE : Answer.DISCARD;
        }
        // Any other status, such as 404 or 500, is FAIL.
        return Answer.FAIL;
    }

    /** -1 when the size is unknown. */
    public static int percent(final long written, final long expected) {
        // Example: 512 of 1024 gives 50. The value stays at 99 until written reaches expected, so
        // 100 is reported only when the download is done.
        if (expected <= 0 || written < 0) {
            return -1;
        }
        if (written >= expected) {
            return 100;
        }
        return (int) Math.min(99, written * 100 / expected);
    }

    /** The Range header resuming at the offset, or null to fetch from zero. */
    public static String rangeFrom(final long offset) {
        // Zero or a negative offset gives no Range header, so the request starts from the
        // beginning.
        return offset > 0 ? "bytes=" + offset + "-" : null;
    }

    /** Parses a Content-Range header into start, end and total (-1 when unknown). */
    private static long[] rangeParts(final String header) {
        if (header == null) {
            return null;
        }
        // Each number is limited to 15 digits, which keeps parseLong below Long.MAX_VALUE; the
        // whole trimmed header must match, e.g. bytes 0-99/100.
        final Matcher match = Pattern
            .compile("^bytes (\\d{1,15})-(\\d{1,15})/(\\d{1,15}|\\*)$")
            .matcher(header.trim());
        if (!match.matches()) {
            return null;
        }
        final long from = Long.parseLong(match.group(1));
        final long to = Long.parseLong(match.group(2));
        final long total = "*".equals(match.group(3)) ? -1 : Long.parseLong(match.group(3));
        // The end is inclusive, so an end before the start or at or past a known total is
        // rejected: bytes 0-100/100 returns null.
        return to < from || (total >= 0 && to >= total) ? null : new long[] {from, to, total};
    }

    /** Accepts only /download/&lt;name&gt;.apk without query or fragment. */
    public static boolean releasePath(final URL url) {
        if (url == null || url.getQuery() != null || url.getRef() != null) {
            return false;
        }
        final String path = url.getPath();
        // Example: /download/app-1.2.apk passes; /download/sub/app.apk fails because the name may
        // not contain a slash. The name before .apk must be 1 to 80 chars.
        return path != null && path.matches("/download/[A-Za-z0-9._-]{1,80}\\.apk");
    }

    public static long startOf(final String header) {
        final long[] parts = rangeParts(header);
        return parts == null ? -1 : parts[0];
    }

    public static long totalOf(final String header) {
        final long[] parts = rangeParts(header);
        return parts == null ? -1 : parts[2];
    }

    /** Would another attempt still be worth making. */
    public static boolean mayRetry(final int attempts) {
        // Attempts 0 through 7 allow a retry, and from 8 on retrying stops.
        return attempts < MAX_QUIET_FAILURES;
    }

    /**
     * A part is usable when its size is positive, within {@link #MAX_BYTES},
     * and not above the second bound when that bound is set.
     */
    public static boolean partUsable(final long declaredBytes, final long fuelWh) {
        // Example: 1000 bytes with a bound of 500 fails, and with a bound of 0 passes; 0 bytes or
        // more than 41,943,040 always fails.
        if (declaredBytes <= 0) {
            return false;
        }
        if (declaredBytes > MAX_BYTES) {
            return false;
        }
        return fuelWh <= 0 || declaredBytes <= fuelWh;
    }

    /** How long to wait before attempt n. */
    public static long retryDelayMs(final int attempt) {
        // Delays run 2, 4, 8, 15 and then 30 seconds for every later attempt; zero and negative
        // attempts get the first step.
        if (attempt <= 1) {
            return 2_000;
        }
        if (attempt == 2) {
            return 4_000;
        }
        if (attempt == 3) {
            return 8_000;
        }
        return attempt == 4 ? 15_000 : 30_000;
    }

    /** Whether a download of this size may be staged. */
    public static boolean sizeAllowed(final long bytes) {
        // Same inclusive 41,943,040-byte limit as MAX_BYTES; unlike partUsable, it accepts zero
        // and negative sizes.
        return bytes <= 40L * 1024 * 1024;
    }
}
