package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for VLC's LibVLC instance: VLC's Android player is native code that can't run here.
 * The app only creates and releases it; MediaPlayer keeps the (silent) player's clock.
 */
public class LibVLC {

    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
