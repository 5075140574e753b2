/*
 * Stand-in for the Play services client API host, which cannot be had here. One request to a client: the
 * features it needs and the call run on the connected client.
 */
package api;

import callbacks.ClientCall;

import com.google.android.gms.common.Feature;

import java.util.Arrays;
import java.util.List;

public final class TaskApiCall {
    final List<Feature> features;
    final ClientCall call;

    private TaskApiCall(List<Feature> features, ClientCall call) {
        this.features = features;
        this.call = call;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Feature[] features = new Feature[0];
        private ClientCall call;

        public Builder setFeatures(Feature... features) {
            this.features = features;
            return this;
        }

        /** The stand-in host has no feature updates to fetch, so a missing feature always fails. */
        public Builder setAutoResolveMissingFeatures(boolean autoResolve) {
            return this;
        }

        public Builder run(ClientCall call) {
            this.call = call;
            return this;
        }

        public TaskApiCall build() {
            return new TaskApiCall(Arrays.asList(features), call);
        }
    }
}
