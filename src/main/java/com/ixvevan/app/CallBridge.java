/*
 * Contract between the call plugin and the owner of the call: state queries, audio routing,
 * notification updates and ending, plus a listener for refusals and system hang-ups.
 */
package com.ixvevan.app;

/**
 * Host side of the call, implemented by whatever actually owns the call.
 */
public interface CallBridge {
    boolean active();

    String problem();

    boolean route(String keep);

    void update(String name, String note, boolean video, boolean warning,
            boolean ended);

    void end(String noteKey);

    interface Listener {
        void routeRefused(String keep);

        void systemHangup(String noteKey);
    }
}
