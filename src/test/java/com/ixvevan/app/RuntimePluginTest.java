/*
 * Exercises the runtime plugin through the test page: push events and push tokens reaching the
 * page, launch and share targets that are read back once, system bar colours that persist to the
 * next start, and the update path. The update tests serve a release from a tunnelled host that
 * honours open-ended Range requests and records every Range header, so a test can see whether a
 * request was made and where it resumed. The last test calls the downloader and the resume policy
 * directly, without the page.
 */
package com.ixvevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.Window;

import androidx.core.view.WindowCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboCursor;

@RunWith(RobolectricTestRunner.class)
public class RuntimePluginTest {
    private static final String RT = "IxvevanRuntime";
    /**
     * The one address serve answers to; the refusal test varies it to check which forms are turned
     * down.
     */
    private static final String RELEASE = "https://release.example/download/app.apk";
    private Tunnel server;
    /**
     * One entry per request reaching the server: its Range header text, or "null" when none was
     * sent; empty means no request was made.
     */
    final List<String> ranges = new ArrayList<>();

    /** Serves the bytes at the release host's /download/app.apk, honouring a Range request, or answers status alone. */
    String serve(byte[] body, int status) throws Exception {
        // Starts a new tunnel on each call, so stopServer must run before serving again within one
        // test.
        server = new Tunnel("release.example", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            if (status != 200) {
                // Any status other than 200 is answered with headers only.
                exchange.sendResponseHeaders(status, -1);
            } else if (range != null) {
                // Keeps only the digits of an open-ended range, so "bytes=2000-" gives 2000; other
                // range forms are not handled.
                int from = Integer.parseInt(range.replaceAll("\\D", ""));
                // For 5000 bytes from 2000 the header reads bytes 2000-4999/5000, and 3000 bytes
                // follow under 206.
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                exchange.sendResponseHeaders(206, body.length - from);
                exchange.getResponseBody().write(body, from, body.length - from);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        // Every caller gets the same address whatever body or status is served.
        return RELEASE;
    }

    @After
    public void stopServer() throws Exception {
        // Cleared after closing so a later call, as the downloader test makes mid-test, finds
        // nothing left to close.
        if (server != null) server.close();
        server = null;
    }

    static String sha256(byte[] data) throws Exception {
        // Hex SHA-256 in the form UpdatePolicy.hex gives, passed by the update requests as the
        // expected digest.
        return UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    @Test
    public void pushReachesThePageListener() {
        Page page = Page.open();
        // listen returns only once the listener is registered, so the static push below is not
        // lost.
        String listener = page.listen(RT, "push");
        IxvevanRuntimePlugin.pushToPage("message", "c-9");
        JSObject event = page.reply(listener, 0).data;
        assertEquals("message", event.getString("type"));
        // The second argument of pushToPage arrives as callId.
        assertEquals("c-9", event.getString("callId"));
    }

    @Test
    public void launchTargetIsReadBackOnce() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("ixvevan_call", "call-7").putExtra("ixvevan_call_answer", true);
        Page page = Page.open(intent);
        JSObject first = page.call(RT, "launchState").data;
        assertEquals("call-7", first.getString("call"));
        assertTrue(first.getBoolean("answer"));
        // Reading the launch state consumes it: the second read gives an empty call.
        assertEquals("", page.call(RT, "launchState").data.getString("call"));

        // An intent delivered to the running activity sets a new target, with scope and id, which
        // is likewise read only once.
        page.activity.onNewIntent(new Intent().putExtra("ixvevan_open_scope", "group").putExtra("ixvevan_open_id", "g1"));
        JSObject opened = page.call(RT, "launchState").data;
        assertEquals("group", opened.getString("scope"));
        assertEquals("g1", opened.getString("id"));
        assertEquals("", page.call(RT, "launchState").data.getString("scope"));
    }

    @Test
    public void sharedTextAndFileComeBackWithTheFileCopied() throws Exception {
        Uri image = Uri.parse("content://media.test/images/1");
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "look").putExtra(Intent.EXTRA_STREAM, image);
        Page page = Page.open(share);
        // The stream is registered after the activity has started, and the copy takeShared returns
        // still holds its 3 bytes.
        Shadows.shadowOf(page.activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        JSObject shared = page.call(RT, "takeShared").data;
        assertEquals("look", shared.getString("text"));
        JSONObject file = shared.getJSONArray("files").getJSONObject(0);
        assertEquals(3, file.getLong("size"));
        assertTrue(new File(file.getString("path")).isFile());
        // A second takeShared finds no files, since the share was consumed.
        assertEquals(0, page.call(RT, "takeShared").data.getJSONArray("files").length());
    }

    @Test
    public void sharedItemsWithNamesThatSanitizeAlikeKeepTheirOwnFiles() throws Exception {
        ArrayList<Uri> items = new ArrayList<>(Arrays.asList(Uri.parse("content://media.test/a"), Uri.parse("content://media.test/b")));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, items);
        Page page = Page.open(share);
        for (int i = 0; i < 2; i++) {
            RoboCursor name = new RoboCursor();
            name.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME));
            // Two display names that differ only in a character that file name sanitizing treats
            // alike.
            name.setResults(new Object[][] {{i == 0 ? "a:b.png" : "a?b.png"}});
            Shadows.shadowOf(page.activity.getContentResolver()).setCursor(items.get(i), name);
            // The items have different lengths, 1 and 2 bytes, so the assertions show neither copy
            // overwrote the other.
            Shadows.shadowOf(page.activity.getContentResolver()).registerInputStream(items.get(i), new ByteArrayInputStream(new byte[i + 1]));
        }
        org.json.JSONArray files = page.call(RT, "takeShared").data.getJSONArray("files");
        assertEquals(1, new File(files.getJSONObject(0).getString("path")).length());
        assertEquals(2, new File(files.getJSONObject(1).getString("path")).length());
    }

    @Test
    public void shareIntakeSkipsUnreadableAndDropsForeignItems() throws Exception {
        Uri good = Uri.parse("content://media.test/v/1");
        ArrayList<Uri> items = new ArrayList<>(Arrays.asList(good, Uri.parse("content://media.test/missing"),
            Uri.parse("file:///sdcard/a.mp4"), Uri.parse("content://other.fileprovider/x")));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/mp4")
            .putExtra(Intent.EXTRA_TEXT, new String(new char[9000]).replace('\0', 'a'))
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, items);
        Page page = Page.open(share);
        Shadows.shadowOf(page.activity.getContentResolver()).registerInputStream(good, new ByteArrayInputStream(new byte[10]));
        JSObject shared = page.call(RT, "takeShared").data;
        // The text is cut to exactly ShareIntake.MAX_TEXT characters.
        assertEquals(ShareIntake.MAX_TEXT, shared.getString("text").length());
        assertEquals(1, shared.getJSONArray("files").length());
        // With no display name given, the kept file is named from its position and the video type.
        assertEquals("shared-1.mp4", shared.getJSONArray("files").getJSONObject(0).getString("name"));
        // Only the unreadable content item counts as skipped; the file and foreign items are
        // dropped without being counted.
        assertEquals(1, shared.getInt("skipped"));
    }

    @Test
    public void barsArePaintedFromThePageAndKeptForTheNextStart() {
        Page page = Page.open();
        Window window = page.activity.getWindow();
        // A fresh start has dark status bar icons.
        assertFalse(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());
        assertTrue(page.call(RT, "paintBars", new JSObject().put("dark", false).put("color", "#F0F0F0")).ok);
        // dark false with a light colour gives light-appearance bars, and the status bar takes the
        // colour as opaque ARGB.
        assertEquals(0xFFF0F0F0, window.getStatusBarColor());
        assertTrue(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());
        // A second start, opened without painting, already shows the stored colour and light
        // navigation bars.
        Window next = Page.open().activity.getWindow();
        assertEquals(0xFFF0F0F0, next.getNavigationBarColor());
        assertTrue(WindowCompat.getInsetsController(next, next.getDecorView()).isAppearanceLightNavigationBars());
    }

    @Test
    public void refreshInfoReturnsRates() {
        JSObject info = Page.open().call(RT, "refreshInfo").data;
        // Only the presence of both keys is checked, not their values.
        assertTrue(info.has("current"));
        assertTrue(info.has("highest"));
    }

    @Test
    public void updateDownloadsVerifiesAndOffersTheInstall() throws Exception {
        byte[] apk = "release bytes".getBytes("UTF-8");
        String url = serve(apk, 200);
        Page page = Page.open();
        String progress = page.listen(RT, "updateProgress");
        JSObject request = new JSObject().put("urls", new JSArray().put(url)).put("sha256", sha256(apk));
        Page.Reply done = page.call(RT, "update", request);
        // The rejection message is shown if the update fails.
        assertTrue(done.message(), done.ok);
        // The downloaded file is offered through the app's FileProvider authority.
        assertTrue(done.data.getString("uri").startsWith("content://com.ixvevan.app.fileprovider/"));
        // The first progress event already reports every byte written, as the release is small.
        assertEquals(apk.length, page.reply(progress, 0).data.getLong("written"));
        // The install intent is started on the application and typed as an Android package
        // archive.
        Intent install = Shadows.shadowOf(page.activity.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Removing the cached file makes the next update download again rather than reuse it.
        new File(page.activity.getCacheDir(), "update/update.apk").delete();
        request.put("sha256", sha256("other".getBytes("UTF-8")));
        // A digest that does not match fails with code integrity, and the downloaded file is not
        // kept.
        assertEquals("integrity", page.call(RT, "update", request).code());
        assertFalse(new File(page.activity.getCacheDir(), "update/update.apk").exists());
    }

    @Test
    public void updateIsRefusedOffTheReleasePaths() throws Exception {
        serve(new byte[1], 200);
        org.json.JSONArray urls = new JSArray().put(RELEASE.replace("https", "http")).put("https://cdn.release.example/download/app.apk")
            .put(RELEASE + "?v=2").put("https://release.example/app.apk").put("not a url");
        Page.Reply refused = Page.open().call(RT, "update", new JSObject().put("urls", urls).put("sha256", sha256(new byte[1])));
        assertEquals("refused", refused.code());
        // No Range entry was recorded, so none of the addresses was requested.
        assertTrue(ranges.isEmpty());
    }

    @Test
    public void pushTokenFromTheMessagingServiceReachesThePage() {
        Page page = Page.open();
        // The token is an empty string until the messaging service receives one.
        assertEquals("", page.call(RT, "pushToken").data.getString("token"));
        // onNewToken on a separate service instance is enough for the page's next read to see it.
        org.robolectric.Robolectric.buildService(IxvevanMessagingService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", page.call(RT, "pushToken").data.getString("token"));
    }

    @Test
    public void downloaderResumesARangeAndRefusesGoneOrOversizedReleases() throws Exception {
        byte[] apk = new byte[5000];
        Arrays.fill(apk, (byte) 7);
        File dir = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "u");
        File part = new File(dir, "a.part");
        File target = new File(dir, "a.apk");
        dir.mkdirs();
        try (OutputStream out = new java.io.FileOutputStream(part)) {
            // A part file with the first 2000 of 5000 bytes, so fetch should resume rather than
            // restart.
            out.write(apk, 0, 2000);
        }
        // Ignores progress and never cancels.
        UpdateDownloader.Listener quiet = new UpdateDownloader.Listener() {
            @Override public void progress(long written, long total, String stage, int attempt) {}
            @Override public boolean cancelled() { return false; }
        };
        List<String> url = Arrays.asList(serve(apk, 200));
        UpdateDownloader.fetch(url, part, target, sha256(apk), apk.length, "", quiet, ms -> {});
        // The request asked for the rest of the file from byte 2000.
        assertEquals("bytes=2000-", ranges.get(0));
        // Appending the 3000 served bytes to the part yields the full release.
        assertEquals(sha256(apk), UpdateDownloader.sha256Of(target));
        // A 206 whose range starts at the 2000 passed and totals the 5000 passed is appended; the
        // same range with total 6000 is discarded.
        assertEquals(UpdatePolicy.Answer.APPEND, UpdatePolicy.judge(206, "bytes 2000-4999/5000", 2000, 5000));
        assertEquals(UpdatePolicy.Answer.DISCARD, UpdatePolicy.judge(206, "bytes 2000-4999/6000", 2000, 5000));
        // A 416 with 5000 and 5000 passed is taken as complete.
        assertEquals(UpdatePolicy.Answer.COMPLETE, UpdatePolicy.judge(416, null, 5000, 5000));
        // Stops the first server so serve can start one that answers 410.
        stopServer();

        // Removes the finished file so the next fetch has nothing already in place.
        target.delete();
        List<String> gone = Arrays.asList(serve(apk, 410));
        try {
            UpdateDownloader.fetch(gone, part, target, sha256(apk), 0, "", quiet, ms -> {});
            throw new AssertionError("a gone release was fetched");
        } catch (UpdateDownloader.Failure f) {
            // A 410 answer fails with kind refused.
            assertEquals("refused", f.kind);
        }
        try {
            UpdateDownloader.fetch(gone, part, target, sha256(apk), UpdatePolicy.MAX_BYTES + 1, "", quiet, ms -> {});
            throw new AssertionError("an oversized release was fetched");
        } catch (UpdateDownloader.Failure f) {
            // Even against the 410 server the failure is size, so a declared size above MAX_BYTES
            // is refused before the server's answer can decide the outcome.
            assertEquals("size", f.kind);
        }
    }
}
