/*
 * Builds a NotificationChannel from an id, a display name and an importance level, passing all
 * three unchanged to the platform constructor.
 */
package com.ixvevan.app;

import android.app.NotificationChannel;

/**
 * Helper that calls {@link android.app.NotificationChannel#NotificationChannel(String, CharSequence, int)}.
 */
public abstract class NotificationChannelHelper {
    public static NotificationChannel notificationChannel(
            final String id, final CharSequence name, final int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
