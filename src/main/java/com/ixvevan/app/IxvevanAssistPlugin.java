/*
 * The page's bridge to remote assist: sessions (AssistState), the control and helper-typing
 * switches, the agent run (AgentState), speech (AssistVoice) and the helper's guide marks. The
 * observers of AssistState and AgentState are forwarded to the page as listener events.
 */
package com.ixvevan.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "IxvevanAssist")
public class IxvevanAssistPlugin extends Plugin {

  @Override
  public void load() {
    AssistState.setObserver(new AssistState.Observer() {
      @Override public void onEnded(String reason) { emit("ended", "reason", reason); }
      @Override public void onControl(boolean on, String reason) {
        JSObject e = new JSObject();
        e.put("on", on);
        e.put("reason", reason);
        notifyListeners("control", e);
      }
      @Override public void onService(boolean ready) {
        JSObject e = new JSObject();
        e.put("ready", ready);
        notifyListeners("service", e);
      }
      @Override public void onGate(String gate) { emit("gate", "gate", gate); }
    });
    AgentState.setObserver(new AgentState.Observer() {
      @Override public void onBar(String action) { emit("agentBar", "action", action); }
      @Override public void onEnded(String reason) { emit("agentEnded", "reason", reason); }
    });
  }

  private void emit(String event, String key, String value) {
    JSObject e = new JSObject();
    e.put(key, value == null ? "" : value);
    notifyListeners(event, e);
  }

  private void sync() {
    IxvevanAssistService s = IxvevanAssistService.get();
    if (s != null && s.overlay() != null) s.overlay().sync();
  }

  @PluginMethod
  public void begin(PluginCall call) {
    String scope = call.getString("scope", "");
    if (!AssistState.begin(scope, call.getString("package", ""),
        Boolean.TRUE.equals(call.getBoolean("mayControl", true)))) {
      call.reject("refused", "refused");
      return;
    }
    sync();
    status(call);
  }

  @PluginMethod
  public void end(PluginCall call) {
    AssistState.end(call.getString("reason", "owner"));
    sync();
    call.resolve();
  }

  @PluginMethod
  public void setControl(PluginCall call) {
    JSObject r = new JSObject();
    r.put("on", AssistState.setControl(Boolean.TRUE.equals(call.getBoolean("on", false)),
      call.getString("reason", "owner")));
    call.resolve(r);
  }

  @PluginMethod
  public void setHelperTypes(PluginCall call) {
    JSObject r = new JSObject();
    r.put("on", AssistState.setHelperTypes(Boolean.TRUE.equals(call.getBoolean("on", false))));
    call.resolve(r);
  }

  @PluginMethod
  public void status(PluginCall call) {
    JSObject r = new JSObject();
    r.put("active", AssistState.isActive());
    r.put("control", AssistState.controlOn());
    r.put("scope", AssistState.scope());
    r.put("package", AssistState.allowedPackage());
    r.put("serviceReady", AssistState.serviceReady());
    r.put("handover", AssistState.handover().name());
    call.resolve(r);
  }

  @PluginMethod
  public void agentStart(PluginCall call) {
    if (!AgentState.start()) {
      call.reject("accessibility service not running", "no-service");
      return;
    }
    sync();
    call.resolve();
  }

  @PluginMethod
  public void agentEnd(PluginCall call) {
    AgentState.end(call.getString("reason", "owner"));
    sync();
    call.resolve();
  }

  @PluginMethod
  public void agentPause(PluginCall call) {
    AgentState.setPaused(Boolean.TRUE.equals(call.getBoolean("paused", true)));
    sync();
    call.resolve();
  }

  @PluginMethod
  public void agentSetStatus(PluginCall call) {
    AgentState.setStatus(call.getString("status", ""));
    sync();
    call.resolve();
  }

  @PluginMethod
  public void agentError(PluginCall call) {
    AgentState.noteError(call.getString("error", ""));
    call.resolve();
  }

  @PluginMethod
  public void agentStatus(PluginCall call) {
    JSObject r = new JSObject();
    r.put("started", AgentState.started());
    r.put("paused", AgentState.paused());
    r.put("micOff", AgentState.micOff());
    r.put("voiceOff", AgentState.voiceOff());
    r.put("barShown", AgentState.barShown());
    r.put("status", AgentState.status());
    r.put("lastEnd", AgentState.lastEnd());
    r.put("lastError", AgentState.lastError());
    call.resolve(r);
  }

  @PluginMethod
  public void agentDecide(PluginCall call) {
    String tool = call.getString("tool", "");
    if (tool == null || tool.isEmpty()) {
      call.reject("tool is required");
      return;
    }
    AssistGate.AgentVerdict v = AgentState.decide(tool,
      Boolean.TRUE.equals(call.getBoolean("write", false)), call.getString("hint", ""),
      call.getString("target", ""));
    JSObject r = new JSObject();
    r.put("allowed", v.allowed);
    r.put("reason", v.reason);
    call.resolve(r);
  }

  @PluginMethod
  public void say(PluginCall call) {
    String text = call.getString("text", "");
    if (text == null || text.isEmpty()) {
      call.reject("text is required");
      return;
    }
    AssistVoice.say(getContext(), text);
    call.resolve();
  }

  /** A helper tap at normalized coordinates, run by the accessibility service. */
  @PluginMethod
  public void tap(PluginCall call) {
    IxvevanAssistService s = IxvevanAssistService.get();
    if (s == null) {
      call.reject("accessibility service not running", "no-service");
      return;
    }
    JSObject r = new JSObject();
    r.put("done", s.tap(call.getFloat("x", 0f), call.getFloat("y", 0f)));
    call.resolve(r);
  }

  /** Helper typing into the focused field, run by the accessibility service. */
  @PluginMethod
  public void type(PluginCall call) {
    String text = call.getString("text", "");
    if (text == null || text.isEmpty()) {
      call.reject("text is required");
      return;
    }
    IxvevanAssistService s = IxvevanAssistService.get();
    if (s == null) {
      call.reject("accessibility service not running", "no-service");
      return;
    }
    JSObject r = new JSObject();
    r.put("done", s.type(text));
    call.resolve(r);
  }

  @PluginMethod
  public void stopVoice(PluginCall call) {
    AssistVoice.stop();
    call.resolve();
  }

  @PluginMethod
  public void guide(PluginCall call) {
    JSArray points = call.getArray("xy");
    IxvevanAssistService s = IxvevanAssistService.get();
    if (points == null || s == null || s.overlay() == null) {
      call.reject("no overlay");
      return;
    }
    float[] xy = new float[points.length()];
    for (int i = 0; i < xy.length; i++) xy[i] = (float) points.optDouble(i);
    s.overlay().guide(call.getString("kind", "dot"), xy);
    call.resolve();
  }

  @PluginMethod
  public void clearGuide(PluginCall call) {
    IxvevanAssistService s = IxvevanAssistService.get();
    if (s != null && s.overlay() != null) s.overlay().clearGuide();
    call.resolve();
  }
}
