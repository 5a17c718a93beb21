/*
 * Drives FactoryActivity through Robolectric's activity lifecycle and checks what the static
 * FactoryNfcBridge reports and hands on. It covers the bridge's NFC state, foreground dispatch on
 * start, stop, pause and resume, and the tags passed to nativeOnTagRead. ShadowFactoryNfcBridge
 * takes the place of that native method and collects each call in its static reads list, which the
 * tests inspect by index. The bridge keeps its state in statics, so every activity is launched
 * through launch; tearDown then destroys those activities, switches scanning and native readiness
 * off and clears reads. Tags are built with FactoryExample.tagIntent, and dispatch changes are
 * read back from the bridge's log lines.
 */
package org.jalnoza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jalnoza.nfc.FactoryNfcBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Robolectric shadows only the classes it instruments, so the org.jalnoza.nfc package is listed
 * here for ShadowFactoryNfcBridge to stand in for the bridge's native method.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.jalnoza.nfc", shadows = ShadowFactoryNfcBridge.class)
public class FactoryActivityTest {
    /**
     * Every activity a test launches, kept so that tearDown can close each one even when the test
     * fails before closing it itself.
     */
    private final List<ActivityController<FactoryActivity>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        // The feature is reported before any activity launches, so the app sees NFC hardware from
        // its first lifecycle call.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @After
    public void tearDown() {
        // The bridge's statics outlive a test in the same sandbox.
        for (ActivityController<FactoryActivity> controller : controllers)
            controller.close();
        // Scanning and native readiness are reset after the activities are destroyed, so the next
        // test starts with dispatch off and with tags held back from native.
        FactoryNfcBridge.stopScanning();
        FactoryNfcBridge.setNativeReady(false);
        ShadowFactoryNfcBridge.reads.clear();
    }

    private ActivityController<FactoryActivity> launch(Intent intent) {
        // setup runs create, start and resume, so by the time it returns the activity has
        // registered with the bridge.
        ActivityController<FactoryActivity> controller =
                Robolectric.buildActivity(FactoryActivity.class, intent).setup();
        controllers.add(controller);
        // The adapter is switched on only after setup; getNfcState reads it when called, as the
        // disable step in nfcStateGivesEachOfItsFourAnswers shows, so later assertions see it
        // enabled.
        shadowOf(NfcAdapter.getDefaultAdapter(controller.get())).setEnabled(true);
        return controller;
    }

    private static Intent tagIntent(String text) {
        // Every tag from this helper has the same uid, which tagFromNewIntentReachesNative expects
        // back as the hex string 04A10B.
        return FactoryExample.tagIntent(new byte[] {0x04, (byte) 0xA1, 0x0B},
                NdefRecord.createTextRecord("en", text));
    }

    /** The "enabled" and "disabled" log lines of foreground dispatch, in order. */
    private static List<String> dispatchLog() {
        List<String> states = new ArrayList<>();
        // Keeps only the last word of each message, so the comparisons below hold only while the
        // bridge's messages end in enabled or disabled.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FactoryNfcBridge"))
            states.add(item.msg.substring(item.msg.lastIndexOf(' ') + 1));
        return states;
    }

    @Test
    public void startRegistersTheActivityUntilItsOwnDestroy() {
        ActivityController<FactoryActivity> first = launch(null);
        assertEquals(FactoryNfcBridge.NFC_OK, FactoryNfcBridge.getNfcState());

        // Destroying the older instance does not clear the newer one.
        ActivityController<FactoryActivity> second = launch(null);
        // Closing the older activity must leave the bridge pointing at the newer one, so the state
        // stays NFC_OK until the second is destroyed too.
        first.close();
        assertEquals(FactoryNfcBridge.NFC_OK, FactoryNfcBridge.getNfcState());
        second.close();
        assertEquals(FactoryNfcBridge.NFC_NO_ACTIVITY, FactoryNfcBridge.getNfcState());
    }

    @Test
    public void nfcStateGivesEachOfItsFourAnswers() {
        // Each step changes one condition: no activity, then a registered activity with the
        // adapter on (NFC_OK), then off (NFC_DISABLED), then no hardware at all (NFC_NO_HARDWARE).
        assertEquals(FactoryNfcBridge.NFC_NO_ACTIVITY, FactoryNfcBridge.getNfcState());
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(launch(null).get());
        assertEquals(FactoryNfcBridge.NFC_OK, FactoryNfcBridge.getNfcState());
        shadowOf(adapter).setEnabled(false);
        assertEquals(FactoryNfcBridge.NFC_DISABLED, FactoryNfcBridge.getNfcState());
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertEquals(FactoryNfcBridge.NFC_NO_HARDWARE, FactoryNfcBridge.getNfcState());
    }

    @Test
    public void scanningTurnsForegroundDispatchOnAndOff() {
        FactoryActivity activity = launch(null).get();
        FactoryNfcBridge.startScanning();

        // The PendingIntent given to foreground dispatch must be mutable so the system can add the
        // tag extras. Its intent must target FactoryActivity with FLAG_ACTIVITY_SINGLE_TOP, so a
        // tag reaches the running instance through onNewIntent rather than starting a new one.
        PendingIntent pendingIntent = shadowOf(NfcAdapter.getDefaultAdapter(activity)).getIntent();
        assertTrue((shadowOf(pendingIntent).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
        Intent target = shadowOf(pendingIntent).getSavedIntent();
        assertEquals(FactoryActivity.class.getName(), target.getComponent().getClassName());
        assertTrue((target.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        FactoryNfcBridge.stopScanning();
        // Start logs exactly one enabled line and stop exactly one disabled line.
        assertEquals(List.of("enabled", "disabled"), dispatchLog());
    }

    @Test
    public void pauseTurnsDispatchOffAndResumeTurnsItOnWhileScanning() {
        ActivityController<FactoryActivity> controller = launch(null);
        FactoryNfcBridge.startScanning();
        // While scanning, pause must turn dispatch off and resume turn it back on, adding disabled
        // then enabled.
        controller.pause();
        controller.resume();
        FactoryNfcBridge.stopScanning();
        // Once scanning has stopped, pause and resume leave dispatch alone, so the log ends after
        // four lines.
        controller.pause();
        controller.resume();
        assertEquals(List.of("enabled", "disabled", "enabled", "disabled"), dispatchLog());
    }

    @Test
    public void tagFromNewIntentReachesNative() {
        ActivityController<FactoryActivity> controller = launch(null);
        // Native is marked ready before the tag arrives, so the read is handed on at once, inside
        // newIntent.
        FactoryNfcBridge.setNativeReady(true);
        controller.newIntent(tagIntent("Pallet 17"));
        assertEquals(1, ShadowFactoryNfcBridge.reads.size());
        // A read carries the uid as upper-case hex, the text of the first record and the tag's
        // technologies by class name; the mock tag has only NfcA.
        assertArrayEquals(new String[] {"04A10B", "Pallet 17", "android.nfc.tech.NfcA"},
                ShadowFactoryNfcBridge.reads.get(0));
    }

    @Test
    public void onlyTheLatestTagWaitsForNative() {
        // The launching intent and a later one both arrive while native is not ready; neither is
        // handed on, and only the newer one is kept.
        ActivityController<FactoryActivity> controller = launch(tagIntent("first"));
        controller.newIntent(tagIntent("second"));
        assertEquals(0, ShadowFactoryNfcBridge.reads.size());
        // Marking native ready hands on the single waiting tag at once, inside this call.
        FactoryNfcBridge.setNativeReady(true);
        assertEquals(1, ShadowFactoryNfcBridge.reads.size());
        assertEquals("second", ShadowFactoryNfcBridge.reads.get(0)[1]);
    }

    @Test
    public void recreatedActivityDoesNotDeliverItsLaunchingTagAgain() {
        FactoryNfcBridge.setNativeReady(true);
        // The launching tag is read once because native is ready; recreate gives the same intent
        // to the new instance, and it must not be read a second time.
        ActivityController<FactoryActivity> controller = launch(tagIntent("launch"));
        assertEquals(1, ShadowFactoryNfcBridge.reads.size());
        controller.recreate();
        assertEquals(1, ShadowFactoryNfcBridge.reads.size());
        // The new instance is registered, and the old instance's destroy did not clear that
        // registration.
        assertNotEquals(FactoryNfcBridge.NFC_NO_ACTIVITY, FactoryNfcBridge.getNfcState());
    }

    @Test
    public void firstRecordIsDecodedByItsKind() {
        ActivityController<FactoryActivity> controller = launch(null);
        FactoryNfcBridge.setNativeReady(true);
        // This text record is built by hand. The status byte 0x82 sets the UTF-16 flag and a
        // language length of 2 for en, and Java's UTF_16 encoder writes a byte-order mark ahead of
        // the big-endian text.
        byte[] utf16 = "Hé".getBytes(StandardCharsets.UTF_16);
        byte[] utf16Payload = new byte[3 + utf16.length];
        utf16Payload[0] = (byte) 0x82;
        utf16Payload[1] = 'e';
        utf16Payload[2] = 'n';
        System.arraycopy(utf16, 0, utf16Payload, 3, utf16.length);
        NdefRecord[] records = {
                NdefRecord.createTextRecord("en", "Grüße"),
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, null, utf16Payload),
                // The language length, 5, runs past the payload.
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, null,
                        new byte[] {0x05, 'e', 'n'}),
                NdefRecord.createUri("https://factory.example/a?b=1"),
                NdefRecord.createMime("text/plain", "line 4".getBytes(StandardCharsets.UTF_8)),
                NdefRecord.createMime("application/octet-stream", new byte[] {0x0A, (byte) 0xFF}),
        };
        // Each record goes in its own tag and native is ready, so reads entry i belongs to
        // records[i].
        for (NdefRecord record : records)
            controller.newIntent(FactoryExample.tagIntent(new byte[] {0x01}, record));

        String[] decoded = new String[records.length];
        for (int i = 0; i < decoded.length; i++)
            decoded[i] = ShadowFactoryNfcBridge.reads.get(i)[1];
        // The expected results, record by record: UTF-8 text, UTF-16 text, and an empty string
        // where the language length overruns. Then come the full URI, text/plain MIME content as
        // text, and any other MIME type as upper-case hex.
        assertArrayEquals(new String[] {"Grüße", "Hé", "", "https://factory.example/a?b=1",
                "line 4", "0AFF"}, decoded);
    }
}
