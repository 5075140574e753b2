/*
 * Holds one pending share from a SEND or SEND_MULTIPLE intent in static state and hands it to the
 * web layer once. remember reads the intent's text, subject and content URIs into the shared
 * fields. take snapshots and clears those fields, copies each accepted media item into a fresh
 * cache directory, and returns a JSON object with text, subject, file descriptions and a skipped
 * count. Both entry points synchronize on the class, so a share arriving during a copy waits until
 * take finishes.
 */
package com.ixvevan.app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Text and files shared into the app by other apps.
 *
 * A SEND or SEND_MULTIPLE intent is remembered until the web layer takes it;
 * the shared media is then copied into a fresh directory under the app's
 * cache, and the previous share's directory is wiped first.
 */
final class ShareIntake {

    /**
     * Per-file cap of 1500 MiB (1,572,864,000 bytes), compared in copy against the bytes actually
     * read.
     */
    static final long MAX_BYTES = 1500L * 1024 * 1024;
    /**
     * At most 12 URIs are kept per share; later ones are dropped in add and are not counted as
     * skipped by take.
     */
    static final int MAX_FILES = 12;
    /**
     * Text and subject are each truncated to this many chars by clip.
     */
    static final int MAX_TEXT = 8000;

    /**
     * Parallel lists: the MIME type at index i belongs to the URI at index i. add appends to both
     * together, and remember and take clear both together.
     */
    private static final List<Uri> uris = new ArrayList<>();
    private static final List<String> types = new ArrayList<>();
    private static String text = "";
    private static String subject = "";

    private ShareIntake() {}

    /**
     * Rejections return silently. A null MIME is stored as an empty string, so types stays
     * non-null and aligned with uris.
     */
    private static void add(final Uri uri, final String mime) {
        if (ShareIntake.uris.size() >= MAX_FILES) {
            return;
        }
        if (!"content".equals(uri.getScheme())) {
            return; // only content URIs are accepted
        }
        if (uri.getAuthority() != null && uri.getAuthority().endsWith(".fileprovider")) {
            return; // FileProvider URIs are skipped
        }
        ShareIntake.uris.add(uri);
        ShareIntake.types.add(mime == null ? "" : mime);
    }

    /**
     * Null becomes an empty string, and longer values keep their first 8000 chars, so a 9000-char
     * text loses its last 1000.
     */
    private static String clip(final String value) {
        if (value == null) {
            return "";
        }
        return value.length() > MAX_TEXT ? value.substring(0, MAX_TEXT) : value;
    }

    /**
     * Returns a description of the copied file, or null when the type is not allowed, the stream
     * cannot be opened or the copy passes the cap; an IOException from opening or writing
     * propagates to take.
     */
    private static JSObject copy(final Context context, final Uri uri, final String mime,
                                 final File directory, final int index) throws IOException {
        // The resolver's type wins, and the type from the intent is used only when the resolver
        // reports none.
        String resolved = context.getContentResolver().getType(uri);
        if (resolved == null || resolved.isEmpty()) {
            resolved = mime == null ? "" : mime;
        }
        String name = displayName(context, uri);
        if (name.isEmpty()) {
            final String extension = resolved.isEmpty()
                ? null
                : MimeTypeMap.getSingleton().getExtensionFromMimeType(resolved);
            // Example: index 2 with type image/png gives shared-3.png, since MimeTypeMap maps that
            // type to png; with no known extension the name is just shared-3.
            name = "shared-" + (index + 1) + (extension != null ? "." + extension : "");
        }
        // Only media, octet-stream or an unknown type is copied.
        final String loose = resolved.toLowerCase(Locale.ROOT);
        // Lower-casing makes the check case-insensitive, so IMAGE/JPEG passes, and an empty type
        // is accepted as unknown.
        final boolean allowed = loose.startsWith("image/") || loose.startsWith("video/")
            || loose.startsWith("audio/") || loose.equals("application/octet-stream")
            || loose.isEmpty() || loose.equals("application/ogg")
            || loose.equals("application/vnd.apple.mpegurl");
        if (!allowed) {
            return null;
        }
        // Only the file on disk uses the sanitized name; the description below reports the
        // unsanitized display name. Each item gets its own folder, so equal names cannot collide.
        final File folder = new File(directory, String.valueOf(index));
        folder.mkdir();
        final File target = new File(folder, safeName(name));
        long total = 0;
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             FileOutputStream output = new FileOutputStream(target)) {
            if (input == null) {
                return null;
            }
            final byte[] buffer = new byte[64 * 1024];
            int read;
            // The actual byte count is checked; a file over the cap is deleted.
            while ((read = input.read(buffer)) != -1) {
                // The chunk that pushes total past the cap is never written. Closing before delete
                // releases the file handle, and the later try-with-resources close of the already
                // closed stream has no further effect.
                total += read;
                if (total > MAX_BYTES) {
                    output.close();
                    target.delete();
                    return null;
                }
                output.write(buffer, 0, read);
            }
        }
        final JSObject description = new JSObject();
        description.put("name", name);
        description.put("mime", resolved);
        // size is the exact number of bytes written to the target.
        description.put("size", total);
        description.put("path", target.getAbsolutePath());
        return description;
    }

    /**
     * Returns the first row's DISPLAY_NAME, or an empty string when there is no cursor, no row or
     * a null value, or when the query throws; copy then generates a name.
     */
    private static String displayName(final Context context, final Uri uri) {
        try (Cursor cursor = context.getContentResolver()
            .query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                final String value = cursor.getString(0);
                return value == null ? "" : value;
            }
        } catch (final Exception ignored) {
            // fall back to a generated name
        }
        return "";
    }

    /** Remembers a SEND or SEND_MULTIPLE payload until the web page takes it. */
    static synchronized void remember(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        final boolean single = Intent.ACTION_SEND.equals(action);
        final boolean multiple = Intent.ACTION_SEND_MULTIPLE.equals(action);
        if (!single && !multiple) {
            return;
        }
        // Text and subject are replaced before the stream parsing, so they are kept even if
        // reading the extras throws below.
        ShareIntake.text = clip(intent.getStringExtra(Intent.EXTRA_TEXT));
        ShareIntake.subject = clip(intent.getStringExtra(Intent.EXTRA_SUBJECT));
        // A new share replaces any earlier one that take has not collected yet.
        ShareIntake.uris.clear();
        ShareIntake.types.clear();
        try {
            if (single) {
                final Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (stream != null) {
                    // Every stream gets the intent's single getType value, which the resolver's
                    // type may override later in copy.
                    add(stream, intent.getType());
                }
            } else {
                final ArrayList<Parcelable> streams =
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (streams != null) {
                    for (final Parcelable stream : streams) {
                        if (stream instanceof Uri) {
                            add((Uri) stream, intent.getType());
                        }
                    }
                }
            }
            // Fall back to ClipData when the stream extras gave nothing usable.
            final ClipData clip = intent.getClipData();
            // Runs only when no stream URI was accepted, and the loop also stops at the 12-item
            // cap.
            if (ShareIntake.uris.isEmpty() && clip != null) {
                for (int i = 0; i < clip.getItemCount() && ShareIntake.uris.size() < MAX_FILES; i++) {
                    final Uri uri = clip.getItemAt(i).getUri();
                    if (uri != null) {
                        add(uri, intent.getType());
                    }
                }
            }
        } catch (final Exception ignored) {
            // malformed extras are ignored
        }
        // Mark the intent as consumed so it is not taken as a new share again.
        intent.setAction(Intent.ACTION_MAIN);
        // EXTRA_SUBJECT stays on the intent, but with the action now MAIN a second remember call
        // returns early anyway.
        intent.removeExtra(Intent.EXTRA_STREAM);
        intent.removeExtra(Intent.EXTRA_TEXT);
    }

    private static String safeName(final String raw) {
        // Example: ../a:b.jpg becomes .._a_b.jpg here and _._a_b.jpg after the leading-dot rule,
        // so the name can neither add a path component nor start with a dot.
        String safe = raw.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        if (safe.startsWith(".")) {
            safe = "_" + safe.substring(1);
        }
        // Keeps the last 120 chars, not the first, so the extension at the end survives a long
        // name.
        if (safe.length() > 120) {
            safe = safe.substring(safe.length() - 120);
        }
        // Replacements never shorten the name, so only an empty input reaches this fallback.
        return safe.isEmpty() ? "shared" : safe;
    }

    /** Move everything received so far into the cache and clear it. */
    static synchronized JSObject take(final Context context) {
        final JSObject out = new JSObject();
        final JSArray files = new JSArray();
        final String outText = ShareIntake.text;
        final String outSubject = ShareIntake.subject;
        // State is copied and cleared before any I/O, so a failing copy cannot leave the same
        // share to be taken twice.
        final List<Uri> received = new ArrayList<>(ShareIntake.uris);
        final List<String> received_types = new ArrayList<>(ShareIntake.types);
        ShareIntake.text = "";
        ShareIntake.subject = "";
        ShareIntake.uris.clear();
        ShareIntake.types.clear();
        int skipped = 0;
        if (!received.isEmpty()) {
            // One directory per share under the app's cache; earlier shares are wiped first.
            final File root = new File(context.getCacheDir(), "shared");
            // Wiping before creating the new directory leaves only the latest share's files on
            // disk; paths returned by an earlier take no longer exist.
            wipe(root);
            final File directory = new File(root, UUID.randomUUID().toString());
            // If the directory cannot be made, every received item counts as skipped and files
            // stays empty.
            if (directory.mkdirs()) {
                for (int i = 0; i < received.size(); i++) {
                    try {
                        final JSObject described =
                            copy(context, received.get(i), received_types.get(i), directory, i);
                        if (described != null) {
                            files.put(described);
                        } else {
                            skipped++;
                        }
                    } catch (final Exception rejected) {
                        // an unreadable item is counted as skipped
                        skipped++;
                    }
                }
            } else {
                skipped = received.size();
            }
        }
        out.put("text", outText);
        out.put("subject", outSubject);
        out.put("files", files);
        out.put("skipped", skipped);
        return out;
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory; delete results are
     * ignored.
     */
    private static void wipe(final File target) {
        if (target == null || !target.exists()) {
            return;
        }
        final File[] children = target.listFiles();
        if (children != null) {
            for (final File child : children) {
                wipe(child);
            }
        }
        target.delete();
    }
}
