/*
 * Robolectric tests of the phone's connection code against a TvStandIn that is started before each
 * test and stopped after it; the checks wait for lines in its log. One test connects through
 * SocketClient, registers the socket with setConnection, opens a file with RemoteCommands, and
 * then runs each MsgPassService start the app asked for, since Robolectric only records service
 * starts. Another calls sendExitFullscreen with no connection registered and expects it to return.
 * The last closes the registered socket under a running HeartBeatServer and expects a new auth
 * line, then checks that destroying the service leaves no beat queued.
 */
package app.connection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.belnenex.util.MsgPassService;
import com.zalletia.hisenseshare.ContextApp;
import com.zalletia.hisenseshare.HeartBeatServer;
import com.zalletia.hisenseshare.WebServer;
import com.zalletia.hisenseshare.tvremote.RemoteCommands;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.time.Duration;

import stubs.TvStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private TvStandIn tv;

    @Before
    public void startTv() throws Exception {
        tv = new TvStandIn().start();
    }

    @After
    public void stopTv() {
        tv.stop();
    }

    @Test
    public void openFileReachesTheTvWhichFetchesItFromThePhone() throws Exception {
        final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        ServiceController<WebServer> webServer = Robolectric.buildService(WebServer.class).create();
        File song = new File(Environment.getExternalStorageDirectory(), "Music/my song.mp3");
        song.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(song);
        out.write(new byte[4321]);
        out.close();

        // One-element array because the anonymous callback can only capture effectively final
        // locals.
        final Socket[] connected = new Socket[1];
        new SocketClient(app, app).connect(TvStandIn.HOST, new SocketClient.SocketCallback() {
            @Override
            public void onConnected(Socket socket) {
                app.setConnection(socket, TvStandIn.HOST, 8121);
                connected[0] = socket;
            }

            @Override
            public void onError(String message) {
            }
        });
        // Up to 200 rounds 20 ms apart, about 4 s, idling the main looper each time so that
        // callbacks posted there run.
        for (int i = 0; i < 200 && connected[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(connected[0]);
        assertTrue(tv.waitFor("auth " + Environment.getExternalStorageDirectory() + " " + app.getServerPort(), 3000));

        new RemoteCommands(app).openFile(song);
        Intent send;
        // Drains the recorded service starts and creates each MsgPassService by hand with its
        // intent; otherwise it would never run.
        while ((send = shadowOf(app).getNextStartedService()) != null) {
            if (MsgPassService.class.getName().equals(send.getComponent().getClassName())) {
                Robolectric.buildService(MsgPassService.class, send).create().startCommand(0, 1);
            }
        }
        // The line must hold the absolute path, audio/mpeg and the 4321 bytes written above; the
        // whole log is the failure message.
        assertTrue(tv.log().toString(), tv.waitFor("open " + song.getAbsolutePath() + " audio/mpeg 4321", 5000));
        webServer.destroy();
    }

    @Test
    public void leavingFullscreenWithNoControlLineReturns() {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        new SocketClient(app, app).sendExitFullscreen();
    }

    @Test
    public void aFailedHeartbeatReconnectsAndAuthsAgainAndTheBeatsEndWithTheService() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        Socket socket = new Socket(TvStandIn.HOST, 8121);
        app.setConnection(socket, TvStandIn.HOST, 8121);
        ServiceController<HeartBeatServer> beats = Robolectric.buildService(HeartBeatServer.class).create().startCommand(0, 1);
        // Closing the socket under the running service is what makes a heartbeat fail.
        socket.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(tv.log().toString(), tv.waitFor("auth " + Environment.getExternalStorageDirectory() + " " + app.getServerPort() + " Onelong", 3000));

        // Read by reflection before destroy, so its queue can still be checked afterwards.
        Handler handler = ReflectionHelpers.getField(beats.get(), "heartBeatHandler");
        beats.destroy();
        // Ten more seconds of looper time: a beat rescheduled after destroy would show up as a
        // message with what 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(handler.hasMessages(0));
    }
}
