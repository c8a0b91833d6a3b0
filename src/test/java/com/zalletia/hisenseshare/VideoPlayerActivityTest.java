/*
 * Drives VideoPlayerActivity under Robolectric against a MediaRig's TV. The first of two videos is
 * opened on the TV and both go into the main screen's static selection; each control is then
 * checked to reach the TV, and the labels to follow it. Leaving the screen must end its polling
 * thread and release every wifi lock. alive, shared with RemotePlayerTest, looks for a running
 * thread by class-name suffix.
 */
package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.h3c.android.MagicShare.R;
import com.zalletia.hisenseshare.tvremote.RemoteCommands;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    private MediaRig rig;

    @After
    public void tearDown() {
        if (rig != null) {
            rig.close();
        }
    }

    @Test
    public void videoControlsReachTheTvAndTheScreenShowsItsState() throws Exception {
        rig = new MediaRig();
        File first = rig.file("Movies", "first.mp4", new byte[4096]);
        File second = rig.file("Movies", "second.mp4", new byte[4096]);
        // As the main screen's video list does on a tap.
        rig.app.setFile(first);
        new RemoteCommands(rig.app).openFile(first);
        // selectedFiles is static and outlives a test, so it is cleared before next relies on its
        // order.
        HisenseClientActivity.selectedFiles.clear();
        HisenseClientActivity.selectedFiles.addAll(Arrays.asList(first, second));
        // The path passed in filepath is the one just opened on the TV.
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(rig.app, VideoPlayerActivity.class).putExtra("hasmedia", true)
                        .putExtra("filepath", first.getAbsolutePath())).setup();
        VideoPlayerActivity screen = controller.get();
        assertEquals("Playing on StandInTV now", text(screen, R.id.tv_devices_tip));
        assertTrue(rig.until(() -> "03:00".equals(text(screen, R.id.tv_max)), 5000));

        screen.findViewById(R.id.ibutn_pause).performClick();
        assertTrue(rig.until(() -> !rig.tv.playing(), 2000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ibutn_play).getVisibility());
        screen.findViewById(R.id.ibutn_play).performClick();
        assertTrue(rig.until(() -> rig.tv.playing(), 2000));

        screen.findViewById(R.id.ibutn_volup).performClick();
        // Up then down must land on 9 and then 8, one step each.
        assertTrue(rig.until(() -> rig.tv.volume() == 9, 2000));
        screen.findViewById(R.id.ibutn_voldown).performClick();
        assertTrue(rig.until(() -> rig.tv.volume() == 8, 2000));

        SeekBar seek = screen.findViewById(R.id.sb_duration);
        // 60000 ms is 01:00, so the TV's position and the current-time label, which reads 01:0x
        // from 60 to 69 s, must both follow.
        seek.setProgress(60000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertTrue(rig.until(() -> rig.tv.position() >= 60000 && text(screen, R.id.tv_current).startsWith("01:0"), 3000));

        screen.findViewById(R.id.ibutn_nextitem).performClick();
        // Next takes the second entry of selectedFiles and retitles the screen with its name.
        assertTrue(rig.until(() -> second.getAbsolutePath().equals(rig.tv.media()), 2000));
        assertEquals("second.mp4", text(screen, R.id.videotitle));

        screen.findViewById(R.id.playinbackground).performClick();
        assertTrue(screen.isFinishing());
        // The TV has gone: the poller that pausing starts ends when stopping asks it to.
        rig.tv.stop();
        controller.pause().stop().destroy();
        assertTrue(rig.until(() -> !alive("$UpdateThread"), 3000));
        // No wifi lock may outlive the screen.
        assertEquals(0, shadowOf((WifiManager) rig.app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
    }

    /**
     * Suffix matching finds nested thread classes such as $UpdateThread whatever their outer
     * class; only threads whose own class carries the name are seen.
     */
    static boolean alive(String threadClass) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith(threadClass)) {
                return true;
            }
        }
        return false;
    }

    private static String text(VideoPlayerActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
