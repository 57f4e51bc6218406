/*
 * Shows the app's preference screen and, when the back key is pressed, works out whether any
 * setting changed while it was open. onCreate records ten stored values in the i-fields and then
 * hosts PrefsFragment. The fragment edits the default SharedPreferences directly and keeps the
 * three output-folder controls from being used together. On back, onKeyDown reads the same keys
 * again into the f-fields and compares each pair. If any differ it offers to relaunch the app;
 * otherwise it just finishes. The home button leaves without this comparison.
 */
package com.garsalor.tc.mp3;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.garsalor.directorychooserdialog.DirectoryChooserDialog;

public class Settings extends AppCompatActivity {

    /**
     * Default preferences, read twice: once for the snapshot in onCreate and again on each back
     * press.
     */
    SharedPreferences sp;
    Context appContext;
    /**
     * Only ever set to true, never reset, so once a difference is found it stays true for the rest
     * of this activity instance.
     */
    boolean hasModifiedSettings = false;
    /**
     * The initialTheme value and the i-fields below are the values as they stood when onCreate
     * last ran.
     */
    String initialTheme;
    boolean iVibrate, iPlaySounds, iLights, iDefaultOutput, iExternalOutput, iKeepOn, iShowBigFile, iShowTips;
    String iCustomOutput;
    /**
     * Filled on each back press and compared pair by pair with the i-fields, e.g. fVibrate against
     * iVibrate.
     */
    boolean fVibrate, fPlaySounds, fLights, fDefaultOutput, fExternalOutput, fKeepOn, fShowBigFile, fShowTips;
    String fTheme, fCustomOutput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which on recreation already creates the saved
        // PrefsFragment, and that reads appContext.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        appContext = getApplicationContext();
        super.onCreate(savedInstanceState);
        // Runs on every onCreate, including after recreation, and puts a fresh PrefsFragment into
        // the content view. The commit is asynchronous, so the snapshot below is read before the
        // fragment can change anything.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();

        // These defaults must match the ones in onKeyDown, so a key that was never stored reads
        // the same on both sides. For example, a missing THEME gives "0" twice and counts as
        // unchanged. Because this runs again after recreation, changes made before a rotation
        // become part of the new snapshot.
        initialTheme    = sp.getString("THEME", "0");
        iVibrate        = sp.getBoolean("VIBRATE", true);
        iPlaySounds     = sp.getBoolean("PLAYSOUNDS", true);
        iLights         = sp.getBoolean("SHOWLIGHTS", true);
        iDefaultOutput  = sp.getBoolean("OUTPUT_SAMEASINPUT", true);
        iExternalOutput = sp.getBoolean("OUTPUT_EXTERNAL_FOLDER", false);
        // The folder chooser stores this value with a trailing slash, so later comparisons are
        // between slash-terminated strings.
        iCustomOutput   = sp.getString("OUTPUT_FOLDER", "/mnt/sdcard/");
        iKeepOn         = sp.getBoolean("KEEPON", false);
        iShowBigFile    = sp.getBoolean("SHOW_BIGFILEPROC", true);
        iShowTips       = sp.getBoolean("ENABLETIPS", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the screen from R.xml.preferences and wires the folder chooser and the enable rules
     * between the output controls. It casts getActivity() to Settings, so it can only be hosted by
     * Settings.
     */
    public static class PrefsFragment extends PreferenceFragment {
        SharedPreferences sp;
        Preference cFolderButton;
        ListPreference pTheme;
        CheckBoxPreference cVibrate, cPlaySounds, cEnableLights, cKeepScreenOn, cShowTips, sameAsInputCheckBox, externalOutputCheckBox;
        /**
         * Folder passed to the chooser when it opens. It is set to the chosen directory only long
         * enough to store it, then cleared, so each dialog starts from the same value.
         */
        String selectedPath = "";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reads the appContext that Settings assigned before its own super.onCreate.
            Context appContext = ((Settings) getActivity()).appContext;
            sp = PreferenceManager.getDefaultSharedPreferences(appContext);
            addPreferencesFromResource(R.xml.preferences);

            // Works as a button. Its stored string is written by hand in the chooser callback
            // rather than through the preference's own change mechanism.
            cFolderButton = findPreference("OUTPUT_FOLDER");
            cFolderButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    DirectoryChooserDialog folderDialog = new DirectoryChooserDialog(((Settings) getActivity()), new DirectoryChooserDialog.ChosenDirectoryListener() {
                        @Override
                        public void onChosenDir(String dirPath) {
                            selectedPath = dirPath;
                            // The toast and the stored value both append "/". For example,
                            // choosing /storage/music shows and stores "/storage/music/".
                            Toast.makeText(((Settings) getActivity()), ((Settings) getActivity()).appContext.getString(R.string.chosen_directory) + ": " + dirPath + "/", Toast.LENGTH_LONG).show();
                            SharedPreferences.Editor edit = sp.edit();
                            edit.putString("OUTPUT_FOLDER", selectedPath + "/");
                            // commit() writes synchronously, so a back press right after the
                            // choice already sees the new folder in onKeyDown.
                            edit.commit();
                            selectedPath = "";
                        }
                    });
                    folderDialog.setNewFolderEnabled(true);
                    folderDialog.chooseDirectory(selectedPath);
                    return true;
                }
            });

            pTheme          = (ListPreference) findPreference("THEME");
            cVibrate        = (CheckBoxPreference) findPreference("VIBRATE");
            cPlaySounds     = (CheckBoxPreference) findPreference("PLAYSOUNDS");
            cEnableLights   = (CheckBoxPreference) findPreference("SHOWLIGHTS");
            cKeepScreenOn   = (CheckBoxPreference) findPreference("KEEPON");
            cShowTips       = (CheckBoxPreference) findPreference("ENABLETIPS");
            sameAsInputCheckBox = (CheckBoxPreference) findPreference("OUTPUT_SAMEASINPUT");
            externalOutputCheckBox = (CheckBoxPreference) findPreference("OUTPUT_EXTERNAL_FOLDER");

            // These two blocks both set cFolderButton, as the listeners below do: it is enabled
            // only while neither box is checked.
            if (sp.getBoolean("OUTPUT_SAMEASINPUT", true)) {
                cFolderButton.setEnabled(false);
                externalOutputCheckBox.setEnabled(false);
            } else {
                cFolderButton.setEnabled(true);
                externalOutputCheckBox.setEnabled(true);
            }

            if (sp.getBoolean("OUTPUT_EXTERNAL_FOLDER", false)) {
                cFolderButton.setEnabled(false);
                sameAsInputCheckBox.setEnabled(false);
            } else {
                // Re-derives the state from OUTPUT_SAMEASINPUT instead of simply enabling the
                // button. With SAMEASINPUT true and EXTERNAL false, the first block disabled the
                // button and this line keeps it disabled (!true). With both false, the button ends
                // up enabled.
                cFolderButton.setEnabled(!sp.getBoolean("OUTPUT_SAMEASINPUT", true));
                sameAsInputCheckBox.setEnabled(true);
            }

            // v is the checkbox's new value and is matched through its string form. Returning true
            // lets the preference store it.
            Preference.OnPreferenceChangeListener sameAsInputListener = new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference p, Object v) {
                    if (v.toString().equals("true")) {
                        cFolderButton.setEnabled(false);
                        externalOutputCheckBox.setEnabled(false);
                    } else {
                        cFolderButton.setEnabled(true);
                        externalOutputCheckBox.setEnabled(true);
                    }
                    return true;
                }
            };

            // Mirrors sameAsInputListener with the roles of the two checkboxes swapped. Checking
            // either box disables the other box and the folder button.
            Preference.OnPreferenceChangeListener externalOutputListener = new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference p, Object v) {
                    if (v.toString().equals("true")) {
                        cFolderButton.setEnabled(false);
                        sameAsInputCheckBox.setEnabled(false);
                    } else {
                        cFolderButton.setEnabled(true);
                        sameAsInputCheckBox.setEnabled(true);
                    }
                    return true;
                }
            };

            // Attached after the initial state is set, so that setup does not trigger them. They
            // only react to later user changes.
            sameAsInputCheckBox.setOnPreferenceChangeListener(sameAsInputListener);
            externalOutputCheckBox.setOnPreferenceChangeListener(externalOutputListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The home button leaves with RESULT_CANCELED and skips the changed-settings prompt
            // that the back key shows.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true so the default back handling never runs. Each path below either finishes
        // directly or finishes through the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Compare the current values with those captured in onCreate
            fTheme          = sp.getString("THEME", "0");
            fVibrate        = sp.getBoolean("VIBRATE", true);
            fPlaySounds     = sp.getBoolean("PLAYSOUNDS", true);
            fLights         = sp.getBoolean("SHOWLIGHTS", true);
            fDefaultOutput  = sp.getBoolean("OUTPUT_SAMEASINPUT", true);
            fExternalOutput = sp.getBoolean("OUTPUT_EXTERNAL_FOLDER", false);
            fCustomOutput   = sp.getString("OUTPUT_FOLDER", "/mnt/sdcard/");
            fKeepOn         = sp.getBoolean("KEEPON", false);
            fShowBigFile    = sp.getBoolean("SHOW_BIGFILEPROC", true);
            fShowTips       = sp.getBoolean("ENABLETIPS", false);

            // Each check can only turn the flag on. Strings are compared with equals, and booleans
            // by value.
            if (!fTheme.equals(initialTheme))                   hasModifiedSettings = true;
            if (fVibrate != iVibrate)                           hasModifiedSettings = true;
            if (fPlaySounds != iPlaySounds)                     hasModifiedSettings = true;
            if (fLights != iLights)                             hasModifiedSettings = true;
            if (fDefaultOutput != iDefaultOutput)               hasModifiedSettings = true;
            if (fExternalOutput != iExternalOutput)             hasModifiedSettings = true;
            if (!fCustomOutput.equals(iCustomOutput))           hasModifiedSettings = true;
            if (fKeepOn != iKeepOn)                             hasModifiedSettings = true;
            if (fShowBigFile != iShowBigFile)                   hasModifiedSettings = true;
            if (fShowTips != iShowTips)                         hasModifiedSettings = true;

            // A single listener serves both dialog buttons and branches on which button was
            // pressed.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Relaunch the app so the new settings take effect
                            Settings.this.finish();
                            // finish() only schedules closing, so these calls still run. The
                            // launch intent is the package's main entry, and
                            // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing
                            // instance of it, so the app restarts with the new settings.
                            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            Settings.this.finish();
                            // The dialog is only built when hasModifiedSettings is true, and the
                            // flag is never cleared, so this branch always shows both toasts.
                            if (hasModifiedSettings) {
                                // Uses the application context rather than the activity, which is
                                // already finishing.
                                Toast.makeText(appContext, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
                                Toast.makeText(appContext, getString(R.string.settings_restart), Toast.LENGTH_LONG).show();
                            }
                            break;
                    }
                }
            };

            if (hasModifiedSettings) {
                // The wrapper applies R.style.Dialog to the dialog without changing the activity's
                // own theme.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog));
                builder.setTitle(getString(R.string.settings)).setMessage(getString(R.string.settings_perform_restart))
                        .setPositiveButton(getString(R.string.yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.no), dialogClickListener).show();
            } else {
                // Nothing differed, so close without a prompt and without setting a result.
                Settings.this.finish();
            }
            return true;
        }
        // Keys other than back get the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
