/*
 * Holds the process-wide remote-assist session in static volatile fields; only begin sets a
 * session active and only end clears it, and both reset the per-session flags. Writers that change
 * several fields together synchronize on the class, while readers use single volatile reads.
 * Ending, control changes, service readiness, gate reasons and handover changes are pushed to one
 * registered Observer. The observer is copied into a local before each call so a concurrent
 * setObserver cannot null it mid-call. snapshot bundles the current fields for AssistGate
 * decisions.
 */
package com.ixvevan.app;

/**
 * The one live fact: is a remote-assist session active. UI, service and plugin share it.
 *
 * <p>Scope is an explicit choice: "device" or "app".
 */
final class AssistState {

    interface Observer {
        void onEnded(String reason);

        void onControl(boolean on, String reason);

        void onService(boolean ready);

        /** The gate reason changed ("" = clear). */
        void onGate(String gate);
    }

    private static volatile boolean active = false;
    /** The helper's master control switch; reset with every session. */
    private static volatile boolean controlOn = false;
    private static volatile String scope = "none"; // "none" | "app" | "device"
    private static volatile String allowedPackage = "";
    private static volatile boolean serviceReady = false;
    /**
     * Fixed for the session by begin; setControl refuses to turn control on without it.
     */
    private static volatile boolean mayControl = false;
    private static volatile boolean helperTypes = false;
    /** Last helper activity, epoch-ms (0 = never). */
    private static volatile long lastHelperActivity = 0;
    /**
     * Not session state: begin and end leave it alone, and only losing the service clears it.
     */
    private static volatile String foreground = "";
    /**
     * The last gate reason published through gate(), used to suppress repeats. Each session resets
     * it, so the first non-empty gate after begin is always published.
     */
    private static volatile String lastPaused = "";
    private static volatile Observer observer;
    /** Rate limiter for admitted helper events. */
    private static final AssistGate.Limiter limiter = new AssistGate.Limiter(40);
    /** Observed handover phase; transitions are published through onGate. */
    private static final Handover.State handover = new Handover.State();

    static void setObserver(Observer o) {
        observer = o;
    }

    /** Opens a session that may take control. */
    static synchronized boolean begin(String scope, String allowedPackage) {
        return begin(scope, allowedPackage, true);
    }

    /**
     * Opens a "device" or "app" session; false if the scope is unknown or the app package may
     * not be chosen.
     */
    static synchronized boolean begin(String scope, String allowedPackage, boolean mayControl) {
        // A device session needs nothing more; an app session also needs AssistGate to accept the
        // package. Any other scope, or a refused package, leaves all state untouched and returns
        // false. Calling begin while already active overwrites the session without an onEnded
        // callback.
        if ("device".equals(scope) || ("app".equals(scope) && AssistGate.canChoose(allowedPackage))) {
            active = true;
            controlOn = false; // control never carries over into a fresh session
            AssistState.scope = scope;
            AssistState.allowedPackage = "app".equals(scope) ? allowedPackage : "";
            AssistState.lastPaused = "";
            AssistState.mayControl = mayControl;
            AssistState.helperTypes = false;
            handover.reset();
            // Stamps the start as helper activity, so lastHelperActivity is never 0 while a
            // session is open.
            lastHelperActivity = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /** Wipes the session and notifies the observer if one was active. */
    static synchronized void end(String reason) {
        // onEnded fires only on an actual transition from active to inactive, so repeated end
        // calls notify once.
        boolean wasActive = active;
        active = false;
        controlOn = false; // the next session must re-enable deliberately
        scope = "none";
        allowedPackage = "";
        lastPaused = "";
        mayControl = false;
        helperTypes = false;
        handover.reset();
        Observer obs = observer;
        if (wasActive && obs != null) obs.onEnded(reason);
    }

    /** Records helper activity now. */
    static void helperActive() {
        lastHelperActivity = System.currentTimeMillis();
    }

    static long lastHelperActivity() {
        return lastHelperActivity;
    }

    static boolean mayControl() {
        return mayControl;
    }

    /** Helper typing can only be turned on while a session is active. */
    static synchronized boolean setHelperTypes(boolean on) {
        // For example, setHelperTypes(true) with no session stores and returns false.
        helperTypes = on && active;
        return helperTypes;
    }

    static boolean helperTypes() {
        return helperTypes;
    }

    /**
     * Turning control on needs an active session, a ready service and permission to control.
     */
    static synchronized boolean setControl(boolean on, String reason) {
        if (on && (!active || !serviceReady || !mayControl)) return false;
        // Turning control off always succeeds. A request matching the current value returns true
        // without notifying, so the observer only hears real changes.
        if (controlOn == on) return true;
        controlOn = on;
        Observer obs = observer;
        if (obs != null) obs.onControl(on, reason);
        return true;
    }

    /** Whether a session is active. */
    static boolean isActive() {
        return active;
    }

    static boolean controlOn() {
        return controlOn;
    }

    static String scope() {
        return scope;
    }

    static String allowedPackage() {
        return allowedPackage;
    }

    static boolean serviceReady() {
        return serviceReady;
    }

    /** Lifecycle fact from the service; going down also turns control off. */
    static void serviceChanged(boolean ready) {
        // Losing the service forces control off through setControl, which notifies onControl, and
        // forgets the foreground package. onService is reported on every call, whether or not
        // readiness changed.
        serviceReady = ready;
        if (!ready) {
            setControl(false, "accessibility-off");
            foreground = "";
        }
        Observer obs = observer;
        if (obs != null) obs.onService(ready);
    }

    /** Current foreground package ("" if unknown). */
    static void setForeground(String pkg) {
        foreground = pkg == null ? "" : pkg;
    }

    static String foreground() {
        return foreground;
    }

    /** Publishes the gate reason ("" clears) when it changes. */
    static void gate(String gate) {
        // null is treated as "", so both clear the gate.
        String g = gate == null ? "" : gate;
        if (g.equals(lastPaused)) return;
        lastPaused = g;
        Observer obs = observer;
        if (obs != null) obs.onGate(g);
    }

    /** Admit one helper event; false = rate limited. */
    static boolean allowRate() {
        return limiter.allow(System.currentTimeMillis());
    }

    static AssistGate.Snapshot snapshot(String target, boolean selfBound) {
        // The self-bound flag passed to the gate is dropped while helper typing is on.
        return new AssistGate.Snapshot(
                active, controlOn, scope, allowedPackage, target,
                selfBound && !helperTypes, handingOver()
        );
    }

    /** Updates the observed handover phase; true if it changed. */
    static boolean updateHandover(Handover.Kind kind, String reason) {
        // Outside a session the handover phase is left as it is and nothing is published.
        if (!active) return false;
        Handover.Kind before = handover.kind();
        Handover.Kind after = handover.update(kind, reason);
        if (after == before) return false;
        Observer obs = observer;
        if (obs != null) {
            // A return to NONE publishes "" to clear the gate; any other kind publishes
            // "handover:" followed by its reason.
            obs.onGate(after == Handover.Kind.NONE ? "" : "handover:" + after.reason);
        }
        return true;
    }

    static Handover.Kind handover() {
        return handover.kind();
    }

    static boolean handingOver() {
        return handover.kind() != Handover.Kind.NONE;
    }

    static boolean handoverDone() {
        // Unlike handover(), this query has a side effect when true, and the overlay's done button
        // relies on it.
        boolean ok = handover.done();
        if (ok) {
            Observer obs = observer;
            if (obs != null) obs.onGate(""); // the handover is over: clear the gate
        }
        return ok;
    }
}
