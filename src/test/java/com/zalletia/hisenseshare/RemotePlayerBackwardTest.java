package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.h3c.android.MagicShare.R;
import com.zalletia.escreen.util.PreferenceHelper;
import com.zalletia.hisenseshare.tvremote.RemoteCommands;

import java.io.File;
import java.util.Arrays;

import app.core.event.EventMessage;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemotePlayerBackwardTest {
    private MediaRig rig;
    private File a, b;
    private ActivityController<RemotePlayerBackward> controller;
    private RemotePlayerBackward screen;

    @Before
    public void setUp() throws Exception {
        rig = new MediaRig();
        a = rig.file("Music", "a.mp3", new byte[4096]);
        b = rig.file("Music", "b.mp3", new byte[4096]);
        // As the main screen's music list does on a tap.
        rig.app.setFile(a);
        new RemoteCommands(rig.app).openFile(a);
        // selectedFiles is static, so it is cleared before this test's two tracks go in.
        HisenseClientActivity.selectedFiles.clear();
        HisenseClientActivity.selectedFiles.addAll(Arrays.asList(a, b));
        controller = Robolectric.buildActivity(RemotePlayerBackward.class, new Intent(rig.app, RemotePlayerBackward.class)
                .putExtra("hasmedia", true).putExtra("musicPosition", 0)).setup();
        screen = controller.get();
        // The screen shows the TV's track length once it polls it, the volume a second after start.
        assertTrue(rig.until(() -> "03:00".equals(text(R.id.time)), 5000));
        // Gives the screen the further second it takes to show the volume.
        rig.run(1000);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (rig != null) {
            rig.close();
        }
    }

    @Test
    public void controlsReachTheTvAndTheScreenShowsItsState() {
        assertEquals(a.getAbsolutePath(), rig.tv.media());
        assertEquals(8, seekBar(R.id.volumn_progress).getProgress());
        assertEquals(15, seekBar(R.id.volumn_progress).getMax());
        // The current time leaves 00:00 once the screen has polled a playing position.
        assertTrue(rig.until(() -> !"00:00".equals(text(R.id.time_current)), 3000));

        screen.findViewById(R.id.pause).performClick();
        // Pause stops the TV, and the screen then shows its play button; that button starts
        // playback again.
        assertTrue(rig.until(() -> !rig.tv.playing(), 2000));
        assertTrue(rig.until(() -> screen.findViewById(R.id.play_hx).getVisibility() == View.VISIBLE, 2000));
        screen.findViewById(R.id.play_hx).performClick();
        assertTrue(rig.until(() -> rig.tv.playing(), 2000));

        SeekBar volume = seekBar(R.id.volumn_progress);
        volume.setProgress(5);
        // setProgress alone sends nothing; only the stop-tracking callback sends the new volume.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertTrue(rig.until(() -> rig.tv.volume() == 5, 2000));
        rig.run(700);
        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Volume up raises the TV by one step, from 5 to 6, and the bar follows.
        assertTrue(rig.until(() -> rig.tv.volume() == 6, 2000));
        assertEquals(6, volume.getProgress());

        screen.findViewById(R.id.ffwd).performClick();
        assertTrue(rig.until(() -> rig.count("MediaControl seekTo") > 0, 2000));

        screen.findViewById(R.id.next).performClick();
        // Next opens b on the TV and shows its title; a tap on playlist row 0 goes back to a.
        assertTrue(rig.until(() -> b.getAbsolutePath().equals(rig.tv.media()), 2000));
        assertEquals("b.mp3", text(R.id.musictitle));
        ListView playlist = screen.findViewById(R.id.listmusic);
        playlist.performItemClick(null, 0, 0);
        assertTrue(rig.until(() -> a.getAbsolutePath().equals(rig.tv.media()), 2000));

        // Posting EventMessage 1 on the default bus finishes the screen at once.
        EventBus.getDefault().post(new EventMessage(1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theEndOfATrackMovesOnByThePlayMode() {
        // List loop -> shuffle -> single loop, saved for the next polls.
        screen.findViewById(R.id.music_loop).performClick();
        // Two presses reach single loop, saved as sp_number 1.
        screen.findViewById(R.id.music_loop).performClick();
        assertEquals("1", PreferenceHelper.getString(screen, "sp_number", "0"));
        playToTheEnd();
        // Single loop reopens a at the end of the track, so the log holds at least two opens of a,
        // counting the one from setUp.
        assertTrue(rig.until(() -> rig.count("open " + a.getAbsolutePath()) >= 2, 3000));
        assertEquals(a.getAbsolutePath(), rig.tv.media());

        // A third press returns to list loop, saved as 0, so the end of a moves on to b.
        screen.findViewById(R.id.music_loop).performClick();
        assertEquals("0", PreferenceHelper.getString(screen, "sp_number", "0"));
        playToTheEnd();
        assertTrue(rig.until(() -> b.getAbsolutePath().equals(rig.tv.media()), 3000));
        assertEquals("b.mp3", text(R.id.musictitle));
    }

    @Test
    public void theBarStaysWhereTheUserDragsIt() {
        SeekBar progress = seekBar(R.id.mediacontroller_progress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(progress).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(progress);
        // While the user holds the bar, the screen's polls must not move it, so it still reads
        // 90000 after 1.5 seconds.
        progress.setProgress(90000);
        rig.run(1500);
        assertEquals(90000, progress.getProgress());
        listener.onStopTrackingTouch(progress);
        // Releasing the bar seeks the TV to at least the dragged position.
        assertTrue(rig.until(() -> rig.tv.position() >= 90000, 2000));
    }

    @Test
    public void aVideoOrNoFileLeavesNothingToFollowAndClosingLetsGo() throws Exception {
        // The music screen is closed first so only the video screen polls the TV.
        controller.pause().stop().destroy();
        controller = null;
        File clip = rig.file("Movies", "clip.mp4", new byte[4096]);
        rig.app.setFile(clip);
        new RemoteCommands(rig.app).openFile(clip);
        // No extras this time: no hasmedia and no musicPosition.
        controller = Robolectric.buildActivity(RemotePlayerBackward.class, new Intent(rig.app, RemotePlayerBackward.class)).setup();
        screen = controller.get();
        assertTrue(rig.until(() -> clip.getAbsolutePath().equals(rig.tv.media()) && "03:00".equals(text(R.id.time)), 5000));
        playToTheEnd();
        assertTrue(rig.until(() -> rig.tv.position() == -2, 3000));
        rig.run(1000);
        assertFalse(screen.isFinishing());
        controller.pause().stop().destroy();
        controller = null;

        // With no current file the screen starts with nothing to follow.
        rig.app.setFile(null);
        controller = Robolectric.buildActivity(RemotePlayerBackward.class, new Intent(rig.app, RemotePlayerBackward.class)).setup();
        // The TV goes away: the poller a resume starts on the closed socket still ends on pause.
        rig.tv.stop();
        controller.pause().resume();
        rig.run(300);
        controller.pause().stop().destroy();
        controller = null;
        // After destroy, VideoPlayerActivityTest.alive must stop finding the StatusPoller thread
        // within three seconds.
        assertTrue(rig.until(() -> !VideoPlayerActivityTest.alive("$StatusPoller"), 3000));
        // No Wi-Fi lock may remain held after the screens are destroyed.
        assertEquals(0, shadowOf((WifiManager) rig.app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
    }

    /** Drags the progress bar close to the end; the TV plays the rest. */
    private void playToTheEnd() {
        SeekBar progress = seekBar(R.id.mediacontroller_progress);
        // Sets the bar 300 below its maximum; only the stop-tracking callback then sends the seek
        // to the TV.
        progress.setProgress(progress.getMax() - 300);
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
    }

    private SeekBar seekBar(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
