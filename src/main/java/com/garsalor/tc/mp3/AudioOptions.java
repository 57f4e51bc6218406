/*
 * Shows a screen where the user picks audio encoding settings (codec, bitrate, sample rate,
 * volume, whether to drop audio, which audio tracks to keep) and returns them to the calling
 * activity as a command-line option string such as "-c:a aac -b:a 192k -ar 44100 -vol 256".
 * onCreate reads the container format and earlier choices from the launch extras, builds a codec
 * list for that format, and wires listeners. The codec listener rebuilds the sample-rate list and
 * enables or greys the other widgets. save() assembles the string, copies each listed track's
 * enabled state back into the shared MainActivity.sList, and returns the chosen positions so the
 * caller can pass them back on the next launch. selectedDisableAudio is shared state: the checkbox
 * writes it and the spinner listeners read it.
 */
package com.garsalor.tc.mp3;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * On save the result is RESULT_OK with "audioOpts" plus the five "selected..." extras that
 * onCreate reads. On exit or the home button the result is RESULT_CANCELED with no data.
 */
public class AudioOptions extends AppCompatActivity {

	Button 	bSave, beXit, bSelectTracks;
	CheckBox disableAudio;
	TextView tBitRate, tCodec, tFrequency, tVolume, tHertz, tKB;
	Spinner sCodec, sBitRate, sFrequency;
	SeekBar sVolume;
	/**
	 * Built only when the track dialog is opened. While it is null, save() copies no enabled
	 * states back.
	 */
	List<StreamInfo> aTracks;
	StreamAdapter lA;
    RelativeLayout mLayout;
    
	Context mainContext;
	SharedPreferences preferences;
	
	/**
	 * Selects the codec list in onCreate's switch. It stays -1 when the activity is launched
	 * without extras, and then no case matches.
	 */
	int format = -1;
    /**
     * Item layout used by every spinner adapter on this screen, chosen from the theme.
     */
    int spinnerLayout;	
    int autoSelect = 0;	// Automatically select a default codec - when available
    /**
     * Set by lockScreenOrientation so the orientation is pinned at most once per instance.
     */
    boolean mScreenOrientationLocked = false;
    boolean hasAudio = false;
	ArrayAdapter<String> aCodec = null;
	ArrayList<String> adapterBackup = null;

	// Themes
	int theme = 0;
	
	// Currently selected startup values for spinners
	int selectedAudioBitRate = -1;	
	/**
	 * These are adapter positions, not values: selectedFrequency 7 means "44100" in the nine-entry
	 * list, and selectedAudioBitRate 6 means "192". The value -1 means there is no earlier choice.
	 */
	int selectedAudioCodec = -1;	
	int selectedFrequency = -1;	
	int selectedVolume = -1;	
	/**
	 * Written by the checkbox listener and read by both spinner listeners, so a codec change
	 * cannot re-enable widgets while audio is disabled.
	 */
	Boolean selectedDisableAudio = false;
	/**
	 * Lets the codec listener apply selectedFrequency only on its first run. Later codec changes
	 * fall back to 44100.
	 */
	Boolean importedAudioFreq = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_options);

		// Read the initial values from the launching intent
		if (savedInstanceState == null) {
		    // Bundle.getInt returns 0 for a missing key, so extras without a given key give
		    // position 0, not -1.
		    Bundle extras = getIntent().getExtras();
		    
		    if(extras != null) 
		    {
		    	format = extras.getInt("intFormat");	
		    	selectedAudioCodec = extras.getInt("selectedAudioCodec");
		    	selectedAudioBitRate = extras.getInt("selectedAudioBitRate");
		    	selectedFrequency = extras.getInt("selectedFrequency");
		    	selectedVolume = extras.getInt("selectedVolume");
		    	selectedDisableAudio = extras.getBoolean("selectedDisableAudio", false);
		    }
		} else {
			// The views bring back their own state; the codec list needs the format.
			restoreUniverse(savedInstanceState);
		}

		mainContext = this;
        // Get Shared Preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(mainContext);
        // Each value "0" to "5" sets the matching theme. Any other stored value leaves theme at 0,
        // the light layout.
        String theme_value = preferences.getString("THEME", "0");
        if(theme_value.matches("0")) 
        	theme = 0;
        
        if(theme_value.matches("1")) 
        	theme = 1;
        
        if(theme_value.matches("2")) 
        	theme = 2;
        
        if(theme_value.matches("3")) 
        	theme = 3;
        
        if(theme_value.matches("4")) 
        	theme = 4;
        
        if(theme_value.matches("5")) 
        	theme = 5;

		// The white spinner item layout is used only for the dark theme on API levels above 10.
		if((theme == 1) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)) {
            spinnerLayout = R.layout.spinner_white;
        }
		else {
            spinnerLayout = R.layout.spinner_center;
        }
		
		mLayout = (RelativeLayout) findViewById(R.id.audioLayout);
		bSelectTracks = (Button) findViewById(R.id.bSelectTracks);
		// Determine if we have any audio streams to select
		if(MainActivity.sList != null)
		{
			for(StreamInfo aStreamInfo : MainActivity.sList)
			{
				if(aStreamInfo.getType() == 1)
				{
					hasAudio = true;
					break;
				}
			}
			
			if(!hasAudio)
				bSelectTracks.setEnabled(false);
		}
		else {	// No streams? - bail
			bSelectTracks.setEnabled(false);
		}

		// Each click rebuilds aTracks from sList. It holds references to the same StreamInfo
		// objects, not copies.
		bSelectTracks.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
        	    /* Select which tracks to include in processing */
            	Log.d("utils", Integer.toString(MainActivity.sList.size()));
            
            	LayoutInflater inflater = getLayoutInflater();
            	View sDialogView = inflater.inflate(R.layout.sdialog_layout, null);
 		         
            	RecyclerView recyclerView = (RecyclerView) sDialogView.findViewById(R.id.mList);
            
            	aTracks = new ArrayList<StreamInfo>();
            	if(MainActivity.sList != null)
            	{
            		for(StreamInfo aStreamInfo : MainActivity.sList)
            		{
            			if(aStreamInfo.getType() == 1)
            			{
            				aTracks.add(aStreamInfo);
            			}
            		}
            	}
            	lA = new StreamAdapter(aTracks, true, AudioOptions.this);
		 	
            	lA.SetOnItemClickListener(new StreamAdapter.OnItemClickListener() {
	    	        @Override
	    	        public void onItemClick(View view, int position) {
	    	        }
	    	    });
		 	
            	recyclerView.setLayoutManager(new LinearLayoutManager(AudioOptions.this));
            	recyclerView.setHasFixedSize(true);
            	recyclerView.setAdapter(lA);
		 		
            	final AlertDialog.Builder sDialog = new AlertDialog.Builder(new ContextThemeWrapper(AudioOptions.this, R.style.Dialog))
            	.setView(sDialogView)
            	.setTitle(getString(R.string.audio_tracks))
            	.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		          	  
            		// OK only gathers the selected tracks' bitrate and codec into a string and
            		// logs it. Enabled states reach sList later, in save().
            		public void onClick(DialogInterface dialog, int whichButton) {
            			String selected = "";
            				for(StreamInfo aStreamInfo : lA.getList())
            				{
            					if(aStreamInfo.getSelectedState())
                				{
                					selected = selected + aStreamInfo.getBitrate() + " " + aStreamInfo.getCodec() + "\n";
                				}
            				}	
		
            			Log.e("utils", "Selected: " + selected);
            		}
            	}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int whichButton) {
            		}
            	});
            	sDialog.show();
            }
        });
		
		
		bSave = (Button) findViewById(R.id.bSave);
		beXit = (Button) findViewById(R.id.bExit);
		
		tBitRate = (TextView) findViewById(R.id.tBitrate);
		tCodec = (TextView) findViewById(R.id.tCodec);
		tFrequency = (TextView) findViewById(R.id.tFrequency);
		tVolume = (TextView) findViewById(R.id.tVolume);
		tKB = (TextView) findViewById(R.id.tKB);
		tHertz = (TextView) findViewById(R.id.tHertz);
        
    	sVolume = (SeekBar) findViewById(R.id.sVolume);
    	// 256 stays as the -vol value unless a saved volume is restored below. The listener does
    	// nothing because save() reads getProgress() directly.
    	sVolume.setProgress(256);
    	sVolume.setOnSeekBarChangeListener(
		new SeekBar.OnSeekBarChangeListener() {
    		
			@Override
			public void onProgressChanged(SeekBar seekBar, int progressValue, 
					boolean fromUser) {
			}
 
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
 
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
 
    	disableAudio = (CheckBox) findViewById(R.id.cDisableAudio);

		sCodec = (Spinner) findViewById(R.id.sCodec);
		
		// Every list ends with the localized copy entry. autoSelect picks the default when no
		// earlier codec is known; for example, format 6 gives [FLAC, VORBIS, copy], and autoSelect
		// 1 selects VORBIS.
		switch(format)
		{
		case 0:
			aCodec = new ArrayAdapter<String>(this, spinnerLayout, new String[]{"AAC", getString(R.string.codec_copy)});
			break;
		case 1:
			aCodec = new ArrayAdapter<String>(this, spinnerLayout, new String[]{"AC3", getString(R.string.codec_copy)});
			break;
		case 2:
			aCodec = new ArrayAdapter<String>(this, spinnerLayout, new String[]{"FLAC", getString(R.string.codec_copy)});
			autoSelect = 0;
			break;
		case 3:
			aCodec = new ArrayAdapter<String>(this, spinnerLayout, new String[]{"AAC", getString(R.string.codec_copy)});
			autoSelect = 0;
			break;
		case 4:
			aCodec = new ArrayAdapter<String>(this, spinnerLayout, new String[]{"MP2", getString(R.string.codec_copy)});
			autoSelect = 0;
			break;	
		case 5:
			aCodec = new ArrayAdapter<String>(this, spinnerLayout, new String[]{"MP3", getString(R.string.codec_copy)});
			autoSelect = 0;
			break;	
		case 6:
			aCodec = new ArrayAdapter<String>(this, spinnerLayout, new String[]{"FLAC", "VORBIS", getString(R.string.codec_copy)});
			autoSelect = 1;
			break;
		case 7:
			aCodec = new ArrayAdapter<String>(this, spinnerLayout, new String[]{"WAV", getString(R.string.codec_copy)});
			autoSelect = 0;
			break;
		case 8:
			aCodec = new ArrayAdapter<String>(this, spinnerLayout, new String[]{"WMA1", "WMA2", getString(R.string.codec_copy)});
			autoSelect = 1;
			break;
		}
			
		// The getSelectedItem() calls that follow need format to be 0 to 8, so that this adapter
		// is set and has a selected item.
		sCodec.setAdapter(aCodec);
			
		sFrequency = (Spinner) findViewById(R.id.sFrequency);
		// Only greys the shown rate for copy or disabled audio. The codec listener handles
		// repainting it black.
		sFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);

				if(sCodec.getSelectedItem().toString().equals(getString(R.string.codec_copy)) || selectedDisableAudio) 
				{
					// getChildAt(0) is the view showing the current item. It can be null before
					// the spinner has laid out, hence the check.
					TextView sFrequencyValue = (TextView) sFrequency.getChildAt(0);
					if (sFrequencyValue != null)
						sFrequencyValue.setTextColor(0xFFC0C0C0);
				}
			}
			
			@Override
			public	 void onNothingSelected(AdapterView<?> parent)
			{
					
			}
		});
			
		if(sCodec.getSelectedItem().toString().equals("AMRNB")) {
			final ArrayAdapter<String> aFrequency = new ArrayAdapter<String>(mainContext, spinnerLayout, new String[]{"8000"});
			sFrequency.setAdapter(aFrequency);
		}

        // Spinners report their initial selection after layout, so this first runs once onCreate
        // has returned and sBitRate is assigned. It replaces the rate adapter on every call, sets
        // enabled state and colours for copy versus encode, and finally lets the disable checkbox
        // override both.
        sCodec.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				
				if(format == 0 && item.toString().equals("AMRNB"))	// AAC
				{
					final ArrayAdapter<String> aFrequency = new ArrayAdapter<String>(mainContext, spinnerLayout, new String[]{"8000"});
					sFrequency.setAdapter(aFrequency);

					if (selectedFrequency != -1 && !importedAudioFreq)	{
						importedAudioFreq = true;
					}
						
					sFrequency.setSelection(0);	// Set the corresponding frequency value
				}
				else
				{
					// Index 7 is 44100 and index 8 is 48000. Because the adapter is replaced, the
					// earlier selection is lost on each codec change.
					final ArrayAdapter<String> aFrequency = new ArrayAdapter<String>(mainContext, spinnerLayout, new String[]{"8000", "11025", "12000", "16000", "22050", "24000", "32000", "44100", "48000"});
					sFrequency.setAdapter(aFrequency);					

					// First run only: a restored 8 gives 48000. After importedAudioFreq is set,
					// switching codec resets the rate to 44100.
					if (selectedFrequency != -1 && !importedAudioFreq) {
						sFrequency.setSelection(selectedFrequency);
						importedAudioFreq = true;
					}
					else {
						sFrequency.setSelection(7);	// Set the corresponding frequency value (44100)
					}
				}
					
				// Copy passes the stream through, so bitrate, rate, volume and the disable box are
				// locked and greyed. save() still appends -b:a, -ar and -vol after "copy".
				if(sCodec.getSelectedItem().toString().equals(getString(R.string.codec_copy))) {
					sVolume.setEnabled(false);
					disableAudio.setEnabled(false);

					sBitRate.setEnabled(false);
					sFrequency.setEnabled(false);
						
					tFrequency.setTextColor(0xFFC0C0C0);
					tBitRate.setTextColor(0xFFC0C0C0);
					tKB.setTextColor(0xFFC0C0C0);
					tHertz.setTextColor(0xFFC0C0C0);
					tVolume.setTextColor(0xFFC0C0C0);
					
					// On recreation this runs while the spinners are measured, before sBitRate
					// has its child.
					TextView xBit = (TextView) sBitRate.getChildAt(0);
					if (xBit != null)
						xBit.setTextColor(0xFFC0C0C0);
						
					TextView sFrequencyValue = (TextView) sFrequency.getChildAt(0);
					if (sFrequencyValue != null)
						sFrequencyValue.setTextColor(0xFFC0C0C0);	
				}
				else {
					// Plain labels are painted black first. The dark theme then repaints them
					// white so they show on its black background.
					sVolume.setEnabled(true);
					disableAudio.setEnabled(true);

					sBitRate.setEnabled(true);
					sFrequency.setEnabled(true);
						
					tFrequency.setTextColor(0xFF000000);
					tBitRate.setTextColor(0xFF000000);
					tKB.setTextColor(0xFF000000);
					tHertz.setTextColor(0xFF000000);
					tVolume.setTextColor(0xFF000000);
						
					TextView xBit = (TextView) sBitRate.getChildAt(0);
					if (xBit != null)
						xBit.setTextColor(0xFF000000);
						
					TextView sFrequencyValue = (TextView) sFrequency.getChildAt(0);
					if (sFrequencyValue != null)
						sFrequencyValue.setTextColor(0xFF000000);
						
					if(theme == 1)	// Dark
					{
						drawDefaultBlackThemeTextColor();
					}
				}
					
				// Must come last, because the branches above re-enable the widgets. With audio
				// disabled, everything is greyed again whichever codec is chosen.
				if(selectedDisableAudio == true)
				{
					disableWidgets();
				}
			}
						
			@Override
			public	 void onNothingSelected(AdapterView<?> parent)
			{
					
			}
		});
			
		sBitRate = (Spinner) findViewById(R.id.sBitrate);
        // Values are kbit/s; save() adds "k" to the chosen value. Position 6 is 192.
        ArrayAdapter<String> aBitRate = new ArrayAdapter<String>(this, spinnerLayout, new String[]{"32", "48", "56", "64", "96", "128", "192", "256", "320"});
        sBitRate.setAdapter(aBitRate);
        sBitRate.setSelection(6); // Set default bitrate to 192KB/s
			
        // This gives the initial rate list before the codec listener first runs. For format 0,
        // position 1 is the copy entry, so this case yields the one-item 8000 list.
        if(format == 0 && selectedAudioCodec == 1)	// AAC
        {
        	final ArrayAdapter<String> aFrequency = new ArrayAdapter<String>(this, spinnerLayout, new String[]{"8000"});
        	sFrequency.setAdapter(aFrequency);
        	sFrequency.setSelection(0);	// Set the corresponding frequency value
        }
        else
        {
        	final ArrayAdapter<String> aFrequency = new ArrayAdapter<String>(this, spinnerLayout, new String[]{"8000", "11025", "12000", "16000", "22050", "24000", "32000", "44100", "48000"});
        	sFrequency.setAdapter(aFrequency);
        	sFrequency.setSelection(7);	// Set the corresponding frequency value (44100)
        }
            
        // Themes 2 to 5 change only the background and button text. Only dark (1) also recolours
        // the labels and the checkbox.
        switch (theme) {
        case 0:	//LIGHT
        	mLayout.setBackgroundColor(0xFFE6E4E6);
        	break;
        case 1:	//DARK
        	mLayout.setBackgroundColor(0xFF000000);
                    	
        	bSelectTracks.setTextColor(0xFFFFFFFF);
        
        	disableAudio.setTextColor(0xFFFFFFFF);
        
        	bSave.setTextColor(0xFFFFFFFF);
        	beXit.setTextColor(0xFFFFFFFF);
        
        	tKB.setTextColor(0xFFFFFFFF);
        	tBitRate.setTextColor(0xFFFFFFFF);
        
        	tCodec.setTextColor(0xFFFFFFFF);
        	tFrequency.setTextColor(0xFFFFFFFF);
        	tVolume.setTextColor(0xFFFFFFFF);
        	tHertz.setTextColor(0xFFFFFFFF);
                    	
        	// In the dark theme the checkbox uses the platform star drawable instead of its
        	// default box.
        	disableAudio.setButtonDrawable(getResources().getDrawable(android.R.drawable.btn_star));

        	break;
        case 2:
        	mLayout.setBackgroundColor(0xFF8497FF);
        	bSelectTracks.setTextColor(0xFF000000);
        	bSave.setTextColor(0xFF000000);
        	beXit.setTextColor(0xFF000000);
        	break;
        case 3:
        	mLayout.setBackgroundColor(0xFFFF7F7F);
        	bSelectTracks.setTextColor(0xFF000000);
        	bSave.setTextColor(0xFF000000);
        	beXit.setTextColor(0xFF000000);
        	break;
        case 4:
        	mLayout.setBackgroundColor(0xFFFFFF99);
        	bSelectTracks.setTextColor(0xFF000000);
        	bSave.setTextColor(0xFF000000);
        	beXit.setTextColor(0xFF000000);
        	break;
        case 5:
        	mLayout.setBackgroundColor(0xFF9999FF);
        	bSelectTracks.setTextColor(0xFF000000);
        	bSave.setTextColor(0xFF000000);
        	beXit.setTextColor(0xFF000000);
        	break;		
        }
            
        // If the user has already filled out the form, restore their selection
		if(selectedDisableAudio)
		{
			disableAudio.setChecked(true);
		}
		else {
			disableAudio.setChecked(false);
			
			if(selectedAudioBitRate != -1)
			{
				sBitRate.setSelection(selectedAudioBitRate);
			}
		
			if(selectedAudioCodec != -1)
			{
				sCodec.setSelection(selectedAudioCodec);
			}
			else {
				sCodec.setSelection(autoSelect);	// Select the default codec
			}
			
			// The codec listener applies an index that this list is too short for.
			if(selectedFrequency != -1 && selectedFrequency < sFrequency.getCount())
			{
				sFrequency.setSelection(selectedFrequency);
			}
	
			if(selectedVolume != -1)
			{
				sVolume.setProgress(selectedVolume);
			}
		}
		
		// Attached after the restore above, so the setChecked calls there do not run it. A
		// disabled start is instead greyed through the codec listener's disableWidgets().
		disableAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    // The codec listener reads this, so a later codec change keeps the box's state.
			    selectedDisableAudio = isChecked;
			    // Checked: every setting widget and the track button are disabled and greyed.
			    // Unchecked: all of them are enabled with black text, whatever codec is selected.
			    if (isChecked) {
			    	tCodec.setTextColor(0xFFC0C0C0);
			    	tBitRate.setTextColor(0xFFC0C0C0);
			    	tFrequency.setTextColor(0xFFC0C0C0);
			    	tVolume.setTextColor(0xFFC0C0C0);
			    	tKB.setTextColor(0xFFC0C0C0);
			    	tHertz.setTextColor(0xFFC0C0C0);
			    	
			    	sCodec.setEnabled(false);
			    	sFrequency.setEnabled(false);
					sBitRate.setEnabled(false);
					
					TextView xCodec = (TextView) sCodec.getChildAt(0); 
					if(xCodec != null)
						xCodec.setTextColor(0xFFC0C0C0);
						
					TextView xFrequency = (TextView) sFrequency.getChildAt(0);
					if(xFrequency != null)
						xFrequency.setTextColor(0xFFC0C0C0);
						
					TextView xBit = (TextView) sBitRate.getChildAt(0);
					if(xBit != null)
						xBit.setTextColor(0xFFC0C0C0);
					
					sVolume.setEnabled(false);
		            bSelectTracks.setEnabled(false);
			    }
			    else {
			    	tCodec.setTextColor(0xFF000000);
			    	tBitRate.setTextColor(0xFF000000);
			    	tFrequency.setTextColor(0xFF000000);
			    	tVolume.setTextColor(0xFF000000);
			    	tKB.setTextColor(0xFF000000);
			    	tHertz.setTextColor(0xFF000000);
			    	
			    	sCodec.setEnabled(true);
		            sFrequency.setEnabled(true);
		            sBitRate.setEnabled(true);
		            
		            TextView xCodec = (TextView) sCodec.getChildAt(0); 
		            xCodec.setTextColor(0xFF000000);
		            	
		            TextView xFrequency = (TextView) sFrequency.getChildAt(0);
		            xFrequency.setTextColor(0xFF000000);
		            	
		            TextView xBit = (TextView) sBitRate.getChildAt(0);
		            xBit.setTextColor(0xFF000000);
		                
		            sVolume.setEnabled(true);
		            bSelectTracks.setEnabled(true);
		        }
		    }
		});
	} 
    
    /**
     * Same greying as a checked box, except the checkbox itself stays enabled so the user can turn
     * audio back on.
     */
    private void disableWidgets()
    {
    	tCodec.setTextColor(0xFFC0C0C0);
    	tBitRate.setTextColor(0xFFC0C0C0);
    	tFrequency.setTextColor(0xFFC0C0C0);
    	tVolume.setTextColor(0xFFC0C0C0);
    	tKB.setTextColor(0xFFC0C0C0);
    	tHertz.setTextColor(0xFFC0C0C0);
    	
    	sCodec.setEnabled(false);
    	sFrequency.setEnabled(false);
		sBitRate.setEnabled(false);
		
		TextView xCodec = (TextView) sCodec.getChildAt(0); 
		if(xCodec != null)
			xCodec.setTextColor(0xFFC0C0C0);
			
		TextView xFrequency = (TextView) sFrequency.getChildAt(0);
		if(xFrequency != null)
			xFrequency.setTextColor(0xFFC0C0C0);
			
			TextView xBit = (TextView) sBitRate.getChildAt(0);
		if(xBit != null)
			xBit.setTextColor(0xFFC0C0C0);
		
		sVolume.setEnabled(false);
        bSelectTracks.setEnabled(false);
    }

    @Override
    public void onResume(){
        super.onResume();
       
    }
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putInt("importedFormat", format);
    }

	/**
	 * Must run before the codec switch in onCreate, since that switch needs format to build the
	 * list.
	 */
	public void restoreUniverse(Bundle savedInstanceState)
	{
		if (savedInstanceState != null) {
        	format = savedInstanceState.getInt("importedFormat");
	    }
	}
	
	/**
	 * Example: format 5 with MP3, bitrate position 6, rate position 7, volume 256 and audio on
	 * gives "-c:a libmp3lame -b:a 192k -ar 44100 -vol 256".
	 */
	public void save(View view) {
		String audioOpts = "";
		
		// "-vn" is added only for format 6, ahead of the audio options.
		if(format == 6)
			audioOpts += "-vn ";
		
	   	audioOpts += "-c:a ";	// Stream selector

	    // Pick the encoder; a later match takes precedence over an earlier one
	    String codec = null;

	    if(sCodec.getSelectedItem().toString().contains("ASAO"))	// -ac 1: a single channel
	    {
	    	codec = "nellymoser -ac 1";
	    }
	    
	    if(sCodec.getSelectedItem().toString().contains("AC3"))
	    {
	    	codec = "ac3";
	    }
	    
	    if(sCodec.getSelectedItem().toString().contains("AAC"))
	    {
	    	codec = "aac";
	    }

	    if(sCodec.getSelectedItem().toString().contains("AMRNB"))
	    {
	    	codec = "libopencore_amrnb -ac 1";
	    }

	    if(sCodec.getSelectedItem().toString().contains("FLAC"))
	    {
	    	codec = "flac";
	    }
	
	    if(sCodec.getSelectedItem().toString().contains("MP2"))
	    {
	    	codec = "mp2";
	    }
	    
	    if(sCodec.getSelectedItem().toString().contains("MP3"))
	    {
	    	codec = "libmp3lame";
	    }
	    
	    if(sCodec.getSelectedItem().toString().contains("VORBIS"))
	    {
	    	codec = "libvorbis";
	    }
	    
	    if(sCodec.getSelectedItem().toString().contains("WAV"))
	    {
	    	codec = "pcm_s16le";
	    }
		
	    if(sCodec.getSelectedItem().toString().contains("WMA1"))	// -ac 2: two channels
	    {
	    	codec = "wmav1 -ac 2";
	    }
	    
	    if(sCodec.getSelectedItem().toString().contains("WMA2"))	// -ac 2: two channels
	    {
	    	codec = "wmav2 -ac 2";
	    }

	    // Checked last, so the copy entry wins over any encoder name its label might contain.
	    if(sCodec.getSelectedItem().toString().contains(getString(R.string.codec_copy)))
	    {
	    	codec = "copy";	    				
	    }

	    audioOpts += codec;
	    	    
	    // Audio Specific Options
	   	audioOpts += " -b:a " + sBitRate.getSelectedItem().toString() + "k";		// Bitrate option
	    audioOpts += " -ar " + sFrequency.getSelectedItem().toString();	// Frequency option 
	    audioOpts += " -vol " + Integer.toString(sVolume.getProgress());	// Volume
	    
	    // Disable Audio
	    if(disableAudio.isChecked())
	    {
	    	audioOpts += " -an";
	    }
	    
	    // Copy the enabled state of the listed tracks back to the stream list
	    if(MainActivity.sList != null) {
	    	if(aTracks != null)
	    	{						
	    		for(StreamInfo aStreamInfo : aTracks)
		    	{
	    			StreamInfo syncStreamInfo = null;

	    			for(StreamInfo bStreamInfo : MainActivity.sList)
	    			{
	    				syncStreamInfo = bStreamInfo;		// Keep a reference
	    				if(aStreamInfo.getTag() == bStreamInfo.getTag()) {	// A match!
	    					break;
	    				}
	    			}
	    			
    				syncStreamInfo.setEnabledState(aStreamInfo.getEnabledState());

		    	}
	    	}
	    }
	    
	    // The keys match those onCreate reads, so a caller that passes these extras back restores
	    // this screen.
	    Intent intent = new Intent();
	    intent.putExtra("audioOpts", audioOpts);
	    
	    // Remember last selection
	    intent.putExtra("selectedAudioCodec", sCodec.getSelectedItemPosition());
	    intent.putExtra("selectedAudioBitRate", sBitRate.getSelectedItemPosition());
	    intent.putExtra("selectedFrequency", sFrequency.getSelectedItemPosition());
	    intent.putExtra("selectedVolume", sVolume.getProgress());
	    intent.putExtra("selectedDisableAudio", disableAudio.isChecked());
	    
	    setResult(RESULT_OK, intent);
	    finish();
	    
	    // Uses the application context, so the toast still shows after finish() closes this
	    // activity.
	    createToast(getString(R.string.audio_options_saved), Toast.LENGTH_LONG);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any menu items; the home button is handled below.
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
        // The home button cancels just like exit(), leaving the caller's earlier options
        // untouched.
        if(id == android.R.id.home)
        {
        	setResult(RESULT_CANCELED);
	        finish();
	        return true;
        }
			
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Linked from the layout; it cancels without extras.
	 */
	public void exit(View view) {
		setResult(RESULT_CANCELED);
        finish();
	}

    // Returns true for displays smaller than 340x480
    public Boolean smallScreen()
    {
            Boolean small = false;

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();

            int width = display.getWidth();  // deprecated
            int height = display.getHeight();  // deprecated

            // Both limits must hold: 320x400 is small, but 320x480 is not, since its height is not
            // under 480.
            if(width < 340 && height < 480)
            {
                    small = true;
            }

            return small;
    }
    
    /**
     * Pins the current orientation, including its reversed form, using the display rotation. It
     * returns early if already pinned or if the portrait_only resource is true.
     */
    private void lockScreenOrientation() {
    	if(mScreenOrientationLocked || getResources().getBoolean(R.bool.portrait_only)) {
    		return;        	
        }    
         
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
            	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    // In portrait, rotations 90 and 180 map to reverse portrait; in landscape,
                    // rotations 0 and 90 map to landscape and the rest to reverse landscape.
                    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
            	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {             	
                	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                	int rotation = getWindowManager().getDefaultDisplay().getRotation();                 	
                	if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                 		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                 	} else {
                    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);                    
                 	}
                }
                break;
        }
        mScreenOrientationLocked = true;
    }
    
    /**
     * Repaints labels white for the dark theme after they were set to black. Only the bitrate and
     * rate spinners' shown items are repainted, and only once they exist.
     */
    private void drawDefaultBlackThemeTextColor() {
    	tBitRate.setTextColor(0xFFFFFFFF);
    	tCodec.setTextColor(0xFFFFFFFF);
    	tKB.setTextColor(0xFFFFFFFF);
    	tFrequency.setTextColor(0xFFFFFFFF);
    	tVolume.setTextColor(0xFFFFFFFF);
    	tHertz.setTextColor(0xFFFFFFFF);
    	
    	TextView xBitrate = (TextView) sBitRate.getChildAt(0); 
		if(xBitrate != null)
			xBitrate.setTextColor(0xFFFFFFFF);
			
		TextView xFrequency = (TextView) sFrequency.getChildAt(0);
		if(xFrequency != null)
			xFrequency.setTextColor(0xFFFFFFFF);
    }
    
    /**
     * The toast uses the application context rather than this activity.
     */
    public void createToast(String message, int duration) {
   		Toast toast;
   	
   		toast = Toast.makeText(getApplicationContext(), message, duration);
   		toast.show();
    }
}
