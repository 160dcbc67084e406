/*
 * Registers two JCA providers whose key store, key generators and ciphers keep keys in two static
 * maps: KEYS for RSA pairs and SECRETS for AES keys, shared by every Store instance for the life
 * of the JVM. Generator and AesGenerator put each new key under the alias of the spec they were
 * initialised with, and Store reads and deletes those entries. Rsa and Aes wrap SunJCE ciphers, so
 * the generated JDK keys work with them. install must run before anything asks for these provider
 * names.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Stand-in for the device's key store under Robolectric (no "AndroidKeyStore" exists on the JVM):
 * the providers "AndroidKeyStore" (a KeyStore, an RSA KeyPairGenerator taking a KeyPairGeneratorSpec
 * and an AES KeyGenerator taking a KeyGenParameterSpec) and "AndroidKeyStoreBCWorkaround"
 * (RSA/ECB/PKCS1Padding and AES/CBC/PKCS7Padding), which the app uses to keep the signed-in password
 * (Common.setPassword / getPassword) and the biometric one (FingerprintSetupFragment). Keys live in memory.
 */
public final class TestKeyStore {

    /**
     * Static, so every Store instance sees the same entries and they carry over between tests in
     * one JVM. ConcurrentHashMap rejects a null alias with NullPointerException.
     */
    private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, SecretKey> SECRETS = new ConcurrentHashMap<>();

    private TestKeyStore() {
    }

    /** Adds the providers once per JVM. */
    public static synchronized void install() {
        // Later calls return here, and synchronized keeps two first calls from both getting past
        // the check.
        if (Security.getProvider("AndroidKeyStore") != null)
            return;
        // Provider's constructor is protected, hence the empty anonymous subclass. Each put maps
        // "Type.Algorithm" to a class name that the JCA instantiates by reflection, so these
        // classes need public no-argument constructors.
        Provider store = new Provider("AndroidKeyStore", "1.0", "test stand-in of the device key store") {
        };
        store.put("KeyStore.AndroidKeyStore", Store.class.getName());
        store.put("KeyPairGenerator.RSA", Generator.class.getName());
        store.put("KeyGenerator.AES", AesGenerator.class.getName());
        // addProvider appends at the end of the list, so an RSA or AES request that names no
        // provider still gets the JDK's own implementation first.
        Security.addProvider(store);
        Provider cipher = new Provider("AndroidKeyStoreBCWorkaround", "1.0", "test stand-in of the key store cipher") {
        };
        // Registered under full transformation strings, so a request for exactly that
        // transformation reaches Rsa or Aes directly.
        cipher.put("Cipher.RSA/ECB/PKCS1Padding", Rsa.class.getName());
        cipher.put("Cipher.AES/CBC/PKCS7Padding", Aes.class.getName());
        Security.addProvider(cipher);
    }

    /** A certificate that only carries the public key, as the app reads it. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override
        public byte[] getEncoded() {
            // Returns the public key's encoding rather than an X.509 certificate, so only
            // getPublicKey gives something usable.
            return key.getEncoded();
        }

        @Override
        public void verify(PublicKey k) {
        }

        @Override
        public void verify(PublicKey k, String sigProvider) {
        }

        @Override
        public String toString() {
            return "KeyCertificate";
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair k = KEYS.get(alias);
            // An RSA pair's private key wins over a secret key under the same alias. The password
            // is ignored, and an unknown alias gives null.
            return k == null ? SECRETS.get(alias) : k.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyPair k = KEYS.get(alias);
            // A one-certificate chain built fresh on each call. AES and unknown aliases give null.
            return k == null ? null : new Certificate[]{new KeyCertificate(k.getPublic())};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair k = KEYS.get(alias);
            return k == null ? null : new KeyCertificate(k.getPublic());
        }

        /** The device key store hands out its entries without a password. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            KeyPair k = KEYS.get(alias);
            if (k == null)
                return SECRETS.containsKey(alias) ? new KeyStore.SecretKeyEntry(SECRETS.get(alias)) : null;
            // An RSA alias yields a PrivateKeyEntry whose single certificate carries the public
            // key.
            return new KeyStore.PrivateKeyEntry(k.getPrivate(), new Certificate[]{new KeyCertificate(k.getPublic())});
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // No creation time is stored, so any known alias reports the current time.
            return engineContainsAlias(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Anything that is not a SecretKey must be a PrivateKey with a chain of at least one
            // certificate, whose public key completes the pair; otherwise the cast or chain[0]
            // throws.
            if (key instanceof SecretKey)
                SECRETS.put(alias, (SecretKey) key);
            else
                KEYS.put(alias, new KeyPair(chain[0].getPublicKey(), (PrivateKey) key));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            // Only key objects can be stored: encoded keys and lone certificates are refused.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            // Clears the alias from both maps, so an RSA pair and an AES key sharing it both go.
            KEYS.remove(alias);
            SECRETS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            java.util.Set<String> all = new java.util.HashSet<>(KEYS.keySet());
            all.addAll(SECRETS.keySet());
            return Collections.enumeration(all);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias) || SECRETS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            // Sums both maps, so an alias held by both counts twice here but appears once in
            // engineAliases.
            return KEYS.size() + SECRETS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every entry is a key entry, so certificate entries never exist.
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * Nothing is read or written. The KeyStore class requires load before other calls, so load
         * only marks the store ready, and entries stored earlier stay.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        /**
         * Key size and random source are ignored. Without the spec-taking initialize the alias
         * stays null, and generateKeyPair then fails.
         */
        @Override
        public void initialize(int keysize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // Any spec other than KeyPairGeneratorSpec throws ClassCastException. Only the alias
            // is read from it.
            alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // Always a fresh 2048-bit pair from SunRsaSign, replacing any pair under the
                // alias. A null alias makes the put throw, which surfaces as
                // IllegalStateException.
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                g.initialize(2048);
                KeyPair pair = g.generateKeyPair();
                KEYS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** An AES key of the JDK, kept under the KeyGenParameterSpec's alias. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;

        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Only the alias is read; another spec type throws ClassCastException.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                // Always a 256-bit SunJCE key, replacing any key already stored under the alias.
                KeyGenerator g = KeyGenerator.getInstance("AES", "SunJCE");
                g.init(256);
                SecretKey key = g.generateKey();
                SECRETS.put(alias, key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** RSA/ECB/PKCS1Padding of the JDK, under the key store's provider name. */
    public static final class Rsa extends Jdk {
        public Rsa() throws Exception {
            super("RSA/ECB/PKCS1Padding");
        }
    }

    /** AES/CBC/PKCS7Padding: the JDK's AES/CBC/PKCS5Padding (the same padding for 16-byte blocks). */
    public static final class Aes extends Jdk {
        public Aes() throws Exception {
            super("AES/CBC/PKCS5Padding");
        }
    }

    /** A cipher of the JDK, under the key store's provider name. */
    public abstract static class Jdk extends CipherSpi {
        /**
         * One JDK cipher per instance, so state such as the IV chosen at init lives there.
         */
        private final Cipher jdk;

        Jdk(String transformation) throws Exception {
            jdk = Cipher.getInstance(transformation, "SunJCE");
        }

        /**
         * Rsa and Aes fix mode and padding in their constructors, so requested ones are ignored.
         */
        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        }

        @Override
        protected int engineGetBlockSize() {
            return jdk.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return jdk.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            // After encrypt-mode init without parameters, AES/CBC picks a random IV, returned
            // here. Decrypting needs that same IV.
            return jdk.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return jdk.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            jdk.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            jdk.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            jdk.init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            // Cipher rejects a null input with IllegalArgumentException, so null becomes an empty
            // array, which works only with len 0.
            return jdk.update(input == null ? new byte[0] : input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset) {
            try {
                // These overrides declare no checked exceptions, so ShortBufferException and the
                // like arrive wrapped in IllegalStateException.
                return jdk.update(input == null ? new byte[0] : input, offset, len, output, outOffset);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len) {
            try {
                // A wrong key or damaged ciphertext reaches the caller as an IllegalStateException
                // around BadPaddingException or IllegalBlockSizeException.
                return jdk.doFinal(input == null ? new byte[0] : input, offset, len);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset) {
            try {
                return jdk.doFinal(input == null ? new byte[0] : input, offset, len, output, outOffset);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
