/*
 * Stand-in for the Play services client API host, which cannot be had here. A bound-service client that
 * also tells the service which client API it serves.
 */
package client;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import callbacks.ConnectedListener;
import callbacks.FailedListener;

public abstract class ServiceClientBase extends BaseClient {
    private final int serviceId;

    protected ServiceClientBase(Context context, Looper looper, int serviceId, ClientConfig config, ConnectedListener connectedListener, FailedListener failedListener) {
        super(context, connectedListener, failedListener);
        this.serviceId = serviceId;
    }

    @Override
    Intent bindIntent() {
        return super.bindIntent().putExtra("service_id", serviceId);
    }
}
