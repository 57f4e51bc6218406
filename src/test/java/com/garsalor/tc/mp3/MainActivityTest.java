/*
 * Runs whole conversions from the main screen with media made by an ffmpeg process and checks the
 * output with ffprobe. The main test passes through the audio option, cut and tag screens, each
 * saved and handed back through Host, then converts. It checks the duration, bit rate, tags and
 * cover, along with the recent-files database, the keep-screen-on flag, vibration and
 * notification. Other tests check the order of recent files, a failed conversion, aborting, and a
 * new format replacing the saved audio options.
 */
package com.garsalor.tc.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void convertsWithAudioOptionsCutAndTags() throws Exception {
        // A 5 second stereo 440 Hz tone; the cut below keeps 1 to 3 seconds of it.
        File wav = Host.media(dir.getRoot(), "song.wav", "-f", "lavfi", "-i", "sine=frequency=440:duration=5", "-ac", "2");
        // One red 64 by 64 frame saved as a PNG, used as the cover.
        File cover = Host.media(dir.getRoot(), "cover.png", "-f", "lavfi", "-i", "color=red:s=64x64", "-frames:v", "1");
        MainActivity main = Host.mainWith(wav);
        assertEquals(1, MainActivity.sList.size());
        // Format item 5 gives an output named song.mp3, as checked further down.
        Host.select(main.sFormat, 5);

        main.audioOptions(null);
        AudioOptions audio = Host.next(main, AudioOptions.class);
        // Bit rate item 5 is the one that later probes as 128000.
        Host.select(audio.sBitRate, 5);
        audio.save(null);
        Host.result(main, audio);

        main.cutFile(null);
        CutFile cut = Host.next(main, CutFile.class);
        cut.mediaPlay(null);
        // Playback must report a duration before start and end times are set.
        Host.waitFor(() -> cut.mediaDuration > 0, 10);
        cut.nSecondsStart.setValue(1);
        cut.nSecondsEnd.setValue(3);
        cut.save(null);
        Host.result(main, cut);

        main.metaTags(null);
        MetaTags tags = Host.next(main, MetaTags.class);
        tags.eTitle.setText("A title");
        tags.eArtist.setText("An artist");
        tags.setImage(null);
        Host.choose(tags, cover);
        tags.save(null);
        Host.result(main, tags);

        // With KEEPON set, the window keeps the screen on during the conversion and drops the flag
        // afterwards, as the two flag asserts check.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("KEEPON", true).commit();
        main.convert(null);
        assertEquals("Abort", main.bConvert.getText().toString());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Host.waitFor(() -> !main.converting, 30);
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        File mp3 = new File(dir.getRoot(), "song.mp3");
        assertEquals("Output written: " + mp3, main.tProgress.getText().toString());
        String format = Host.probe(mp3, "format=duration:stream=bit_rate:format_tags=title,artist:stream_disposition=attached_pic");
        // The pattern pulls out the first duration number: 3 minus 1 gives 2 seconds, within a
        // tenth.
        assertEquals(2.0, Double.parseDouble(format.replaceAll("(?s).*duration=([0-9.]+).*", "$1")), 0.1);
        assertTrue(format, format.contains("bit_rate=128000") && format.contains("TAG:title=A title") && format.contains("TAG:artist=An artist"));
        assertTrue(format, format.contains("DISPOSITION:attached_pic=1"));
        // A successful conversion records its input as the most recent file.
        assertEquals(wav.getPath(), new DatabaseHandler(main).getMostRecentFiles().get(0));
        assertEquals("Convert", main.bConvert.getText().toString());
        assertEquals(500, shadowOf(main.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals(1, shadowOf(main.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void offersTheThreeMostRecentFilesNewestFirst() throws Exception {
        MainActivity main = Host.startMain();
        DatabaseHandler db = new DatabaseHandler(main);
        // Four files are added out of order; the dialog keeps the three newest, newest first, and
        // leaves the oldest out.
        db.addFile("/sdcard/b.wav", "2026-01-02 10:00:00.000");
        db.addFile("/sdcard/a.wav", "2025-12-31 10:00:00.000");
        db.addFile("/sdcard/d.wav", "2026-03-01 10:00:00.000");
        db.addFile("/sdcard/c.wav", "2026-02-01 09:00:00.000");
        main.recentFiles(null);
        AlertDialog recent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("/sdcard/d.wav", recent.getListView().getItemAtPosition(0));
        assertEquals("/sdcard/c.wav", recent.getListView().getItemAtPosition(1));
        assertEquals("/sdcard/b.wav", recent.getListView().getItemAtPosition(2));
        assertEquals(3, recent.getListView().getCount());
        // Picking the second entry makes it the input and enables converting.
        shadowOf(recent.getListView()).performItemClick(1);
        assertEquals("/sdcard/c.wav", main.inputPath);
        assertTrue(main.bConvert.isEnabled());
    }

    @Test
    public void aFailedConversionShowsItsErrorLine() throws Exception {
        File notAudio = dir.newFile("notes.wav");
        Files.write(notAudio.toPath(), "not audio".getBytes());
        // Vibration and lights are switched off here, so the zero vibration and the empty
        // notification list below follow from these settings.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("VIBRATE", false).putBoolean("SHOWLIGHTS", false).commit();
        MainActivity main = Host.mainWith(notAudio);
        // No streams are read from a file that is not audio.
        assertTrue(MainActivity.sList.isEmpty());
        main.convert(null);
        Host.waitFor(() -> !main.converting, 30);
        assertEquals("Conversion failed: " + notAudio + ": Invalid data found when processing input", main.tProgress.getText().toString());
        // A failed conversion is not recorded, and the empty database answers null.
        assertNull(new DatabaseHandler(main).getMostRecentFiles());
        assertEquals(0, shadowOf(main.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals(0, shadowOf(main.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void abortStopsFollowingTheConversion() throws Exception {
        File wav = Host.media(dir.getRoot(), "song.wav", "-f", "lavfi", "-i", "sine=duration=2");
        MainActivity main = Host.mainWith(wav);
        main.convert(null);
        // The second call, made while converting, aborts the conversion, and the label is back to
        // Convert at once.
        main.convert(null);
        assertEquals("Convert", main.bConvert.getText().toString());
        // Real and looper time pass around a round of service delivery so that the service's abort
        // can reach the screen before the text is read.
        Host.pass(3000);
        Host.services();
        Host.pass(2000);
        assertEquals("Conversion aborted", main.tProgress.getText().toString());
        assertNull(new DatabaseHandler(main).getMostRecentFiles());
    }

    @Test
    public void aNewFormatDropsTheAudioOptionsAndTheOutputName() throws Exception {
        File wav = Host.media(dir.getRoot(), "song.wav", "-f", "lavfi", "-i", "sine=duration=1");
        MainActivity main = Host.mainWith(wav);
        main.audioOptions(null);
        AudioOptions audio = Host.next(main, AudioOptions.class);
        audio.save(null);
        Host.result(main, audio);
        // The saved default options select libmp3lame.
        assertTrue(main.audioOpts.startsWith("-c:a libmp3lame"));
        // Format item 2 writes song.flac, which must hold flac audio rather than the saved mp3
        // options.
        Host.select(main.sFormat, 2);
        main.convert(null);
        Host.waitFor(() -> !main.converting, 30);
        assertEquals("flac", Host.probe(new File(dir.getRoot(), "song.flac"), "stream=codec_name").trim().replace("codec_name=", ""));
    }
}
