/*
 * Keeps an ongoing-call notification in the foreground while a call runs, and stops itself once
 * heartbeats cease. startIntent packs the call id, caller name, video flag and start time into
 * extras, which onStartCommand reads back. onStartCommand then builds the notification with
 * ongoing and promotes the service through the foreground types from CallPolicy. beat() stamps a
 * static heartbeat time. The watch runnable re-checks that time every 15 seconds and removes the
 * notification and stops the service when CallPolicy.abandoned reports it stale.
 */
package com.ixvevan.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.ServiceCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

public class IxvevanCallService extends Service {
  /**
   * Extra keys written by startIntent and read by onStartCommand; CHANNEL is the single channel id
   * used by both basic and ongoing.
   */
  static final String EXTRA_CALL = "callId", EXTRA_NAME = "name", EXTRA_VIDEO = "video", EXTRA_SINCE = "since", CHANNEL = "ixvevan_call_ongoing";
  /**
   * Heartbeat time on the elapsedRealtime clock, which wall-clock changes do not shift; volatile
   * so a beat() from any thread is visible to the watch running on the main looper.
   */
  private static volatile long lastBeat;
  private final Handler handler = new Handler(Looper.getMainLooper());
  // Checks every 15s whether the call has stopped sending heartbeats.
  private final Runnable watch = new Runnable() { public void run() {
    // When not abandoned, the runnable reposts itself, so only one watch cycle stays pending as
    // long as the call is alive.
    if (CallPolicy.abandoned(lastBeat, SystemClock.elapsedRealtime())) { ServiceCompat.stopForeground(IxvevanCallService.this, ServiceCompat.STOP_FOREGROUND_REMOVE); stopSelf(); }
    else handler.postDelayed(this, 15000L);
  }};
  static Intent startIntent(Context c, String callId, String who, boolean video, long since) {
    return new Intent(c, IxvevanCallService.class).putExtra(EXTRA_CALL, callId).putExtra(EXTRA_NAME, who)
      .putExtra(EXTRA_VIDEO, video).putExtra(EXTRA_SINCE, since);
  }
  /**
   * onStartCommand also calls this, so a freshly started call does not look abandoned before its
   * first heartbeat arrives.
   */
  static void beat() { lastBeat = SystemClock.elapsedRealtime(); }
  private static PendingIntent activity(Context c, int code, Intent i) {
    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
    // code, so tapping the notification opens with the latest callId.
    return PendingIntent.getActivity(c, code, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private static void ensureChannel(Context c) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager m = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
    // A channel that already exists is left untouched, so later changes to the settings below do
    // not reach installs that created it earlier.
    if (m == null || m.getNotificationChannel(CHANNEL) != null) return;
    NotificationChannel ch = new NotificationChannel(CHANNEL, "المكالمة الجارية", NotificationManager.IMPORTANCE_LOW);
    ch.setDescription("يظهر أثناء المكالمة ليُبقيها تعمل عند إطفاء الشاشة");
    ch.setShowBadge(false); ch.setSound(null, null); ch.enableVibration(false);
    m.createNotificationChannel(ch);
  }

  private static Notification basic(Context c) {
    // Minimal notification, used only so an intent without a valid call can still enter the
    // foreground before stopping.
    ensureChannel(c);
    return new NotificationCompat.Builder(c, CHANNEL).setSmallIcon(R.drawable.ic_stat_ixvevan)
      .setContentTitle("أميرو").setOngoing(true).build();
  }

  /** Builds the ongoing-call notification with a hang-up action. */
  static Notification ongoing(Context c, String callId, String who, boolean video, long since) {
    ensureChannel(c);
    boolean connected = CallPolicy.connected(since);
    long base = CallPolicy.chronometerBase(since, System.currentTimeMillis());
    String status = connected ? CallPolicy.ongoingText(video) : CallPolicy.connectingText();

    Intent open = new Intent(c, MainActivity.class)
      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
      .putExtra("ixvevan_call", callId);

    NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL).setSmallIcon(R.drawable.ic_stat_ixvevan)
      .setContentTitle(who).setContentText(status).setColor(0xFFE53535)
      .setCategory(Notification.CATEGORY_CALL).setOngoing(true).setOnlyAlertOnce(true).setUsesChronometer(connected).setShowWhen(connected)
      .setPriority(Notification.PRIORITY_HIGH).setContentIntent(activity(c, 7100, open));
    // Only show the running timer once the call is connected.
    if (connected) b.setWhen(base);

    // The hang-up broadcast carries the callId so CallActionReceiver knows which call to end;
    // request code 7101 keeps it apart from the 7100 open intent.
    PendingIntent hangup = PendingIntent.getBroadcast(c, 7101,
      new Intent(c, CallActionReceiver.class)
        .setAction("com.ixvevan.app.CALL_HANGUP")
        .putExtra(EXTRA_CALL, callId),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    try {
      // The first attempt attaches a style built from the caller name and the hang-up intent; any
      // RuntimeException while building it falls through to a second builder that offers hang-up
      // as an ordinary action instead.
      b.setStyle(NotificationCompat.CallStyle.forOngoingCall(new Person.Builder().setName(who).setImportant(true).build(), hangup).setIsVideo(video));
      return b.build();
    } catch (RuntimeException ignored) {
      // Fall back to a plain notification with a hang-up action.
      b = new NotificationCompat.Builder(c, CHANNEL).setSmallIcon(R.drawable.ic_stat_ixvevan)
        .setContentTitle(who).setContentText(status).setOngoing(true).setOnlyAlertOnce(true).setUsesChronometer(connected).setShowWhen(connected)
        .setCategory(Notification.CATEGORY_CALL).setContentIntent(activity(c, 7100, open));
      if (connected) b.setWhen(base);
      b.addAction(0, "إنهاء", hangup);
      return b.build();
    }
  }

  /** Tries each candidate foreground service type in turn; returns whether one was accepted. */
  private boolean promote(Notification note, boolean video) {
    // Types are tried in the order CallPolicy returns them, and the first one startForeground
    // accepts wins. An empty list, or every type throwing, returns false.
    for (int type : CallPolicy.foregroundAttempts(Build.VERSION.SDK_INT, video)) {
      try { ServiceCompat.startForeground(this, 7100, note, type); return true; }
      catch (RuntimeException ignored) { /* try the next type */ }
    }
    return false;
  }

  @Override public int onStartCommand(Intent i, int flags, int startId) {
    // A null intent yields a null callId, which the check below treats as invalid.
    String callId = i == null ? null : i.getStringExtra(EXTRA_CALL);
    if (!CallPolicy.validCallId(callId)) {
      // Without a valid call, still enter the foreground once, then stop.
      promote(basic(this), false);
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
      stopSelf();
      return START_NOT_STICKY;
    }
    boolean video = i.getBooleanExtra(EXTRA_VIDEO, false);
    Notification note = ongoing(this, callId, CallPolicy.displayName(i.getStringExtra(EXTRA_NAME)), video,
      i.getLongExtra(EXTRA_SINCE, 0));
    // Without any accepted foreground type the service stops at once, and no heartbeat watch is
    // scheduled.
    if (!promote(note, video)) { stopSelf(); return START_NOT_STICKY; }
    beat();
    // Removing first means repeated start commands leave one pending watch, not a new one per
    // start.
    handler.removeCallbacks(watch); handler.postDelayed(watch, 15_000L);
    return START_NOT_STICKY;   // not restarted after the process dies
  }

  /**
   * Drops the pending watch so it cannot run against a destroyed service.
   */
  @Override public void onDestroy() { handler.removeCallbacks(watch); super.onDestroy(); }

  /** Removing the app's task stops the service. */
  @Override public void onTaskRemoved(Intent r) {
    stopSelf();
    super.onTaskRemoved(r);
  }

  @Override public IBinder onBind(Intent i) { return null; }

}
