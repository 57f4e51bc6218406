/*
 * An activity that lets the user pick where a converted file is written. It takes a source path
 * and a format index from the launching Intent and splits the path into a folder and a base name
 * without extension. It shows both in edit fields, along with the extension given by the format.
 * The folder field takes no typing and changes only through the directory chooser, while the name
 * can be edited. save joins folder, name and extension, asks before overwriting an existing file,
 * and returns the path as the "returnString" extra with RESULT_OK; the home button returns
 * RESULT_CANCELED instead.
 */
package com.garsalor.tc.mp3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsalor.directorychooserdialog.DirectoryChooserDialog;

import java.io.File;

public class SelectOutput extends AppCompatActivity {

    RelativeLayout mLayout;
    Button bChangeFolder, bSave, beXit;
    TextView tFolder, tFilename;
    EditText eFolder, eFilename;
    SharedPreferences preferences;
    /**
     * Set once lockScreenOrientation has fixed the orientation, so that later calls return early.
     */
    boolean mScreenOrientationLocked = false;
    /**
     * Start folder passed to the directory chooser, cleared again after each choice.
     */
    String selectedPath = "";
    String inputString = "", outputFolder, fileName;
    String sExt = "";
    int spinnerLayout, format = 0;
    /**
     * Index of the last '/' in inputString, which splits the folder from the file name.
     */
    int lastSlash = 0;
    int theme = 0;
    TextView tFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_output);

        // A fresh launch reads the Intent extras. The path parsing below needs inputString to be
        // non-null, so the caller must supply inputPath.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                inputString= null;
            } else {
                inputString = extras.getString("inputPath");
                format = extras.getInt("intFormat");
            }
        } else {
            // On recreation onSaveInstanceState has kept the path and the format.
            inputString = (String)savedInstanceState.getSerializable("STRING_I_NEED");
            format = savedInstanceState.getInt("intFormat");
        }
        // Scans back from the end for the last '/'. For "/sdcard/Music/song.mp3" it stops on the
        // slash before "song", which gives fileName "song" and outputFolder "/sdcard/Music/" with
        // its trailing slash.
        char[] cIPath = inputString.toCharArray();
        lastSlash = inputString.length()-1;
        while(lastSlash > 0 && cIPath[lastSlash] != '/'){
            lastSlash--;
        }

        fileName = inputString.substring(lastSlash+1, inputString.length());
        // Only the part after the last dot is dropped, so "a.b.mp3" becomes "a.b".
        if(fileName.contains(".")){
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }

        outputFolder = inputString.substring(0, lastSlash+1);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored THEME string is matched against "0" to "5", and any other value leaves theme
        // at 0, the light grey background.
        String sTheme = preferences.getString("THEME", "0");
        if(sTheme.matches("0")){
            theme = 0;
        }if(sTheme.matches("1")){
            theme = 1;
        }if(sTheme.matches("2")){
            theme = 2;
        }if(sTheme.matches("3")){
            theme = 3;
        }if(sTheme.matches("4")){
            theme = 4;
        }if(sTheme.matches("5")){
            theme = 5;
        }

        // The white spinner row layout is chosen only for theme 1 on platform versions above
        // GINGERBREAD_MR1.
        if(theme == 1 && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            spinnerLayout = R.layout.spinner_white;
        }else {
            spinnerLayout = android.R.layout.simple_spinner_item;
        }

        mLayout = (RelativeLayout) findViewById(R.id.outputLayout);

        bChangeFolder = (Button) findViewById(R.id.button1);
        bSave = (Button) findViewById(R.id.button2);
        beXit = (Button) findViewById(R.id.button3);
        tFolder = (TextView) findViewById(R.id.textView3);
        tFilename = (TextView) findViewById(R.id.textView2);
        eFolder = (EditText) findViewById(R.id.editText1);
        // With no key listener the folder cannot be typed into, so changeFolder is the way to
        // change it. The cursor goes to the end so the last folder of a long path stays visible.
        eFolder.setKeyListener(null);
        eFolder.setGravity(Gravity.CENTER);
        eFilename = (EditText) findViewById(R.id.editText2);
        eFilename.setGravity(Gravity.CENTER);


        eFolder.setText(outputFolder);
        eFolder.setSelection(eFolder.length());
        eFilename.setText(fileName);
        tFormat = (TextView)findViewById(R.id.textView1);
        // Format indexes 0 to 8 map to extensions in alphabetical order. Any other index leaves
        // sExt empty, and the label then shows just ".".
        if(format == 0){
            sExt = "aac";
        }if(format == 1){
            sExt = "ac3";
        }if(format == 2){
            sExt = "flac";
        }if(format == 3){
            sExt = "m4a";
        }if(format == 4){
            sExt = "mp2";
        }if(format == 5){
            sExt = "mp3";
        }if(format == 6){
            sExt = "ogg";
        }if(format == 7){
            sExt = "wav";
        }if(format == 8){
            sExt = "wma";
        }
        tFormat.setText("." + sExt);

        // Theme 1 is dark and turns the text of every button, field and label white. Themes 2 to 5
        // only change the background and make the save and exit text black.
        switch(theme){
            case 0:
                mLayout.setBackgroundColor(0xffe6e4e6);
                break;
            case 1:
                //black
                mLayout.setBackgroundColor(0xff000000);
                bChangeFolder.setTextColor(0xffffffff);
                bSave.setTextColor(0xffffffff);
                beXit.setTextColor(0xffffffff);
                eFolder.setTextColor(0xffffffff);
                eFilename.setTextColor(0xffffffff);
                tFormat.setTextColor(0xffffffff);
                tFolder.setTextColor(0xffffffff);
                tFilename.setTextColor(0xffffffff);
                break;
            case 2:
                //blue
                mLayout.setBackgroundColor(0xff8497ff);
                bSave.setTextColor(0xff000000);
                beXit.setTextColor(0xff000000);
                break;
            case 3:
                //red
                mLayout.setBackgroundColor(0xffFF7F7F);
                bSave.setTextColor(0xff000000);
                beXit.setTextColor(0xff000000);
                break;
            case 4:
                //yellow
                mLayout.setBackgroundColor(0xFFFFFF99);
                bSave.setTextColor(0xff000000);
                beXit.setTextColor(0xff000000);
                break;
            case 5:
                //lavender
                mLayout.setBackgroundColor(0xff9999ff);
                bSave.setTextColor(0xff000000);
                beXit.setTextColor(0xff000000);
                break;
        }
    }

    /**
     * Keeps the source path and format so onCreate can rebuild the names after the activity is
     * recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("STRING_I_NEED", inputString);
        outState.putInt("intFormat", format);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            // The home button leaves with RESULT_CANCELED, so the caller gets no path.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * A '/' is added after the chosen directory because save joins folder and name by plain
     * concatenation.
     */
    public void changeFolder(View v){
        DirectoryChooserDialog directoryChooserDialog =
        new DirectoryChooserDialog(this,
            new DirectoryChooserDialog.ChosenDirectoryListener(){
                @Override
                public void onChosenDir(String chosenDir){
                    selectedPath = chosenDir;
                    Toast.makeText(SelectOutput.this, getString(R.string.chosen_directory) + ": "+chosenDir, Toast.LENGTH_LONG).show();
                    eFolder.setText(selectedPath +"/");
                    eFolder.setSelection(eFolder.length());
                    selectedPath = "";
                }
            });
        // Lets the user create new folders from within the chooser.
        directoryChooserDialog.setNewFolderEnabled(true);
        directoryChooserDialog.chooseDirectory(selectedPath);
    }

    public void exit(View v){
        finish();
    }

    /**
     * For folder "/sdcard/Music/", name "song" and format 5, the target is
     * "/sdcard/Music/song.mp3". If that file exists, a yes/no dialog opens: yes returns the path
     * just as the no-conflict branch does, and no only closes the dialog and leaves the activity
     * open.
     */
    public void save(View v) {
        final String finalFileString = eFolder.getText().toString() + eFilename.getText().toString() + "." + sExt;
        File f = new File(finalFileString);
        if(f.exists()){
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent i = new Intent();
                            i.putExtra("returnString", finalFileString);
                            setResult(RESULT_OK, i);
                            finish();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:

                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog));
            builder.setMessage(getString(R.string.output_overwrite))
                    .setTitle(getString(R.string.output_overwrite_title))
                    .setPositiveButton(getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.no), dialogClickListener)
                    .show();
        } else {
            Intent i = new Intent();
            i.putExtra("returnString", finalFileString);
            setResult(RESULT_OK, i);
            finish();
        }
    }

    public void vibrate(int milliseconds){
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(milliseconds);
    }

    /**
     * Counts as small only when width is below 340 and height is below 480 at the same time. For
     * example, 320 by 480 is not small because the height test fails.
     */
    public Boolean smallScreen(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        int width = display.getWidth();
        int height = display.getHeight();
        if(width < 340 && height < 480)
        {return true;}
        else
        {return false;}
    }

    //Locks the screen in its current orientation
    private void lockScreenOrientation(){
        // Returns early on repeat calls, and also on devices whose portrait_only resource is true,
        // in which case the flag stays unset.
        if(mScreenOrientationLocked)
        {return;}
        if(getResources().getBoolean(R.bool.portrait_only)){
            return;
        }
        int currentOrientation = getResources().getConfiguration().orientation;
        // Landscape with rotation 0 or 90 locks to normal landscape, and any other rotation to
        // reverse landscape. Below FROYO only plain landscape is requested.
        if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE){
            //compatibilty check
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else{
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
        }
        else{
            // Portrait with rotation 90 or 180 locks to reverse portrait, and any other rotation
            // to normal portrait.
            if(currentOrientation == Configuration.ORIENTATION_PORTRAIT){
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                else{
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180){
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                    else{
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            }
        }
        mScreenOrientationLocked = true;
    }

    public void createToast(String sToast, int iTime){
        // iTime is passed straight to Toast, so it should be Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG.
        Toast.makeText(getApplicationContext(), sToast, iTime).show();
    }
}
