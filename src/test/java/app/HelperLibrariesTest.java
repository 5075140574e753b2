package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Parcel;

import app.futures.FutureCallback;
import app.futures.FutureCallbacks;
import app.futures.ListenableFuture;
import app.telemetry.TelemetryClient;

import client.TelemetryOptions;

import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelperLibrariesTest {
    private static byte[] bytes(TelemetryData data) {
        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        byte[] out = parcel.marshall();
        parcel.recycle();
        return out;
    }

    @Test
    public void telemetryLogReachesTheBoundServiceAndCompletesItsTask() {
        List<TelemetryData> received = new ArrayList<>();
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
                if (data.readInt() != 0) {
                    received.add(TelemetryData.CREATOR.createFromParcel(data));
                }
                return true;
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.google.android.gms", "Telemetry"), service);
        TelemetryData data = new TelemetryData(3, Collections.singletonList(new MethodInvocation(7, 0, 0, 10L, 20L, null, null, 0, -1)));

        Task task = new TelemetryClient(app, new TelemetryOptions("ixvevan")).log(data);
        ShadowLooper.idleMainLooper();

        assertTrue(task.isSuccessful());
        assertEquals(1, received.size());
        assertArrayEquals(bytes(data), bytes(received.get(0)));
    }

    static final class Listenable<V> extends FutureTask<V> implements ListenableFuture<V> {
        Listenable(java.util.concurrent.Callable<V> work) {
            super(work);
        }

        @Override
        public void addListener(Runnable listener, Executor executor) {
            executor.execute(() -> {
                run();
                listener.run();
            });
        }
    }

    @Test
    public void addCallbackRoutesValuesToOnSuccessAndCausesToOnFailure() {
        List<Object> seen = new ArrayList<>();
        FutureCallback callback = new FutureCallback() {
            @Override
            public void onSuccess(Object value) {
                seen.add(value);
            }

            @Override
            public void onFailure(Throwable t) {
                seen.add(t);
            }
        };
        IllegalStateException cause = new IllegalStateException("broken");
        FutureCallbacks.addCallback(new Listenable<>(() -> "done"), callback, Runnable::run);
        FutureCallbacks.addCallback(new Listenable<>(() -> { throw cause; }), callback, Runnable::run);

        assertEquals("done", seen.get(0));
        assertSame(cause, seen.get(1));
        try {
            FutureCallbacks.getDone(new Listenable<>(() -> "x"));
            fail("an unfinished future was read");
        } catch (IllegalStateException | java.util.concurrent.ExecutionException expected) {
        }
    }
}
