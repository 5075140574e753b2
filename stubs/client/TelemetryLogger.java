/*
 * Stand-in for the Play services client API host, which cannot be had here. A client that logs telemetry.
 */
package client;

import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.Task;

public interface TelemetryLogger {
    Task log(TelemetryData data);
}
