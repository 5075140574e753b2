/*
 * Runs the send step of a telemetry log request: it casts its two arguments to the telemetry
 * service client and a result source, passes the stored TelemetryData to the service proxy's log,
 * and then completes the result source with null.
 */
package app.telemetry;

import callbacks.ClientCall;

import com.google.android.gms.common.internal.TelemetryData;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class SendRequestCallback implements ClientCall {
    public final TelemetryData request;

    public SendRequestCallback(TelemetryData telemetryData) {
        this.request = telemetryData;
    }

    @Override
    public final void accept(Object connectedClient, Object resultSource) {
        TelemetryServiceClient client = (TelemetryServiceClient) connectedClient;
        TaskCompletionSource taskSource = (TaskCompletionSource) resultSource;
        ((TelemetryServiceProxy) client.getService()).log(this.request);
        // This is reached only after log returns, so an exception from log leaves the result
        // unset.
        taskSource.setResult(null);
    }
}
