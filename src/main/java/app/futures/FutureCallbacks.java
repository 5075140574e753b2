/*
 * Connects plain callbacks to listenable futures. addCallback registers a runnable on the future.
 * When the future completes, the runnable reads the result through getDone and routes it to
 * onSuccess or onFailure on the given executor.
 */
package app.futures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;

public abstract class FutureCallbacks extends AbstractFutures {
    public static void addCallback(ListenableFuture listenableFuture, FutureCallback futureCallback, Executor executor) {
        Preconditions.checkNotNull(futureCallback);
        listenableFuture.addListener(new CallbackRunnable(listenableFuture, futureCallback), executor);
    }

    public static Object getDone(Future future) throws ExecutionException {
        // Fails fast if the future is not finished, so the read that follows returns without
        // waiting.
        Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }

    private static final class CallbackRunnable implements Runnable {
        final Future future;
        final FutureCallback callback;

        CallbackRunnable(Future future, FutureCallback callback) {
            this.future = future;
            this.callback = callback;
        }

        @Override
        public void run() {
            Object value;
            try {
                value = FutureCallbacks.getDone(this.future);
            } catch (ExecutionException exception) {
                // Unwraps the cause so the callback sees the task's own exception instead of the
                // wrapper.
                callback.onFailure(exception.getCause());
                return;
            } catch (Throwable t) {
                callback.onFailure(t);
                return;
            }
            // onSuccess is called outside the try, so an exception it throws is not passed on to
            // onFailure.
            callback.onSuccess(value);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).addValue(callback).toString();
        }
    }
}
