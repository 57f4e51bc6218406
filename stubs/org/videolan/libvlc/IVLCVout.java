package org.videolan.libvlc;

import android.view.SurfaceView;

/**
 * Stand-in for VLC's video output: the members the app calls (see MediaPlayer).
 */
public interface IVLCVout {

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoView(SurfaceView videoSurfaceView);

    void setWindowSize(int width, int height);

    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);

    void detachViews();

    boolean areViewsAttached();
}
