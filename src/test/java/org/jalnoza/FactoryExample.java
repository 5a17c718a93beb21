/*
 * Runs the app's two native-facing paths end to end and prints each step to standard output
 * instead of asserting. run launches FactoryActivity and starts scanning, then sends one tag
 * before and one after native is marked ready, printing what reached nativeOnTagRead. credentials
 * saves, loads and removes entries through FactoryCredentialStore with the in-memory keystore
 * provider installed. tagIntent also builds the tag intents for FactoryActivityTest.
 */
package org.jalnoza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.jalnoza.nfc.FactoryNfcBridge;
import org.jalnoza.security.FactoryCredentialStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start: Android launches FactoryActivity, and this example plays the Qt native side, which
 * calls the public static calls of the bridge and the credential store and receives
 * nativeOnTagRead. Run with: mvn -q test -Dtest=FactoryExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.jalnoza.nfc", shadows = ShadowFactoryNfcBridge.class)
public class FactoryExample {
    @Test
    public void run() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The launcher intent that the package manager resolves for the app serves as the
        // launching intent, as at a normal start.
        Intent launch = packageManager.getLaunchIntentForPackage("org.jalnoza");
        // try-with-resources closes the controller, destroying the activity so it no longer stays
        // registered with the bridge.
        try (ActivityController<FactoryActivity> controller =
                     Robolectric.buildActivity(FactoryActivity.class, launch).setup()) {
            Activity activity = controller.get();
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
            // Enabled before getNfcState is printed, so that line shows NFC_OK.
            shadowOf(adapter).setEnabled(true);
            System.out.println("launched " + activity.getComponentName().flattenToShortString());
            System.out.println("getNfcState() = " + FactoryNfcBridge.getNfcState());

            FactoryNfcBridge.startScanning();
            System.out.println("foreground dispatch to "
                    + shadowOf(shadowOf(adapter).getIntent()).getSavedIntent().getComponent()
                    .flattenToShortString());

            controller.newIntent(tagIntent(new byte[] {0x04, 0x11, 0x22, 0x33},
                    NdefRecord.createTextRecord("en", "Pallet 17")));
            // Native is not ready yet, so this prints zero reads: the tag is held back.
            System.out.println("tag 1 handed on before native is ready: "
                    + ShadowFactoryNfcBridge.reads.size() + " read(s) so far");
            // Hands on the held tag inside this call, so the next printReads shows it.
            FactoryNfcBridge.setNativeReady(true);
            printReads();
            // Native is ready now, so this tag is handed on during newIntent.
            controller.newIntent(tagIntent(new byte[] {0x04, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF},
                    NdefRecord.createUri("https://factory.example/station/4")));
            printReads();

            // Resets the bridge's statics, which would otherwise carry into the next test run in
            // the same sandbox.
            FactoryNfcBridge.stopScanning();
            FactoryNfcBridge.setNativeReady(false);
        }
    }

    @Test
    public void credentials() {
        // The platform installs the Android Keystore at process start; here the stand-in is added.
        Security.addProvider(new AndroidKeyStoreProvider());
        try {
            Context context = RuntimeEnvironment.getApplication();
            System.out.println("save inventory: "
                    + FactoryCredentialStore.save(context, "inventory", "anna", "s3cret"));
            System.out.println("save shipping: "
                    + FactoryCredentialStore.save(context, "shipping", "ben", "hunter2"));
            for (String application : new String[] {"inventory", "shipping"})
                printCredentials(context, application);
            FactoryCredentialStore.remove(context, "inventory");
            System.out.println("removed inventory");
            // A load after remove prints null for both the user name and the password.
            printCredentials(context, "inventory");
        } finally {
            // The provider is removed by its registered name in finally, so a failing step does
            // not leave it installed for later tests.
            Security.removeProvider("AndroidKeyStore");
        }
    }

    /** A tag intent as Android delivers it, with one NfcA tag and its NDEF message. */
    static Intent tagIntent(byte[] uid, NdefRecord record) {
        // The mock tag holds the given uid, one technology with empty extras and handle 0; the
        // NDEF message goes in EXTRA_NDEF_MESSAGES as a Parcelable array, the type Android puts
        // there.
        Tag tag = Tag.createMockTag(uid, new int[] {1}, new Bundle[] {new Bundle()}, 0L);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                        new Parcelable[] {new NdefMessage(record)});
    }

    private static void printReads() {
        for (String[] read : ShadowFactoryNfcBridge.reads)
            System.out.println("nativeOnTagRead(\"" + read[0] + "\", \"" + read[1] + "\", \""
                    + read[2] + "\")");
        // Clears after printing, so each call shows only the reads that arrived since the previous
        // call.
        ShadowFactoryNfcBridge.reads.clear();
    }

    private static void printCredentials(Context context, String application) {
        System.out.println(application + ": user=" + FactoryCredentialStore.loadUserName(context,
                application) + " password=" + FactoryCredentialStore.loadPassword(context,
                application));
    }
}
