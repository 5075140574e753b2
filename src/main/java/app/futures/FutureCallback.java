/*
 * Receives the outcome of a listenable future: its value, or the failure that ended it.
 */
package app.futures;

public interface FutureCallback {
    void onSuccess(Object result);

    void onFailure(Throwable t);
}
