/*
 * Routes incoming Firebase data messages by their "type" field. While the app is visible each push
 * is forwarded to the page; otherwise call, message and notice types raise notifications instead.
 * Calls and messages are confirmed through their delivery helpers regardless of visibility.
 * call_end cancels the call notification. Refreshed push tokens are stored in private preferences.
 */
package com.ixvevan.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class IxvevanMessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    String type = data.get("type");
    // Messages with no "type" data entry are ignored entirely.
    if (type == null) return;
    // Forward the push to the page while the app is visible.
    if (MainActivity.visible)
      IxvevanRuntimePlugin.pushToPage(type, data.get("callId"));
    if ("call".equals(type)) {
      // The incoming-call notification is shown only while the app is not visible.
      if (!MainActivity.visible) IxvevanNotifications.showIncomingCall(this, data);
      // Confirmation runs whether or not a notification was shown.
      CallDelivery.confirm(data);
    } else if ("call_end".equals(type)) IxvevanNotifications.cancelCall(this, data.get("callId"));
    else if ("message".equals(type)) {
      // The message notification is shown only while the app is not visible.
      if (!MainActivity.visible) IxvevanNotifications.showMessage(this, data);
      MessageDelivery.confirm(data);
    } else if ("message_ack".equals(type)) {
      // An acknowledgement only confirms delivery and shows nothing.
      MessageDelivery.confirm(data);
    } else if ("notice".equals(type) && !MainActivity.visible)
      IxvevanNotifications.showNotice(this, data);
  }

  /**
   * The new token overwrites any earlier one under "token"; apply() writes asynchronously.
   */
  @Override
  public void onNewToken(String token) {
    // Store the refreshed push token.
    getSharedPreferences("ixvevan_push", MODE_PRIVATE)
        .edit().putString("token", token).apply();
  }
}
