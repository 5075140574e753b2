/*
 * A Future that also accepts listeners to run on a chosen executor.
 */
package app.futures;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface ListenableFuture<V> extends Future<V> {
    void addListener(Runnable listener, Executor executor);
}
