package com.ixvevan.app;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/// What the native caller may ask the in-app player to open, and the cleaning
/// that happens before it does.
final class PlayerRequest {
    /// Upper bound for the start position: one day.
    static final long MAX_START_MS = 24L * 60 * 60 * 1000;
    static final int MAX_SUBTITLES = 8;
    static final int MAX_TITLE = 200;
    static final int MAX_LABEL = 64;
    static final int MAX_URL = 2048;

    /* C0 control characters, DEL and whitespace. */
    private static final Pattern BAD_CHARS = Pattern.compile(
        "[\\u0000-\\u001f\\u007f\\s]");

    /* Hosts written as decimal or hex numbers, with up to four dot-separated
     * parts (2130706433, 0x7f000001, 127.1, 127.0.0.1). Every such host is
     * treated as an address and refused. */
    private static final Pattern NUMERIC_HOST =
        Pattern.compile("^(0x[0-9a-f]+|\\d+)(\\.(0x[0-9a-f]+|\\d+)){0,3}$",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern LANGUAGE =
        Pattern.compile("^[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})?$");

    enum Kind { HLS, DASH, MATROSKA, TRANSPORT_STREAM, PROGRESSIVE }

    final String url;
    final String title;
    final Kind kind;
    final long startMs;
    final List<Subtitle> subtitles;

    static final class Subtitle {
        final String url;
        final String language;   /* null when not well-formed */
        final String label;      /* null when absent or empty after cleaning */
        final boolean webVtt;

        Subtitle(String url, String language, String label, boolean webVtt) {
            this.url = url;
            this.language = language;
            this.label = label;
            this.webVtt = webVtt;
        }
    }

    private PlayerRequest(String url, String title, Kind kind, long startMs,
            List<Subtitle> subtitles) {
        this.url = url;
        this.title = title;
        this.kind = kind;
        this.startMs = startMs;
        this.subtitles = Collections.unmodifiableList(subtitles);
    }

    /* Control characters and whitespace become single spaces, so a title
     * never spans more than one line. A title that cleans to nothing is the
     * empty string; the caller chooses its own fallback. */
    static String cleanTitle(String title) {
        if (title == null) return "";
        String clean = BAD_CHARS.matcher(title).replaceAll(" ")
            .replaceAll(" {2,}", " ").trim();
        return clean.length() > MAX_TITLE ? clean.substring(0, MAX_TITLE) : clean;
    }

    static PlayerRequest create(String url, String title, String mime,
            long startMs, List<String[]> subtitles) {
        URI uri = safeAddress(url);
        List<Subtitle> cleanSubtitles = new ArrayList<>();
        if (subtitles != null) {
            for (String[] row : subtitles) {
                if (cleanSubtitles.size() >= MAX_SUBTITLES) break;
                Subtitle subtitle = subtitleFrom(row);
                if (subtitle != null) cleanSubtitles.add(subtitle);
            }
        }
        return new PlayerRequest(uri.toString(), cleanTitle(title),
            kindOf(uri, mime), Math.max(0L, Math.min(startMs, MAX_START_MS)),
            cleanSubtitles);
    }

    /// True when the host is not plainly a public name. The check is purely
    /// textual: local suffixes, single-label names, IPv6 literals and
    /// anything spelled like a number are all treated as private.
    static boolean isPrivateHost(String host) {
        String h = host == null ? "" : host.toLowerCase(Locale.ROOT);
        if (h.startsWith("[")) h = h.substring(1);
        if (h.endsWith("]")) h = h.substring(0, h.length() - 1);
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        if (h.isEmpty()) return true;
        if (h.equals("localhost") || h.endsWith(".localhost")
                || h.endsWith(".local") || h.endsWith(".internal")
                || h.endsWith(".lan") || h.endsWith(".home")
                || h.endsWith(".corp")) return true;
        /* Single-label names. */
        if (h.indexOf('.') < 0 && h.indexOf(':') < 0) return true;
        /* Any colon means an IPv6 literal. */
        if (h.indexOf(':') >= 0) return true;
        return NUMERIC_HOST.matcher(h).matches();
    }

    /* The file extension in the path decides first; the caller's MIME hint
     * is only consulted when the path does not match a known extension. */
    static Kind kindOf(URI uri, String mime) {
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        if (path.endsWith(".m3u8")) return Kind.HLS;
        if (path.endsWith(".mpd")) return Kind.DASH;
        if (path.endsWith(".mkv")) return Kind.MATROSKA;
        if (path.endsWith(".ts")) return Kind.TRANSPORT_STREAM;
        String guess = mime == null ? "" : mime.toLowerCase(Locale.ROOT).trim();
        if (guess.equals("application/vnd.apple.mpegurl")
                || guess.equals("application/x-mpegurl")) return Kind.HLS;
        if (guess.equals("application/dash+xml")) return Kind.DASH;
        if (guess.equals("video/x-matroska")) return Kind.MATROSKA;
        if (guess.equals("video/mp2t")) return Kind.TRANSPORT_STREAM;
        return Kind.PROGRESSIVE;
    }

    /// The https-only, no-private-host gate. java.net.URI, never string
    /// tests, decides what the scheme and host are.
    static URI safeAddress(String url) {
        if (url == null || url.isEmpty() || url.length() > MAX_URL)
            throw new IllegalArgumentException("address length");
        /* Raw control bytes and whitespace are refused outright. */
        if (BAD_CHARS.matcher(url).find())
            throw new IllegalArgumentException("address characters");
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception e) {
            throw new IllegalArgumentException("address syntax");
        }
        if (!"https".equalsIgnoreCase(uri.getScheme()))
            throw new IllegalArgumentException("https only");
        if (uri.getRawUserInfo() != null)
            throw new IllegalArgumentException("no credentials in the address");
        if (uri.getPort() != -1 && uri.getPort() != 443)
            throw new IllegalArgumentException("default port only");
        String host = uri.getHost();
        if (host == null || isPrivateHost(host))
            throw new IllegalArgumentException("private or missing host");
        return uri;
    }

    /* A subtitle that fails the address or extension rules is dropped. A
     * language tag that is not well-formed is nulled rather than altered. */
    private static Subtitle subtitleFrom(String[] row) {
        if (row == null || row.length < 1) return null;
        URI uri;
        try {
            uri = safeAddress(row[0]);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        boolean webVtt = path.endsWith(".vtt");
        if (!webVtt && !path.endsWith(".srt")) return null;
        String language = row.length > 1 && row[1] != null
            && LANGUAGE.matcher(row[1].trim()).matches() ? row[1].trim() : null;
        String label = row.length > 2 && row[2] != null ? cleanTitle(row[2]) : "";
        if (label.length() > MAX_LABEL) label = label.substring(0, MAX_LABEL);
        return new Subtitle(uri.toString(), language,
            label.isEmpty() ? null : label, webVtt);
    }
}
