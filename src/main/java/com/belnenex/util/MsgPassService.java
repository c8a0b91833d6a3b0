/*
 * Hands each start's command to a single writer thread. That thread fetches the application's
 * current socket at write time, so commands go out in arrival order, and a command is dropped when
 * there is no socket.
 */
package com.belnenex.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zalletia.hisenseshare.ContextApp;

import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes each start's "command" extra to the TV socket, one after another, off the main thread.
 */
public class MsgPassService extends Service {
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which is possible on a restart, or a missing extra queues nothing.
        final String command = intent == null ? null : intent.getStringExtra("command");
        if (command != null) {
            final ContextApp app = (ContextApp) getApplication();
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    Socket socket = app.getSocket();
                    if (socket == null) {
                        return;
                    }
                    try {
                        // getBytes encodes with the platform default charset.
                        socket.getOutputStream().write(command.getBytes());
                        socket.getOutputStream().flush();
                    } catch (Exception e) {
                        Log.e("belnenex", "send failed: " + e);
                    }
                }
            });
        }
        // The service is not recreated after being killed, so any queued commands that were not
        // yet written are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Writes already queued still finish, but no new ones are accepted.
        writer.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
