/*
 * Runs an HTTPS server on a free loopback port that serves the handler with a TLS context from
 * TestKeys for the given host. Alongside it, a plain loopback listener acts as an HTTP CONNECT
 * proxy that pipes raw bytes to that server. While open, it replaces the JVM-wide default
 * ProxySelector, HttpsURLConnection socket factory and hostname verifier, so HttpsURLConnection
 * requests to the host pass through the tunnel and accept the server's certificate. close puts
 * back the defaults captured at construction, so overlapping instances must be closed in reverse
 * order.
 */
package com.ixvevan.app;

import com.sun.net.httpserver.HttpHandler;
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
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * An https server on 127.0.0.1 that a public host's requests reach through a local CONNECT tunnel,
 * for code that takes only public https addresses; the client trusts the server's certificate.
 */
final class Tunnel implements AutoCloseable {
    private final HttpsServer server;
    private final ServerSocket tunnel;
    /**
     * Field initializers run before the constructor body, so these hold the defaults in place
     * before this instance overrides them.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();
    private final SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final HostnameVerifier names = HttpsURLConnection.getDefaultHostnameVerifier();

    Tunnel(String host, HttpHandler handler) throws Exception {
        SSLContext tls = TestKeys.tls(host);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler);
        server.start();
        tunnel = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            // close ends this loop: accept on the closed socket throws, and the catch returns.
            while (!tunnel.isClosed()) {
                try {
                    Socket client = tunnel.accept();
                    // The loop below shifts each byte into a 32-bit int, so older bytes fall off
                    // the top. The window equals 0x0D0A0D0A right after CR LF CR LF; end of stream
                    // also stops it.
                    InputStream in = client.getInputStream();
                    // The CONNECT request ends with an empty line.
                    for (int window = 0, c; window != 0x0D0A0D0A && (c = in.read()) >= 0; ) window = window << 8 | c;
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
                    // The target named in the CONNECT line is never read, so every tunnel leads to
                    // the local server.
                    Socket upstream = new Socket("127.0.0.1", server.getAddress().getPort());
                    // One daemon thread copies each direction, so the client's TLS handshake runs
                    // end to end with the server.
                    pipe(in, upstream.getOutputStream());
                    pipe(upstream.getInputStream(), client.getOutputStream());
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only URIs whose host equals the given host exactly use the tunnel; all others
                // connect directly.
                return Collections.singletonList(host.equals(uri.getHost())
                    ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", tunnel.getLocalPort())) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // While open, this verifier accepts no name but the tunneled host.
        HttpsURLConnection.setDefaultHostnameVerifier((name, session) -> host.equals(name));
    }

    private static void pipe(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> {
            // Closing a socket's stream closes the socket, so when either direction ends, both
            // sockets close and the other copy fails and stops.
            try (InputStream from = in; OutputStream to = out) {
                from.transferTo(to);
            } catch (IOException ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        ProxySelector.setDefault(proxies);
        HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
        HttpsURLConnection.setDefaultHostnameVerifier(names);
        tunnel.close();
        // A delay of zero stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
