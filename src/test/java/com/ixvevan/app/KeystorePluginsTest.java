/*
 * Robolectric tests for the secure store and attestation plugins, run against the in-memory
 * AndroidKeyStore provider from TestKeys instead of the device keystore. The provider is installed
 * before each test and removed after, together with its entries, so keys made in one test never
 * reach another. The store test checks a value round trip and that the stored preference holds no
 * plaintext. The attest test parses the returned chain and ties its leaf to the reported public
 * key and the challenge.
 */
package com.ixvevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeystorePluginsTest {
    @Before
    public void installKeystore() {
        // Any provider with this name is removed first, because insertProviderAt does not add a
        // provider whose name is already installed; position 1 puts the test provider ahead of all
        // others.
        Security.removeProvider("AndroidKeyStore");
        Security.insertProviderAt(new TestKeys.AndroidKeyStore(), 1);
    }

    @After
    public void removeKeystore() {
        Security.removeProvider("AndroidKeyStore");
        // ENTRIES is static, so clearing it keeps keys from leaking into later tests.
        TestKeys.ENTRIES.clear();
    }

    @Test
    public void secureStoreKeepsAnEncryptedValueUntilRemoved() throws Exception {
        Page page = Page.open();
        String store = "IxvevanSecureStore";
        assertTrue(page.call(store, "set", new JSObject().put("key", "session").put("value", "s3cret")).ok);
        // Reads the raw stored string straight from the shared preferences, with an empty default
        // if nothing was written.
        String sealed = page.activity.getSharedPreferences("ixvevan_secure", 0).getString("session", "");
        assertFalse(sealed.contains("s3cret"));
        assertEquals("s3cret", page.call(store, "get", new JSObject().put("key", "session")).data.getString("value"));
        assertTrue(page.call(store, "remove", new JSObject().put("key", "session")).ok);
        // After remove, get resolves without a value field instead of rejecting.
        assertFalse(page.call(store, "get", new JSObject().put("key", "session")).data.has("value"));
        // A set without a key rejects with this exact message.
        assertEquals("key is required", page.call(store, "set", new JSObject().put("value", "x")).message());
    }

    @Test
    public void attestResolvesAChainForTheChallengeAndRejectsWithoutOne() throws Exception {
        Page page = Page.open();
        JSObject proof = page.call("IxvevanAttest", "attest", new JSObject().put("challenge", "nonce-42")).data;
        // Chain entries are Base64 without line wrapping, and index 0 is the leaf certificate.
        byte[] leaf = Base64.decode(proof.getJSONArray("chain").getString(0), Base64.NO_WRAP);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(leaf));
        assertEquals(proof.getString("publicKey"), Base64.encodeToString(cert.getPublicKey().getEncoded(), Base64.NO_WRAP));
        // ISO-8859-1 turns each byte into one character, so the raw extension bytes, including
        // their DER wrapping, can be checked as text ending with the challenge.
        assertTrue(new String(cert.getExtensionValue(TestKeys.ATTESTATION_OID), "ISO-8859-1").endsWith("nonce-42"));
        // An attest call with no challenge rejects with this message.
        assertEquals("challenge is required", page.call("IxvevanAttest", "attest").message());
    }
}
