/*
 * Lets the user pick a cut range for one media file: start and end times plus a size, previewed in
 * a libVLC player and returned to the caller as result extras. Values arrive as intent extras or
 * saved state, and are shown in six NumberPickers and a three-thumb MultiSlider whose thumbs 0, 1
 * and 2 hold start, playback position and end in seconds. save turns them back into extras.
 * Playback state is shared by pauseProc, playProc, mRestart, the timed MainTimerTask and the
 * lifecycle methods through the pause, mediaFinished and mediaStarted flags, the pUpdate timer and
 * the mMediaPlayer/mLibVLC pair, which mRestart and the end of playback release or replace. The
 * size field steps by 0.1 with BigDecimal, once per tap or repeatedly through a handler loop while
 * a size button is held.
 */
package com.garsalor.tc.mp3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.apptik.widget.MultiSlider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Registered with the player's video output through attachViews(this), which delivers layout
 * changes to onNewVideoLayout.
 */
public class CutFile extends AppCompatActivity implements IVLCVout.OnNewVideoLayoutListener {
	
	private static final String TAG = "Seldon";
    /**
     * Period in milliseconds of the progress timer; playProc and mRestart schedule it after a 500
     * ms first delay.
     */
    private static final int DELAY_TIME = 1000;
    
	Button beXit;
	Button bSave;
	Button bSizePlus;
	Button bSizeMinus;
	EditText eSize;
	TextView tFrom;
	TextView tTo;
	TextView tSize;
	TextView tProgress;
	TextView tDuration;
	TextView tKB;
	SharedPreferences preferences;
	boolean keepOn;
	int theme=0;
	RelativeLayout mLayout;

	TimeObj endObj;
	TimeObj startObj;


	MultiSlider sProgress;


    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;
    private int mVideoVisibleHeight = 0;
    private int mVideoVisibleWidth = 0;
    private int mVideoSarNum = 0;
    private int mVideoSarDen = 0;


	NumberPicker nHoursStart;
	NumberPicker nMinutesStart;
	NumberPicker nSecondsStart;
	NumberPicker nHoursEnd;
	NumberPicker nMinutesEnd;
	NumberPicker nSecondsEnd;
	/**
	 * -1 marks a part with no value; extras.getInt yields 0 for a missing key, so -1 survives only
	 * when the intent carries no extras at all.
	 */
	int selectedStartH=-1;
	int selectedStartM=-1;
	int selectedStartS=-1;
	int selectedEndH=-1;
	int selectedEndM=-1;
	int selectedEndS=-1;
	/**
	 * An empty string means no size was chosen.
	 */
	String selectedSize="";
	TextView shh;
	TextView smm;
	TextView sss;
	TextView fhh;
	TextView fmm;
	TextView fss;
	String mediaPath;
	SurfaceView mSurfaceView;
    Timer pUpdate;
	ImageView iState;
	/**
	 * True while playback runs or has not yet begun, false while the user has paused it; pauseProc
	 * flips it, and MainTimerTask only treats a stopped player as finished while it is true.
	 */
	boolean pause=true;
	boolean mScreenOrientationLocked=false;
	String sSize="";
	BigDecimal dSize= new BigDecimal("0");
	DisplayMetrics metrics;
	int densityDpi;
	int cWidth;
	int cHeight;
	int spinnerLayout;
    boolean surfaceSet;
    int scale;
	/**
	 * Slider value of the last seek, so releasing the position thumb twice at the same value seeks
	 * once; starting at -1 makes the first release always seek.
	 */
	int lastSeekValue=-1;
	/**
	 * Set to 1 in onCreate for paths with an audio extension; the surface then shows a still
	 * picture instead of video.
	 */
	int forceAudio;
	int currentFrame;
	int totalFrames;
	boolean activityFinish;
	/**
	 * True before the first play, after onStop and after MainTimerTask sees playback end; in that
	 * state pauseProc starts playback instead of pausing.
	 */
	boolean mediaFinished=true;
	/**
	 * Chooses how pauseProc starts playback: mRestart with a fresh player when true, playProc on
	 * the current player when false.
	 */
	boolean mediaStarted;
	/**
	 * -1 while the length is unknown; MainTimerTask sets it to whole seconds, and save and the
	 * slider listener compare second values against it.
	 */
	long mediaDuration=-1;
	/**
	 * Set by mediaStop and checked in onStop to tell a stop from leaving the screen.
	 */
	boolean hasStopped;
	double frameRate;
	long duration;
	double duration2;
	String libPath;
	private Handler repeatUpdateHandler = new Handler();
	/**
	 * Milliseconds between repeated size steps while a button is held: up to 20 steps of 0.1, so
	 * 2.0 per second.
	 */
	private final int REPEAT_DELAY = 50;
    private boolean autoincrement = false;
    private boolean autodecrement = false;
    /**
     * pauseProc acts only when this is 0; onCreate sets it before the player is first used.
     */
    int initRes=-2;
    /**
     * Extensions matched against mediaPath in onCreate to set forceAudio.
     */
    String[] aMedias={"AC3","AAC","FLAC","M4A","MP3","MP2","WAV","WMA"};
    /**
     * Options given to every LibVLC built here, in onCreate and again in mRestart.
     */
    private ArrayList<String> args = new ArrayList<String>();
    /**
     * Guards the one-time sizing of the slider in MainTimerTask once a length is first reported.
     */
    boolean setMaxs = false;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cut_file);

        // Extras are read only on a fresh start. On recreation the media and the pickers come back
        // from onSaveInstanceState, and the size field keeps its own text.
        if (savedInstanceState == null) {
	     	Bundle extras = getIntent().getExtras();
		    if(extras != null) {
				mediaPath = extras.getString("selectedMedia");
				libPath = extras.getString("libPath");
				selectedStartH = extras.getInt("selectedStartH");
				selectedStartM= extras.getInt("selectedStartM");
				selectedStartS= extras.getInt("selectedStartS");
				selectedEndH= extras.getInt("selectedEndH");
				selectedEndM= extras.getInt("selectedEndM");
				selectedEndS= extras.getInt("selectedEndS");
				selectedSize= extras.getString("selectedSize");
				// Any non-empty selectedSize has to parse as a BigDecimal here.
				if (!selectedSize.equals(""))  {
					dSize = new BigDecimal(selectedSize);
				}
			}
	    } else {
			mediaPath = savedInstanceState.getString("selectedMedia");
			selectedStartH = savedInstanceState.getInt("selectedStartH");
			selectedStartM = savedInstanceState.getInt("selectedStartM");
			selectedStartS = savedInstanceState.getInt("selectedStartS");
			selectedEndH = savedInstanceState.getInt("selectedEndH");
			selectedEndM = savedInstanceState.getInt("selectedEndM");
			selectedEndS = savedInstanceState.getInt("selectedEndS");
	    }

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// With KEEPON set the screen stays on while this activity is shown.
		keepOn = preferences.getBoolean("KEEPON", false);
		if (keepOn) { this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }

		// matches needs the whole string to match, so only the strings "0" to "5" pick a theme;
		// any other stored value keeps theme 0.
		String theme_s = preferences.getString("THEME", "0");
		if (theme_s.matches("0")) theme = 0;
		if (theme_s.matches("1")) theme = 1;
		if (theme_s.matches("2")) theme = 2;
		if (theme_s.matches("3")) theme = 3;
		if (theme_s.matches("4")) theme = 4;
		if (theme_s.matches("5")) theme = 5;

		// Theme 1 on newer systems gets the white spinner layout; every other case uses the
		// platform layout.
		if (theme==1 && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)  {
			spinnerLayout = R.layout.spinner_white;
		}
		else
		{
			spinnerLayout = android.R.layout.simple_spinner_item;
		}

		mLayout = (RelativeLayout) findViewById(R.id.cutLayout);
		beXit = (Button) findViewById(R.id.bExit);
		bSave = (Button) findViewById(R.id.bSave);
		tFrom = (TextView) findViewById(R.id.tStart);
		tTo = (TextView) findViewById(R.id.tEnd);
		tSize = (TextView) findViewById(R.id.tSize);
		tKB= (TextView) findViewById(R.id.tkB);

		shh = (TextView) findViewById(R.id.tHoursStart);
		smm = (TextView) findViewById(R.id.tMinutesStart);
		sss = (TextView) findViewById(R.id.tSecondsStart);
		fhh = (TextView) findViewById(R.id.tHoursEnd);
		fmm = (TextView) findViewById(R.id.tMinutesEnd);
		fss = (TextView) findViewById(R.id.tSecondsEnd);

		eSize = (EditText)findViewById(R.id.eSize);
		bSizePlus= (Button)findViewById(R.id.bSizeMore);
		bSizeMinus= (Button)findViewById(R.id.bSizeLess);
		nHoursStart = (NumberPicker) findViewById(R.id.nHoursStart);
		nMinutesStart = (NumberPicker) findViewById(R.id.nMinutesStart);
		nSecondsStart = (NumberPicker) findViewById(R.id.nSecondsStart);
		nHoursEnd = (NumberPicker) findViewById(R.id.nHoursEnd);
		nMinutesEnd = (NumberPicker) findViewById(R.id.nMinutesEnd);
		nSecondsEnd = (NumberPicker) findViewById(R.id.nSecondsEnd);

		metrics = getResources().getDisplayMetrics();
		densityDpi = (int)(metrics.density * 160f);

        // Sizes come from integer resources; if any lookup throws, the fallback below replaces
        // both dimensions, while text sizes already applied before the failure stay.
        try
        {
            cHeight = getResources().getInteger(R.integer.cut_height);
            cWidth = getResources().getInteger(R.integer.cut_width);
            nHoursStart.setESize(getResources().getInteger(R.integer.cut_text_size));
            nHoursStart.setButtonTextSize(getResources().getInteger(R.integer.cut_text_size));
            nMinutesStart.setESize(getResources().getInteger(R.integer.cut_text_size));
            nMinutesStart.setButtonTextSize(getResources().getInteger(R.integer.cut_text_size));
            nSecondsStart.setESize(getResources().getInteger(R.integer.cut_text_size));
            nSecondsStart.setButtonTextSize(getResources().getInteger(R.integer.cut_text_size));
            nHoursEnd.setESize(getResources().getInteger(R.integer.cut_text_size));
            nHoursEnd.setButtonTextSize(getResources().getInteger(R.integer.cut_text_size));
            nMinutesEnd.setESize(getResources().getInteger(R.integer.cut_text_size));
            nMinutesEnd.setButtonTextSize(getResources().getInteger(R.integer.cut_text_size));
            nSecondsEnd.setESize(getResources().getInteger(R.integer.cut_text_size));
            nSecondsEnd.setButtonTextSize(getResources().getInteger(R.integer.cut_text_size));
        }
        catch (Exception e){
            e.printStackTrace();
            // densityDpi*40/160 turns 40 dp into pixels: at density 2.0, densityDpi is 320, giving
            // cHeight 80 and cWidth 110.
            cHeight = densityDpi * 40 / 160;
            cWidth = densityDpi * 55 / 160;
        }

		nHoursStart.setWidth(cWidth);
		nHoursStart.setHeight(cHeight);
		nMinutesStart.setWidth(cWidth);
		nMinutesStart.setHeight(cHeight);
		nSecondsStart.setWidth(cWidth);
		nSecondsStart.setHeight(cHeight);
		nHoursEnd.setWidth(cWidth);
		nHoursEnd.setHeight(cHeight);
		nMinutesEnd.setWidth(cWidth);
		nMinutesEnd.setHeight(cHeight);
		nSecondsEnd.setWidth(cWidth);
		nSecondsEnd.setHeight(cHeight);
		// Hours have no upper limit; minutes and seconds are capped at 60 by the pickers.
		nHoursStart.setMaximumEnabled(false);
		nMinutesStart.setMaximumEnabled(true);
		nMinutesStart.setMaximumValue(60);
		nSecondsStart.setMaximumEnabled(true);
		nSecondsStart.setMaximumValue(60);
		nHoursEnd.setMaximumEnabled(false);
		nMinutesEnd.setMaximumEnabled(true);
		nMinutesEnd.setMaximumValue(60);
		nSecondsEnd.setMaximumEnabled(true);
		nSecondsEnd.setMaximumValue(60);

		tProgress = (TextView) findViewById(R.id.tCurrentTime);
		tDuration = (TextView) findViewById(R.id.tDuration);
		sProgress = (MultiSlider) findViewById(R.id.sProgress);
		// Thumb 0 is the cut start, thumb 1 the playback position and thumb 2 the cut end; the two
		// ends share one drawable.
		sProgress.getThumb(0).setThumb(ContextCompat.getDrawable(this, R.drawable.start));
		sProgress.getThumb(1).setThumb(ContextCompat.getDrawable(this, R.drawable.progress4));
		sProgress.getThumb(2).setThumb(ContextCompat.getDrawable(this, R.drawable.start));
		sProgress.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
			@Override
			public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value, boolean fromUser) {
				// Slider values are seconds that TimeObj splits for the pickers, e.g. 3725 shows
				// as 1, 2 and 5.
				if (thumbIndex == 0) {
					Log.d("multiSlider", "Value: " + Integer.toString(value) + " user: " + Boolean.toString(fromUser));
					startObj = new TimeObj(value);
					nHoursStart.setValue(startObj.getHours());
					nMinutesStart.setValue(startObj.getMins());
					nSecondsStart.setValue(startObj.getSecs());
				}
				if (thumbIndex == 2) {
					// Moving the end thumb while playback runs pauses it, unless the new value is
					// the full length.
					if (pause && !mediaFinished && value<mediaDuration) pauseProc();
					endObj = new TimeObj(value);
					nHoursEnd.setValue(endObj.getHours());
					nMinutesEnd.setValue(endObj.getMins());
					nSecondsEnd.setValue(endObj.getSecs());
				}
			}

			@Override
			public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
			}

			@Override
			public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
				Log.d("mmm", "Value==" +Integer.toString(multiSlider.getThumb(0).getValue())+"-"+Integer.toString(multiSlider.getThumb(1).getValue())+"-"+Integer.toString(multiSlider.getThumb(2).getValue()));
				// Seeking happens on release, not while dragging. The value becomes a fraction of
				// mediaDuration for setPosition: 30 of 120 gives 0.25.
				if (thumbIndex == 1 && value != lastSeekValue) {
					float pos = (float)value/mediaDuration;
					lastSeekValue = value;
					if (pos == sProgress.getThumb(1).getMax()) {
						pos -= 1;
					}
					mMediaPlayer.setPosition(pos);
					// Releasing exactly on the end thumb's value pauses at once, except when that
					// value is the full length.
					if (value == sProgress.getThumb(2).getValue() && value<mediaDuration) pauseProc();
				}
			}
		});

		// The slider stays disabled until playback starts through playProc or a resume in
		// pauseProc, so no thumb can move before then.
		sProgress.setDrawThumbsApart(true);
		sProgress.getThumb(1).setValue(0);
		sProgress.getThumb(1).setInvisibleThumb(false);
		sProgress.setEnabled(false);

	    mSurfaceView = (SurfaceView)findViewById(R.id.surfaceView1);

        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// Audio files get a background picture drawn once, when the surface is created.
				if (forceAudio==1) tryDrawing(holder);

			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width,
									   int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {}
		});

		View.OnTouchListener ot = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the video area toggles play or pause through pauseProc; returning
				// false leaves the event to the view as well.
				pauseProc();
				return false;
			}
		};

		mSurfaceView.setOnTouchListener(ot);

		iState= (ImageView) findViewById(R.id.iState);
		iState.bringToFront();

		// Matching is by substring in upper or all-lower case: "song.mp3" and "SONG.MP3" set
		// forceAudio, "song.Mp3" does not.
		for (int i = 0; i < aMedias.length; i++)
		{
			if (mediaPath.contains("." + aMedias[i]) || mediaPath.contains("." + aMedias[i].toLowerCase()))
				forceAudio = 1;
		}

        // Asks LibVLC for verbose logging.
        args.add("-vvv");
        mLibVLC = new LibVLC(this, args);
        mMediaPlayer = new MediaPlayer(mLibVLC);
        // The video output is bound to mSurfaceView before attachViews; onResume and mRestart
        // repeat the same binding.
        final IVLCVout vout = mMediaPlayer.getVLCVout();
        if (mSurfaceView != null) {
            vout.setVideoView(mSurfaceView);
        }
        vout.attachViews(this);

        final Media media = new Media(mLibVLC, mediaPath);
        // Hardware decoding is enabled and forced for this media.
        media.setHWDecoderEnabled(true, true);

        mMediaPlayer.setMedia(media);
        media.release();
        // The surface buffer and the output window are both fixed at 1280 by 720 here, in onResume
        // and in mRestart, whatever the view's on-screen size.
        mSurfaceView.getHolder().setFixedSize(1280 ,720 );
        mMediaPlayer.getVLCVout().setWindowSize(1280,720);
        // 0 lets pauseProc work; -1 would show the init error toast instead of sizing the slider.
        initRes = 0;

        if (initRes  == -1) {

            Toast.makeText(this, getString(R.string.cut_cannot_init), Toast.LENGTH_LONG).show();
        } else {
            // The length is estimated as elapsed time divided by the position fraction: 30000 at
            // 0.25 gives 120000.
            mediaDuration = (long) (mMediaPlayer.getTime() / mMediaPlayer.getPosition());
            int i = (int)mediaDuration;
            sProgress.setMax(i);
            sProgress.getThumb(0).setMax(i);
            sProgress.getThumb(1).setMax(i);
            sProgress.getThumb(2).setMax(i);
            sProgress.getThumb(0).setValue(0);
            sProgress.getThumb(1).setValue(0);
            sProgress.getThumb(2).setValue(i);
            // Before playback the player reports no length, which stays unknown (-1).
            mediaDuration = i > 0 ? i : -1;
            tDuration.setText(Utils.secondToTime2(i, this));
            tDuration.setText(Utils.secondToTime(i, getString(R.string.years), getString(R.string.months), getString(R.string.weeks), getString(R.string.days), getString(R.string.hours), getString(R.string.minutes), getString(R.string.seconds)));
        }

		pUpdate = new Timer();

		// Theme 0 only sets the background; theme 1 also recolors every label, picker and the size
		// field; themes 2 to 5 set a background and recolor the two buttons.
		switch (theme) {
			case 0:
				mLayout.setBackgroundColor(0xFFE6E4E6);
				break;
			case 1:
				mLayout.setBackgroundColor(0xFF000000);
				bSave.setTextColor(0xFFFFFFFF);
				beXit.setTextColor(0xFFFFFFFF);
				tFrom.setTextColor(0xFFFFFFFF);
				tTo.setTextColor(0xFFFFFFFF);
				tSize.setTextColor(0xFFFFFFFF);
				nHoursStart.setColor(0xFFFFFFFF);
				nMinutesStart.setColor(0xFFFFFFFF);
				nSecondsStart.setColor(0xFFFFFFFF);
				nHoursEnd.setColor(0xFFFFFFFF);
				nMinutesEnd.setColor(0xFFFFFFFF);
				nSecondsEnd.setColor(0xFFFFFFFF);
				shh.setTextColor(0xFFFFFFFF);
				smm.setTextColor(0xFFFFFFFF);
				sss.setTextColor(0xFFFFFFFF);
				fhh.setTextColor(0xFFFFFFFF);
				fmm.setTextColor(0xFFFFFFFF);
				fss.setTextColor(0xFFFFFFFF);
				eSize.setHintTextColor(Color.GRAY);
				eSize.setTextColor(0xFFFFFFFF);
				tKB.setTextColor(0xFFFFFFFF);
				break;
			case 2:
				mLayout.setBackgroundColor(0xFF8497FF);
				bSave.setTextColor(0xFF000000);
				beXit.setTextColor(0xFF000000);
				break;
			case 3:
				mLayout.setBackgroundColor(0xFFFF7F7F);
				bSave.setTextColor(0xFF000000);
				beXit.setTextColor(0xFF000000);
				break;
			case 4:
				mLayout.setBackgroundColor(0xFFFFFF99);
				bSave.setTextColor(0xFF000000);
				beXit.setTextColor(0xFF000000);
				break;
			case 5:
				mLayout.setBackgroundColor(0xFF9999FF);
				bSave.setTextColor(0xFF000000);
				beXit.setTextColor(0xFF000000);
				break;
		}

		// Start parts are pushed when set; end parts only when at least one is above zero, so an
		// all-zero end leaves the end pickers untouched.
		if (selectedStartH != -1) nHoursStart.setValue(selectedStartH);
		if (selectedStartM != -1) nMinutesStart.setValue(selectedStartM);
		if (selectedStartS != -1) nSecondsStart.setValue(selectedStartS);
		if (selectedEndH>0 || selectedEndM>0 || selectedEndS>0)
		{
			if (selectedEndH != -1) nHoursEnd.setValue(selectedEndH);
			if (selectedEndM != -1) nMinutesEnd.setValue(selectedEndM);
			if (selectedEndS != -1) nSecondsEnd.setValue(selectedEndS);
		}
		// A size is written to the field only when it parses above zero; "0" leaves the field
		// empty.
		if (!selectedSize.equals("") && Double.parseDouble(selectedSize)>0) {
			eSize.setText(selectedSize);
		}

		// A long press starts the repeating step. The touch listener below clears the flag on
		// ACTION_UP or ACTION_CANCEL, which ends the repeat.
		bSizePlus.setOnLongClickListener(
				new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View arg0) {
						autoincrement = true;
						repeatUpdateHandler.post(new RepetetiveUpdater());
						return false;
					}
				});

		bSizePlus.setOnTouchListener( new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && autoincrement ){
					autoincrement = false;
				}
				// Returning false keeps the button's normal press and click handling.
				return false;
			}
		});

		bSizeMinus.setOnLongClickListener(
				new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View arg0) {
						autodecrement = true;
						repeatUpdateHandler.post( new RepetetiveUpdater() );
						return false;
					}
				});

		bSizeMinus.setOnTouchListener( new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && autodecrement ){
					autodecrement = false;
				}
				return false;
			}
		});

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //stop keyboard popup on start

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("selectedMedia", mediaPath);
		outState.putInt("selectedStartH", nHoursStart.value);
		outState.putInt("selectedStartM", nMinutesStart.value);
		outState.putInt("selectedStartS", nSecondsStart.value);
		outState.putInt("selectedEndH", nHoursEnd.value);
		outState.putInt("selectedEndM", nMinutesEnd.value);
		outState.putInt("selectedEndS", nSecondsEnd.value);
	}

    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        mVideoSarNum = sarNum;
        mVideoSarDen = sarDen;
    }

	/**
	 * lockCanvas can return null when the surface is not ready; a successful lock must be paired
	 * with unlockCanvasAndPost for the drawing to show.
	 */
	private void tryDrawing(SurfaceHolder holder) {
		Log.i(TAG, "Trying to draw...");

		Canvas canvas = holder.lockCanvas();
		if (canvas == null) {
			Log.e(TAG, "Cannot draw onto the canvas as it's null");
		} else {
			drawMyStuff(canvas);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * Decodes the resource on every call and stretches it to the full canvas size; the black fill
	 * comes first, under the bitmap.
	 */
	private void drawMyStuff(final Canvas canvas) {
		Log.i(TAG, "Drawing...");
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.audio_background);
		bitmap = Bitmap.createScaledBitmap(bitmap, canvas.getWidth(), canvas.getHeight(), true);
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(bitmap, 0, 0, null);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
			// The action bar's up button leaves with RESULT_CANCELED, so the caller keeps its old
			// values.
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
				return true;
			}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Plain holder of one time; save reads its private fields directly, which the enclosing class
	 * may do.
	 */
	private class complexDuration
	{
		private int seconds;
		private int minutes;
		private int hours;
		public complexDuration(int hours, int minutes, int seconds)
		{
			this.hours = hours;
			this.minutes = minutes;
			this.seconds = seconds;
		}
	}

	private class TimeObj
	{
		private int secs=0;
		private int mins=0;
		private int hours=0;

		/**
		 * Seconds over 59 carry into minutes and minutes over 59 into hours: 3725 gives 62 minutes
		 * and 5 seconds, then 1 hour, 2 minutes and 5 seconds. Values below 60 stay as seconds
		 * only.
		 */
		public TimeObj(int sec){
			secs = sec;
			if (secs>=60) {
				mins = secs/60;
				secs = mod(secs, 60);
			}
			if (mins>=60) {
				hours = mins/60;
				mins = mod(mins,60);
			}
		}

		public int getSecs() { return this.secs; }

		public int getMins() { return this.mins; }

		public int getHours() { return this.hours; }

	}

	public void save(View view) {

		// Picker values are read from their value fields, so whatever the slider or the user last
		// set is what gets saved.
		complexDuration starting = new complexDuration(nHoursStart.value,nMinutesStart.value,nSecondsStart.value);
		complexDuration finish = new complexDuration(nHoursEnd.value,nMinutesEnd.value,nSecondsEnd.value);
		BigDecimal startSize = new BigDecimal("0");
		// Text that is no number, such as a lone ".", counts as no size.
		try {
			if (!eSize.getText().toString().equals("")) startSize = new BigDecimal(eSize.getText().toString());
		} catch (NumberFormatException e) {
			eSize.setText("");
		}
		// Parts are folded into seconds: 0 hours, 1 minute and 30 seconds give 90.
		int startInSec=starting.seconds+starting.minutes*60+starting.hours*3600;
		int endInSec=finish.seconds+finish.minutes*60+finish.hours*3600;
		// With both times zero and no size, finish runs without setResult, so the caller gets
		// RESULT_CANCELED.
		if (startInSec==0 && endInSec==0 && startSize.compareTo(new BigDecimal("0"))==0) {
			Toast.makeText(this, getString(R.string.cut_nothing_saved), Toast.LENGTH_LONG).show();
			finish();
		}
		else {
			// A start not before the end only blocks when both are non-zero; an end of 0 counts as
			// no end, so start 90 with end 0 passes.
			if ((startInSec>=endInSec) && startInSec>0 && endInSec>0) {
				Toast.makeText(this, getString(R.string.cut_start_greater_end), Toast.LENGTH_LONG).show();
			}
			else {
				Intent output = new Intent();
				output.putExtra("selectedStartH", starting.hours);
				output.putExtra("selectedStartM", starting.minutes);
				output.putExtra("selectedStartS", starting.seconds);
				// An end at or past a known length is sent as 0:0:0, the same as no end: with
				// mediaDuration 300, an end of 300 sends zeros.
				if (endInSec<mediaDuration || mediaDuration==-1) {
					output.putExtra("selectedEndH", finish.hours);
					output.putExtra("selectedEndM", finish.minutes);
					output.putExtra("selectedEndS", finish.seconds);
				}
				else
				{
					output.putExtra("selectedEndH", 0);
					output.putExtra("selectedEndM", 0);
					output.putExtra("selectedEndS", 0);
				}
				// The field text decides: exactly "", "0" or "0.0" send an empty size, including
				// text the try above cleared; other text sends startSize, e.g. "2.5" sends "2.5".
				if (eSize.getText().toString().equals("") || eSize.getText().toString().equals("0") || eSize.getText().toString().equals("0.0")) {
					output.putExtra("selectedSize", "");
					Log.i(TAG, "size null");
				}
				else
				{
					output.putExtra("selectedSize", startSize.toString());
				}
				String shh=Integer.toString(starting.hours);
				String smm=Integer.toString(starting.minutes);
				String sss=Integer.toString(starting.seconds);
				String fhh=Integer.toString(finish.hours);
				String fmm=Integer.toString(finish.minutes);
				String fss=Integer.toString(finish.seconds);
				String ssize=dSize.toString();
				setResult(RESULT_OK, output);
				finish();
				// The toast uses the application context, so it still shows after finish.
				createToast(getString(R.string.cut_settings_saved), Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Leaves without a result, so the caller gets RESULT_CANCELED.
	 */
	public void exit(View view) { finish(); }

	public void plussize(View view) { increment(); }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		// Back finishes without setResult, like exit, and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			Log.e("back key pressed", "Back key pressed");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("Amaryl", "onResume!");
        if (!mMediaPlayer.getVLCVout().areViewsAttached()) {
            final IVLCVout vout = mMediaPlayer.getVLCVout();
            if (mSurfaceView != null) {
                vout.setVideoView(mSurfaceView);
            }
            vout.attachViews(this);
            mSurfaceView.getHolder().setFixedSize(1280, 720);
            mMediaPlayer.getVLCVout().setWindowSize(1280, 720);
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("Amaryl", "onDestroy!");

		pUpdate.cancel();
		finish();
        mMediaPlayer.getVLCVout().detachViews();
        mMediaPlayer.release();
        mLibVLC.release();

	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.e("Amaryl", "onStop!");
		try {
			pause = true;
			mediaFinished = true;
			mediaStarted = false;
			mMediaPlayer.stop();
            mMediaPlayer.getVLCVout().detachViews();
			iState.setVisibility(View.VISIBLE);
			iState.setImageResource(R.drawable.ic_play);
			pUpdate.cancel();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if (isFinishing() && !hasStopped) //close and not stop have been pressed, maybe user hit back button
		{
			activityFinish=true;
			pUpdate.cancel();
		}
    }

    /**
     * An empty field becomes 0.1; otherwise the text is parsed and 0.1 added, e.g. "1.2" becomes
     * "1.3". Text that does not parse leaves the field as it was.
     */
    private void increment()
    {
        sSize = eSize.getText().toString();
        if (sSize.equals(""))
        {
            sSize="0.1";
            eSize.setText("0.1");
            dSize = new BigDecimal("0.1");
        }
        else
        {
            try {
                dSize = new BigDecimal(sSize);
                dSize = dSize.add(new BigDecimal("0.1"));
                eSize.setText(dSize.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * An empty field also becomes 0.1. Only a value above zero is reduced by 0.1, e.g. "0.3" gives
     * "0.2"; zero or below is written back unchanged.
     */
    private void decrement()
    {
        sSize = eSize.getText().toString();
        if (sSize.equals(""))
        {
            sSize="0.1";
            eSize.setText("0.1");
            dSize= new BigDecimal("0.1");
        }
        else
        {
            try {
                dSize = new BigDecimal(sSize);
                if (dSize.compareTo(new BigDecimal("0"))==1) dSize = dSize.subtract(new BigDecimal("0.1"));
                eSize.setText(dSize.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

	public void minussize(View view) { decrement(); }

	/**
	 * True only when every character is a digit, so "15" passes and "1.5" fails; an empty string
	 * passes, since no character fails.
	 */
	public static boolean isNumeric(String str) {
	  for (char c : str.toCharArray()) {
		  if (!Character.isDigit(c)) return false;
	  }
	  return true;
	}

	/**
	 * True only when the display is both under 340 wide and under 480 high.
	 */
	public Boolean smallScreen() {
		Boolean result=false;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        int width = display.getWidth();
        int height = display.getHeight();
		if (width < 340 && height < 480) result=true;
		return result;
	}

	/**
	 * Pins the current orientation once, unless the portrait_only resource is set. Rotations 90
	 * and 180 in portrait, or 180 and 270 in landscape, request the reverse variant; below FROYO
	 * only the plain orientation is requested.
	 */
	private void lockScreenOrientation() {
		if (!mScreenOrientationLocked && !getResources().getBoolean(R.bool.portrait_only))
		{
			int currentOrientation = getResources().getConfiguration().orientation;
		    if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
		            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		        } else {
		            switch (getWindowManager().getDefaultDisplay().getRotation()) {
		                case Surface.ROTATION_90 :
		                case Surface.ROTATION_180 :
		                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		                    break;
		                default:
		                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		            }
		        }
		    } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
		            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		        } else {
		            switch (getWindowManager().getDefaultDisplay().getRotation()) {
		                case Surface.ROTATION_180 :
		                case Surface.ROTATION_270 :
		                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		                    break;
		                default:
		                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		            }
		        }
		    }
			mScreenOrientationLocked=true;
	    }

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public void createToast(String text, int length)
	{
		Context context = getApplicationContext();

		Toast toast = Toast.makeText(context, text, length);
		toast.show();	
	}

    /**
     * The Timer runs this on a background thread; runOnUiThread moves the work to the UI thread
     * because it reads the player and updates views.
     */
    private class MainTimerTask extends TimerTask {
        public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					if (mMediaPlayer != null) {
						long ticks = mMediaPlayer.getTime();
						// The total length is elapsed time divided by the position fraction: 30000
						// ms at 0.25 gives 120000 ms, i.e. i is 120 seconds.
						long d1 = (long) (ticks / mMediaPlayer.getPosition());
						int minutes1 = (int) (ticks / 60000);
						int secs1 = (int) ((ticks / 1000) % 60);
						int minutes2 = (int) (d1 / 60000);
						int secs2 = (int) ((d1 / 1000) % 60);

						Log.e("Amaryl", "Duration: " + String.format("%02d:%02d / %02d:%02d", minutes1, secs1, minutes2, secs2));

						int i = (int) (d1 / 1000);
						// The slider is sized once, on the first tick that reports a length, and
						// mediaDuration switches to seconds at that moment.
						if (i > 0 && !setMaxs) {
							sProgress.setMax(i);
							sProgress.getThumb(0).setMax(i);
							sProgress.getThumb(1).setMax(i);
							sProgress.getThumb(2).setMax(i);
							sProgress.getThumb(0).setValue(0);
							sProgress.getThumb(1).setValue(0);
							if (sProgress.getThumb(2).getValue() <= i) {
								sProgress.getThumb(2).setValue(i);
							}
							setMaxs = true;
							mediaDuration = d1 / 1000;
						}
						tProgress.setText(Utils.secondToTime2((ticks / 1000), CutFile.this));
						// The position thumb follows playback every tick, in whole seconds.
						sProgress.getThumb(1).setValue((int) ticks / 1000);
						tDuration.setText(Utils.secondToTime2((d1 / 1000), CutFile.this));

						// Reaching the end thumb pauses playback, unless the end thumb sits on the
						// full length.
						if (sProgress.getThumb(1).getValue() == sProgress.getThumb(2).getValue() && (int) (ticks / 1000) < mediaDuration) {
							pauseProc();
						}

						// A player that is no longer playing while not paused by the user counts
						// as finished: the timer stops and the player and LibVLC are released, so
						// the next start must go through mRestart.
						if (!mMediaPlayer.isPlaying() && d1 > 0 && pause) {
							Log.d("Amaryl", "Play finished!");
							pUpdate.cancel();
							sProgress.getThumb(1).setValue(0);
							sProgress.getThumb(1).setInvisibleThumb(true);
							iState.setVisibility(View.VISIBLE);
							iState.setImageResource(R.drawable.ic_play);
							mMediaPlayer.release();
							mLibVLC.release();
							mediaFinished = true;
							if (!mediaFinished) {
								mediaStarted = true;
							}
						}
					}
				}
			});
		}
    }

    /**
     * Both play buttons only toggle through pauseProc.
     */
    public void mediaPlay(View v) {
		pauseProc();
    }
    
    public void playnstop(View v)   {
    	pauseProc();
    }

    public void mediaRestart(View v)   {
    	mRestart();
    }

    /**
     * A cancelled Timer cannot take new tasks, so each start creates a new one; it ticks after 500
     * ms and then every DELAY_TIME.
     */
    private void playProc()  {
        mMediaPlayer.play();
		iState.setVisibility(View.GONE);
        MainTimerTask mTimerTask1 = new MainTimerTask();
        pUpdate = new Timer();
        pUpdate.scheduleAtFixedRate(mTimerTask1, 500,DELAY_TIME);
        sProgress.setEnabled(true);
        mediaStarted = true;
    }


    /**
     * Toggles playback according to the flags: finished media starts again, running media pauses,
     * paused media resumes.
     */
    public void pauseProc()  {
    	 Log.e("Amaryl", "PAUSEPROC!");
    	 if (initRes == 0) {

    		 if (mediaFinished) {
				 // When finished, playback only starts with the start thumb at 0; with the start
				 // thumb elsewhere the tap does nothing.
				 if (sProgress.getThumb(0).getValue() == 0) {
					 if (mediaStarted) {
						 mRestart();
					 } else {
						 playProc();
					 }
					 mediaFinished = false;
					 iState.setVisibility(View.GONE);
					 sProgress.getThumb(1).setInvisibleThumb(false);
				 }
			 } else {
				 if (pause) {
					 mMediaPlayer.pause();
					 pause = false;
					 iState.setVisibility(View.VISIBLE);
					 iState.setImageResource(R.drawable.ic_pause);
					 sProgress.getThumb(1).setInvisibleThumb(true);
					 sProgress.getThumb(1).setValue(1);
				 } else {
					 // Resuming is refused while the player's position sits on the end thumb, so
					 // playback cannot run past the cut end. The position thumb was moved to 1 on
					 // pause.
					 if ((int) (mMediaPlayer.getTime() / 1000) != sProgress.getThumb(2).getValue()) {
						 mMediaPlayer.play();
						 pause = true;
						 sProgress.setEnabled(true);
						 iState.setVisibility(View.GONE);
						 sProgress.getThumb(1).setInvisibleThumb(false);
					 }
				 }
			 }
		 }

    }
    
	/**
	 * Builds a new LibVLC, player and media with the same setup as onCreate, starts playing and
	 * schedules a fresh progress timer.
	 */
	private void mRestart()  {
		Log.e("Amaryl", "RESTART!");
        mMediaPlayer.detachViews();
        // The old timer stops, and a running or paused player is released; at the end of
        // playback it already is.
        pUpdate.cancel();
        if (!mediaFinished) {
            mMediaPlayer.release();
            mLibVLC.release();
        }
        mLibVLC = new LibVLC(this, args);
        mMediaPlayer = new MediaPlayer(mLibVLC);
        final IVLCVout vout = mMediaPlayer.getVLCVout();
        if (mSurfaceView != null) {
            vout.setVideoView(mSurfaceView);
        }
        vout.attachViews(this);

        final Media media = new Media(mLibVLC, mediaPath);
        media.setHWDecoderEnabled(true, true);
        mMediaPlayer.setMedia(media);
        media.release();
        mSurfaceView.getHolder().setFixedSize(1280, 720);
        mMediaPlayer.getVLCVout().setWindowSize(1280, 720);
        mMediaPlayer.play();
        pUpdate = new Timer();
        MainTimerTask mTimerTask2 = new MainTimerTask();

        pUpdate.scheduleAtFixedRate(mTimerTask2, 500, DELAY_TIME);
        iState.setVisibility(View.GONE);

    }

    /**
     * Sets hasStopped for onStop and disables the slider until playback starts again.
     */
    public void mediaStop(View v) {
        mMediaPlayer.stop();
        hasStopped=true;
        sProgress.setEnabled(false);
    }

    /**
     * Returns width then height; getSize is used from HONEYCOMB_MR2 on, the older getters below
     * that.
     */
    private int[] getScreenRes() {
        int coord[]=new int[2];
        Display display = getWindowManager().getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            coord[0]=size.x;
            coord[1] = size.y;
        }
        else {
            coord[0]=display.getWidth();
            coord[1]=display.getHeight();
        }
        return coord;
    }

    /**
     * The cast assumes mSurfaceView sits in a RelativeLayout.
     */
    private void updateSurfaceView(int w, int h) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();
        lp.width = w;
        lp.height = h;
        mSurfaceView.setLayoutParams(lp);
    }

	/**
	 * Each run makes one size step and posts a new runner after REPEAT_DELAY while its flag is
	 * set; increment wins if both flags are set. Clearing the flag ends the chain at the next run.
	 */
	private class RepetetiveUpdater implements Runnable {
        public void run() {
            if( autoincrement ){
                increment();
                repeatUpdateHandler.postDelayed( new RepetetiveUpdater(),REPEAT_DELAY );
            }
            else if( autodecrement ){
                decrement();
                repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
            }
        }
    }

	 /**
	  * Keeps the result in 0 to n-1 for negative a too: mod(-7, 60) is 53 and mod(125, 60) is 5.
	  */
	 public int mod(int a, int n)
	 {
	     return ((a%=n) < 0) ? a+n : a;
	 }

}
