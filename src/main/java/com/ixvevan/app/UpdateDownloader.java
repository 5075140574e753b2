/*
 * Fetches an update file over HTTP into a part file, spread over several candidate addresses, and
 * moves it into place only after a SHA-256 check. fetch runs one retry loop. Each pass opens one
 * connection and lets UpdatePolicy classify the answer. It then copies the body while checking
 * size limits and the listener's cancel flag. A broken connection is retried after a delay,
 * resuming from the bytes already on disk. Size, storage, cancellation and refusal end the call
 * with a Failure, and the hash is checked once the loop has left.
 */
package com.ixvevan.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Downloads an update installer from a list of candidate addresses, resuming a
 * part file with {@code Range}, and moves it into place only when its SHA-256
 * matches the published one.
 *
 * <p>How an answer is judged, how big an installer may be and how long to wait
 * between attempts are decided by {@link UpdatePolicy}.
 *
 * <p>Pure Java: no Android class appears here.
 */
public final class UpdateDownloader {

    /** Connect timeout of one attempt. */
    static final int CONNECT_TIMEOUT_MS = 15_000;

    /**
     * Between two reads.  A stall ends the attempt, and the part file keeps
     * whatever arrived.
     */
    static final int READ_TIMEOUT_MS = 30_000;

    /** Receives progress and is asked at every read whether to stop. */
    public interface Listener {
        /**
         * @param attempt the number of attempts in a row that moved no byte
         *        while waiting; 0 otherwise
         */
        void progress(long writtenBytes, long totalBytes, String stageLabel, int attempt);

        /** A clean stop: the part file is left on disk for {@code Range}. */
        boolean cancelled();
    }

    /** The wait between attempts. */
    public interface Clock {
        /**
         * The delay passed here comes from UpdatePolicy.retryDelayMs, and an InterruptedException
         * thrown by it leaves fetch unchanged, without being turned into a Failure.
         */
        void sleep(long millis) throws InterruptedException;
    }

    /** Raised when the download cannot be trusted or completed. */
    public static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        /** "integrity", "size", "storage", "cancelled", "network", "refused". */
        public final String kind;

        /**
         * kind holds one of the labels listed above so callers can branch on it; message carries
         * the user-facing text.
         */
        public Failure(String kind, String message) {
            super(message);
            this.kind = kind;
        }
    }

    /**
     * Shared by every storage-kind Failure, including the catch-all at the end of fetch.
     */
    static final String STORAGE_MESSAGE =
            "تعذر حفظ ملف التحديث على الهاتف. تحقق من المساحة المتاحة.";

    /**
     * Only static members exist, so no instance is ever made.
     */
    private UpdateDownloader() {}

    /**
     * Downloads into {@code partFile}, verifies it and renames it to
     * {@code targetApk}.
     *
     * <p>{@code partFile} is kept when a connection breaks, so a later attempt
     * resumes from it; it is removed when it cannot belong to this release or
     * its hash is wrong. A part that already has every byte is verified before
     * anything else.
     */
    public static void fetch(
            List<String> candidates,
            File partFile,
            File targetApk,
            String expectedSha256,
            long expectedSize,
            String token,
            Listener listener,
            Clock clock) throws Failure, InterruptedException {

        // The hash must be exactly 64 hex digits in either case, since later comparisons use
        // equalsIgnoreCase.
        if (candidates == null || candidates.isEmpty()
                || expectedSha256 == null
                || !expectedSha256.matches("[a-fA-F0-9]{64}")) {
            throw new Failure("refused", "بيانات التحديث غير صالحة.");
        }
        // A size of zero or less means unknown; the limit is then checked later, against announced
        // lengths and against the bytes as they arrive.
        if (expectedSize > 0 && !UpdatePolicy.sizeAllowed(expectedSize)) {
            throw new Failure("size", "ملف التحديث أكبر من الحد المسموح.");
        }

        try {
            // Already present and verified: nothing to download.
            if (targetApk.exists()) {
                // An earlier finished file whose hash still matches ends the call at once; a
                // mismatching one is deleted so the rename at the end can succeed.
                if (expectedSha256.equalsIgnoreCase(sha256Of(targetApk))) {
                    listener.progress(targetApk.length(), targetApk.length(), "verifying", 0);
                    return;
                }
                targetApk.delete();
            }

            File parent = partFile.getParentFile();
            if (parent != null) parent.mkdirs();

            long have = partFile.exists() ? partFile.length() : 0;
            // Whatever UpdatePolicy rejects is deleted, so the first request then asks for the
            // whole file.
            if (!UpdatePolicy.partUsable(have, expectedSize)) {
                // A part that cannot belong to this release is thrown away.
                partFile.delete();
                have = 0;
            }

            // -1 until some source has said how big the file is.
            long total = expectedSize > 0 ? expectedSize : -1;

            // This counter rises only when a connection fails, so with three candidates the fifth
            // failure, attempt 5, picks index 2. A DISCARD restart reuses the same address.
            int attempt = 0;       // where in the candidate list we are
            // This counter is reset each time a read stores bytes, so only failures that moved
            // nothing in a row count toward giving up.
            int failedStarts = 0;  // attempts in a row that moved no byte at all
            int restarts = 0;      // transfers told by the server to start over

            // Retries until UpdatePolicy.mayRetry gives up.
            while (true) {
                // If the part already holds the expected number of bytes, no request is sent and
                // the loop goes straight to the hash check.
                if (have == expectedSize && expectedSize > 0) break;   // all there

                if (listener.cancelled()) {
                    throw new Failure("cancelled", "أُلغي تنزيل التحديث.");
                }

                // written starts at have, so a failure before any byte arrives leaves written
                // equal to have and counts as a failed start.
                String url = candidates.get(attempt % candidates.size());
                long written = have;

                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setInstanceFollowRedirects(false);  // redirects are not followed
                    conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    conn.setReadTimeout(READ_TIMEOUT_MS);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Accept-Encoding", "identity");  // lengths count raw bytes
                    // A token that does not match the pattern is silently left off the request
                    // instead of ending the call.
                    if (token != null && token.matches("[A-Za-z0-9_.-]+")) {
                        conn.setRequestProperty("Authorization", "Bearer " + token);
                    }
                    String rangeHeader = UpdatePolicy.rangeFrom(have);
                    if (rangeHeader != null) {
                        conn.setRequestProperty("Range", rangeHeader);
                    }

                    int code = conn.getResponseCode();
                    UpdatePolicy.Answer answer = UpdatePolicy.judge(
                            code, conn.getHeaderField("Content-Range"), have, expectedSize);

                    // COMPLETE leaves without a body being read, and the part is hashed as it
                    // stands.
                    if (answer == UpdatePolicy.Answer.COMPLETE) break;
                    if (answer == UpdatePolicy.Answer.DISCARD) {
                        // The part does not fit the answer: start again from
                        // zero, at most twice; after that it counts as a failed
                        // attempt.
                        partFile.delete();
                        restarts++;
                        // The first two restarts retry at once with have = 0. From the third on,
                        // written = 0 makes the catch block resume from zero and apply the retry
                        // limit and delay.
                        if (restarts <= 2) {
                            have = 0;
                            continue;
                        }
                        written = 0;
                        throw new IOException("the server keeps sending a part that does not fit");
                    }
                    if (answer == UpdatePolicy.Answer.FAIL) {
                        // These four codes end the call for good; any other FAIL status is handled
                        // like a broken connection.
                        if (code == 401 || code == 403 || code == 404 || code == 410) {
                            // Permanent: retrying cannot help.
                            throw new Failure("refused",
                                    "هذا التحديث لم يعد متاحاً. "
                                    + "أعد فتح التطبيق للتحقق من آخر إصدار.");
                        }
                        throw new IOException("status " + code);
                    }

                    boolean append = answer == UpdatePolicy.Answer.APPEND;
                    // A non-append answer rewrites the part from byte zero, because the stream
                    // below opens without append.
                    written = append ? have : 0;

                    // The size from Content-Range when resuming, from
                    // Content-Length otherwise.
                    long streamTotal;
                    if (append) {
                        streamTotal = UpdatePolicy.totalOf(conn.getHeaderField("Content-Range"));
                    } else {
                        streamTotal = conn.getContentLengthLong();
                    }
                    // getContentLengthLong gives -1 when the length is unknown, so a missing
                    // header keeps the earlier total and never erases it.
                    if (streamTotal > 0) total = streamTotal;

                    if (total > 0 && !UpdatePolicy.sizeAllowed(total)) {
                        throw new Failure("size", "ملف التحديث أكبر من الحد المسموح.");
                    }
                    // A source announcing a size other than the published one is refused as
                    // integrity, not retried on another address.
                    if (expectedSize > 0 && total > 0 && total != expectedSize) {
                        throw new Failure("integrity",
                                "حجم ملف التحديث لا يطابق الإصدار المنشور. "
                                + "لم يُثبّت أي ملف.");
                    }

                    FileOutputStream out;
                    try {
                        // Opening with append false truncates the part file, discarding any
                        // earlier partial bytes.
                        out = new FileOutputStream(partFile, append);
                    } catch (IOException cannotOpen) {
                        throw new Failure("storage", STORAGE_MESSAGE);
                    }
                    try (InputStream in = conn.getInputStream()) {
                        byte[] buf = new byte[32 * 1024];
                        int read;
                        while ((read = in.read(buf)) != -1) {
                            // Cancelling mid-stream still runs the finally block below, so bytes
                            // already written stay on disk for a later Range request.
                            if (listener.cancelled()) {
                                throw new Failure("cancelled", "أُلغي تنزيل التحديث.");
                            }
                            try {
                                out.write(buf, 0, read);
                            } catch (IOException disk) {
                                // The phone could not store the bytes; another
                                // address will not help.
                                throw new Failure("storage", STORAGE_MESSAGE);
                            }
                            written += read;
                            // Checked per chunk so a source that never announced a length cannot
                            // fill the disk past the allowed size.
                            if (!UpdatePolicy.sizeAllowed(written)) {
                                throw new Failure("size", "ملف التحديث أكبر من الحد المسموح.");
                            }
                            // More bytes than announced is refused as well.
                            if (total > 0 && written > total) {
                                throw new Failure("size", "ملف التحديث أكبر من الحد المسموح.");
                            }
                            failedStarts = 0;
                            listener.progress(written, total, "downloading", 0);
                        }
                    } finally {
                        // Flushed to disk before it is verified; errors here
                        // are ignored.
                        try {
                            // Runs on success, on cancellation and on failure alike, so the part
                            // length seen by the next attempt matches what reached disk.
                            out.getFD().sync();
                        } catch (IOException ignored) {
                        }
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }

                    // When no total is known, the end of the stream is taken as the end of the
                    // file and only the hash check follows.
                    if (total > 0 && written < total) {
                        // A stream shorter than announced is a broken connection.
                        throw new IOException("the connection closed after "
                                + written + " of " + total);
                    }
                    have = written;
                    break;
                } catch (IOException ioProblem) {
                    // A broken connection is retried, resuming from what arrived.
                    if (written == have) failedStarts++;
                    // Only failed starts count toward the limit, so a connection that keeps
                    // breaking after some progress is retried again and again.
                    if (!UpdatePolicy.mayRetry(failedStarts)) {
                        throw new Failure("network",
                                "تعذر إكمال تنزيل التحديث بسبب الاتصال. "
                                + "ما تم تنزيله محفوظ؛ اضغط «إعادة المحاولة» "
                                + "للمتابعة من حيث توقف.");
                    }
                    attempt++;
                    // Reports at least 1 even after a break that had made progress, since
                    // failedStarts is 0 then.
                    listener.progress(written, total, "waiting", Math.max(1, failedStarts));
                    clock.sleep(UpdatePolicy.retryDelayMs(Math.max(1, failedStarts)));
                    // The next Range request starts at written. After a rewrite, for example 0
                    // plus 500 bytes received, it resumes at 500.
                    have = written;
                    continue;
                } finally {
                    // Runs on break and continue too, so each pass releases its connection before
                    // the next one opens.
                    if (conn != null) conn.disconnect();
                }
            }

            // Only a file matching the published SHA-256 is moved into place.
            listener.progress(have, total > 0 ? total : have, "verifying", 0);
            // A part with a wrong hash is deleted, so the next fetch downloads it all over again
            // instead of resuming.
            if (!expectedSha256.equalsIgnoreCase(sha256Of(partFile))) {
                partFile.delete();
                throw new Failure("integrity",
                        "لم ينجح التحقق من سلامة التحديث. لم يُثبّت أي ملف.");
            }
            // Removed first because renameTo returns false rather than throwing when it cannot
            // complete the move.
            if (targetApk.exists()) targetApk.delete();
            if (!partFile.renameTo(targetApk)) {
                throw new Failure("storage", STORAGE_MESSAGE);
            }
        } catch (Failure | InterruptedException e) {
            // Failures and interrupts pass through as they are; anything else, such as an error
            // while hashing, is reported as storage.
            throw e;
        } catch (Exception e) {
            // Anything else unexpected is reported as a storage problem.
            throw new Failure("storage", STORAGE_MESSAGE);
        }
    }

    /**
     * Reads the file in 64 KiB chunks into one SHA-256 digest and returns the hex form produced by
     * UpdatePolicy.hex. fetch compares it ignoring case.
     */
    public static String sha256Of(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buf)) != -1) {
                digest.update(buf, 0, read);
            }
        }
        return UpdatePolicy.hex(digest.digest());
    }
}
