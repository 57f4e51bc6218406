/*
 * Drives the settings screen opened from the main screen's menu, reading the preferences the app
 * stores. One test changes settings and confirms the restart, then checks that the restarted main
 * screen applies them. Another toggles the three output preferences and picks a folder, then
 * declines the restart and checks that the main screen still proposes outputs in that folder. The
 * last leaves without a change after a rotation. The helpers idle the main looper so fragment and
 * dialog work has run before anything is checked.
 */
package com.garsalor.tc.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The app's default preferences; storing acceptedEULA as true lets the main screen start
     * without the licence screen, so the next screen it opens is Settings.
     */
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private Settings.PrefsFragment open(Settings settings) {
        // The preference fragment is added by a transaction that commits only on the main looper;
        // without idling, findFragmentById returns null.
        shadowOf(Looper.getMainLooper()).idle();
        return (Settings.PrefsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference with the given key in the settings list. */
    private void tap(Settings.PrefsFragment prefs, String key) {
        ListView list = prefs.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched to the preference by identity, so the click reaches the row of that
            // key, whichever position it holds.
            if (list.getItemAtPosition(i) == prefs.findPreference(key)) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Idling lets the click's listeners and any dialog it opens run before the caller checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean back(Settings settings) {
        // The result is whether Settings handled the back key itself, which it does with or
        // without changes.
        return settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private Settings settingsFromMenu(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        return Host.next(main, Settings.class);
    }

    @Test
    public void changedSettingsAreKeptAndYesRestartsTheAppWithThem() {
        sp.edit().putBoolean("acceptedEULA", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Settings settings = settingsFromMenu(main);
        Settings.PrefsFragment prefs = open(settings);
        tap(prefs, "VIBRATE");
        // VIBRATE starts on; reading it with default true proves the tap stored false rather than
        // leaving it unset.
        assertFalse(sp.getBoolean("VIBRATE", true));
        // The theme is set through the list preference's value, without its dialog.
        prefs.pTheme.setValue("1");

        assertTrue(back(settings));
        Host.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());
        Intent launch = shadowOf(settings).getNextStartedActivity();
        // CLEAR_TOP on the new launch replaces the main screen already on the stack.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Theme "1" gives the restarted main layout an opaque black background, 0xFF000000.
        assertEquals(0xFF000000, ((ColorDrawable) restarted.mLayout.getBackground()).getColor());
    }

    @Test
    public void outputBoxesAndFolderEnableEachOtherAndTheFolderIsUsed() {
        sp.edit().putBoolean("acceptedEULA", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Settings settings = settingsFromMenu(main);
        Settings.PrefsFragment prefs = open(settings);
        // The external-output box is enabled only while the same-as-input box is unticked; the
        // first tap unticks it.
        assertFalse(prefs.externalOutputCheckBox.isEnabled());
        tap(prefs, "OUTPUT_SAMEASINPUT");
        assertTrue(prefs.externalOutputCheckBox.isEnabled());
        tap(prefs, "OUTPUT_EXTERNAL_FOLDER");
        // Ticking external output disables both the folder button and the same-as-input box;
        // unticking it enables the folder button again.
        assertFalse(prefs.cFolderButton.isEnabled());
        assertFalse(prefs.sameAsInputCheckBox.isEnabled());
        tap(prefs, "OUTPUT_EXTERNAL_FOLDER");
        assertTrue(prefs.cFolderButton.isEnabled());

        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // The folder must exist so the chooser lists it; the test relies on it being row 1.
        music.mkdirs();
        tap(prefs, "OUTPUT_FOLDER");
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(chooser).clickOnItem(1);
        Host.click(chooser, DialogInterface.BUTTON_POSITIVE);
        // The chosen folder is stored with a trailing slash.
        assertEquals(music + "/", sp.getString("OUTPUT_FOLDER", ""));

        back(settings);
        Host.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());
        // The chosen folder's toast, then "saved" and "restart"
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("They take effect after a restart", ShadowToast.getTextOfLatestToast());

        main.inputPath = "/sdcard/in/song.wav";
        main.selectOutput(null);
        // With a folder set, selectOutput proposes the input's name with ".mp3" in that folder,
        // not in the input's own folder /sdcard/in.
        assertEquals(music + "/song.mp3", shadowOf(main).getNextStartedActivity().getStringExtra("inputPath"));
    }

    @Test
    public void backWithoutChangeJustClosesAlsoAfterARotation() {
        // Settings is built on its own, so no licence preference is needed; recreate checks that a
        // rotation alone does not count as a change.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().recreate().get();
        open(settings);
        assertTrue(back(settings));
        assertTrue(settings.isFinishing());
        // With nothing changed, back finishes at once and no restart question is shown.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
