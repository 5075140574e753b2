/*
 * Exposes Google sign-in and sign-out to the web layer as a Capacitor plugin. signIn checks
 * webClientId against a fixed pattern, then runs startAccountChooser on the UI thread. That method
 * builds the sign-in client and launches its intent from the completion callback of client.signOut().addOnCompleteListener.
 * Capacitor delivers the activity result to handleGoogleResult, which maps failure status codes to
 * "google-" reject codes and passes the account fields to resolveToken. signOut clears credential
 * state and resolves whatever the outcome.
 */
package com.ixvevan.app;

import android.content.Intent;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.ClearCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import com.google.android.gms.common.api.ApiException;

@CapacitorPlugin(name = "IxvevanGoogleAuth")
public class IxvevanGoogleAuthPlugin extends Plugin {
  /**
   * String.matches needs a whole-string match: digits, a hyphen, letters, digits, underscores or
   * hyphens, then the fixed suffix. For example, "123-abc.apps.googleusercontent.com" passes.
   */
  private static final String CLIENT_ID_PATTERN =
    "[0-9]+-[A-Za-z0-9_-]+\\.apps\\.googleusercontent\\.com";

  @PluginMethod public void signIn(PluginCall call) {
    // A missing webClientId falls back to the default, which fails the pattern, so the call is
    // rejected with google-not-configured.
    String clientId = call.getString("webClientId", "");
    if (clientId == null || !clientId.matches(CLIENT_ID_PATTERN)) {
      call.reject("إعداد Google OAuth غير مكتمل.", "google-not-configured");
      return;
    }
    getActivity().runOnUiThread(() -> startAccountChooser(call, clientId));
  }

  @PluginMethod public void signOut(PluginCall call) {
    // Clear the persisted credential state; a failure to clear does not block sign-out.
    getActivity().runOnUiThread(() -> {
      try {
        // Success, an async error, and a synchronous exception all resolve, so sign-out from the
        // page never rejects.
        CredentialManager.create(getActivity()).clearCredentialStateAsync(
          new ClearCredentialStateRequest(), new CancellationSignal(),
          ContextCompat.getMainExecutor(getContext()),
          new CredentialManagerCallback<>() {
            @Override public void onResult(Void ignored) { call.resolve(); }
            @Override public void onError(ClearCredentialException e) { call.resolve(); }
          });
      } catch (Exception e) { call.resolve(); }
    });
  }

  /** Opens Android's Google account chooser for the given web client id. */
  private void startAccountChooser(PluginCall call, String webClientId) {
    try {
      GoogleSignInOptions options =
        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
          .requestIdToken(webClientId).requestEmail().requestProfile().build();
      GoogleSignInClient client =
        GoogleSignIn.getClient(getActivity(), options);
      // The callback ignores the task result, so the sign-in intent is launched after the task
      // completes whether it succeeded or not.
      client.signOut().addOnCompleteListener(getActivity(), task -> {
        try {
          // The string must equal the name of the @ActivityCallback method; Capacitor routes the
          // result there by name, so renaming either side breaks delivery.
          startActivityForResult(call, client.getSignInIntent(), "handleGoogleResult");
        } catch (Exception e) {
          call.reject("تعذر فتح تسجيل Google. تحقق من Google Play services.",
            "google-unavailable");
        }
      });
    } catch (Exception e) {
      // Failures while building the options or client reject with the same code as a failed
      // launch.
      call.reject("تعذر فتح تسجيل Google. تحقق من Google Play services.",
        "google-unavailable");
    }
  }

  @ActivityCallback
  private void handleGoogleResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    Intent data = result.getData();
    // A result with no data is treated as a cancellation and gets the same code as status 12501.
    if (data == null) {
      call.reject("تم إلغاء تسجيل Google.", "google-12501");
      return;
    }
    try {
      GoogleSignInAccount account =
        GoogleSignIn.getSignedInAccountFromIntent(data)
          .getResult(ApiException.class);
      resolveToken(call, account == null ? null : account.getIdToken(),
        account == null ? null : account.getDisplayName(),
        account == null ? null : account.getEmail());
    } catch (ApiException error) {
      // Codes 12501 and 10 get dedicated messages; any other code is embedded in a generic one.
      // The reject code is always "google-" plus the status, for example status 7 gives
      // "google-7".
      int code = error.getStatusCode();
      String message;
      if (code == 12501) message = "تم إلغاء تسجيل Google.";
      else if (code == 10) message = "إعداد OAuth أو بصمة توقيع أندرويد غير صحيح.";
      else message = "تعذر تسجيل Google (رمز " + code + "). "
        + "تحقق من Google Play services والاتصال.";
      call.reject(message, "google-" + code);
    } catch (Exception error) {
      call.reject("تعذر قراءة نتيجة تسجيل Google.", "google-result");
    }
  }

  private void resolveToken(PluginCall call, String idToken, String displayName, String email) {
    // A missing or empty token is rejected even when an account came back.
    if (idToken == null || idToken.isEmpty()) {
      call.reject("لم يصل رمز تسجيل Google.", "google-token-missing");
      return;
    }
    JSObject result = new JSObject();
    result.put("idToken", idToken);
    // Absent names or emails are left out of the result rather than sent as null.
    if (displayName != null) result.put("displayName", displayName);
    if (email != null) result.put("email", email);
    call.resolve(result);
  }
}
