/*
 * Proves the app and device to the server: a Keystore key pair is made with the caller's
 * challenge as attestation challenge, and the public key and certificate chain go back to the
 * page, which hands them to the server to check.
 */
package com.ixvevan.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

@CapacitorPlugin(name = "IxvevanAttest")
public class IxvevanAttestPlugin extends Plugin {
  private static final String ALIAS = "ixvevan_attest";
  private static final String KEYSTORE = "AndroidKeyStore";

  @PluginMethod
  public void attest(PluginCall call) {
    String challenge = call.getString("challenge", "");
    if (challenge == null || challenge.isEmpty()) {
      call.reject("challenge is required");
      return;
    }
    try {
      KeyPairGenerator generator =
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE);
      generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256)
        .setAttestationChallenge(challenge.getBytes(StandardCharsets.UTF_8)).build());
      KeyPair pair = generator.generateKeyPair();
      KeyStore store = KeyStore.getInstance(KEYSTORE);
      store.load(null);
      Certificate[] chain = store.getCertificateChain(ALIAS);
      JSArray certs = new JSArray();
      if (chain != null) {
        for (Certificate c : chain) certs.put(Base64.encodeToString(c.getEncoded(), Base64.NO_WRAP));
      }
      JSObject result = new JSObject();
      result.put("publicKey", Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));
      result.put("chain", certs);
      call.resolve(result);
    } catch (Exception e) {
      call.reject("attestation failed", "keystore");
    }
  }
}
