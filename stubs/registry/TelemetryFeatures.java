/*
 * Stand-in for the Play services client API host, which cannot be had here. The features the telemetry
 * service offers.
 */
package registry;

import com.google.android.gms.common.Feature;

public final class TelemetryFeatures {
    public static final Feature LOGGING = new Feature("CLIENT_TELEMETRY", 1L);
    public static final Feature[] ALL = {LOGGING};

    private TelemetryFeatures() {
    }
}
