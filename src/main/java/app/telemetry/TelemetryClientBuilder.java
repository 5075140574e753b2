/*
 * Builds the TelemetryServiceClient for TelemetryClient's ApiDescriptor, with the
 * TelemetryOptions the client was made with.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import api.ApiDescriptor;

import callbacks.ConnectedListener;
import callbacks.FailedListener;

import client.BaseClient;
import client.ClientConfig;
import client.TelemetryOptions;

final class TelemetryClientBuilder extends ApiDescriptor.ClientBuilder {
    @Override
    public BaseClient buildClient(Context context, Looper looper, ClientConfig config, Object options, ConnectedListener connectedListener, FailedListener failedListener) {
        return new TelemetryServiceClient(context, looper, config, (TelemetryOptions) options, connectedListener, failedListener);
    }
}
