/*
 * Holds the agent's run state in volatile static fields that are shared process-wide. start and
 * end are synchronized and form a run's lifecycle, while bar presses and the bar's visibility can
 * end a run from outside it. An optional Observer is told about bar presses and about each run
 * end. decide passes the current flags to AssistGate so it can rule on a tool call.
 */
package com.ixvevan.app;

/**
 * In-process snapshot of the on-screen agent state: whether a run is active,
 * paused, muted, whether the live bar is shown, and why the last run ended.
 */
final class AgentState {

    private static volatile String status = "";

    private static volatile boolean started;
    private static volatile boolean paused;
    private static volatile boolean micOff;
    private static volatile boolean voiceOff;
    /** Reason the last run ended ("owner", "bar-gone", or a caller-supplied reason). */
    private static volatile String lastEnd = "";
    /**
     * Filled only through noteError, which keeps at most the first 300 characters.
     */
    private static volatile String lastError = "";
    /** Notified of bar presses and of the end of a run. */
    private static volatile Observer observer;
    private static volatile boolean barShown;

    interface Observer {
        /** Owner pressed pause/resume/mic/voice/stop on the live bar. */
        void onBar(String action);

        /** The run ended for the given reason. */
        void onEnded(String reason);
    }

    static void setObserver(Observer o) {
        observer = o;
    }

    /** Asks AssistGate for a verdict, given the current run state. */
    static AssistGate.AgentVerdict decide(String tool, boolean write, String hint,
            String targetJson) {
        // Each volatile flag is read separately, so a run that changes during the call may produce
        // a mixed snapshot.
        return AssistGate.decideAgent(started, paused, barShown, tool, write, hint,
                targetJson);
    }

    /** Begin a run; fails unless the assist service is running. */
    static synchronized boolean start() {
        // Returns false and leaves every field unchanged if the service is not running; otherwise
        // it clears all flags and messages from the last run.
        if (!IxvevanAssistService.running()) return false;
        started = true;
        paused = false;
        micOff = false;
        voiceOff = false;
        status = "";
        lastEnd = "";
        lastError = "";
        return true;
    }

    /** Ends the run and, if one was running, records the reason and tells the observer. */
    static synchronized void end(String reason) {
        boolean wasStarted = started;
        // lastEnd is updated only when a run was active, so repeated end calls keep the first
        // reason; a null reason is stored as "".
        if (wasStarted) lastEnd = reason != null ? reason : "";
        started = false;
        paused = false;
        status = "";
        // The observer is read once into a local, so a concurrent setObserver(null) cannot cause a
        // null call between the check and the call.
        Observer o = observer;
        if (wasStarted && o != null) o.onEnded(reason);
    }

    static boolean started() {
        return started;
    }

    static boolean paused() {
        return paused;
    }

    static void setPaused(boolean value) {
        paused = value;
    }

    static boolean micOff() {
        return micOff;
    }

    static boolean voiceOff() {
        return voiceOff;
    }

    static String lastEnd() {
        return lastEnd;
    }

    static String lastError() {
        return lastError;
    }

    /** Owner action from the bar. */
    static void pressed(String action) {
        // For stop, onEnded fires inside end and onBar("stop") follows it; unknown actions change
        // nothing but are still passed to onBar.
        if ("stop".equals(action)) {
            end("owner");
        } else if ("pause".equals(action)) {
            paused = true;
        } else if ("resume".equals(action)) {
            paused = false;
        } else if ("mic".equals(action)) {
            micOff = !micOff;
        } else if ("voice".equals(action)) {
            voiceOff = !voiceOff;
        }
        Observer o = observer;
        if (o != null) o.onBar(action);
    }

    static void setStatus(String s) {
        status = s != null ? s : "";
    }

    static String status() {
        return status;
    }

    static void noteError(String e) {
        // For example, a 500-character message is stored as its first 300 characters, and null
        // becomes "".
        lastError = e == null ? "" : (e.length() > 300 ? e.substring(0, 300) : e);
    }

    static void setBarShown(boolean shown) {
        barShown = shown;
        // The bar vanishing under a running agent ends the run.
        if (!shown && started) end("bar-gone");
    }

    static boolean barShown() {
        return barShown;
    }
}
