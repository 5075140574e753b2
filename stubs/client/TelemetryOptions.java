/*
 * Stand-in for the Play services client API host, which cannot be had here. The options of a telemetry
 * logging client, sent to the service as the connection's extras.
 */
package client;

import android.os.Bundle;

public final class TelemetryOptions {
    private final String api;

    public TelemetryOptions(String api) {
        this.api = api;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (api != null) {
            bundle.putString("api", api);
        }
        return bundle;
    }
}
