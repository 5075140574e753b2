/*
 * Builds and posts the app's own Android notifications for ringing calls, chat messages and plain
 * notices, and picks each one's sound from a JSON object kept in shared preferences. toneFor reads
 * that JSON to choose a tone string, and uriFor turns the tone into a playable Uri. On Android 8
 * and later, channelFor creates a channel whose id encodes the tone. The three show methods pass
 * the caller's string map through these helpers into NotificationCompat builders. Each kind of
 * notification posts under an id hashed into its own million-wide range, so a call's id can be
 * worked out again from its call id when it has to be cancelled. Every show method swallows its
 * exceptions rather than throwing to the caller.
 */
package com.ixvevan.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The notifications Ixvevan shows itself, each with the sound the user
 * picked for it.
 *
 * Three kinds of notification:
 *  - a call is ringing: a full-screen alert with answer and decline
 *    buttons;
 *  - a chat message;
 *  - a plain notice.
 */
public final class IxvevanNotifications {
  /** Preferences file holding the chosen tones. */
  static final String PREFS = "ixvevan_tones";
  /**
   * Key inside PREFS whose value is the whole tone setup as one JSON string, e.g.
   * {"call":"x","message":"y","people":{"<peerId>":{"call":"z"}}}.
   */
  static final String PREFS_KEY = "prefs";

  /**
   * Only static members; no instances.
   */
  private IxvevanNotifications() {}

  // --- ringtone ---------------------------------------------------------

  public static SharedPreferences prefs(Context context) {
    // Mode 0 is Context.MODE_PRIVATE.
    return context.getSharedPreferences(PREFS, 0);
  }

  /** The tone this event should ring with: a per-person tone if one is
   *  set, else the general "call" or "message" tone. A tone is a bundled
   *  tone name, `device:` + uri, "silent", or "default". Unreadable
   *  preferences fall back to "default". */
  public static String toneFor(Context context, boolean isCall, String peerId) {
    try {
      String key = isCall ? "call" : "message";
      JSONObject prefs = new JSONObject(
        prefs(context).getString(PREFS_KEY, "{}"));
      // An empty or null peerId skips the per-person lookup and uses the general tone only.
      if (peerId != null && !peerId.isEmpty()) {
        JSONObject people = prefs.optJSONObject("people");
        JSONObject one = people == null ? null : people.optJSONObject(peerId);
        String own = one == null ? "" : one.optString(key, "");
        // A per-person value of "" or "default" does not count as an override. For example,
        // people.p1.call = "default" with call = "bell" gives "bell" for p1.
        if (!own.isEmpty() && !"default".equals(own)) return own;
      }
      String tone = prefs.optString(key, "");
      return tone.isEmpty() ? "default" : tone;
    } catch (Exception e) {
      // Covers malformed JSON in the stored string, so callers always get a non-null tone.
      return "default";
    }
  }

  /** Maps a tone name to the Uri to play, or null for silence. */
  public static Uri uriFor(Context context, String tone, boolean isCall) {
    // "default", an empty tone and a null tone all map to the system default: the ringtone for
    // calls, the notification sound otherwise.
    if (tone == null || tone.isEmpty() || "default".equals(tone)) {
      return RingtoneManager.getDefaultUri(
        isCall ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION);
    }
    // A null result means no sound; callers check for null before calling setSound.
    if ("silent".equals(tone)) return null;
    if (tone.startsWith("device:")) {
      try {
        return Uri.parse(tone.substring("device:".length()));
      } catch (Exception e) {
        return RingtoneManager.getDefaultUri(
          isCall ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION);
      }
    }
    // A bundled tone lives in res/raw as "tone_" + its name.
    int id = context.getResources().getIdentifier(
      "tone_" + tone, "raw", context.getPackageName());
    // getIdentifier returns 0 when no such raw resource exists, e.g. for a tone name from a newer
    // setting this build does not bundle.
    if (id == 0) {
      return RingtoneManager.getDefaultUri(
        isCall ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION);
    }
    return Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
  }

  /**
   * The channel a notification posts to.
   *
   * Since Android 8 a channel keeps its own sound, so the channel id
   * carries the tone: a different tone means a different channel.
   * Channels from the older "ixvevan_call_" / "ixvevan_msg_" naming are
   * deleted.
   */
  public static String channelFor(Context context, boolean isCall, String tone) {
    // The prefix plus the tone key gives, for example, "ixvevan_call2_default" or
    // "ixvevan_msg2_silent". A message and a notice that share a tone share one channel.
    String id = (isCall ? "ixvevan_call2_" : "ixvevan_msg2_") + channelKey(tone);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = (NotificationManager)
        context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) {
        // Runs on every call, so channels with the old prefixes are removed even when the new
        // channel already exists. The "2" in the new prefixes keeps them from matching these
        // checks.
        for (NotificationChannel old : nm.getNotificationChannels()) {
          String oldId = old.getId();
          if (oldId.startsWith("ixvevan_call_") || oldId.startsWith("ixvevan_msg_")) {
            nm.deleteNotificationChannel(oldId);
          }
        }
        // The channel is configured only when it is first created. Once a channel exists, the app
        // can no longer change its sound, so changing these settings needs a new channel id.
        if (nm.getNotificationChannel(id) == null) {
          // A silent channel gets low importance, so it neither sounds nor pops up, and its sound
          // is cleared explicitly.
          boolean silent = "silent".equals(tone);
          NotificationChannel channel = new NotificationChannel(
            id,
            isCall ? "المكالمات الواردة" : "الرسائل",
            silent ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH);
          channel.setDescription(isCall
            ? "رنين المكالمات حتى لو كان التطبيق مغلقاً"
            : "تنبيهات الرسائل");
          channel.setLockscreenVisibility(
            android.app.Notification.VISIBILITY_PUBLIC);
          if (silent) {
            channel.setSound(null, null);
          } else {
            AudioAttributes attrs = new AudioAttributes.Builder()
              .setUsage(isCall
                ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                : AudioAttributes.USAGE_NOTIFICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build();
            // A call always gets an explicit ringtone; a message keeps the
            // channel's default sound unless a tone was chosen.
            if (tone != null && !tone.isEmpty() && !"default".equals(tone) || isCall) {
              // For a call with tone "default", uriFor returns the system ringtone, which replaces
              // the notification sound a channel would otherwise default to.
              channel.setSound(uriFor(context, tone, isCall), attrs);
            }
            channel.enableVibration(true);
            // The pattern alternates off and on times in milliseconds: wait 0, then vibrate 700,
            // pause 500, three times in all.
            if (isCall) channel.setVibrationPattern(
              new long[]{0, 700, 500, 700, 500, 700});
          }
          nm.createNotificationChannel(channel);
        }
      }
    }
    return id;
  }

  /** A readable channel id suffix: a `device:` + uri is reduced to a hash. */
  private static String channelKey(String tone) {
    if (tone.startsWith("device:")) {
      // A device Uri may contain any characters, so it is reduced to "dev" plus the hex of its
      // hashCode. A negative hash prints as eight hex digits in two's complement form.
      return "dev" + Integer.toHexString(tone.hashCode());
    }
    // Characters are replaced before lowercasing, so uppercase letters also become underscores.
    // For example, "Bell 2" gives "_ell_2".
    return tone.replaceAll("[^a-z0-9_]", "_").toLowerCase(Locale.ROOT);
  }

  // --- notifications ----------------------------------------------------

  /** The id a ringing call shows under, derived from the call id so it can
   *  be cancelled again. */
  private static int callNotificationId(String callId) {
    String key = callId == null ? "" : callId;
    // The remainder lies between -999999 and 999999, so Math.abs cannot overflow and the id falls
    // in 7,000,000 to 7,999,999. A null or empty call id maps to 7,000,000.
    return Math.abs(key.hashCode() % 1_000_000) + 7_000_000;
  }

  /** Posts the incoming-call notification. */
  public static void showIncomingCall(Context context,
                                      Map<String, String> data) {
    try {
      NotificationManager nm = (NotificationManager)
        context.getSystemService(Context.NOTIFICATION_SERVICE);
      // A null data map throws here, and the outer catch absorbs it.
      if (nm == null) return;
      // The same derivation as cancelCall, so cancelCall with the same callId removes this
      // notification.
      int id = callNotificationId(valueOf(data.get("callId")));
      // If posting with the answer/decline buttons fails, post the
      // notification without them.
      if (!valueOf(data.get("declineUrl")).isEmpty()
          && !valueOf(data.get("declineToken")).isEmpty()) {
        try {
          nm.notify(id, incomingNotification(context, data, id, true));
          return;
        } catch (RuntimeException armError) {
          // Fall through to the bare notification.
        }
      }
      // The bare version still carries an answer action that opens the app, plus a decline action
      // when a URL and token exist.
      nm.notify(id, incomingNotification(context, data, id, false));
    } catch (Exception e) {
      // Showing a notification must never throw to the caller.
    }
  }

  public static void cancelCall(Context context, String callId) {
    NotificationManager nm = (NotificationManager)
      context.getSystemService(Context.NOTIFICATION_SERVICE);
    // A null callId targets the same id as "", namely 7,000,000.
    if (nm != null) nm.cancel(callNotificationId(callId));
  }

  /** Removes every active ringing call notification. */
  public static void cancelIncomingCalls(Context context) {
    try {
      NotificationManager nm = (NotificationManager)
        context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      for (StatusBarNotification sbn : nm.getActiveNotifications()) {
        android.app.Notification n = sbn.getNotification();
        // Ringing calls are recognised by the FLAG_INSISTENT that incomingNotification sets,
        // together with the "call" category. If either marker changes there, this loop no longer
        // finds them.
        if (n != null
            && (n.flags & android.app.Notification.FLAG_INSISTENT) != 0
            && android.app.Notification.CATEGORY_CALL.equals(n.category)) {
          // Passes the tag as well, because a notification is identified by its tag and id
          // together.
          nm.cancel(sbn.getTag(), sbn.getId());
        }
      }
    } catch (RuntimeException e) {
      // Nothing to clear.
    }
  }

  public static void clearAll(Context context) {
    NotificationManager nm = (NotificationManager)
      context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Also removes ringing calls, not only messages and notices.
    if (nm != null) nm.cancelAll();
  }

  /**
   * Set as the action of the answer intent, next to the extra "ixvevan_call_answer" = true, so the
   * activity can tell an answer apart from a plain open.
   */
  static final String ANSWER_ACTION = "com.ixvevan.app.CALL_ANSWER";

  /** @param armed whether answer/decline are built as call-style buttons;
   *  otherwise plain actions are added. */
  private static android.app.Notification incomingNotification(
      Context context, Map<String, String> data, int notificationId,
      boolean armed) {
    String callId = valueOf(data.get("callId"));
    String callerId = valueOf(data.get("callerId"));
    boolean isVideo = "video".equals(data.get("mode"));
    // Uses the caller's own call tone if one is set, else the general call tone.
    String tone = toneFor(context, true, callerId);
    String name = CallPolicy.displayName(valueOf(data.get("callerName")));

    Intent open = new Intent(context, MainActivity.class)
      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra("ixvevan_call", callId);
    // The open intent uses notificationId as its request code, decline uses +1 and answer uses +2.
    // Distinct codes keep the three pending intents from replacing one another under
    // FLAG_UPDATE_CURRENT.
    android.app.PendingIntent openPending = open(context, notificationId, open);

    // The same pending intent serves as both the full-screen intent and the tap action, so both
    // launch MainActivity with the call id.
    NotificationCompat.Builder b = new NotificationCompat.Builder(
      context, channelFor(context, true, tone))
      .setSmallIcon(R.drawable.ic_stat_ixvevan)
      .setContentTitle(name)
      .setContentText(CallPolicy.incomingText(isVideo))
      .setSubText("أميرو")
      .setColor(0xFFE53535)
      .setWhen(System.currentTimeMillis())
      .setShowWhen(true)
      .setCategory("call")
      .setPriority(NotificationCompat_PRIORITY_MAX)
      .setVisibility(android.app.Notification.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setAutoCancel(false)
      .setTimeoutAfter(45000L)
      .setFullScreenIntent(openPending, true)
      .setContentIntent(openPending);

    String declineUrl = valueOf(data.get("declineUrl"));
    String declineToken = valueOf(data.get("declineToken"));
    // Decline is a broadcast to CallActionReceiver that carries the URL, token and notification
    // id. Without both a URL and a token there is no decline action at all.
    android.app.PendingIntent decline = (declineUrl.isEmpty() || declineToken.isEmpty())
      ? null
      : android.app.PendingIntent.getBroadcast(context, notificationId + 1,
          new Intent(context, CallActionReceiver.class)
            .setAction("com.ixvevan.app.CALL_DECLINE")
            .putExtra("callId", callId)
            .putExtra("url", declineUrl)
            .putExtra("token", declineToken)
            .putExtra("notificationId", notificationId),
          android.app.PendingIntent.FLAG_UPDATE_CURRENT
            | android.app.PendingIntent.FLAG_IMMUTABLE);

    // Call-style buttons need a decline intent, so an armed request without one falls back to
    // plain actions.
    if (armed && decline != null) {
      Intent answer = new Intent(context, MainActivity.class)
        .setAction(ANSWER_ACTION)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("ixvevan_call", callId)
        .putExtra("ixvevan_call_answer", true);
      b.setStyle(NotificationCompat.CallStyle
        .forIncomingCall(new Person.Builder().setName(name).setImportant(true).build(),
            decline,
            open(context, notificationId + 2, answer))
        .setIsVideo(isVideo));
    } else {
      // Plain actions: answering opens the app.
      b.addAction(0, "ردّ", openPending);
      if (decline != null) b.addAction(0, "رفض", decline);
    }
    // Before Android 8 there are no channels, so the sound and the vibration pattern are set on
    // the notification itself, on the ring stream.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      Uri ur = uriFor(context, tone, true);
      if (ur != null) b.setSound(ur, AudioManager.STREAM_RING);
      b.setVibrate(new long[]{0, 700, 500, 700, 500, 700});
    }
    android.app.Notification n = b.build();
    // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or opened, and
    // cancelIncomingCalls uses it to find calls.
    n.flags |= android.app.Notification.FLAG_INSISTENT;
    return n;
  }

  /**
   * Wraps an activity intent as an immutable pending intent. FLAG_UPDATE_CURRENT refreshes the
   * extras of an existing match with the same request code.
   */
  private static android.app.PendingIntent open(Context context, int id,
                                                 Intent intent) {
    return android.app.PendingIntent.getActivity(context, id, intent,
      android.app.PendingIntent.FLAG_UPDATE_CURRENT
        | android.app.PendingIntent.FLAG_IMMUTABLE);
  }

  public static void showMessage(Context context, Map<String, String> data) {
    try {
      String scope = valueOf(data.get("scope"));
      String scopeId = valueOf(data.get("scopeId"));
      String senderId = valueOf(data.get("senderId"));
      String tone = toneFor(context, false, senderId);

      Intent open = new Intent(context, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("ixvevan_open_scope", scope)
        .putExtra("ixvevan_open_id", scopeId);
      // One notification per conversation.
      int id = Math.abs((scope + scopeId).hashCode() % 1_000_000) + 1_000_000;
      android.app.PendingIntent pending = android.app.PendingIntent.getActivity(
        context, id, open,
        android.app.PendingIntent.FLAG_UPDATE_CURRENT
          | android.app.PendingIntent.FLAG_IMMUTABLE);

      NotificationCompat.Builder b = new NotificationCompat.Builder(
        context, channelFor(context, false, tone))
        .setSmallIcon(R.drawable.ic_stat_ixvevan)
        .setContentTitle(valueOf(data.get("title")))
        .setContentText(valueOf(data.get("body")))
        .setStyle(new NotificationCompat.BigTextStyle().bigText(valueOf(data.get("body"))))
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setContentIntent(pending);
      // Messages set only a sound before Android 8, with no vibration pattern. From Android 8 on,
      // the channel supplies both.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        Uri ur = uriFor(context, tone, false);
        if (ur != null) b.setSound(ur);
      }

      NotificationManager nm = (NotificationManager)
        context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.notify(id, b.build());
    } catch (Exception e) {
      // Showing a notification must never throw to the caller.
    }
  }

  public static void showNotice(Context context, Map<String, String> data) {
    try {
      // An empty peer id gives the general message tone, so notices use the same channel as
      // messages with that tone.
      String tone = toneFor(context, false, "");
      Intent open = new Intent(context, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // One notification per title.
      int id = Math.abs(valueOf(data.get("title")).hashCode() % 1_000_000) + 2_000_000;
      android.app.PendingIntent pending = android.app.PendingIntent.getActivity(
        context, id, open,
        android.app.PendingIntent.FLAG_UPDATE_CURRENT
          | android.app.PendingIntent.FLAG_IMMUTABLE);
      NotificationCompat.Builder b = new NotificationCompat.Builder(
        context, channelFor(context, false, tone))
        .setSmallIcon(R.drawable.ic_stat_ixvevan)
        .setContentTitle(valueOf(data.get("title")))
        .setContentText(valueOf(data.get("body")))
        .setStyle(new NotificationCompat.BigTextStyle().bigText(valueOf(data.get("body"))))
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setAutoCancel(true)
        .setContentIntent(pending);
      NotificationManager nm = (NotificationManager)
        context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.notify(id, b.build());
    } catch (Exception e) {
      // Showing a notification must never throw to the caller.
    }
  }

  /**
   * Same value as NotificationCompat.PRIORITY_MAX. It sets the heads-up priority on devices before
   * Android 8.
   */
  private static final int NotificationCompat_PRIORITY_MAX = 2;

  /**
   * Turns a missing map entry into "", so the isEmpty checks and the string building above never
   * see null.
   */
  private static String valueOf(String s) { return s == null ? "" : s; }
}
