package com.belnenex.mirror;

import android.media.projection.MediaProjection;

/**
 * Holds the screen-capture grant shared by the main screen and AndroidMirrorScreenCaptureService, and
 * whether that service is mirroring now.
 */
public class MirrorManager {

    private static final MirrorManager instance = new MirrorManager();

    private MediaProjection mediaProjection;
    private volatile boolean running;

    public static MirrorManager getInstance() {
        return instance;
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    public boolean isRunning() {
        return running;
    }

    void setRunning(boolean running) {
        this.running = running;
    }
}
