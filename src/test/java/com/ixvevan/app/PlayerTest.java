/*
 * Checks the player plugin end to end: play turns page options into the extras of an intent for
 * the player activity, refuses a second play while one is open, and refuses http links. The test
 * then runs the activity from that intent, recreates it once, moves the clock until playback ends,
 * finishes it and reads the closed event the page listener got. Media comes from a tunnelled local
 * server that answers caption paths with WebVTT text and every other path with a one-second WAV
 * clip.
 */
package com.ixvevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String HOST = "media.example.com";
    private Tunnel tunnel;

    /** A tiny mono 8-bit PCM WAV file of the given number of samples at 8 kHz. */
    private static byte[] wav(int samples) {
        // 44 header bytes, then one byte per 8-bit mono sample.
        ByteBuffer out = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // Fields are little-endian as the buffer order sets; the first size field is the file
        // length less 8, that is 44 + samples − 8.
        out.putInt(0x46464952).putInt(36 + samples).putInt(0x45564157).putInt(0x20746d66).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
            .putInt(0x61746164).putInt(samples);
        // 8-bit samples are unsigned and centred on 128; an amplitude of 60 keeps every value
        // between 68 and 188.
        for (int i = 0; i < samples; i++) out.put((byte) (128 + (int) (60 * Math.sin(i / 4.0))));
        return out.array();
    }

    /** The player only takes public https addresses, so the media host is served through a tunnel. */
    @Before
    public void startMediaServer() throws Exception {
        // 8000 samples at 8000 a second make the one-second clip the closing report gives as 1000
        // ms.
        byte[] clip = wav(8000);
        byte[] captions = "WEBVTT\n\n00:00.000 --> 00:01.000\nمرحبا\n".getBytes("UTF-8");
        tunnel = new Tunnel(HOST, exchange -> {
            // Only paths ending in .vtt get captions; the clip path and any other get the audio.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".vtt") ? captions : clip;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @After
    public void stopMediaServer() throws IOException {
        tunnel.close();
    }

    @Test
    public void playOpensOnePlayerThatPlaysTheClipAndReportsWhenClosed() throws Exception {
        Page page = Page.open();
        // The listener is added before play so the closed event has somewhere to arrive.
        String closed = page.listen("IxvevanPlayer", "closed");
        JSObject options = new JSObject();
        options.put("url", "https://" + HOST + "/clip.wav");
        options.put("title", "Clip");
        options.put("accent", "#1A2B3C");
        JSArray subtitles = new JSArray();
        JSObject arabic = new JSObject();
        arabic.put("url", "https://" + HOST + "/ar.vtt");
        arabic.put("lang", "ar");
        arabic.put("label", "عربي");
        subtitles.put(arabic);
        options.put("subtitles", subtitles);
        assertTrue(page.call("IxvevanPlayer", "play", options).ok);
        Intent started = Shadows.shadowOf(page.activity).getNextStartedActivity();
        assertEquals("https://" + HOST + "/clip.wav", started.getStringExtra(IxvevanPlayerActivity.EXTRA_URL));
        // Each subtitle crosses as three strings in order: url, language and label.
        assertArrayEquals(new String[] {"https://" + HOST + "/ar.vtt", "ar", "عربي"},
            started.getStringArrayExtra(IxvevanPlayerActivity.EXTRA_SUBTITLES));
        // The six-digit colour gains an opaque alpha byte.
        assertEquals(0xFF1A2B3C, started.getIntExtra(IxvevanPlayerActivity.EXTRA_ACCENT, 0));
        // A second play before the player closes is rejected.
        assertEquals("player already open", page.call("IxvevanPlayer", "play", options).message());

        ActivityController<IxvevanPlayerActivity> player = Robolectric.buildActivity(IxvevanPlayerActivity.class, started).setup();
        // Recreating takes the activity through destroy and create, as a configuration change
        // would.
        player.recreate();
        // ended is private, so it is read through reflection.
        java.lang.reflect.Field ended = IxvevanPlayerActivity.class.getDeclaredField("ended");
        ended.setAccessible(true);
        // At most 3000 rounds of 10 ms, 30 seconds of test clock, are allowed for playback to end.
        for (int i = 0; i < 3000 && !ended.getBoolean(player.get()); i++) {
            Page.idle();
            // The audio output drains by the clock, which only moves when the test moves it.
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        }
        player.get().finish();
        // Finishing makes the activity send its closed report, read as the first reply on the
        // listener.
        JSObject report = page.reply(closed, 0).data;
        assertTrue(report.getBool("ended"));
        assertEquals(1000, report.getLong("durationMs"));
        // The position has reached at least the full second.
        assertTrue(report.getLong("positionMs") >= 1000);
        assertEquals(0, (int) report.getInteger("error"));
        // The Activity recreated on the way reported nothing.
        assertEquals(1, page.count(closed));

        options.put("url", "http://" + HOST + "/clip.wav");
        // The same options with an http url are refused.
        assertEquals("link not accepted", page.call("IxvevanPlayer", "play", options).message());
    }
}
