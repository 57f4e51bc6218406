package org.videolan.libvlc;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Stand-in for VLC's Media: a media file and its real length, read with the system's ffprobe
 * (0 when it can't be read).
 */
public class Media {
    final String path;
    final long length;

    public Media(LibVLC libVLC, String path) {
        this.path = path;
        this.length = probeLength(path);
    }

    /**
     * The length in milliseconds.
     */
    private static long probeLength(String path) {
        try {
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=noprint_wrappers=1:nokey=1", path).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(probe.getInputStream()));
            String line = out.readLine();
            probe.waitFor();
            return Math.round(Double.parseDouble(line.trim()) * 1000);
        } catch (Exception e) {
            return 0;
        }
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void release() {
    }
}
