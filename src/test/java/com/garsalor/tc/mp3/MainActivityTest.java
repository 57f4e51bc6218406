package com.garsalor.tc.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppEULA eula = Host.next(main, AppEULA.class);
        eula.acceptedEULA(null);
        Host.result(main, eula);
        return main;
    }

    @Test
    public void convertsWithAudioOptionsCutAndTags() throws Exception {
        File wav = Host.media(dir.getRoot(), "song.wav", "-f", "lavfi", "-i", "sine=frequency=440:duration=5", "-ac", "2");
        MainActivity main = start();
        main.selectFile(null);
        Host.choose(main, wav);
        Host.waitFor(() -> MainActivity.sList != null, 20);
        assertEquals(1, MainActivity.sList.size());
        main.sFormat.setSelection(5);

        main.audioOptions(null);
        AudioOptions audio = Host.next(main, AudioOptions.class);
        audio.sBitRate.setSelection(5);
        audio.save(null);
        Host.result(main, audio);

        main.cutFile(null);
        CutFile cut = Host.next(main, CutFile.class);
        cut.mediaPlay(null);
        Host.waitFor(() -> cut.mediaDuration == 5, 10);
        cut.nSecondsStart.setValue(1);
        cut.nSecondsEnd.setValue(3);
        cut.save(null);
        Host.result(main, cut);

        main.metaTags(null);
        MetaTags tags = Host.next(main, MetaTags.class);
        tags.eTitle.setText("A title");
        tags.eArtist.setText("An artist");
        tags.save(null);
        Host.result(main, tags);

        main.convert(null);
        assertEquals("Abort", main.bConvert.getText().toString());
        Host.waitFor(() -> !main.converting, 30);
        File mp3 = new File(dir.getRoot(), "song.mp3");
        assertTrue(main.tProgress.getText().toString(), mp3.exists());
        String format = Host.probe(mp3, "format=duration,bit_rate:format_tags=title,artist");
        System.out.println(format);
        assertEquals(2.0, Double.parseDouble(format.replaceAll("(?s).*duration=([0-9.]+).*", "$1")), 0.1);
        assertTrue(format.contains("TAG:title=A title"));
        assertTrue(format.contains("TAG:artist=An artist"));
        assertEquals(wav.getPath(), new DatabaseHandler(main).getMostRecentFiles().get(0));
    }
}
