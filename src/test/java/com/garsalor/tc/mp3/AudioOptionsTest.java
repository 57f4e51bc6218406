package com.garsalor.tc.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AudioOptionsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void chosenTracksAndOptionsComeBackAndGoIntoTheConversion() throws Exception {
        File m4a = Host.media(dir.getRoot(), "two.m4a", "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
                "-f", "lavfi", "-i", "sine=frequency=880:duration=2", "-map", "0", "-map", "1", "-c:a", "aac", "-b:a", "64k",
                "-metadata:s:a:0", "language=eng", "-metadata:s:a:1", "language=fre");
        MainActivity main = Host.mainWith(m4a);
        main.audioOptions(null);
        AudioOptions audio = Host.next(main, AudioOptions.class);

        audio.bSelectTracks.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog tracks = ShadowDialog.getLatestDialog();
        RecyclerView list = tracks.findViewById(R.id.mList);
        StreamAdapter.ViewHolder first = (StreamAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
        StreamAdapter.ViewHolder second = (StreamAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals("Audio stream 1", first.tName.getText().toString());
        assertTrue(first.tSurname.getText().toString().matches("aac, \\d+ kb/s, ENG, 44100 Hz, mono, fltp \\(default\\)"));
        assertTrue(second.tSurname.getText().toString().matches("aac, \\d+ kb/s, FRE, 44100 Hz, mono, fltp"));
        second.checkBox.performClick();
        Host.click(tracks, DialogInterface.BUTTON_POSITIVE);

        Host.select(audio.sBitRate, 5);
        Host.select(audio.sFrequency, 4);
        audio.sVolume.setProgress(200);
        audio.save(null);
        assertEquals("-c:a libmp3lame -b:a 128k -ar 22050 -vol 200", shadowOf(audio).getResultIntent().getStringExtra("audioOpts"));
        Host.result(main, audio);

        main.audioOptions(null);
        AudioOptions again = Host.next(main, AudioOptions.class);
        assertEquals(5, again.sBitRate.getSelectedItemPosition());
        assertEquals(4, again.sFrequency.getSelectedItemPosition());
        assertEquals(200, again.sVolume.getProgress());

        main.convert(null);
        Host.waitFor(() -> !main.converting, 30);
        assertEquals("sample_rate=22050\nbit_rate=128000\n", Host.probe(new File(dir.getRoot(), "two.mp3"), "stream=sample_rate,bit_rate"));
    }

    @Test
    public void copyGreysTheOtherControlsAlsoAfterARotationDisableAddsAnAndNoAudioLeavesNoTracks() {
        MainActivity.sList = new ArrayList<>(Arrays.asList(new StreamInfo(0, "mjpeg", "", "", 0)));
        ActivityController<AudioOptions> controller = Robolectric.buildActivity(AudioOptions.class, new Intent().putExtra("intFormat", 6)
                .putExtra("selectedAudioCodec", -1).putExtra("selectedAudioBitRate", -1)
                .putExtra("selectedFrequency", -1).putExtra("selectedVolume", -1)).setup();
        AudioOptions audio = controller.get();
        assertFalse(audio.bSelectTracks.isEnabled());
        assertEquals("VORBIS", audio.sCodec.getSelectedItem());

        Host.select(audio.sCodec, 2);
        // A rotation keeps the format's codec list and the choice
        audio = controller.recreate().get();
        assertEquals("copy", audio.sCodec.getSelectedItem());
        assertFalse(audio.sBitRate.isEnabled());
        assertFalse(audio.sVolume.isEnabled());
        assertEquals(0xFFC0C0C0, audio.tBitRate.getCurrentTextColor());

        Host.select(audio.sCodec, 1);
        assertTrue(audio.sBitRate.isEnabled());
        audio.disableAudio.setChecked(true);
        assertFalse(audio.sCodec.isEnabled());
        audio.save(null);
        assertEquals("-vn -c:a libvorbis -b:a 192k -ar 44100 -vol 256 -an", shadowOf(audio).getResultIntent().getStringExtra("audioOpts"));
    }

    @Test
    public void reopeningCopyKeepsTheSavedFrequency() {
        AudioOptions audio = Robolectric.buildActivity(AudioOptions.class, new Intent().putExtra("intFormat", 0)
                .putExtra("selectedAudioCodec", 1).putExtra("selectedAudioBitRate", 5)
                .putExtra("selectedFrequency", 4).putExtra("selectedVolume", 256)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        audio.save(null);
        assertEquals("-c:a copy -b:a 128k -ar 22050 -vol 256", shadowOf(audio).getResultIntent().getStringExtra("audioOpts"));
    }
}
