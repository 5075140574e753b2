package com.ixvevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String HOST = "media.example.com";
    private HttpsServer server;
    private ServerSocket tunnel;
    private ProxySelector proxies;
    private SSLSocketFactory sockets;
    private HostnameVerifier names;

    /** A tiny mono 8-bit PCM WAV file of the given number of samples at 8 kHz. */
    private static byte[] wav(int samples) {
        ByteBuffer out = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0x46464952).putInt(36 + samples).putInt(0x45564157).putInt(0x20746d66).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
            .putInt(0x61746164).putInt(samples);
        for (int i = 0; i < samples; i++) out.put((byte) (128 + (int) (60 * Math.sin(i / 4.0))));
        return out.array();
    }

    /**
     * The player only takes public https addresses, so the media host's requests go through a local CONNECT tunnel
     * to an https server on 127.0.0.1 whose certificate the client trusts.
     */
    @Before
    public void startMediaServer() throws Exception {
        SSLContext tls = TestKeys.tls(HOST);
        byte[] clip = wav(8000);
        byte[] captions = "WEBVTT\n\n00:00.000 --> 00:01.000\nمرحبا\n".getBytes("UTF-8");
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".vtt") ? captions : clip;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        tunnel = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!tunnel.isClosed()) {
                try {
                    Socket client = tunnel.accept();
                    InputStream in = client.getInputStream();
                    // The CONNECT request ends with an empty line.
                    for (int window = 0, c; window != 0x0D0A0D0A && (c = in.read()) >= 0; ) window = window << 8 | c;
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
                    Socket upstream = new Socket("127.0.0.1", server.getAddress().getPort());
                    pipe(in, upstream.getOutputStream());
                    pipe(upstream.getInputStream(), client.getOutputStream());
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        proxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(HOST.equals(uri.getHost())
                    ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", tunnel.getLocalPort())) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        names = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> HOST.equals(host));
    }

    private static void pipe(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> {
            try (InputStream from = in; OutputStream to = out) {
                from.transferTo(to);
            } catch (IOException ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stopMediaServer() throws IOException {
        ProxySelector.setDefault(proxies);
        HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
        HttpsURLConnection.setDefaultHostnameVerifier(names);
        tunnel.close();
        server.stop(0);
    }

    @Test
    public void playOpensOnePlayerThatPlaysTheClipAndReportsWhenClosed() throws Exception {
        Page page = Page.open();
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
        assertArrayEquals(new String[] {"https://" + HOST + "/ar.vtt", "ar", "عربي"},
            started.getStringArrayExtra(IxvevanPlayerActivity.EXTRA_SUBTITLES));
        assertEquals(0xFF1A2B3C, started.getIntExtra(IxvevanPlayerActivity.EXTRA_ACCENT, 0));
        assertEquals("player already open", page.call("IxvevanPlayer", "play", options).message());

        ActivityController<IxvevanPlayerActivity> player = Robolectric.buildActivity(IxvevanPlayerActivity.class, started).setup();
        java.lang.reflect.Field ended = IxvevanPlayerActivity.class.getDeclaredField("ended");
        ended.setAccessible(true);
        for (int i = 0; i < 3000 && !ended.getBoolean(player.get()); i++) Page.idle();
        player.get().finish();
        JSObject report = page.reply(closed, 0).data;
        assertTrue(report.getBool("ended"));
        assertEquals(1000, report.getLong("durationMs"));
        assertTrue(report.getLong("positionMs") >= 1000);
        assertEquals(0, (int) report.getInteger("error"));

        options.put("url", "http://" + HOST + "/clip.wav");
        assertEquals("link not accepted", page.call("IxvevanPlayer", "play", options).message());
    }
}
