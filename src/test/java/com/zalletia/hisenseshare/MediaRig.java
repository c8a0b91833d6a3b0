package com.zalletia.hisenseshare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.belnenex.util.MsgPassService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import app.connection.SocketClient;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import stubs.TvStandIn;

/**
 * The media screens' surroundings: the TV stand-in, the phone's HTTP server the TV fetches from, the
 * app connected to the TV as SocketClient connects it, and MsgPassService run for every start the
 * screens ask for (Robolectric only records them).
 */
class MediaRig {
    final TvStandIn tv;
    final ContextApp app;
    private final MsgPassService msgPass;
    private final ServiceController<WebServer> webServer;

    MediaRig() throws IOException {
        tv = startTv();
        app = (ContextApp) RuntimeEnvironment.getApplication();
        webServer = Robolectric.buildService(WebServer.class).create();
        msgPass = Robolectric.setupService(MsgPassService.class);
        final Socket[] socket = new Socket[1];
        new SocketClient(app, app).connect(TvStandIn.HOST, new SocketClient.SocketCallback() {
            @Override
            public void onConnected(Socket s) {
                app.setConnectionWithName(s, TvStandIn.HOST, "StandInTV", 8121);
                socket[0] = s;
            }

            @Override
            public void onError(String message) {
            }
        });
        assertTrue(until(() -> socket[0] != null, 5000));
        assertTrue(tv.waitFor("auth", 2000));
    }

    /** Other test runs on this machine may hold the TV's ports for a while. */
    private static TvStandIn startTv() throws IOException {
        for (int i = 0; ; i++) {
            try {
                return new TvStandIn().start();
            } catch (BindException e) {
                if (i == 300) {
                    throw e;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    File file(String dir, String name, byte[] data) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /** Runs the main looper, in step with real time, and the service starts, until done or timeout. */
    boolean until(BooleanSupplier done, long timeoutMs) {
        long last = System.currentTimeMillis();
        long end = last + timeoutMs;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent() != null && MsgPassService.class.getName().equals(intent.getComponent().getClassName())) {
                    msgPass.onStartCommand(intent, 0, 1);
                }
            }
            // The clock follows real time step by step, even while a task reposts itself (Gallery's
            // fling does).
            long now = System.currentTimeMillis();
            SystemClock.sleep(Math.max(1, now - last));
            last = now;
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            for (int i = 0; i < 20 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    void run(long ms) {
        until(() -> false, ms);
    }

    /** Lines of the stand-in's log that contain the fragment. */
    long count(String fragment) {
        return tv.log().stream().filter(l -> l.contains(fragment)).count();
    }

    void close() {
        tv.stop();
        webServer.destroy();
        msgPass.onDestroy();
    }
}
