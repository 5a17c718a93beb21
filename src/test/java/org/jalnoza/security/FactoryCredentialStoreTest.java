/*
 * Checks that FactoryCredentialStore gives back what it saved and forgets it on remove. An unknown
 * application or a tampered secret must load as null rather than throw. The in-memory
 * AndroidKeyStore provider is installed before each test and removed after it.
 */
package org.jalnoza.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FactoryCredentialStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void addKeyStore() {
        // Security.addProvider does nothing when a provider of the same name is already present,
        // and removeProvider takes the provider out by that name.
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    @After
    public void removeKeyStore() {
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void savedCredentialsLoadBackUntilRemoved() {
        assertTrue(FactoryCredentialStore.save(context, "inventory", "anna", "s3cret"));
        assertEquals("anna", FactoryCredentialStore.loadUserName(context, "inventory"));
        assertEquals("s3cret", FactoryCredentialStore.loadPassword(context, "inventory"));

        FactoryCredentialStore.remove(context, "inventory");
        assertNull(FactoryCredentialStore.loadUserName(context, "inventory"));
        assertNull(FactoryCredentialStore.loadPassword(context, "inventory"));
    }

    @Test
    public void missingOrTamperedCredentialsLoadAsNull() {
        assertNull(FactoryCredentialStore.loadUserName(context, "never"));
        assertNull(FactoryCredentialStore.loadPassword(context, "never"));

        assertTrue(FactoryCredentialStore.save(context, "inventory", "anna", "s3cret"));
        // The store keeps its data in the private preferences file factory_credentials, with the
        // secret under application/secret as Base64 without line breaks.
        SharedPreferences preferences =
                context.getSharedPreferences("factory_credentials", Context.MODE_PRIVATE);
        byte[] bundle = Base64.decode(preferences.getString("inventory/secret", null), Base64.NO_WRAP);
        // Flipping the lowest bit of the last byte must make loadPassword give null, not a wrong
        // password or an exception; commit writes synchronously, so the load sees the change.
        bundle[bundle.length - 1] ^= 1;
        preferences.edit()
                .putString("inventory/secret", Base64.encodeToString(bundle, Base64.NO_WRAP))
                .commit();
        assertNull(FactoryCredentialStore.loadPassword(context, "inventory"));
    }
}
