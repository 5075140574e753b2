/*
 * The accessibility service behind remote assist. It reports its lifecycle to AssistState, tracks
 * the foreground package, classifies each window with Handover and keeps the AssistOverlay in
 * sync. Helper gestures and typing run only when AssistState's snapshot and AssistGate allow them
 * and the rate limiter admits the event.
 */
package com.ixvevan.app;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

public class IxvevanAssistService extends AccessibilityService {
    private static volatile IxvevanAssistService instance;
    private AssistOverlay overlay;
    /** Class and title of the window the last TYPE_WINDOW_STATE_CHANGED event reported. */
    private String windowClass = "";
    private String windowTitle;

    static boolean running() {
        return instance != null;
    }

    static IxvevanAssistService get() {
        return instance;
    }

    AssistOverlay overlay() {
        return overlay;
    }

    @Override
    protected void onServiceConnected() {
        instance = this;
        overlay = new AssistOverlay(this);
        AssistState.serviceChanged(true);
        overlay.sync();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getPackageName() == null) return;
        String pkg = event.getPackageName().toString();
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            AssistState.setForeground(pkg);
            windowClass = event.getClassName() == null ? "" : event.getClassName().toString();
            CharSequence title = event.getText().isEmpty() ? null : event.getText().get(0);
            windowTitle = title == null ? null : title.toString();
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        List<Handover.Field> fields = new ArrayList<>();
        collect(root, fields);
        // Focus and content events carry a view's class, so the window's identifies the screen.
        Handover.Kind kind = Handover.classify(pkg, windowTitle, fields);
        String screen = pkg + "/" + windowClass;
        AssistState.updateHandover(kind, screen);
        if (overlay != null) overlay.sync();
    }

    private static void collect(AccessibilityNodeInfo node, List<Handover.Field> out) {
        if (node == null || out.size() >= 200) return;
        // Labels count too: Handover reads a settings page's, a code's and a purchase button's.
        if (node.isEditable() || node.isPassword() || !TextUtils.isEmpty(node.getText())) {
            int type = node.getInputType() & InputType.TYPE_MASK_CLASS;
            out.add(Handover.Field.of(node.isPassword(), node.isEditable(),
                type == InputType.TYPE_CLASS_NUMBER || type == InputType.TYPE_CLASS_PHONE,
                node.isFocused(), node.getMaxTextLength(), node.getHintText(),
                node.getViewIdResourceName(), node.getText()));
        }
        for (int i = 0; i < node.getChildCount(); i++) collect(node.getChild(i), out);
    }

    /** Whether a helper action on the current foreground app may run now. */
    private boolean admitted() {
        String target = AssistState.foreground();
        return AssistState.snapshot(target, getPackageName().equals(target)).mayAct()
            && AssistState.allowRate();
    }

    /** A helper tap at normalized screen coordinates. */
    boolean tap(float x, float y) {
        if (!admitted()) return false;
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        Path path = new Path();
        path.moveTo(x * dm.widthPixels, y * dm.heightPixels);
        AssistState.helperActive();
        return dispatchGesture(new GestureDescription.Builder()
            .addStroke(new GestureDescription.StrokeDescription(path, 0, 60)).build(), null, null);
    }

    /** Helper typing into the focused field, only while helper typing is on. */
    boolean type(String text) {
        if (!AssistState.helperTypes() || !admitted()) return false;
        AccessibilityNodeInfo root = getRootInActiveWindow();
        AccessibilityNodeInfo focus = root == null ? null
            : root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        if (focus == null || focus.isPassword()) return false;
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        AssistState.helperActive();
        return focus.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        if (overlay != null) overlay.removeAll();
        instance = null;
        AssistState.serviceChanged(false);
        super.onDestroy();
    }
}
