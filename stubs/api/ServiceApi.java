/*
 * Stand-in for the Play services client API host, which cannot be had here. The caller's side of a client
 * API: it builds the client on first use, binds it, and runs each request on the main looper once
 * the client is connected, completing the request's task.
 */
package api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import client.BaseClient;
import client.ClientConfig;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ServiceApi {
    public static final class Settings {
        public static final Settings DEFAULT = new Settings();

        private Settings() {
        }
    }

    private final Context context;
    private final ApiDescriptor api;
    private final Object options;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<TaskApiCall> waitingCalls = new ArrayList<>();
    private final List<TaskCompletionSource<Object>> waitingSources = new ArrayList<>();
    private BaseClient client;
    private boolean connected;

    /**
     * The settings argument is ignored here, while GoogleApi takes its looper and exception mapper
     * from Settings.
     */
    protected ServiceApi(Context context, ApiDescriptor api, Object options, Settings settings) {
        this.context = context.getApplicationContext();
        this.api = api;
        this.options = options;
    }

    protected final Task execute(TaskApiCall call) {
        TaskCompletionSource<Object> source = new TaskCompletionSource<>();
        handler.post(() -> {
            if (connected) {
                run(call, source);
                return;
            }
            waitingCalls.add(call);
            waitingSources.add(source);
            if (client == null) {
                client = api.builder.buildClient(context, handler.getLooper(), new ClientConfig(), options, () -> {
                    connected = true;
                    drain(null);
                }, reason -> {
                    client = null;
                    drain(reason);
                });
                client.connect();
            }
        });
        return source.getTask();
    }

    private void drain(String failure) {
        for (int i = 0; i < waitingCalls.size(); i++) {
            if (failure == null) {
                run(waitingCalls.get(i), waitingSources.get(i));
            } else {
                waitingSources.get(i).setException(new IllegalStateException(api.name + ": " + failure));
            }
        }
        waitingCalls.clear();
        waitingSources.clear();
    }

    private void run(TaskApiCall call, TaskCompletionSource<Object> source) {
        List<Feature> offered = Arrays.asList(client.getApiFeatures());
        for (Feature feature : call.features) {
            if (!offered.contains(feature)) {
                // GoogleApi reports a missing feature with UnsupportedApiCallException; this stub
                // uses UnsupportedOperationException.
                source.setException(new UnsupportedOperationException("missing feature " + feature.getName()));
                return;
            }
        }
        try {
            call.call.accept(client, source);
        } catch (RuntimeException e) {
            source.trySetException(e);
        }
    }
}
