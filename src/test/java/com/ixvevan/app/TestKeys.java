/*
 * Builds test key material by hand: tlv and oid write DER, selfSigned assembles and signs a
 * version 3 ECDSA certificate from them, and tls wraps one such certificate in an SSLContext that
 * serves and trusts only it. AndroidKeyStore is a provider whose AES and EC generators place each
 * new key under its spec's alias in the shared ENTRIES map, where Store reads it back. EC keys
 * also get a self-signed certificate carrying the spec's attestation challenge in an extension.
 * Nothing here clears ENTRIES, so aliases stay for as long as the class is loaded.
 */
package com.ixvevan.app;

import android.security.keystore.KeyGenParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test keys: self-signed X.509 certificates written in DER, and an "AndroidKeyStore" provider
 * for the host, whose keys live in memory and whose attestation certificate carries the challenge.
 */
final class TestKeys {
    /** The Android key attestation extension. */
    static final String ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";
    /**
     * Alias to a two-slot array: the key, then its certificate chain, which is null for secret
     * keys.
     */
    static final Map<String, Object[]> ENTRIES = new HashMap<>();

    private TestKeys() {
    }

    /**
     * Writes one DER element with a single-byte tag; the length is in short form under 128,
     * otherwise 0x80 plus the count of length bytes. Example: 200 bytes gives BigInteger bytes 00
     * C8, the zero is skipped, and the header is 81 C8; 300 gives 82 01 2C.
     */
    static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) body.write(part, 0, part.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = body.size();
        if (length < 0x80) {
            out.write(length);
        } else {
            byte[] digits = java.math.BigInteger.valueOf(length).toByteArray();
            // toByteArray adds a leading zero when the top bit is set, which DER length octets
            // must not carry.
            int skip = digits[0] == 0 ? 1 : 0;
            out.write(0x80 | (digits.length - skip));
            out.write(digits, skip, digits.length - skip);
        }
        out.write(body.toByteArray(), 0, length);
        return out.toByteArray();
    }

    /**
     * Encodes an OBJECT IDENTIFIER: the first two arcs share one byte as 40·a + b (1.2 gives 42),
     * and each later arc is base 128, most significant group first, with the high bit set on every
     * byte but its last.
     */
    static byte[] oid(int... arcs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(arcs[0] * 40 + arcs[1]);
        for (int i = 2; i < arcs.length; i++) {
            int arc = arcs[i];
            // 28 reaches the highest 7-bit group of a 32-bit arc; leading zero groups are skipped,
            // so 840 becomes 86 48 and 11129 becomes D6 79.
            int shift = 28;
            while (shift > 0 && (arc >> shift) == 0) shift -= 7;
            for (; shift > 0; shift -= 7) out.write(0x80 | ((arc >> shift) & 0x7F));
            // The last group goes without the high bit; an arc of 0 is the single byte 00.
            out.write(arc & 0x7F);
        }
        return tlv(0x06, out.toByteArray());
    }

    /** A self-signed ECDSA certificate for the pair, with the extensions given as DER Extension entries. */
    static X509Certificate selfSigned(KeyPair pair, String name, byte[]... extensions) throws Exception {
        // ECDSA with SHA-256, the algorithm the signer below uses; it appears both inside tbs and
        // after it, and X.509 requires the two to match.
        byte[] algorithm = tlv(0x30, oid(1, 2, 840, 10045, 4, 3, 2));
        byte[] dn = tlv(0x30, tlv(0x31, tlv(0x30, oid(2, 5, 4, 3), tlv(0x0C, name.getBytes("UTF-8")))));
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyMMddHHmmss'Z'", java.util.Locale.ROOT);
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // UTCTime valid from a day before now until a day after, so small clock differences do not
        // fail the check.
        byte[] validity = tlv(0x30, tlv(0x17, utc.format(new Date(now - 86_400_000L)).getBytes("US-ASCII")),
            tlv(0x17, utc.format(new Date(now + 86_400_000L)).getBytes("US-ASCII")));
        // [0] explicit version 2 marks version 3, then serial 1; getEncoded already gives the DER
        // SubjectPublicKeyInfo, and the [3] extensions wrapper is left out when there are none.
        byte[] tbs = tlv(0x30, tlv(0xA0, tlv(0x02, new byte[] {2})), tlv(0x02, new byte[] {1}), algorithm, dn, validity, dn,
            pair.getPublic().getEncoded(), extensions.length == 0 ? new byte[0] : tlv(0xA3, tlv(0x30, extensions)));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        // A BIT STRING starts with its count of unused bits, here the 0 left in bits[0].
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        byte[] der = tlv(0x30, tbs, algorithm, tlv(0x03, bits));
        // Parsing the DER back checks it is a well-formed certificate and yields the platform's
        // certificate object.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /** TLS for a local test server with a self-signed certificate for the name, trusting that certificate alone. */
    static SSLContext tls(String name) throws Exception {
        KeyPair pair = ecPair();
        X509Certificate cert = selfSigned(pair, name);
        // The password only locks the in-memory store; both stores are loaded from null so they
        // start empty.
        char[] password = "test".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", pair.getPrivate(), password, new Certificate[] {cert});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", cert);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust comes from this one certificate, so clients using this context accept only this
        // server.
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        // A null random makes the context use its default source.
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        return tls;
    }

    static KeyPair ecPair() throws Exception {
        KeyPairGenerator generator = null;
        // Takes the first EC generator from another provider; the test provider's PairGenerator
        // itself calls ecPair, so choosing it would call back into itself.
        for (Provider provider : java.security.Security.getProviders("KeyPairGenerator.EC")) {
            if (!(provider instanceof AndroidKeyStore)) {
                generator = KeyPairGenerator.getInstance("EC", provider);
                break;
            }
        }
        // Asks for keys on a 256-bit curve.
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /** The provider the host's Keystore would be; install with Security.insertProviderAt. */
    static final class AndroidKeyStore extends Provider {
        /**
         * The name matches what KeyStore.getInstance("AndroidKeyStore") looks up once the provider
         * is inserted.
         */
        AndroidKeyStore() {
            super("AndroidKeyStore", "1", "in-memory test keystore");
            // Services are registered by class name and created by reflection, which is why the
            // classes below are public with no-argument constructors.
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", SecretGenerator.class.getName());
            put("KeyPairGenerator.EC", PairGenerator.class.getName());
        }
    }

    public static final class SecretGenerator extends KeyGeneratorSpi {
        private String alias;

        /**
         * Only the spec form of init carries what this generator uses, the alias; size and random
         * are ignored.
         */
        @Override protected void engineInit(SecureRandom random) {}
        @Override protected void engineInit(int keysize, SecureRandom random) {}

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                // Asks SunJCE by name, so the AES key is not sought from this provider again.
                KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
                aes.init(256);
                SecretKey key = aes.generateKey();
                // Stored with no chain, so Store reports no certificate for the alias.
                ENTRIES.put(alias, new Object[] {key, null});
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class PairGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        /**
         * Size-only init is ignored; generateKeyPair needs the spec from the other initialize.
         */
        @Override public void initialize(int keysize, SecureRandom random) {}

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPair pair = ecPair();
                // The extension entry: the attestation OID, then an OCTET STRING holding a
                // sequence whose one element is the challenge as an OCTET STRING.
                byte[] extension = tlv(0x30, oid(1, 3, 6, 1, 4, 1, 11129, 2, 1, 17),
                    tlv(0x04, tlv(0x30, tlv(0x04, spec.getAttestationChallenge()))));
                // The certificate's common name is the alias; the entry holds the private key and
                // a one-certificate chain.
                ENTRIES.put(spec.getKeystoreAlias(), new Object[] {pair.getPrivate(),
                    new Certificate[] {selfSigned(pair, spec.getKeystoreAlias(), extension)}});
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Answers every lookup from ENTRIES; load and store do nothing, so loading with null works and
     * no entry is ever written out.
     */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Object[] entry = ENTRIES.get(alias);
            return entry == null ? null : (Key) entry[0];
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Object[] entry = ENTRIES.get(alias);
            return entry == null ? null : (Certificate[]) entry[1];
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }
        /**
         * No creation dates are kept.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Keys set through the store join the same map the generators fill.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Object[] {key, chain});
        }
        /**
         * Encoded keys and trusted-certificate entries are not supported.
         */
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        /**
         * Every alias present is reported as a key entry, and none as a certificate entry.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
