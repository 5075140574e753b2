/*
 * Stand-in for the Play services client API host, which cannot be had here. Told when a client cannot bind
 * its service.
 */
package callbacks;

public interface FailedListener {
    void onConnectionFailed(String reason);
}
