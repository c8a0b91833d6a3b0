package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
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
    private MediaRig rig;

    @After
    public void tearDown() {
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
        ActivityController<RemotePlayer> controller = Robolectric.buildActivity(RemotePlayer.class,
                new Intent(rig.app, RemotePlayer.class).putExtra("needCloseSocket", true)).setup();
        RemotePlayer screen = controller.get();
        assertTrue(rig.until(() -> "03:00".equals(((TextView) screen.findViewById(R.id.time)).getText().toString()), 5000));
        assertEquals("shared.mp3", ((TextView) screen.findViewById(R.id.musictitle)).getText().toString());

        // Paused on the TV itself: the screen's play button comes back.
        try (Socket remote = new Socket(TvStandIn.HOST, TvStandIn.COMMAND_PORT)) {
            OutputStream out = remote.getOutputStream();
            out.write("MediaControl\r\npause \r\n\r\n".getBytes());
            out.flush();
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
        controller.pause().stop().destroy();
    }
}
