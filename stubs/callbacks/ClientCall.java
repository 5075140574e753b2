/*
 * Stand-in for the Play services client API host, which cannot be had here. The call a request runs once
 * its client is connected: it receives the connected client and the task source to complete.
 */
package callbacks;

public interface ClientCall {
    void accept(Object client, Object taskSource);
}
