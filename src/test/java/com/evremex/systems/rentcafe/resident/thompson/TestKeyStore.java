package com.evremex.systems.rentcafe.resident.thompson;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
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
import javax.crypto.NoSuchPaddingException;

/**
 * Stand-in for the device's key store under Robolectric (no "AndroidKeyStore" exists on the JVM):
 * the providers "AndroidKeyStore" (a KeyStore and an RSA KeyPairGenerator taking a
 * KeyPairGeneratorSpec) and "AndroidKeyStoreBCWorkaround" (RSA/ECB/PKCS1Padding), which the app uses
 * to keep the signed-in password (Common.setPassword / getPassword). Keys live in memory.
 */
public final class TestKeyStore {

    private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    private TestKeyStore() {
    }

    /** Adds the providers once per JVM. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") != null)
            return;
        Provider store = new Provider("AndroidKeyStore", "1.0", "test stand-in of the device key store") {
        };
        store.put("KeyStore.AndroidKeyStore", Store.class.getName());
        store.put("KeyPairGenerator.RSA", Generator.class.getName());
        Security.addProvider(store);
        Provider cipher = new Provider("AndroidKeyStoreBCWorkaround", "1.0", "test stand-in of the key store cipher") {
        };
        cipher.put("Cipher.RSA/ECB/PKCS1Padding", Rsa.class.getName());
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
            return k == null ? null : k.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyPair k = KEYS.get(alias);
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
            return k == null ? null : new KeyStore.PrivateKeyEntry(k.getPrivate(), new Certificate[]{new KeyCertificate(k.getPublic())});
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return KEYS.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, new KeyPair(chain[0].getPublicKey(), (PrivateKey) key));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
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

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override
        public void initialize(int keysize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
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

    /** RSA/ECB/PKCS1Padding of the JDK, under the key store's provider name. */
    public static final class Rsa extends CipherSpi {
        private final Cipher rsa;

        public Rsa() throws Exception {
            rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        }

        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        }

        @Override
        protected int engineGetBlockSize() {
            return rsa.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return rsa.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return rsa.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return rsa.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            rsa.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
            rsa.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
            rsa.init(opmode, key, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return rsa.update(input == null ? new byte[0] : input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset) {
            try {
                return rsa.update(input == null ? new byte[0] : input, offset, len, output, outOffset);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len) {
            try {
                return rsa.doFinal(input == null ? new byte[0] : input, offset, len);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset) {
            try {
                return rsa.doFinal(input == null ? new byte[0] : input, offset, len, output, outOffset);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
