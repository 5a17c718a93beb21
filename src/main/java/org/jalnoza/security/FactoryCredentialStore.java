/*
 * Keeps one user name and one password for each application label in app-private
 * SharedPreferences, under the keys application + "/user" and application + "/secret". The user
 * name is stored as plain text. The password is encrypted with an AES-256 GCM key in the Android
 * Keystore, which is created under a fixed alias on first use and reused afterwards. remove
 * deletes both entries. Each public method catches every exception and logs it, so callers see a
 * failure only as false, null or no effect.
 */
package org.jalnoza.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class FactoryCredentialStore {
    private static final String TAG = "FactoryCredentialStore";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "FactoryInventoryCredentials";
    private static final String PREFERENCES = "factory_credentials";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Length of the IV that loadPassword reads from the front of each stored secret.
     */
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    private FactoryCredentialStore() {
    }

    public static boolean save(Context context, String application, String userName,
                               String password) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // The cipher generates a new IV for each encryption; it is stored so that decryption
            // can rebuild the same GCM parameters.
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // Stored layout: the IV followed by the ciphertext with its 128-bit tag,
            // Base64-encoded without line breaks.
            byte[] bundle = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, bundle, 0, iv.length);
            System.arraycopy(encrypted, 0, bundle, iv.length, encrypted.length);

            return preferences(context).edit()
                    .putString(application + "/user", userName)
                    .putString(application + "/secret", Base64.encodeToString(bundle, Base64.NO_WRAP))
                    .commit();
        } catch (Exception e) {
            Log.w(TAG, "save failed: " + e);
            return false;
        }
    }

    public static String loadUserName(Context context, String application) {
        try {
            return preferences(context).getString(application + "/user", null);
        } catch (Exception e) {
            Log.w(TAG, "loadUserName failed: " + e);
            return null;
        }
    }

    public static String loadPassword(Context context, String application) {
        try {
            String encoded = preferences(context).getString(application + "/secret", null);
            if (encoded == null)
                return null;
            byte[] bundle = Base64.decode(encoded, Base64.NO_WRAP);
            // A value too short to hold an IV plus data counts as absent; a different key or
            // altered bytes fail the GCM tag check and also yield null.
            if (bundle.length <= IV_BYTES)
                return null;
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(TAG_BITS, bundle, 0, IV_BYTES));
            byte[] password = cipher.doFinal(bundle, IV_BYTES, bundle.length - IV_BYTES);
            return new String(password, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "loadPassword failed: " + e);
            return null;
        }
    }

    public static void remove(Context context, String application) {
        try {
            preferences(context).edit()
                    .remove(application + "/user")
                    .remove(application + "/secret")
                    .commit();
        } catch (Exception e) {
            Log.w(TAG, "remove failed: " + e);
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE);
    }

    private static SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The Android Keystore must be loaded with null before its entries can be read.
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry)
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                ANDROID_KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
