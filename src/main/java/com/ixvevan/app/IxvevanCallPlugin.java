/*
 * The page's bridge to the call code: starts and stops the ongoing-call service, takes its
 * heartbeat, lists and selects audio routes, drives the optional Telecom bridge and cancels
 * incoming-call notifications. deliver tells the page about call actions taken natively.
 */
package com.ixvevan.app;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "IxvevanCall")
public class IxvevanCallPlugin extends Plugin {
  private static volatile IxvevanCallPlugin instance;

  @Override
  public void load() {
    instance = this;
  }

  /** Tells the page about a native call action; true when a loaded page could be told. */
  static boolean deliver(String event, String callId) {
    IxvevanCallPlugin p = instance;
    String action = CallPolicy.actionOrNull(event);
    if (p == null || action == null) return false;
    JSObject data = new JSObject();
    data.put("action", action);
    data.put("callId", callId == null ? "" : callId);
    p.notifyListeners("call", data, true);
    return true;
  }

  @PluginMethod
  public void start(PluginCall call) {
    String callId = call.getString("callId", "");
    if (!CallPolicy.validCallId(callId)) {
      call.reject("invalid callId", "invalid-call");
      return;
    }
    Intent intent = IxvevanCallService.startIntent(getContext(), callId,
      call.getString("name", ""), Boolean.TRUE.equals(call.getBoolean("video", false)),
      call.getLong("since", 0L));
    try {
      ContextCompat.startForegroundService(getContext(), intent);
      call.resolve();
    } catch (RuntimeException e) {
      call.reject("could not start the call service", "start-failed");
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    getContext().stopService(new Intent(getContext(), IxvevanCallService.class));
    call.resolve();
  }

  @PluginMethod
  public void heartbeat(PluginCall call) {
    IxvevanCallService.beat();
    call.resolve();
  }

  @PluginMethod
  public void audioRoutes(PluginCall call) {
    call.resolve(AudioRoutes.list(getContext()));
  }

  @PluginMethod
  public void selectAudioRoute(PluginCall call) {
    String route = call.getString("route", "");
    if (route == null || route.isEmpty()) {
      call.reject("route is required");
      return;
    }
    JSObject result = new JSObject();
    result.put("done", AudioRoutes.select(getContext(), route));
    call.resolve(result);
  }

  @PluginMethod
  public void resetAudio(PluginCall call) {
    AudioRoutes.reset(getContext());
    call.resolve();
  }

  @PluginMethod
  public void setTelecom(PluginCall call) {
    TelecomHost.setWanted(getContext(), Boolean.TRUE.equals(call.getBoolean("on", false)));
    telecomStatus(call);
  }

  @PluginMethod
  public void telecomStatus(PluginCall call) {
    JSObject result = new JSObject();
    result.put("wanted", TelecomHost.wanted(getContext()));
    result.put("usable", TelecomHost.usable(getContext()));
    result.put("problem", TelecomHost.problem());
    call.resolve(result);
  }

  @PluginMethod
  public void telecomUpdate(PluginCall call) {
    TelecomHost.update(getContext(), call.getString("name", ""), call.getString("note", ""),
      Boolean.TRUE.equals(call.getBoolean("video", false)),
      Boolean.TRUE.equals(call.getBoolean("warning", false)),
      Boolean.TRUE.equals(call.getBoolean("ended", false)));
    call.resolve();
  }

  @PluginMethod
  public void telecomEnd(PluginCall call) {
    TelecomHost.end(getContext(), call.getString("note", ""));
    call.resolve();
  }

  @PluginMethod
  public void cancelIncoming(PluginCall call) {
    String callId = call.getString("callId", "");
    if (callId == null || callId.isEmpty()) IxvevanNotifications.cancelIncomingCalls(getContext());
    else IxvevanNotifications.cancelCall(getContext(), callId);
    call.resolve();
  }

  @PluginMethod
  public void launchCall(PluginCall call) {
    JSObject result = new JSObject();
    result.put("callId", MainActivity.launchCall);
    result.put("answer", MainActivity.launchAnswer);
    MainActivity.launchCall = "";
    MainActivity.launchAnswer = false;
    call.resolve(result);
  }
}
