/*
 * Robolectric tests for the sign-in and app-lock plugins, driven through Page by plugin name. The
 * sign-in test follows a pending call from the launch of the sign-in activity to the activity
 * result that settles it, once with success and once with a cancelled status. The app-lock test
 * switches the shadow BiometricManager between unable and strong-capable, then settles a biometric
 * prompt. Calls that wait on the user go through send and reply, since their result only arrives
 * after the shadow delivers it.
 */
package com.ixvevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;

import com.getcapacitor.JSObject;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class IdentityPluginsTest {
    private static final String GOOGLE = "IxvevanGoogleAuth";
    private static final String LOCK = "IxvevanAppLock";
    /**
     * Shaped like a web client id; the "nope" value used below is refused as not configured.
     */
    private static final String CLIENT = "123456789-abcdefghijklmnop.apps.googleusercontent.com";

    /** Starts sign-in and returns the callback id once the sign-in intent is launched. */
    private static String signIn(Page page, ShadowActivity shadow) throws Exception {
        String id = page.send(GOOGLE, "signIn", new JSObject().put("webClientId", CLIENT));
        // Idles up to 2000 times until an activity-for-result appears, so a launch made after a
        // later looper turn is still caught; if none ever appears, the loop simply ends.
        for (int i = 0; i < 2000 && shadow.peekNextStartedActivityForResult() == null; i++) Page.idle();
        return id;
    }

    @Test
    public void googleSignInLaunchesTheChooserAndReadsItsResult() throws Exception {
        Page page = Page.open();
        ShadowActivity shadow = Shadows.shadowOf(page.activity);
        assertEquals("google-not-configured", page.call(GOOGLE, "signIn", new JSObject().put("webClientId", "nope")).code());

        String first = signIn(page, shadow);
        ShadowActivity.IntentForResult launched = shadow.getNextStartedActivityForResult();
        // The launch is expected to target the sign-in library's SignInHubActivity.
        assertTrue(launched.intent.getComponent().getClassName().endsWith("SignInHubActivity"));
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", "id-token", "sara@example.org", "Sara", null, null, null, 4_000_000_000L, "o", Collections.emptySet());
        // The result extras use the keys the sign-in library reads: the account and a success
        // Status.
        shadow.receiveResult(launched.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        JSObject signedIn = page.reply(first, 0).data;
        assertEquals("id-token", signedIn.getString("idToken"));
        assertEquals("Sara", signedIn.getString("displayName"));
        assertEquals("sara@example.org", signedIn.getString("email"));

        String second = signIn(page, shadow);
        launched = shadow.getNextStartedActivityForResult();
        // A cancelled result with status code 7 rejects with code google-7, the status code
        // appended to "google-".
        shadow.receiveResult(launched.intent, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(7)));
        assertEquals("google-7", page.reply(second, 0).code());

        // The host has no system credential service, so the provider reports none and sign-out still resolves.
        Shadows.shadowOf(page.activity.getApplication()).setSystemService(Context.CREDENTIAL_SERVICE, null);
        assertTrue(page.call(GOOGLE, "signOut").ok);
    }

    @Test
    public void appLockReportsTheBiometricManagerAndSettlesThePrompt() throws Exception {
        Page page = Page.open();
        BiometricManager biometrics = (BiometricManager) page.activity.getSystemService(Context.BIOMETRIC_SERVICE);
        ShadowBiometricManager shadowBiometrics = Shadow.extract(biometrics);
        // With authentication refused, status reports not available and authenticate rejects with
        // unavailable.
        shadowBiometrics.setCanAuthenticate(false);
        JSObject none = page.call(LOCK, "status").data;
        assertFalse(none.getBoolean("available"));
        assertEquals("unavailable", page.call(LOCK, "authenticate").code());

        shadowBiometrics.setCanAuthenticate(true);
        shadowBiometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        JSObject ready = page.call(LOCK, "status").data;
        assertTrue(ready.getBoolean("available"));
        // When biometrics are available, reason is the empty string rather than missing.
        assertEquals("", ready.getString("reason"));

        String prompt = page.send(LOCK, "authenticate", new JSObject().put("title", "Unlock"));
        // Waits up to 2000 idle steps for the prompt to be shown; the shadow then reports success,
        // and the pending reply resolves with ok true.
        for (int i = 0; i < 2000 && ShadowBiometricPrompt.getCurrentPrompt() == null; i++) Page.idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(page.reply(prompt, 0).data.getBoolean("ok"));
    }
}
