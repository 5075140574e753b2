/*
 * Stand-in for the Play services client API host, which cannot be had here. A client of a bound service:
 * it binds with the action, extras and package its subclass gives, and turns the binder into the
 * service interface that calls use.
 */
package client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import callbacks.ConnectedListener;
import callbacks.FailedListener;

import com.google.android.gms.common.Feature;

public abstract class BaseClient {
    /** The package that hosts the services these clients bind. */
    public static final String HOST_PACKAGE = "com.google.android.gms";

    private final Context context;
    private final ConnectedListener connectedListener;
    private final FailedListener failedListener;
    private IInterface service;

    protected BaseClient(Context context, ConnectedListener connectedListener, FailedListener failedListener) {
        this.context = context;
        this.connectedListener = connectedListener;
        this.failedListener = failedListener;
    }

    protected abstract IInterface createServiceInterface(IBinder binder);

    protected abstract String getServiceDescriptor();

    protected abstract String getStartServiceAction();

    public abstract int getMinApkVersion();

    protected abstract boolean isTelemetryEnabled();

    public abstract Feature[] getApiFeatures();

    protected abstract Bundle getServiceExtras();

    Intent bindIntent() {
        return new Intent(getStartServiceAction()).setPackage(HOST_PACKAGE).putExtras(getServiceExtras());
    }

    public final void connect() {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = createServiceInterface(binder);
                if (service == null) {
                    failedListener.onConnectionFailed("no " + getServiceDescriptor());
                } else {
                    connectedListener.onConnected();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        if (!context.bindService(bindIntent(), connection, Context.BIND_AUTO_CREATE)) {
            failedListener.onConnectionFailed("cannot bind " + getStartServiceAction());
        }
    }

    public final IInterface getService() {
        return service;
    }
}
