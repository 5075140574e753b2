/*
 * Hosts the Capacitor bridge and adds native window handling around it. onCreate registers the
 * plugins, paints the system bars, starts inset tracking and reads the launch intent, and
 * onNewIntent, onResume and onStart repeat parts of that work. Launch targets and window state go
 * to other code through public static volatile fields, which the web layer reads later instead of
 * receiving a call. syncInsets keeps the WebView's bottom margin and two CSS variables in step
 * with the window, driven by the listeners that watchInsets installs. Bar colors are kept in a
 * private SharedPreferences file, so a paintBars call with nulls restores the last chosen look.
 */
package com.ixvevan.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class MainActivity extends BridgeActivity {
  /** WebView debugging is only allowed on debuggable builds whose Capacitor
      config also enables it. */
  private void keepWebViewDebuggingAsConfigured() {
    // The terms are checked left to right, so a non-debuggable build stops before the bridge is
    // touched, and a missing bridge or config gives false instead of a NullPointerException.
    boolean on = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
      && getBridge() != null && getBridge().getConfig() != null
      && getBridge().getConfig().isWebContentsDebuggingEnabled();
    // Any Throwable from the WebView call is swallowed, so a failure here cannot break the
    // lifecycle callback that runs this check.
    try { WebView.setWebContentsDebuggingEnabled(on); } catch (Throwable ignored) {}
  }

  /** Call named by the launch intent; the web layer reads it once ready. */
  public static volatile String launchCall = "";
  /** Whether the launch intent asked to answer {@link #launchCall}. */
  public static volatile boolean launchAnswer = false;

  /** Chat scope named by the launch intent. */
  public static volatile String launchScope = "";

  /** Chat id named by the launch intent. */
  public static volatile String launchId = "";

  /** True between onStart and onStop, i.e. while the app is in front. */
  public static volatile boolean visible = false;

  /** System-bar insets in CSS px (dp), published to the page as
      --sat-native and --sab-native. */
  public static volatile int insetTop = 0, insetBottom = 0;

  /**
   * Last bottom margin pushed to the WebView. The measured margin is clamped to zero or more, so
   * -1 never matches it, and the first sync that reaches the margin branch always applies one.
   */
  private int appliedMargin = -1;

  /**
   * Name of the private preferences file that holds the "dark" flag and "color" used by paintBars.
   */
  private static final String BARS = "ixvevan_bars";

  /**
   * Paint the window background and the system bars in a solid color.
   * A null argument re-applies the last saved value; given values are
   * persisted so later calls can restore them.
   */
  public static void paintBars(Activity a, Boolean dark, Integer argb) {
    // The whole body sits in one try, and any Exception ends painting without reaching the caller,
    // so callers such as onResume are never interrupted.
    try {
      SharedPreferences p = a.getSharedPreferences(BARS, MODE_PRIVATE);
      boolean isDark = dark != null ? dark : p.getBoolean("dark", true);
      // OR-ing in 0xFF000000 forces full alpha, so a caller's 0x00112233 is stored and painted as
      // 0xFF112233. With no saved values, the defaults are dark and the fixed fallback color.
      int color = argb != null ? argb | 0xFF000000 : p.getInt("color", 0xFF08080A);
      // Values are written only when an argument is given, so a restore call with two nulls never
      // rewrites the saved pair. If only one argument is given, the saved value of the other is
      // written back unchanged.
      if (dark != null || argb != null)
        p.edit().putBoolean("dark", isDark).putInt("color", color).apply();

      Window w = a.getWindow();
      w.setBackgroundDrawable(new ColorDrawable(color));
      // Drawing the bar backgrounds and clearing the translucent flags is what lets the status and
      // navigation bar colors set below show.
      w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

      // Below API 27 a light layout gets a black navigation bar.
      int navColor = isDark || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
        ? color : Color.BLACK;
      w.setStatusBarColor(color);
      w.setNavigationBarColor(navColor);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) w.setNavigationBarDividerColor(0);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        w.setStatusBarContrastEnforced(false);
        w.setNavigationBarContrastEnforced(false);
      }
      // Light bar icons on a dark layout, dark icons otherwise.
      WindowInsetsControllerCompat ins = WindowCompat.getInsetsController(w, w.getDecorView());
      ins.setAppearanceLightStatusBars(!isDark);
      ins.setAppearanceLightNavigationBars(!isDark);
    } catch (Exception ignored) {}
  }

  /**
   * Fields are overwritten only when non-empty values arrive, so an intent without call or chat
   * extras leaves earlier values in place.
   */
  private void readLaunchTarget(Intent intent) {
    if (intent == null) return;
    // ShareIntake.remember gets every non-null intent, before any call or chat extras are
    // examined.
    ShareIntake.remember(intent);
    String call = intent.getStringExtra("ixvevan_call");
    // An ixvevan_call that is present but empty still cancels the incoming-call notifications, even
    // though it sets no launch state.
    if (call != null) {
      // The app was opened for a call, so the incoming-call notification is spent.
      IxvevanNotifications.cancelIncomingCalls(this);
    }
    if (call != null && !call.isEmpty()) {
      launchCall = call;
      launchAnswer = intent.getBooleanExtra("ixvevan_call_answer", false);
      // Show the call screen over the keyguard and wake the screen.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        // These Activity methods exist from API 27 on, so older releases get the equivalent window
        // flags instead.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
      } else {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      }
    }
    String openScope = intent.getStringExtra("ixvevan_open_scope");
    String openId = intent.getStringExtra("ixvevan_open_id");
    // Both extras must be non-empty. If either is missing, the scope and id from an earlier intent
    // stay, so the pair is never half-updated.
    if (openScope != null && openId != null && !openScope.isEmpty() && !openId.isEmpty()) {
      // Stored for the web layer to pick up once it is ready.
      launchScope = openScope;
      launchId = openId;
    }
  }

  /** Measure the content view against the window insets, keep the WebView
      above the keyboard with a bottom margin and publish the top and bottom
      insets to the page as CSS variables. */
  private void syncInsets(WindowInsetsCompat captured) {
    try {
      View content = findViewById(android.R.id.content);
      View decor = getWindow().getDecorView();
      if (content == null) return;
      // A non-null argument comes from the insets callback. A null argument makes this read the
      // insets through ViewCompat.getRootWindowInsets on the decor view.
      WindowInsetsCompat ins = captured != null ? captured : ViewCompat.getRootWindowInsets(decor);
      android.util.DisplayMetrics dm = getResources().getDisplayMetrics();

      int top = 0, bottom = 0;
      boolean imeVisible = false;
      if (ins != null) {
        // top is the status-bar and cutout inset, floored at 0. bottom is the larger of the
        // navigation-bar and tappable-element insets, but only while the navigation bars are
        // visible; otherwise it stays 0.
        top = Math.max(ins.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout()).top, 0);
        imeVisible = ins.isVisible(WindowInsetsCompat.Type.ime());
        bottom = ins.isVisible(WindowInsetsCompat.Type.navigationBars())
          ? Math.max(ins.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom, ins.getInsets(WindowInsetsCompat.Type.tappableElement()).bottom)
          : 0;
      }
      // How far the content view extends below the window's usable bottom.
      int liveImeBottom = 0;
      int[] contentLocation = new int[2];
      content.getLocationOnScreen(contentLocation);
      // Measured only while the keyboard is hidden and the decor view has a height. Example:
      // content top 0, decor height 2200 and bottom 100; a content height of 2000 gives max(0,
      // 2000 - 2100) = 0, while 2250 gives 150.
      if (!imeVisible && decor.getHeight() > 0)
        liveImeBottom = Math.max(0, contentLocation[1] + content.getHeight() - (decor.getHeight() - bottom));

      int nativeBottom = bottom;
      WebView wv = getBridge() != null ? getBridge().getWebView() : null;
      if (wv != null) {
        if (wv.getHeight() > 0) {
          int[] webLocation = new int[2];
          wv.getLocationInWindow(webLocation);
          // Only the part of the top inset that overlaps the WebView counts.
          top = Math.max(0, top - Math.max(0, webLocation[1]));
        }
        ViewGroup.LayoutParams currentParams = wv.getLayoutParams();
        if (currentParams instanceof ViewGroup.MarginLayoutParams) {
          // The margin handles the bottom, so the page gets no bottom inset.
          nativeBottom = 0;
          // Layout params are reset only when the margin changes, because setLayoutParams requests
          // a layout that can fire the layout listener and call back into syncInsets.
          if (appliedMargin != liveImeBottom) {
            appliedMargin = liveImeBottom;
            ViewGroup.MarginLayoutParams params =
              (ViewGroup.MarginLayoutParams) currentParams;
            params.bottomMargin = liveImeBottom;
            // The change is posted to the WebView's queue instead of being applied inside the
            // current insets or layout callback.
            wv.post(() -> wv.setLayoutParams(params));
          }
        }
      }

      // dp, not physical px: CSS px is density-independent.
      insetTop = Math.round(top / dm.density);
      insetBottom = Math.round(nativeBottom / dm.density);
      String js = "document.documentElement.style.setProperty('--sat-native','"
        + insetTop + "px');"
        + "document.documentElement.style.setProperty('--sab-native','"
        + insetBottom + "px');";
      // The script is posted to the WebView on every sync, even when both values are unchanged.
      if (getBridge() != null && getBridge().getWebView() != null)
        getBridge().getWebView().post(() ->
          getBridge().getWebView().evaluateJavascript(js, null));
    } catch (Exception ignored) {}
  }

  /** Re-sync the insets whenever they change or the content view moves
      vertically. */
  private void watchInsets() {
    View v = findViewById(android.R.id.content);
    if (v == null) return;
    // The insets listener hands its insets straight to syncInsets, then returns what
    // ViewCompat.onApplyWindowInsets gives for the same view and insets.
    ViewCompat.setOnApplyWindowInsetsListener(v, (view, w) -> {
      syncInsets(w);
      return ViewCompat.onApplyWindowInsets(view, w);
    });
    // Resizes can move the content view without a new insets dispatch.
    v.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      if (bottom != oldBottom || top != oldTop) syncInsets(null);
    });
    // Insets are requested for the content view once both listeners are in place, and onResume
    // requests them again.
    ViewCompat.requestApplyInsets(v);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Two nulls re-apply the saved colors without changing them.
    paintBars(this, null, null);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate creates the bridge.
    registerPlugin(IxvevanGoogleAuthPlugin.class);
    registerPlugin(IxvevanRuntimePlugin.class);
    registerPlugin(IxvevanScreenPlugin.class);
    registerPlugin(IxvevanAssistPlugin.class);
    registerPlugin(IxvevanSecureStorePlugin.class);
    registerPlugin(IxvevanMessageDbPlugin.class);
    registerPlugin(IxvevanPlayerPlugin.class);
    registerPlugin(IxvevanCallPlugin.class);
    registerPlugin(IxvevanAppLockPlugin.class);
    registerPlugin(IxvevanAttestPlugin.class);
    // The bridge config cannot be read before super.onCreate, so here debugging follows only the
    // debuggable flag. keepWebViewDebuggingAsConfigured narrows it later, in onStart and onResume.
    try { WebView.setWebContentsDebuggingEnabled(
      (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0); }
    catch (Throwable ignored) {}
    super.onCreate(savedInstanceState);
    // The bars are painted only after super.onCreate has set up the window and its content.
    paintBars(this, null, null);
    watchInsets();
    readLaunchTarget(getIntent());
    // RefreshRate.apply gets the value RefreshRate.cap computes for this activity, and onResume
    // repeats the pair.
    RefreshRate.apply(this, RefreshRate.cap(this));
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this intent instead of the one that first
    // started the activity.
    setIntent(intent);
    readLaunchTarget(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    keepWebViewDebuggingAsConfigured();
    paintBars(this, null, null);
    RefreshRate.apply(this, RefreshRate.cap(this));
    View content = findViewById(android.R.id.content);
    // Insets are requested for the content view again each time the activity resumes.
    if (content != null) ViewCompat.requestApplyInsets(content);
  }

  @Override
  public void onStart() {
    super.onStart();
    visible = true;
    keepWebViewDebuggingAsConfigured();
    // Apply the debugging setting again once the WebView has settled.
    WebView webView = getBridge() != null ? getBridge().getWebView() : null;
    // The same check runs once more 3000 ms later through the WebView's queue.
    if (webView != null) webView.postDelayed(
      this::keepWebViewDebuggingAsConfigured, 3000);
    // Opening the app clears every native notification.
    IxvevanNotifications.clearAll(this);
  }

  @Override
  public void onStop() {
    // Cleared before super.onStop, so visible is true only from the end of super.onStart until the
    // stop work begins.
    visible = false;
    super.onStop();
  }
}
