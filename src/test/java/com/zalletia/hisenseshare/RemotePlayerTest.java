/*
 * Drives RemotePlayer, the music screen, under Robolectric against the TV that a MediaRig runs
 * beside the app and a folder of files. Each test opens a file on the TV with RemoteCommands and
 * records it as the app's current file. It then builds the screen with needCloseSocket set, the
 * way the sharing flow starts it. Checks wait on the screen's labels and buttons and on the TV's
 * recorded state instead of fixed delays, and tearDown closes whichever rig the test made.
 */
package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.h3c.android.MagicShare.R;
import com.zalletia.hisenseshare.tvremote.RemoteCommands;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import stubs.TvStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemotePlayerTest {
    /**
     * Assigned by each test, directly or through open, so tearDown can close it.
     */
    private MediaRig rig;

    @After
    public void tearDown() {
        // Null when a test failed before making its rig.
        if (rig != null) {
            rig.close();
        }
    }

    @Test
    public void aSharedSongPlaysOnTheTvAndTheButtonsFollowIt() throws Exception {
        rig = new MediaRig();
        File song = rig.file("Download", "shared.mp3", new byte[4096]);
        rig.file("Download", "other.mp3", new byte[4096]);
        // As FindDeviceActivity does for a song shared from another app.
        rig.app.setFile(song);
        new RemoteCommands(rig.app).openFile(song);
        // With needCloseSocket set, leaving the screen must also close the app's socket, as the
        // last assertions check.
        ActivityController<RemotePlayer> controller = Robolectric.buildActivity(RemotePlayer.class,
                new Intent(rig.app, RemotePlayer.class).putExtra("needCloseSocket", true)).setup();
        RemotePlayer screen = controller.get();
        // The duration label reaching 03:00 shows the screen has asked the TV about the open song;
        // every test waits for it before touching the screen.
        assertTrue(rig.until(() -> "03:00".equals(((TextView) screen.findViewById(R.id.time)).getText().toString()), 5000));
        assertEquals("shared.mp3", ((TextView) screen.findViewById(R.id.musictitle)).getText().toString());

        // Paused on the TV itself: the screen's play button comes back.
        try (Socket remote = new Socket(TvStandIn.HOST, TvStandIn.COMMAND_PORT)) {
            OutputStream out = remote.getOutputStream();
            // A MediaControl message (header line, command line, blank line) sent straight to the
            // TV's command port, so the change does not come from the screen.
            out.write("MediaControl\r\npause \r\n\r\n".getBytes());
            out.flush();
            // Play shown and pause gone together prove the screen picked up the TV's state on its
            // own.
            assertTrue(rig.until(() -> screen.findViewById(R.id.play).getVisibility() == View.VISIBLE
                    && screen.findViewById(R.id.pause).getVisibility() == View.GONE, 3000));
        }
        screen.findViewById(R.id.play).performClick();
        assertTrue(rig.until(() -> rig.tv.playing(), 2000));

        // Back stops the TV and closes the socket that was handed over.
        screen.findViewById(R.id.back).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(rig.until(() -> rig.tv.media() == null, 2000));
        assertTrue(rig.app.getSocket().isClosed());
        // The full lifecycle runs so the screen's background work ends before tearDown closes the
        // rig.
        controller.pause().stop().destroy();
    }

    @Test
    public void shuffleWithASingleSongReplaysIt() throws Exception {
        ActivityController<RemotePlayer> controller = open("Solo", "solo.mp3");
        RemotePlayer screen = controller.get();
        // The exact line the TV logs for opening this file; counting it counts every replay.
        String opened = "open " + rig.app.getFile().getAbsolutePath();
        screen.findViewById(R.id.music_random).performClick();
        screen.findViewById(R.id.next).performClick();
        // The first open came from open(); with shuffle on and one song, next must open the same
        // file again, making two.
        assertTrue(rig.until(() -> rig.count(opened) >= 2, 3000));
        playToTheEnd(screen);
        assertTrue(rig.until(() -> rig.count(opened) >= 3, 5000));
        // Polling goes on with the replayed song, so its end is seen too.
        playToTheEnd(screen);
        assertTrue(rig.until(() -> rig.count(opened) >= 4, 5000));
        controller.pause().stop().destroy();
    }

    @Test
    public void aSharedVideoPlaysToItsEndAndAClosedSocketEndsThePolling() throws Exception {
        ActivityController<RemotePlayer> controller = open("Movies", "clip.mp4");
        playToTheEnd(controller.get());
        assertTrue(rig.until(() -> rig.tv.position() == -2, 3000));
        // A further second of polling after the end must leave the screen open.
        rig.run(1000);
        assertFalse(controller.get().isFinishing());

        // The TV goes away: the poller a resume starts on the closed socket still ends on pause.
        rig.tv.stop();
        // Resuming starts a fresh poller while the TV is down, so that poller runs on a closed
        // socket.
        controller.pause().resume();
        rig.run(300);
        controller.pause();
        // alive matches a running thread by class-name suffix, so this waits until no
        // PlayStatusPoller thread is left.
        assertTrue(rig.until(() -> !VideoPlayerActivityTest.alive("$PlayStatusPoller"), 3000));
        controller.stop().destroy();
    }

    /** Opens the file on the TV and starts the screen as FindDeviceActivity does for a shared file. */
    private ActivityController<RemotePlayer> open(String dir, String name) throws Exception {
        // Kept in the field at once so tearDown closes the rig even when the wait below fails.
        rig = new MediaRig();
        File file = rig.file(dir, name, new byte[4096]);
        rig.app.setFile(file);
        new RemoteCommands(rig.app).openFile(file);
        ActivityController<RemotePlayer> controller = Robolectric.buildActivity(RemotePlayer.class,
                new Intent(rig.app, RemotePlayer.class).putExtra("needCloseSocket", true)).setup();
        assertTrue(rig.until(() -> "03:00".equals(((TextView) controller.get().findViewById(R.id.time)).getText().toString()), 5000));
        return controller;
    }

    /** Drags the progress bar close to the end; the TV plays the rest. */
    private static void playToTheEnd(RemotePlayer screen) {
        SeekBar progress = screen.findViewById(R.id.mediacontroller_progress);
        // Leaves 300 units of the bar before its maximum, a short tail the TV plays out within the
        // callers' waits.
        progress.setProgress(progress.getMax() - 300);
        // setProgress alone only moves the bar; calling the stop-tracking callback, as at the end
        // of a drag, is what makes the screen seek the TV.
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
    }
}
