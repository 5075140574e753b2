/*
 * The remote-assist rules in one place: what the helper may see, which app may be chosen for an
 * "app" session, which apps are financial (always handed back to the owner), whether an agent
 * tool call may run, and how fast helper events may arrive. Nothing is shown or acted on outside
 * an active session, during a handover, outside the chosen app in "app" scope, or over a money or
 * permission screen.
 */
package com.ixvevan.app;

import java.util.ArrayDeque;
import java.util.Locale;

final class AssistGate {

    /** Words that mark a package as a bank, wallet or payment app. */
    private static final String[] MONEY_WORDS = {
        "bank", "wallet", "pay", "finance", "money", "crypto", "binance", "coinbase", "paypal",
        "venmo", "revolut", "wise", "stcpay", "alrajhi", "invest", "trading", "broker"
    };

    private AssistGate() {}

    /** Whether a helper may see the current frame. */
    static boolean frameVisible(boolean active, String scope, String allowedPackage,
            String foreground, boolean handingOver) {
        if (!active || handingOver) return false;
        String fg = foreground == null ? "" : foreground;
        if (isMoney(fg) || Handover.isPermissionScreen(fg)) return false;
        if ("app".equals(scope)) return !fg.isEmpty() && fg.equals(allowedPackage);
        return "device".equals(scope);
    }

    /** Whether a package may be chosen for an "app" session. */
    static boolean canChoose(String pkg) {
        if (pkg == null || pkg.isEmpty() || !pkg.matches("[A-Za-z][\\w]*(\\.[A-Za-z][\\w]*)+")) {
            return false;
        }
        return !isMoney(pkg) && !Handover.isPermissionScreen(pkg)
            && !"com.ixvevan.app".equals(pkg);
    }

    /** The financial-app gating list: packages whose name segments carry a money word. */
    static boolean isMoney(String pkg) {
        if (pkg == null || pkg.isEmpty()) return false;
        for (String part : pkg.toLowerCase(Locale.ROOT).split("[._]")) {
            for (String word : MONEY_WORDS) {
                if (part.equals(word) || part.startsWith(word) || part.endsWith(word)) return true;
            }
        }
        return false;
    }

    /** The ruling on one agent tool call. */
    static final class AgentVerdict {
        final boolean allowed;
        final String reason;

        AgentVerdict(boolean allowed, String reason) {
            this.allowed = allowed;
            this.reason = reason;
        }
    }

    /** An agent tool runs only in a started, unpaused run whose bar the owner can see. */
    static AgentVerdict decideAgent(boolean started, boolean paused, boolean barShown,
            String tool, boolean write, String hint, String targetJson) {
        if (!started) return new AgentVerdict(false, "not-started");
        if (paused) return new AgentVerdict(false, "paused");
        if (!barShown) return new AgentVerdict(false, "bar-hidden");
        if (tool == null || tool.isEmpty()) return new AgentVerdict(false, "no-tool");
        if (write) {
            String text = ((hint == null ? "" : hint) + " " + (targetJson == null ? "" : targetJson))
                .toLowerCase(Locale.ROOT);
            if (text.contains("password") || text.contains("\"secret\":true")) {
                return new AgentVerdict(false, "secret-field");
            }
        }
        return new AgentVerdict(true, "");
    }

    /** Admits at most perWindow events in any one-second window. */
    static final class Limiter {
        private static final long WINDOW_MS = 1000L;
        private final int perWindow;
        private final ArrayDeque<Long> times = new ArrayDeque<>();

        Limiter(int perWindow) {
            this.perWindow = perWindow;
        }

        synchronized boolean allow(long now) {
            while (!times.isEmpty() && now - times.peekFirst() >= WINDOW_MS) times.pollFirst();
            if (times.size() >= perWindow) return false;
            times.addLast(now);
            return true;
        }
    }

    /** The session state a helper action is judged against. */
    static final class Snapshot {
        final boolean active;
        final boolean controlOn;
        final String scope;
        final String allowedPackage;
        final String target;
        final boolean selfBound;
        final boolean handingOver;

        Snapshot(boolean active, boolean controlOn, String scope, String allowedPackage,
                String target, boolean selfBound, boolean handingOver) {
            this.active = active;
            this.controlOn = controlOn;
            this.scope = scope;
            this.allowedPackage = allowedPackage;
            this.target = target;
            this.selfBound = selfBound;
            this.handingOver = handingOver;
        }

        /** Whether a helper gesture or typing may act on the target package now. */
        boolean mayAct() {
            return controlOn && !selfBound
                && frameVisible(active, scope, allowedPackage, target, handingOver);
        }
    }
}
