/*
 * Edits audio tags for a caller and hands them back as result extras. The caller passes a format
 * code and the starting tag values as extras. onCreate fills the text fields with them, shows the
 * cover art section only for formats listed in audioF, and colours the views by the THEME
 * preference. A cover image is picked through a file chooser whose answer arrives in
 * onActivityResult, and resetImage clears it. save sends all fields and the image path with
 * RESULT_OK, while exit and the home button finish with RESULT_CANCELED and no data.
 */
package com.garsalor.tc.mp3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;

public class MetaTags extends AppCompatActivity {
	/**
	 * Request code for the image chooser; onActivityResult acts only on results that carry it.
	 */
	final static private int REQUEST_CHOOSER = 12345;

	//add list of formats that support cover art here
	int [] audioF = { 
		0, 3, 5, 8
	};

	Button bSave, bReset, beXit, bImage;
	/**
	 * sformat is the caller's format code, which is checked against audioF to decide whether cover
	 * art is offered.
	 */
	int sformat, spinnerLayout;
	/**
	 * Path of the chosen cover, or null for none. It is kept across recreation by
	 * onSaveInstanceState and returned as metaImage.
	 */
	String selectedImage = null; 
	EditText eTitle, eArtist, eDescription, eAlbum, eTrack, eYear, eGenre, eCopyright, eComment;
	TextView tTip, tCoverArt, tTitle, tArtist, tDescription, tAlbum, tTrack, tYear, tGenre, tCopyright, tComment;
	ImageView image;
	LinearLayout mLayout, lImage;
	
	/**
	 * Once true, lockScreenOrientation returns at once, so the orientation is locked at most once.
	 */
	boolean mScreenOrientationLocked = false;
	/**
	 * Index 0 to 5 taken from the THEME preference; it picks the colours in onCreate's switch.
	 */
	int theme = 0;
    
	//hidden settings variables
	SharedPreferences preferences;
	/**
	 * Each starts empty, and an empty value leaves its EditText as the layout set it. Only the
	 * extras read on first creation replace these values.
	 */
	String selectedTitle =  "";
	String selectedArtist = "";
	String selectedDescription =  "";
	String selectedAlbum =  "";
	String selectedTrack =  "";
	String selectedYear =  "";
	String selectedGenre =  "";
	String selectedCopyright =  "";
	String selectedComment =  "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meta_tags);

		// Extras are read only on first creation; after recreation the EditTexts bring back their
		// text from the saved view state, and onSaveInstanceState keeps the format and the cover.
		if (savedInstanceState == null) {
        	Bundle extras = getIntent().getExtras();
	    	if(extras !=null) {
	    		sformat = extras.getInt("intFormat");
	    		selectedTitle =  extras.getString("selectedTitle");
	    		selectedArtist = extras.getString("selectedArtist");
	    		selectedDescription =  extras.getString("selectedDescription");
	    		selectedAlbum =  extras.getString("selectedAlbum");
	    		selectedTrack =  extras.getString("selectedTrack");
	    		selectedYear =  extras.getString("selectedYear");
	    		selectedGenre =  extras.getString("selectedGenre");
	    		selectedCopyright =  extras.getString("selectedCopyright");
	    		selectedComment =  extras.getString("selectedComment");
	    		selectedImage =  extras.getString("selectedImage");
	    	}
		} else {
			sformat = savedInstanceState.getInt("intFormat");
			selectedImage = savedInstanceState.getString("selectedImage");
		}
		
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // matches tests the whole string as a pattern, so only the exact strings "0" to "5" choose
        // a theme. Any other stored value, such as "7", leaves theme at 0.
        String theme_res = preferences.getString("THEME", "0");
        if (theme_res.matches("0")) theme = 0;
        if (theme_res.matches("1")) theme = 1;
        if (theme_res.matches("2")) theme = 2;
        if (theme_res.matches("3")) theme = 3;
        if (theme_res.matches("4")) theme = 4;
        if (theme_res.matches("5")) theme = 5;

		// The white spinner layout is chosen only for theme 1 on API levels above GINGERBREAD_MR1;
		// every other case uses the platform's plain spinner item.
		if (theme == 1 && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {								
			spinnerLayout = R.layout.spinner_white;
		} else {
			spinnerLayout = android.R.layout.simple_spinner_item;
		}

	    mLayout = (LinearLayout) findViewById(R.id.metaLayout);
	    tTip = (TextView) findViewById(R.id.metaTip);
	    lImage = (LinearLayout) findViewById(R.id.lImage);
	    image = (ImageView)findViewById(R.id.mImage);
	    bImage = (Button) findViewById(R.id.bImage);
	    bReset  = (Button) findViewById(R.id.bReset);
	    bSave = (Button) findViewById(R.id.button1);
     	beXit = (Button) findViewById(R.id.button2);
 	    tCoverArt = (TextView) findViewById(R.id.tCoverArt);
 	    eTitle = (EditText) findViewById(R.id.eTitle);
	    eTitle.setGravity(Gravity.CENTER);
	    tTitle = (TextView) findViewById(R.id.tTitle);
   	    eArtist = (EditText) findViewById(R.id.eArtist);
	    eArtist.setGravity(Gravity.CENTER);
	    tArtist = (TextView) findViewById(R.id.tArtist);
   	    eDescription = (EditText) findViewById(R.id.eDescription);
	    eDescription.setGravity(Gravity.CENTER);
	    tDescription = (TextView) findViewById(R.id.tDescription);
   	    eAlbum = (EditText) findViewById(R.id.eAlbum);
	    eAlbum.setGravity(Gravity.CENTER);
	    tAlbum = (TextView) findViewById(R.id.tAlbum);
	    eTrack = (EditText) findViewById(R.id.eTrack);
	    eTrack.setGravity(Gravity.CENTER);
	    tTrack = (TextView) findViewById(R.id.tTrack);
	    eYear = (EditText) findViewById(R.id.eYear);
	    eYear.setGravity(Gravity.CENTER);
	    tYear = (TextView) findViewById(R.id.tYear);
	    eGenre = (EditText) findViewById(R.id.eGenre);
	    eGenre.setGravity(Gravity.CENTER);
	    tGenre = (TextView) findViewById(R.id.tGenre);
	    eCopyright = (EditText) findViewById(R.id.eCopyright);
	    eCopyright.setGravity(Gravity.CENTER);
	    tCopyright = (TextView) findViewById(R.id.tCopyright);
	    eComment = (EditText) findViewById(R.id.eComment);
	    eComment.setGravity(Gravity.CENTER);
	    tComment = (TextView) findViewById(R.id.tComment);
	    
	    // A linear search of audioF. For example, sformat 5 matches audioF[2] and sets supported
	    // to 1, while sformat 4 matches nothing, leaves it at 0, and hides the cover art views.
	    int supported = 0;
		for (int i = 0; i < audioF.length; i++) {
			if(sformat == audioF[i]) {
				supported = 1;
				break;
			}
		}

		if(supported == 0) {
			//hide cover art stuff
			lImage.setVisibility(View.GONE);
			tCoverArt.setVisibility(View.GONE);
		} else {
			Log.e("utils", "MetaImage: " + selectedImage);
			// A cover path coming from the caller or from saved state is decoded here. If decoding
			// throws, the path is cleared and a toast is shown, so the image is dropped rather
			// than returned.
			if(selectedImage != null) {
				File imgFile = new  File(selectedImage);
				try {
					Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					image.setImageBitmap(myBitmap);
	        	} catch (Exception e) {
	        		selectedImage = null;
	    	        Toast.makeText(this, getString(R.string.cannot_set_image), Toast.LENGTH_LONG).show();
	        	}
			}
		}

		// Theme 0 changes only the background. Theme 1 uses a black background with white text on
		// buttons, labels and fields, and gray hints. Themes 2 to 5 each set a coloured background
		// and black button text.
		switch(theme){
        case 0:
        	mLayout.setBackgroundColor(Color.rgb(230, 228, 230));
            break;
        case 1:
        	mLayout.setBackgroundColor(Color.rgb(0, 0, 0));
        	bSave.setTextColor(Color.rgb(255, 255, 255));
        	beXit.setTextColor(Color.rgb(255, 255, 255));
        	bImage.setTextColor(Color.rgb(255, 255, 255));
        	bReset.setTextColor(Color.rgb(255, 255, 255));
        	eArtist.setTextColor(Color.rgb(255, 255, 255));
        	eTitle.setTextColor(Color.rgb(255, 255, 255));
        	eDescription.setTextColor(Color.rgb(255, 255, 255));
        	eComment.setTextColor(Color.rgb(255, 255, 255));
        	tCoverArt.setTextColor(Color.rgb(255, 255, 255));
        	tTitle.setTextColor(Color.rgb(255, 255, 255));
        	tDescription.setTextColor(Color.rgb(255, 255, 255));
        	tArtist.setTextColor(Color.rgb(255, 255, 255));
        	tDescription.setTextColor(Color.rgb(255, 255, 255));
        	tAlbum.setTextColor(Color.rgb(255, 255, 255));
        	tTrack.setTextColor(Color.rgb(255, 255, 255));
        	tYear.setTextColor(Color.rgb(255, 255, 255));
        	tGenre.setTextColor(Color.rgb(255, 255, 255));
        	tCopyright.setTextColor(Color.rgb(255, 255, 255));
        	tComment.setTextColor(Color.rgb(255, 255, 255));
        	tTip.setTextColor(Color.rgb(255, 255, 255));
        	eArtist.setTextColor(Color.rgb(255, 255, 255));
        	eDescription.setTextColor(Color.rgb(255, 255, 255));
        	eAlbum.setTextColor(Color.rgb(255, 255, 255));
        	eTrack.setTextColor(Color.rgb(255, 255, 255));
        	eYear.setTextColor(Color.rgb(255, 255, 255));
        	eGenre.setTextColor(Color.rgb(255, 255, 255));
        	eCopyright.setTextColor(Color.rgb(255, 255, 255));
        	eTitle.setHintTextColor(Color.GRAY);
        	eArtist.setHintTextColor(Color.GRAY);
        	eDescription.setHintTextColor(Color.GRAY);
        	eAlbum.setHintTextColor(Color.GRAY);
        	eTrack.setHintTextColor(Color.GRAY);
        	eYear.setHintTextColor(Color.GRAY);
        	eGenre.setHintTextColor(Color.GRAY);
        	eCopyright.setHintTextColor(Color.GRAY);
        	eComment.setHintTextColor(Color.GRAY);
            break;
        case 2:
        	mLayout.setBackgroundColor(Color.rgb(132, 151, 255));
        	bSave.setTextColor(Color.rgb(0, 0, 0));
        	beXit.setTextColor(Color.rgb(0, 0, 0));
        	bImage.setTextColor(Color.rgb(0, 0, 0));
        	bReset.setTextColor(Color.rgb(0, 0, 0));
            break;
        case 3:
        	mLayout.setBackgroundColor(Color.rgb(255, 127, 127));
        	bSave.setTextColor(Color.rgb(0, 0, 0));
        	beXit.setTextColor(Color.rgb(0, 0, 0));
        	bImage.setTextColor(Color.rgb(0, 0, 0));
        	bReset.setTextColor(Color.rgb(0, 0, 0));
            break;
        case 4:
        	mLayout.setBackgroundColor(Color.rgb(255, 255, 153));
        	bSave.setTextColor(Color.rgb(0, 0, 0));
        	beXit.setTextColor(Color.rgb(0, 0, 0));
        	bImage.setTextColor(Color.rgb(0, 0, 0));
        	bReset.setTextColor(Color.rgb(0, 0, 0));
            break;
        case 5:
        	mLayout.setBackgroundColor(Color.rgb(153, 153, 255));
        	bSave.setTextColor(Color.rgb(0, 0, 0));
        	beXit.setTextColor(Color.rgb(0, 0, 0));
        	bImage.setTextColor(Color.rgb(0, 0, 0));
        	bReset.setTextColor(Color.rgb(0, 0, 0));
            break;
        }

        // matches("") is true only for an empty string, so only tags that were given a value are
        // filled in. After recreation every value is still empty, so the text restored into the
        // fields stays.
        if(!selectedTitle.matches("")) eTitle.setText(selectedTitle);
        if(!selectedArtist.matches("")) eArtist.setText(selectedArtist);
        if(!selectedAlbum.matches("")) eAlbum.setText(selectedAlbum);
        if(!selectedTrack.matches("")) eTrack.setText(selectedTrack);
        if(!selectedYear.matches("")) eYear.setText(selectedYear);
        if(!selectedGenre.matches("")) eGenre.setText(selectedGenre);
        if(!selectedCopyright.matches("")) eCopyright.setText(selectedCopyright);
        if(!selectedDescription.matches("")) eDescription.setText(selectedDescription);
        if(!selectedComment.matches("")) eComment.setText(selectedComment);

        // Keeps the soft keyboard closed when the screen opens, even though the fields are
        // editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The format and the cover path are not held in any view, so they must be saved here for
		// onCreate to read back after recreation.
		outState.putInt("intFormat", sformat);
		outState.putString("selectedImage", selectedImage);
	}

	// Handle the cover image picked in the file chooser
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled chooser, or any other request code, leaves the current cover unchanged.
		if (requestCode == REQUEST_CHOOSER) {	
			if (resultCode == RESULT_OK) {
				final Uri uri = data.getData();

				// FileUtils turns the returned Uri into a file path; when it returns null, neither
				// branch below runs and nothing changes.
				String path = FileUtils.getPath(this, uri);
				// The extension test uses endsWith, which is case-sensitive. For example,
				// "cover.jpg" passes, but "cover.JPG" and "cover.gif" get the not-an-image toast.
				if(path != null && !path.endsWith("png") && !path.endsWith("jpg") && !path.endsWith("jpeg")) {
					Toast.makeText(this, getString(R.string.meta_file_not_image), Toast.LENGTH_LONG).show();
				} else if (path != null && FileUtils.isLocal(path)) {
	        		File imgFile = new  File(path);
	        		try {
	        			Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	        			// decodeFile returns null, rather than throwing, for a file it can't decode
	        			if (myBitmap == null) throw new IllegalArgumentException(path);
	        			image.setImageBitmap(myBitmap);
	        			// Set only after the image decodes; an exception clears it and shows a
	        			// toast.
	        			selectedImage = path;
	        		} catch (Exception e) {
	        			selectedImage = null;
	        	        Toast.makeText(this, getString(R.string.cannot_set_image), Toast.LENGTH_LONG).show();
	        		}
				}           		
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // The home button in the action bar cancels just as exit does, returning no tag data.
	    case android.R.id.home:
	    	setResult(RESULT_CANCELED);
	    	finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	} 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onResume() {	
		super.onResume();
	}

	@SuppressLint("InlinedApi")
	public void setImage(View v) {
		// Opens a chooser over FileUtils' get-content intent; the picked file comes back to
		// onActivityResult under REQUEST_CHOOSER.
		Intent chooser = Intent.createChooser(FileUtils.createGetContentIntent(), "Select a file");
		startActivityForResult(chooser, REQUEST_CHOOSER); 
	}

	public void resetImage(View v) {
		// With no cover chosen there is nothing to clear, so only a toast is shown.
		if(selectedImage == null) {
	        Toast.makeText(this, getString(R.string.meta_file_no_image_reset), Toast.LENGTH_LONG).show();
		} else {
			selectedImage = null;
			// Clearing the path means save returns a null metaImage, and the preview goes back to
			// the audio_background drawable.
			image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.audio_background, null));
		}
	}

	/**
	 * Every field is returned, including empty ones, so the caller gets all nine tag extras and
	 * metaImage on each save.
	 */
	public void save(View v) {
		//collect tag values to send back to the caller
	    String title = eTitle.getText().toString();
	    String artist = eArtist.getText().toString();
	    String description = eDescription.getText().toString();
	    String comment = eComment.getText().toString();
	    String album = eAlbum.getText().toString();
	    String track = eTrack.getText().toString();
	    String year = eYear.getText().toString();
	    String genre = eGenre.getText().toString();
	    String copyright = eCopyright.getText().toString();
		    
	    Intent data = new Intent();
		data.putExtra("metaTitle", title);
		data.putExtra("metaArtist", artist);
		data.putExtra("metaDescription", description);
		data.putExtra("metaAlbum", album);
		data.putExtra("metaTrack", track);
		data.putExtra("metaYear", year);
		data.putExtra("metaGenre", genre);
		data.putExtra("metaCopyright", copyright);
		data.putExtra("metaComment", comment);
		data.putExtra("metaImage", selectedImage);
        // The result is set before finish so that the caller receives it with the data.
        setResult(RESULT_OK, data);

	    finish();

	    // The toasts appear only if at least one field is non-empty. They go through createToast,
	    // which uses the application context, so they do not depend on this finishing activity.
	    if(!title.matches("") || !artist.matches("") || !description.matches("") || !album.matches("") || !track.matches("") || !year.matches("") || !genre.matches("") || !copyright.matches("") || !comment.matches("")) {
	    	 createToast(getString(R.string.meta_settings_saved), Toast.LENGTH_SHORT);
	    	 createToast(getString(R.string.meta_settings_saved2), Toast.LENGTH_LONG);
	    }
	}

	public void exit(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Compares the display size in pixels. The result is true only when the width is below 340 and
	 * the height is below 480; for example, 320x480 gives false because the height is not below
	 * 480.
	 */
	public Boolean smallScreen() {
		Boolean acceptable = false;
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		@SuppressWarnings("deprecation")
		int width = display.getWidth();
		@SuppressWarnings("deprecation")
		int height = display.getHeight();
              
		if (width < 340 && height < 480) acceptable = true;
		return acceptable;   		
	}
	
	private void lockScreenOrientation() {
		// Does nothing if the orientation is already locked or if the portrait_only resource is
		// true.
		if (mScreenOrientationLocked || getResources().getBoolean(R.bool.portrait_only)){
			//mScreenOrientationLocked true means, that orientation shall never change
			//portrait_only boolean resource is set by layout
			return;
		}

		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {//android : lower than 2.2
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				// Surface rotation 90 or 180 while in portrait means the device is upside down, so
				// reverse portrait is requested; rotation 0 or 270 gives normal portrait.
				int rotation = getWindowManager().getDefaultDisplay().getRotation();
				if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) //Surface.ROTATION (0,1,2,3) = (0,90,180,270)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {//android : lower than 2.2
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				// In landscape, rotation 0 or 90 maps to landscape and 180 or 270 maps to reverse
				// landscape.
				int rotation = getWindowManager().getDefaultDisplay().getRotation();
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
			break;
		}
		// Set even when the orientation is neither portrait nor landscape and nothing was
		// requested, so later calls still return early.
		mScreenOrientationLocked = true;
	}

	/**
	 * Uses the application context rather than the activity, so the toast is not tied to this
	 * activity's window.
	 */
	public void createToast(String text, int duration) {
        Context context = getApplicationContext();

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
	}

}
