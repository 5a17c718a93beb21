// Stand-in for the Android Keystore, a device's secure key store that no registry serves for the
// JVM: a JCA provider named "AndroidKeyStore" with a KeyStore kept in memory and shared by all its
// instances, and an AES KeyGenerator that keeps each key under the alias of its
// KeyGenParameterSpec. The platform installs the real one at process start; here it is added with
// Security.addProvider.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    /**
     * Static and in memory, so keys are shared by every instance and lost when the JVM ends, while
     * the Android Keystore keeps them across restarts.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Only load and getEntry, the calls FactoryCredentialStore makes, are served. */
    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // The keys live in memory: there is nothing to read.
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        /**
         * Every other KeyStore call throws here, such as deleting an entry or listing aliases,
         * which the Android Keystore supports.
         */
        @Override
        public Key engineGetKey(String alias, char[] password) { throw new UnsupportedOperationException(); }
        @Override
        public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
        @Override
        public Certificate engineGetCertificate(String alias) { throw new UnsupportedOperationException(); }
        @Override
        public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override
        public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override
        public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }
        @Override
        public boolean engineContainsAlias(String alias) { throw new UnsupportedOperationException(); }
        @Override
        public int engineSize() { throw new UnsupportedOperationException(); }
        @Override
        public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override
        public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override
        public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        @Override
        public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    /** Makes a random AES key of the spec's size and keeps it under the spec's alias. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec))
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(bytes);
            // A plain SecretKeySpec whose raw bytes can be read and which works with any cipher
            // mode; Android Keystore keys never expose their bytes and allow only what their spec
            // permits.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }

        @Override
        protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
        @Override
        protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException(); }
    }
}
