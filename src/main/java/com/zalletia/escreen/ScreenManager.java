/*
 * Passes mirror on/off broadcasts to one listener. init registers the receiver, and removeListener
 * unregisters it only for the current listener, so init must run first and be matched by one such
 * removal. isScreening asks MirrorManager directly instead of using broadcasts.
 */
package com.zalletia.escreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.belnenex.mirror.MirrorManager;

/**
 * Tells a screen whether the phone's screen is mirrored to the TV. The mirror service sends
 * ACTION_SCREEN_STATE (this package only) each time mirroring starts or ends.
 */
public class ScreenManager {

    public static final String ACTION_SCREEN_STATE = "com.zalletia.escreen.SCREEN_STATE";
    public static final String EXTRA_OPENED = "opened";

    public interface ScreenListener {
        void onScreenStateChanged(boolean opened);
    }

    private Context context;
    private ScreenListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener != null) {
                // A broadcast without the extra counts as not mirrored.
                listener.onScreenStateChanged(intent.getBooleanExtra(EXTRA_OPENED, false));
            }
        }
    };

    public void init(Context context) {
        // Registering on the application context ties the receiver to the app, not to a screen.
        this.context = context.getApplicationContext();
        IntentFilter filter = new IntentFilter(ACTION_SCREEN_STATE);
        // From API 33 a receiver must declare whether it is exported; NOT_EXPORTED accepts only
        // this app's broadcasts.
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter);
        }
    }

    public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    public void removeListener(ScreenListener listener) {
        // Any other listener is ignored and the receiver stays registered.
        if (this.listener == listener) {
            this.listener = null;
            context.unregisterReceiver(receiver);
        }
    }

    public boolean isScreening() {
        return MirrorManager.getInstance().isRunning();
    }
}
