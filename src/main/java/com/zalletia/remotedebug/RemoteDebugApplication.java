package com.zalletia.remotedebug;

import android.app.Application;

/**
 * Base Application of the app; ContextApp extends it.
 */
public class RemoteDebugApplication extends Application {
}
