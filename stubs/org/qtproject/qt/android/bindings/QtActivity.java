// Stand-in for Qt's QtActivity, which no registry serves: a plain Activity, so that
// FactoryActivity builds and runs without Qt for Android.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

/**
 * The body is empty here; Qt's QtActivity loads and starts the Qt application.
 */
public class QtActivity extends Activity {
}
