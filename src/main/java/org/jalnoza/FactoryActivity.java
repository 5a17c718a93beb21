/*
 * Hosts the Qt application and relays each lifecycle step and each incoming intent to
 * FactoryNfcBridge.
 */
package org.jalnoza;

import android.content.Intent;
import android.os.Bundle;

import org.jalnoza.nfc.FactoryNfcBridge;
import org.qtproject.qt.android.bindings.QtActivity;

/**
 * Main activity for the factory application.
 *
 * Forwards lifecycle events and incoming NFC intents to FactoryNfcBridge.
 */
public class FactoryActivity extends QtActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FactoryNfcBridge.onActivityCreated(this);
        // Only on a fresh start, so a recreated activity does not deliver the launching tag a
        // second time.
        if (savedInstanceState == null)
            FactoryNfcBridge.handleIntent(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        FactoryNfcBridge.onActivityResumed(this);
    }

    @Override
    public void onPause() {
        // Dispatch is switched off before the platform pause runs, because foreground dispatch may
        // only stay enabled while the activity is in the foreground.
        FactoryNfcBridge.onActivityPaused(this);
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the latest intent.
        setIntent(intent);
        FactoryNfcBridge.handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        FactoryNfcBridge.onActivityDestroyed(this);
        super.onDestroy();
    }
}
