/*
 * Connects to the remote client telemetry service. The base class binds using the start action and
 * descriptor returned here. createServiceInterface turns the resulting binder into a
 * TelemetryServiceProxy, which SendRequestCallback uses to send log calls. The TelemetryOptions
 * given at construction supply the extras bundle sent with the connection, and the service reports
 * the TelemetryFeatures.ALL feature set.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import callbacks.ConnectedListener;
import callbacks.FailedListener;

import client.ClientConfig;
import client.ServiceClientBase;
import client.TelemetryOptions;

import com.google.android.gms.common.Feature;

import registry.TelemetryFeatures;

public final class TelemetryServiceClient extends ServiceClientBase {
    private final TelemetryOptions bundleSource;

    public TelemetryServiceClient(Context context, Looper looper, ClientConfig config, TelemetryOptions bundleSource, ConnectedListener connectedListener, FailedListener failedListener) {
        super(context, looper, 270, config, connectedListener, failedListener);
        this.bundleSource = bundleSource;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        // A null binder yields no interface rather than a proxy that wraps nothing.
        if (binder == null) {
            return null;
        }
        // queryLocalInterface returns an object only when the binder belongs to this process; that
        // object is reused if it is already a proxy, and otherwise the binder is wrapped for
        // cross-process calls.
        IInterface queryLocalInterface = binder.queryLocalInterface(TelemetryServiceProxy.DESCRIPTOR);
        if (queryLocalInterface instanceof TelemetryServiceProxy) {
            return (TelemetryServiceProxy) queryLocalInterface;
        }
        return new TelemetryServiceProxy(binder);
    }

    @Override
    protected final String getServiceDescriptor() {
        return TelemetryServiceProxy.DESCRIPTOR;
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final boolean isTelemetryEnabled() {
        return true;
    }

    @Override
    public final Feature[] getApiFeatures() {
        return TelemetryFeatures.ALL;
    }

    @Override
    protected final Bundle getServiceExtras() {
        // Creates the bundle from the options on each call.
        return this.bundleSource.toBundle();
    }
}
