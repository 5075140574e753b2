/*
 * Stand-in for the Play services client API host, which cannot be had here. Names a client API, the key
 * of its client and the builder that makes the client.
 */
package api;

import android.content.Context;
import android.os.Looper;

import callbacks.ConnectedListener;
import callbacks.FailedListener;

import client.BaseClient;
import client.ClientConfig;

public final class ApiDescriptor {
    public static final class ClientKey {
    }

    public abstract static class ClientBuilder {
        public abstract BaseClient buildClient(Context context, Looper looper, ClientConfig config, Object options, ConnectedListener connectedListener, FailedListener failedListener);
    }

    final String name;
    final ClientBuilder builder;
    final ClientKey key;

    public ApiDescriptor(String name, ClientBuilder builder, ClientKey key) {
        this.name = name;
        this.builder = builder;
        this.key = key;
    }
}
