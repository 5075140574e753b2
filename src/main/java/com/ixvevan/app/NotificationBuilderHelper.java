/*
 * Creates a Notification.Builder bound to a context and a channel id, passing both unchanged to
 * the platform constructor.
 */
package com.ixvevan.app;

import android.app.Notification;
import android.content.Context;

/**
 * Helper that calls {@link android.app.Notification.Builder#Builder(Context, String)}.
 */
public abstract class NotificationBuilderHelper {
    public static Notification.Builder notificationBuilder(
            final Context context, final String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
