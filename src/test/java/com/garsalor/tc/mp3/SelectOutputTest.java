/*
 * Drives the output-selection screen from the main screen, with a one-second sine tone described
 * in ffmpeg's lavfi syntax as input. One test proposes a path, makes a new folder, picks it with a
 * new name, hands the result back to the main screen and converts into it. The other checks the
 * screen after a rotation and that an existing file is overwritten only on Yes.
 */
package com.garsalor.tc.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SelectOutputTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void anotherFolderAndNameComeBackAndTheConversionWritesThere() throws Exception {
        File wav = Host.media(dir.getRoot(), "song.wav", "-f", "lavfi", "-i", "sine=duration=1");
        MainActivity main = Host.mainWith(wav);
        main.selectOutput(null);
        SelectOutput output = Host.next(main, SelectOutput.class);
        // The proposal splits the input path: its folder with a trailing slash, its name without
        // ".wav", and ".mp3" as the format.
        assertEquals(dir.getRoot() + "/", output.eFolder.getText().toString());
        assertEquals("song", output.eFilename.getText().toString());
        assertEquals(".mp3", output.tFormat.getText().toString());

        output.changeFolder(null);
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The chooser's neutral button opens the new-folder dialog; its text field takes the
        // folder name.
        chooser.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog newFolder = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(newFolder).getView()).setText("Music");
        Host.click(newFolder, DialogInterface.BUTTON_POSITIVE);
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // After the new folder is confirmed, the chooser's title shows the new folder's path under
        // external storage, so the chooser has moved into it.
        assertEquals(music.getPath(), shadowOf(chooser).getTitle().toString());
        Host.click(chooser, DialogInterface.BUTTON_POSITIVE);
        output.eFilename.setText("take2");
        output.save(null);
        // The returned string joins the chosen folder, the edited name and the format: Music +
        // "/take2.mp3".
        assertEquals(music + "/take2.mp3", shadowOf(output).getResultIntent().getStringExtra("returnString"));
        Host.result(main, output);

        main.convert(null);
        // Conversion runs in the background, so the test polls the converting flag until it
        // clears, bounded by 30.
        Host.waitFor(() -> !main.converting, 30);
        assertTrue(new File(music, "take2.mp3").length() > 0);
    }

    @Test
    public void anExistingFileIsOverwrittenOnlyAfterYes() throws Exception {
        File wav = Host.media(dir.getRoot(), "song.wav", "-f", "lavfi", "-i", "sine=duration=1");
        // An empty song.mp3 next to the input makes the proposed output path an existing file,
        // which makes save ask before it overwrites.
        dir.newFile("song.mp3");
        MainActivity main = Host.mainWith(wav);
        main.selectOutput(null);
        // After a rotation the screen still has the path and the format
        SelectOutput output = Host.started(main, SelectOutput.class).recreate().get();
        output.save(null);
        Host.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // No keeps the screen open, so the name can still be changed.
        assertFalse(output.isFinishing());
        output.save(null);
        Host.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(output.isFinishing());
        assertEquals(dir.getRoot() + "/song.mp3", shadowOf(output).getResultIntent().getStringExtra("returnString"));
    }
}
