/*
 * The caller's side of the client telemetry service's binder: log writes the TelemetryData under
 * the service's descriptor and sends it as a one-way call.
 */
package app.telemetry;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

public final class TelemetryServiceProxy implements IInterface {
    static final String DESCRIPTOR = "com.google.android.gms.common.internal.service.IClientTelemetryService";
    static final int TRANSACTION_LOG = IBinder.FIRST_CALL_TRANSACTION;

    private final IBinder remote;

    public TelemetryServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public void log(TelemetryData data) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(DESCRIPTOR);
            parcel.writeInt(1);
            data.writeToParcel(parcel, 0);
            remote.transact(TRANSACTION_LOG, parcel, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            throw e.rethrowAsRuntimeException();
        } finally {
            parcel.recycle();
        }
    }
}
