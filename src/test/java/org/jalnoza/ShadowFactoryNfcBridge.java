/*
 * Replaces FactoryNfcBridge's native tag callback with a Java method that records each call, so no
 * native library is needed.
 */
package org.jalnoza;

import org.jalnoza.nfc.FactoryNfcBridge;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Qt native side for the example and the tests: receives what FactoryNfcBridge hands to
 * nativeOnTagRead.
 */
@Implements(FactoryNfcBridge.class)
public class ShadowFactoryNfcBridge {
    /** Each call's uid, ndef and techs, in the order they arrived. */
    public static final List<String[]> reads = new ArrayList<>();

    @Implementation
    protected static void nativeOnTagRead(String uid, String ndef, String techs) {
        // The list is static and never cleared here, so callers clear reads between runs.
        reads.add(new String[] {uid, ndef, techs});
    }
}
