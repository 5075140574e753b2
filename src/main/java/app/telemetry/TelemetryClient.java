/*
 * Gives callers a logger that sends client telemetry to a bound service. A static block builds one
 * shared ApiDescriptor from a TelemetryClientBuilder and a client key, and each instance is
 * constructed against it. log wraps the data in a SendRequestCallback, adds it to a request built
 * with the LOGGING feature, and hands that request to execute, returning its task.
 */
package app.telemetry;

import android.content.Context;

import api.ApiDescriptor;
import api.ServiceApi;

import com.google.android.gms.common.internal.TelemetryData;
import client.TelemetryLogger;
import client.TelemetryOptions;

import api.TaskApiCall;

import registry.TelemetryFeatures;

import com.google.android.gms.tasks.Task;

public final class TelemetryClient extends ServiceApi implements TelemetryLogger {
    public static final int NONE = 0;
    private static final ApiDescriptor.ClientKey CLIENT_KEY = new ApiDescriptor.ClientKey();
    private static final ApiDescriptor.ClientBuilder CLIENT_BUILDER;
    private static final ApiDescriptor API;

    static {
        CLIENT_BUILDER = new TelemetryClientBuilder();
        // CLIENT_KEY is initialised before this block runs, so the descriptor never receives a
        // null key.
        API = new ApiDescriptor("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);
    }

    public TelemetryClient(Context context, TelemetryOptions bundleSource) {
        super(context, API, bundleSource, ServiceApi.Settings.DEFAULT);
    }

    @Override
    public final Task log(TelemetryData telemetryData) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(TelemetryFeatures.LOGGING);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new SendRequestCallback(telemetryData));
        return execute(builder.build());
    }
}
