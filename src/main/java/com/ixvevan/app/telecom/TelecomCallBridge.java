/*
 * The CallBridge through android.telecom: a self-managed PhoneAccount registered with
 * TelecomManager and a ConnectionService (declared in the manifest) whose Connection carries the
 * call, so the system knows about it, routes its audio and can hang it up.
 */
package com.ixvevan.app.telecom;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.ixvevan.app.CallBridge;

public class TelecomCallBridge implements CallBridge {
    /** Read by TelecomHost to load this class before constructing it. */
    public static int linkCheck = 1;

    private static volatile TelecomCallBridge current;

    private final Context context;
    private final CallBridge.Listener listener;
    private final PhoneAccountHandle handle;
    private final TelecomManager telecom;
    private volatile Call connection;
    private volatile String problem = "";
    /** Set while Telecom is asked for the incoming call; the latest name and note wait for it. */
    private volatile boolean pending;
    private volatile String pendingName = "", pendingNote = "";

    public TelecomCallBridge(Context context, CallBridge.Listener listener) {
        this.context = context;
        this.listener = listener;
        this.telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        this.handle = new PhoneAccountHandle(new ComponentName(context, Service.class), "ixvevan");
        telecom.registerPhoneAccount(PhoneAccount.builder(handle, "Ixvevan")
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build());
        current = this;
    }

    @Override
    public boolean active() {
        Call c = connection;
        return c != null && c.getState() != Connection.STATE_DISCONNECTED;
    }

    @Override
    public String problem() {
        return problem;
    }

    @Override
    public boolean route(String keep) {
        Call c = connection;
        if (c == null) return false;
        int route = "speaker".equals(keep) ? CallAudioState.ROUTE_SPEAKER
            : "bluetooth".equals(keep) ? CallAudioState.ROUTE_BLUETOOTH
            : "wired".equals(keep) ? CallAudioState.ROUTE_WIRED_HEADSET
            : CallAudioState.ROUTE_EARPIECE;
        CallAudioState state = c.getCallAudioState();
        if (state != null && (state.getSupportedRouteMask() & route) == 0) {
            listener.routeRefused(keep);
            return false;
        }
        c.setAudioRoute(route);
        return true;
    }

    @Override
    public void update(String name, String note, boolean video, boolean warning, boolean ended) {
        Call c = connection;
        if (c == null && !ended) {
            pendingName = name;
            pendingNote = note;
            if (pending) return;
            pending = true;
            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
            try {
                telecom.addNewIncomingCall(handle, extras);
            } catch (SecurityException | IllegalArgumentException e) {
                problem = e.getClass().getSimpleName() + ": " + e.getMessage();
                pending = false;
            }
            c = connection;
        }
        if (c == null) return;
        show(c, name, note);
        if (ended) end(note);
    }

    private static void show(Call c, String name, String note) {
        c.setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED);
        Bundle extras = new Bundle();
        extras.putString("note", note);
        c.putExtras(extras);
    }

    @Override
    public void end(String noteKey) {
        Call c = connection;
        connection = null;
        if (c == null) return;
        c.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL, noteKey));
        c.destroy();
    }

    /** The Connection that carries the call; a system hang-up reaches the listener. */
    static final class Call extends Connection {
        private final TelecomCallBridge owner;

        Call(TelecomCallBridge owner) {
            this.owner = owner;
            setConnectionProperties(PROPERTY_SELF_MANAGED);
            setAudioModeIsVoip(true);
            setActive();
        }

        @Override
        public void onDisconnect() {
            owner.connection = null;
            setDisconnected(new DisconnectCause(DisconnectCause.REMOTE));
            destroy();
            owner.listener.systemHangup("system");
        }

        @Override
        public void onAbort() {
            onDisconnect();
        }
    }

    /** The ConnectionService Telecom binds to for this account's calls. */
    public static final class Service extends android.telecom.ConnectionService {
        @Override
        public Connection onCreateIncomingConnection(PhoneAccountHandle account,
                ConnectionRequest request) {
            return create();
        }

        @Override
        public Connection onCreateOutgoingConnection(PhoneAccountHandle account,
                ConnectionRequest request) {
            return create();
        }

        @Override
        public void onCreateIncomingConnectionFailed(PhoneAccountHandle account,
                ConnectionRequest request) {
            TelecomCallBridge b = current;
            if (b == null) return;
            b.problem = "refused";
            b.pending = false;
        }

        private static Connection create() {
            TelecomCallBridge b = current;
            if (b == null) return Connection.createFailedConnection(
                new DisconnectCause(DisconnectCause.ERROR));
            Call c = new Call(b);
            b.connection = c;
            b.pending = false;
            show(c, b.pendingName, b.pendingNote);
            return c;
        }
    }
}
