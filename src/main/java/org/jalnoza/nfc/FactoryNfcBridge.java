/*
 * Connects Android NFC to native Qt code. Lifecycle callbacks track the current activity and
 * whether it is resumed, and foreground dispatch is switched on only while it is resumed and a
 * scan is requested. Each tag intent becomes three strings, which are passed to nativeOnTagRead: a
 * hex UID, the first NDEF record decoded, and a comma-joined tech list. Until native code reports
 * ready, only the latest tag is held, and setNativeReady(true) delivers it.
 */
package org.jalnoza.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Foreground NFC helper used by the Qt factory application.
 *
 * Receives Activity lifecycle callbacks from FactoryActivity, enables NFC
 * foreground dispatch while scanning is requested, and forwards read tags to
 * native code (queuing the last tag until native code is ready).
 */
public final class FactoryNfcBridge {
    private static final String TAG = "FactoryNfcBridge";

    /**
     * Results of getNfcState, checked in this order: no activity, no adapter, adapter switched
     * off.
     */
    public static final int NFC_OK = 0;
    public static final int NFC_NO_ACTIVITY = 1;
    public static final int NFC_NO_HARDWARE = 2;
    public static final int NFC_DISABLED = 3;

    /**
     * Guards sNativeReady and sPendingTag, so each tag is either delivered or queued, never both.
     */
    private static final Object sLock = new Object();
    private static volatile Activity sActivity;
    private static volatile boolean sResumed;
    private static volatile boolean sScanRequested;
    /**
     * Touched only on the UI thread, from lifecycle callbacks and runOnUiThread tasks, so it needs
     * no lock; it prevents a double enable or disable.
     */
    private static boolean sDispatchEnabled;
    private static boolean sNativeReady;
    /**
     * Holds uid, ndef and techs of the latest undelivered tag; a newer tag replaces it.
     */
    private static String[] sPendingTag;

    private FactoryNfcBridge() {
    }

    public static void onActivityCreated(Activity activity) {
        sActivity = activity;
    }

    /**
     * Dispatch is re-enabled on each resume while a scan is requested, since onActivityPaused
     * always turns it off.
     */
    public static void onActivityResumed(Activity activity) {
        sActivity = activity;
        sResumed = true;
        if (sScanRequested)
            enableDispatch(activity);
    }

    public static void onActivityPaused(Activity activity) {
        disableDispatch(activity);
        sResumed = false;
    }

    /**
     * Clears the reference only if it still points to this activity, so a newer instance that was
     * already registered keeps its place.
     */
    public static void onActivityDestroyed(Activity activity) {
        if (sActivity == activity)
            sActivity = null;
    }

    public static int getNfcState() {
        Activity activity = sActivity;
        if (activity == null)
            return NFC_NO_ACTIVITY;

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null)
            return NFC_NO_HARDWARE;
        if (!adapter.isEnabled())
            return NFC_DISABLED;
        return NFC_OK;
    }

    public static void startScanning() {
        // Set even when there is no activity, so the next onActivityResumed enables dispatch.
        sScanRequested = true;
        Activity activity = sActivity;
        if (activity == null)
            return;

        activity.runOnUiThread(() -> {
            // Rechecked on the UI thread because the activity may have paused or been replaced, or
            // scanning may have stopped, before this task runs.
            if (sActivity == activity && sResumed && sScanRequested)
                enableDispatch(activity);
        });
    }

    public static void stopScanning() {
        sScanRequested = false;
        Activity activity = sActivity;
        if (activity == null)
            return;

        activity.runOnUiThread(() -> {
            // Skips the disable if startScanning ran again before this task ran.
            if (!sScanRequested)
                disableDispatch(activity);
        });
    }

    public static void setNativeReady(boolean ready) {
        synchronized (sLock) {
            sNativeReady = ready;
            // Marking not ready only stops delivery; a queued tag stays queued.
            if (!ready || sPendingTag == null)
                return;
            String[] tag = sPendingTag;
            sPendingTag = null;
            callNative(tag[0], tag[1], tag[2]);
        }
    }

    public static void handleIntent(Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        // Any other action, such as a launcher intent passed from onCreate, is ignored.
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
            return;

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null)
            return;

        String uid = toHex(tag.getId());
        String ndef = "";
        NdefMessage message = null;
        Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // The NDEF messages the system put in the intent are preferred; otherwise the message
        // cached by the Ndef tech at discovery is used, with no tag I/O.
        if (rawMessages != null && rawMessages.length > 0 && rawMessages[0] instanceof NdefMessage) {
            message = (NdefMessage) rawMessages[0];
        } else {
            Ndef ndefTag = Ndef.get(tag);
            if (ndefTag != null)
                message = ndefTag.getCachedNdefMessage();
        }

        if (message != null) {
            NdefRecord[] records = message.getRecords();
            if (records.length > 0)
                ndef = decodeRecord(records[0]);
        }

        StringBuilder techs = new StringBuilder();
        for (String tech : tag.getTechList()) {
            if (techs.length() > 0)
                techs.append(',');
            techs.append(tech);
        }

        synchronized (sLock) {
            if (sNativeReady)
                callNative(uid, ndef, techs.toString());
            else
                sPendingTag = new String[] {uid, ndef, techs.toString()};
        }
    }

    private static void enableDispatch(Activity activity) {
        if (sDispatchEnabled)
            return;

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null)
            return;

        // SINGLE_TOP brings the tag intent back to the running instance through onNewIntent; null
        // filters and tech lists match every tag.
        Intent intent = new Intent(activity, activity.getClass())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = 0;
        // From Android 12 the PendingIntent must be mutable so the system can add the tag extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_MUTABLE;

        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);

        try {
            adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
            sDispatchEnabled = true;
            Log.i(TAG, "NFC foreground dispatch enabled");
        } catch (IllegalStateException e) {
            Log.w(TAG, "enableForegroundDispatch failed", e);
        }
    }

    private static void disableDispatch(Activity activity) {
        if (!sDispatchEnabled)
            return;
        // Cleared first, so a missing adapter or a failed call cannot block the next
        // enableDispatch.
        sDispatchEnabled = false;

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null)
            return;

        try {
            adapter.disableForegroundDispatch(activity);
            Log.i(TAG, "NFC foreground dispatch disabled");
        } catch (IllegalStateException e) {
            Log.w(TAG, "disableForegroundDispatch failed", e);
        }
    }

    private static void callNative(String uid, String ndef, String techs) {
        try {
            nativeOnTagRead(uid, ndef, techs);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "nativeOnTagRead not registered", e);
        }
    }

    static String decodeRecord(NdefRecord record) {
        byte[] payload = record.getPayload();
        short tnf = record.getTnf();
        if (tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
            if (payload.length == 0)
                return "";
            int status = payload[0];
            // Status byte: the low six bits give the language-code length, and bit 7 picks UTF-16.
            // For example, payload 02 'e' 'n' 'H' 'i' gives length 2, so the text is the 2 bytes
            // from offset 3, "Hi".
            int languageLength = status & 0x3f;
            if (languageLength + 1 > payload.length)
                return "";
            Charset charset = (status & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16;
            return new String(payload, languageLength + 1,
                    payload.length - languageLength - 1, charset);
        }

        Uri uri = record.toUri();
        if (uri != null)
            return uri.toString();
        if (tnf == NdefRecord.TNF_MIME_MEDIA) {
            String type = record.toMimeType();
            if (type != null && type.startsWith("text/"))
                return new String(payload, StandardCharsets.UTF_8);
        }
        return toHex(payload);
    }

    private static String toHex(byte[] data) {
        StringBuilder result = new StringBuilder(data.length * 2);
        for (byte value : data)
            result.append(String.format("%02X", value));
        return result.toString();
    }

    private static native void nativeOnTagRead(String uid, String ndef, String techs);
}
