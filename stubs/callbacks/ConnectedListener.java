/*
 * Stand-in for the Play services client API host, which cannot be had here. Told when a client's service
 * connection comes up.
 */
package callbacks;

public interface ConnectedListener {
    void onConnected();
}
