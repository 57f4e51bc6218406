package org.videolan.libvlc;

import android.view.SurfaceView;

/**
 * Stand-in for VLC's MediaPlayer, which is native code that can't run here. It plays nothing, but
 * keeps the player's clock: the time runs while playing, up to the media's real length, where
 * playing stops; the position is the time over the length.
 */
public class MediaPlayer {
    private Media media;
    private long time = 0;
    private boolean playing = false;
    /** System.nanoTime() when the clock last started. */
    private long playingSince;
    private final VLCVout vout = new VLCVout();

    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
        stop();
    }

    private long length() {
        return media != null ? media.length : 0;
    }

    public synchronized void play() {
        if (!playing && length() > 0) {
            if (time >= length()) time = 0;
            playing = true;
            playingSince = System.nanoTime();
        }
    }

    public synchronized void pause() {
        time = getTime();
        playing = false;
    }

    public synchronized void stop() {
        time = 0;
        playing = false;
    }

    public synchronized boolean isPlaying() {
        getTime();
        return playing;
    }

    /**
     * The time in milliseconds.
     */
    public synchronized long getTime() {
        if (!playing) return time;
        long now = time + (System.nanoTime() - playingSince) / 1000000;
        if (now >= length()) {
            time = length();
            playing = false;
            return time;
        }
        return now;
    }

    /**
     * The time over the length, from 0 to 1.
     */
    public synchronized float getPosition() {
        return length() > 0 ? (float) getTime() / length() : 0;
    }

    public synchronized void setPosition(float position) {
        time = (long) (Math.max(0, Math.min(position, 1)) * length());
        playingSince = System.nanoTime();
    }

    public void detachViews() {
        vout.detachViews();
    }

    public void release() {
        stop();
    }

    private static class VLCVout implements IVLCVout {
        private SurfaceView view;
        private boolean attached = false;

        public void setVideoView(SurfaceView videoSurfaceView) {
            view = videoSurfaceView;
        }

        public void setWindowSize(int width, int height) {
        }

        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            attached = view != null;
        }

        public void detachViews() {
            attached = false;
        }

        public boolean areViewsAttached() {
            return attached;
        }
    }
}
