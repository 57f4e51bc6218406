package com.garsalor.tc.mp3;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsalor.directorychooserdialog.DirectoryChooserDialog;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FFmpegCLI extends AppCompatActivity {
    Context mainContext;
    RelativeLayout mLayout;
    TextView tInfo;
    EditText tInput,tOutput;
    Button bExecute,bAddFile,bAddFolder;
	
    Boolean mScreenOrientationLocked = false,keepOn=false;
	int theme=0;
	String selectedFile=null,selectedPath="";
	String codecPack=null;
	volatile int CLIstate = 0;// Can be 0: ready for a new command; 1: processing a command 
	Boolean isConverting = false,doubleBack=false;

    private static final int REQUEST_CHOOSER = 123;

    private String originalValue;

	SharedPreferences preferences;
	// Native library path, passed in through the NATIVE_LIB_PATH extra
	String nativeLibPath=null;
	// The log poller of the newest command; an older one stops at its next poll
	volatile Thread monitor;
	// Receives log lines from the monitoring thread and updates the output
    Handler mHandle = new Handler () 
  	{    
  		public void handleMessage(Message msg) 
  		{ 
  			// "My Key" must match the key the monitoring thread puts in each Bundle.
  			String aResponse = msg.getData().getString("My Key");
  				// tail2 keeps the first character of the returned text, so "frame=", "size=" and
  				// "Command line" arrive whole. These three lines only put back a first letter that
  				// is missing, and the check for the full word leaves intact text unchanged.
  				if (aResponse.contains("\n")){aResponse = aResponse.replaceAll("\n", "<br />");}//Process a new line feed into html break line
  				if (aResponse.contains("ommand line") && !aResponse.contains("Command line")){aResponse = aResponse.replace("ommand line", "Command line");}
  				if (aResponse.contains("rame=") && !aResponse.contains("frame=")){aResponse = aResponse.replace("rame=", "frame=");}
  				if (aResponse.contains("ize=") && !aResponse.contains("size=")){aResponse = aResponse.replace("ize=", "size=");}
  				// The blue span is closed after "writeouts" when present, otherwise after "seeks",
  				// so the font tag always ends inside this line.
  				if (aResponse.contains("Statistics:") && aResponse.contains("seeks")){ aResponse = aResponse.replace("Statistics:", "<font color=\"blue\"><b>Statistics:</b>"); if (aResponse.contains("writeouts")){aResponse = aResponse.replace("writeouts", "writeouts</font>");}else{aResponse = aResponse.replace("seeks", "seeks</font>");}}
  				if (aResponse.contains("Use -h to get full help or, even better, run 'man ffmpeg'")){aResponse = aResponse.replace("Use -h to get full help or, even better, run 'man ffmpeg'", "<b><font color=\"yellow\">Use -h to get full help or, even better, run 'man ffmpeg'</font></b>");}
  				if (aResponse.contains("usage: ffmpeg [options] [[infile options] -i infile]... {[outfile options] outfile")){aResponse = aResponse.replace("usage: ffmpeg [options] [[infile options] -i infile]... {[outfile options] outfile}...", "<b><font color=\"#FFA000\">usage: ffmpeg [options] [[infile options] -i infile]... {[outfile options] outfile}...</font></b>");}
  				if (aResponse.contains("Invalid data found when processing input")){aResponse = aResponse.replace("Invalid data found when processing input", "<b><font color=\"red\">Invalid data found when processing input</font></b>");}
  				if (aResponse.contains("libmp3lame") && !aResponse.contains("->")){aResponse = aResponse.replace("libmp3lame", "<b><font color=\"green\">libmp3lame</font></b>");}
  				if (aResponse.contains("libx264") && !aResponse.contains("->")){aResponse = aResponse.replace("libx264", "<b><font color=\"#b2ffff\">libx264</font></b>");}
  				if (aResponse.contains("moov atom not found")){aResponse = aResponse.replace("moov atom not found", "<b><font color=\"yellow\">moov atom not found</font></b>");}
  				if (aResponse.contains("Permission denied")){aResponse = aResponse.replace("Permission denied", "<b><font color=\"red\">Permission denied</font></b>");}
  				if (aResponse.contains("Could not open file")){aResponse = aResponse.replace("Could not open file", "<b><font color=\"red\">Could not open file</font></b>");}
  				if (aResponse.contains("No such file or directory")){aResponse = aResponse.replace("No such file or directory", "<b><font color=\"red\">No such file or directory</font></b>");}
  				if (aResponse.contains("does not contain any stream")){aResponse = aResponse.replace("does not contain any stream", "<b><font color=\"red\">does not contain any stream</font></b>");}
  				if (aResponse.contains("Error splitting the argument list: Option not found")){aResponse = aResponse.replace("Error splitting the argument list: Option not found", "<b><font color=\"red\">Error splitting the argument list: Option not found</font></b>");}
  				
  				// $0 is the whole match, so "Input #0" is wrapped with its number kept.
  				aResponse = aResponse.replaceAll("Input \\#\\d{1,}", "<b><font color=\"#9999ff\">$0</font></b>");
  				aResponse = aResponse.replaceAll("Stream \\#\\d{1,}:\\d{1,}", "<b><font color=\"#4dff4d\">$0</font></b>");
  				aResponse = aResponse.replaceAll("Invalid argument", "<b><font color=\"red\">Invalid argument</font></b>");
  				aResponse = aResponse.replaceAll("Unable to find a suitable output format for", "<i><font color=\"red\">Unable to find a suitable output format for</font></i>");
  				
              	// Each message replaces the whole output, so the view shows only the latest tail
              	// of the log rather than a running history.
              	tOutput.setText(Html.fromHtml(aResponse));
              	//Check if output shows that the command has finished, failed or was cancelled
                if ((aResponse.contains("Statistics:") && aResponse.contains("seeks")) || 
                		aResponse.contains("does not contain any stream") ||  
                		aResponse.contains("No such file or directory") ||  
                		aResponse.contains("Could not open file") || 
                		aResponse.contains("Permission denied") || 
                		aResponse.contains("Invalid argument") ||
                		aResponse.contains("option h") || 
                		aResponse.contains("Use -h to get full help or, even better, run 'man ffmpeg'") || 
                		aResponse.contains("usage: ffmpeg [options] [[infile options] -i infile]... {[outfile options]") || 
                		aResponse.contains("Conversion failed!") ||
                		aResponse.contains("Not overwriting - exiting") ||
                		aResponse.contains("Error splitting the argument list: Option not found"))
                	{
                	//Restore executeGUI button (command got results!!!). 
                	bExecute.setText(getString(R.string.execute));
                	//Enable button "Add file" and "Add folder"
                	bAddFile.setEnabled(true);
                	bAddFolder.setEnabled(true);
                	tInput.setEnabled(true);
                	// CLIstate is not reset here. Only the monitoring thread, whose stop test
                	// checks the same markers, or an abort sets it back to 0.
                	isConverting = false;
                	}
  		}
  	};  

  	
  	@Override
  	protected void onCreate(Bundle savedInstanceState) {
      	super.onCreate(savedInstanceState);
      	setContentView(R.layout.activity_ffmpeg_cli);
      	
          // Extras are read only on a fresh start. When the activity is recreated from saved
          // state, onSaveInstanceState has kept nativeLibPath.
          if (savedInstanceState == null){
      		Bundle extras = getIntent().getExtras(); 
      		   if(extras != null){
      			   nativeLibPath = extras.getString("NATIVE_LIB_PATH");
      		   }
          } else {
      		   nativeLibPath = savedInstanceState.getString("NATIVE_LIB_PATH");
          }
		 Log.i("tag", "native:"+nativeLibPath);
      	 preferences = PreferenceManager.getDefaultSharedPreferences(this);
      	 mainContext = this;
      	 isConverting = false;
   		 doubleBack = false;
   		 keepOn = preferences.getBoolean("KEEPON", false);
   		 String themeValue = preferences.getString("THEME", "0");
   		 // matches() needs the whole string to match. Any value outside 0 to 5 leaves theme at 0.
   		 if (themeValue.matches("0")){theme=0;}
   		 if (themeValue.matches("1")){theme=1;}
   		 if (themeValue.matches("2")){theme=2;}
   		 if (themeValue.matches("3")){theme=3;}
   		 if (themeValue.matches("4")){theme=4;}
   		 if (themeValue.matches("5")){theme=5;}
   		 
   		 
      	mLayout = (RelativeLayout) findViewById(R.id.ffmpegCMD_Layout);
      	tInfo = (TextView) findViewById(R.id.textView1);
      	bExecute = (Button) findViewById(R.id.button2);
      	tInput = (EditText) findViewById(R.id.editText1);
      	bExecute = (Button) findViewById(R.id.button2);
  	    bAddFile = (Button) findViewById(R.id.button1);
  	    bAddFolder = (Button) findViewById(R.id.button3);
  	////////////////////////////////////////////////////////////////////////////////////////////////////
      	tOutput = (EditText) findViewById(R.id.editText2);
      	// Removing the key listener stops typing into the output box.
      	tOutput.setKeyListener(null);

      	tOutput.addTextChangedListener(new TextWatcher() {
      	   String lastText = null;

      	   @Override
      	   public void onTextChanged(CharSequence s, int start, int before, int count) { 
      		// Keeps the cursor at the end so the box scrolls to the newest output after every
      		// update.
      		tOutput.setSelection(tOutput.getText().length());
      	   }

      	   @Override
      	   public void beforeTextChanged(CharSequence s, int start, int count,
      	     int after) {}

      	   @Override
      	   public void afterTextChanged(Editable s) {}
      	  });
      	////////////////////////////////////////////////////////////////////////////////////////////////////
  	    
      	//CoDecPack (-codecs listing)
  	    codecPack = preferences.getString("libCodecPack", null);
  	    
   		 switch (theme) {
		case 0:
          	 //White
         	mLayout.setBackgroundColor(0xffe6e4e6);
			break;
		case 1:
          	 //Black
          	mLayout.setBackgroundColor(0xff000000);
  	    	tInput.setTextColor(0xffffffff);
  	    	tOutput.setTextColor(0xffffffff);
  	    	tOutput.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_black));
  	    	tInfo.setTextColor(0xffffffff);
  	   	 	bAddFile.setTextColor(0xffffffff);
  	   	 	bAddFolder.setTextColor(0xffffffff);
  	   	 	bExecute.setTextColor(0xffffffff);
			break;
		case 2:
         	 //Blue
         	mLayout.setBackgroundColor(0xff8497ff);
         	tOutput.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_blue));
			break;
		case 3:
         	 //Red
         	mLayout.setBackgroundColor(0xffff7f7f);
         	tOutput.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
			break;
		case 4:
         	 //Yellow
         	mLayout.setBackgroundColor(0xffffff99);
         	tOutput.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_yellow));
			break;
		case 5:
         	 //Violet
         	mLayout.setBackgroundColor(0xff9999ff);
         	tOutput.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_violet));
			break;	
		default:
			break;
		}
   		
      	//Hide popup keyboard unless user requests it
      	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

  	}
  	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString("NATIVE_LIB_PATH", nativeLibPath);
    }

    private String styleText(String aResponse){
    	if (aResponse.contains("Statistics")){aResponse.replace("Statistics", "<i><small><font color=\"c5c5c5\">Statistics</i></small></font>");}
    	return aResponse;
    }

    /**
     * Select a file using the AndroidFileChooser
     */
    public void selectFile(View v) {
      Intent target = FileUtils.createGetContentIntent();
      Intent intent = Intent.createChooser(target, "Select a file");

      	startActivityForResult(intent, REQUEST_CHOOSER);
    }
    
    /**
     * Select a folder
     */
    public void selectFolder(View v) {
    	// Create DirectoryChooserDialog and register a callback 
		DirectoryChooserDialog directoryChooserDialog = 
			new DirectoryChooserDialog(FFmpegCLI.this, 
			new DirectoryChooserDialog.ChosenDirectoryListener() 
			{
				@Override
				public void onChosenDir(String chosenDir) 
				{
					selectedPath = chosenDir;
					// A path with spaces is quoted together with its trailing slash: /sdcard/My
					// Music becomes "/sdcard/My Music/". smartCLIScanner then keeps it as one
					// argument.
					if (selectedPath.contains(" ")){selectedPath = "\"" + selectedPath + "/" + "\"";}else{selectedPath = selectedPath + "/";}
					tInput.append(selectedPath);
					// Puts the cursor before the closing quote so a file name typed next stays
					// inside the quotes.
					if (selectedPath.contains(" ")){tInput.setSelection(tInput.length()-1);}
					
					// Cleared after use so the quoted path is not passed as the next chooser's
					// start folder.
					selectedPath = "";
				}
		});
		// Toggle new folder button enabling
		directoryChooserDialog.setNewFolderEnabled(true);
		// Load directory chooser dialog for initial folder selection
		directoryChooserDialog.chooseDirectory(selectedPath);

    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
            case REQUEST_CHOOSER:
            	if (resultCode == RESULT_OK) {
                    final Uri uri = data.getData();
                    // Get the File path from the Uri
                    selectedFile = FileUtils.getFile(this, uri).toString();
                    // Quoting keeps a path with spaces as one argument in smartCLIScanner.
                    if (selectedFile.contains(" ")){selectedFile = "\"" +  selectedFile + "\"";}//Enclose in quotation marks the file (if the path contain spaces)
                    
                    tInput.append(selectedFile);
                }
                break;
            }
    	}

  		//Return the last given number of lines of the text file
  		public String tail2( File file, int lines) throws IOException {
  		    RandomAccessFile fileHandler = null;
  		    try {
  		        fileHandler = 
  		            new RandomAccessFile( file, "r" );// Open for reading
  		        // For an empty file this is -1, the loop never runs and "" is returned.
  		        long fileLength = file.length() - 1;// Index of the last char in the file
  		        StringBuilder sb = new StringBuilder();
  		        int line = 0;

  		        // Walks the file backwards one byte at a time, seeking before every read.
  		        for(long filePointer = fileLength; filePointer != -1; filePointer--){
  		            fileHandler.seek( filePointer );
  		            int readByte = fileHandler.readByte();

  		            if( readByte == '\n' ) {
  		                if (line == lines) {
  		                    if (filePointer == fileLength) {// Eliminate possible EOL that may exist
  		                        continue;
  		                    } else {
  		                        break;
  		                    }
  		                }
  		            } else if( readByte == '\r' ) {
  		                // Only '\r' advances the line count. A '\n' is kept as text unless the
  		                // count has already been reached, so "lines" counts
  		                // carriage-return-separated chunks.
  		                line++;
  		                if (line == lines) {
  		                    if (filePointer == fileLength - 1) {// Eliminate possible EOL that may exist
  		                        continue;
  		                    } else {
  		                        break;
  		                    }
  		                }
  		            }

  		            // Each byte becomes one char, so multi-byte UTF-8 text comes out as separate
  		            // chars instead of being decoded.
  		            sb.append( ( char ) readByte );
  		        }
  		        // The loop collects the text backwards, so the last char is the first of the
  		        // result; it is dropped only when it is a new line char.
  		        if (sb.length() > 0 && sb.charAt(sb.length()-1) == '\n') sb.deleteCharAt(sb.length()-1);// Delete last char which is a new line char
  		        String lastLine = sb.reverse().toString();
  		        return lastLine;
  		    } catch( FileNotFoundException e ) {
  		        e.printStackTrace();
  		        return null;
  		    } catch( IOException e ) {
  		        e.printStackTrace();
  		        return null;
  		    }
  		    finally {
  		        // Null when the log could not be opened
  		        if (fileHandler != null) fileHandler.close();
  		    }
  		}

  		
  	public void abortConversion(){
		// Ask FFsummoner to abort the running FFmpeg command
		Intent execute = new Intent(this, FFsummoner.class);
		// Command 1 asks FFsummoner to abort and command 0 runs argv. The extra keys must match
		// the ones FFsummoner reads.
		execute.putExtra("FFSUMMONER_COMMAND", 1);
		execute.putExtra("FFSUMMONER_LIB_PATH", nativeLibPath);
		startService(execute);

  		
	}
  		
  		
  	public void bExecute(View view) {
  		// The same button starts a command when CLIstate is 0 and aborts otherwise.
  		if (CLIstate==0){
  	  		tOutput.setText("");
  			String rawCMD = tInput.getText().toString();
  			// The only check is that double quotes are balanced.
  			if (scanInputCLI(rawCMD)){
  				CLIstate = 1;
  				isConverting = true;
  		  		// Set executeGUI Button to "Abort"
  		  		bExecute.setText(getString(R.string.abort));
  		  		//Disable button "Add file" and "Add folder"
  		  		bAddFile.setEnabled(false);
  		  		bAddFolder.setEnabled(false);
  		  		tInput.setEnabled(false);
  		  		// Lock the app screen on (if requested)
  		   		if (keepOn){getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}
  				
  		  	  	tOutput.setText("");// Clear any previous output text
  		  	  	
  				// This parse raw command line into an static array, where each array's entry will be a cli argument (smart argument parser)
  				String[] cmdArray = new String[150];// Set a large array for use within the smart command line scanner
  				smartCLIScanner(rawCMD,cmdArray);
  				
  				// Find out how many real arguments (java.lang.String) exists in cmdarray
  				int counter=0;
  				// Counting non-null entries works because smartCLIScanner fills slots contiguously
  				// from index 0.
  				for (int r=0;r<cmdArray.length;r++){
  		        	if (cmdArray[r] != null){counter++;}
  				}
  		        Log.v("error", Integer.toString(counter));
  				
  		        //Copy the result to real array (counter). This last will be the finalized arguments array which holds the arguments to be passed to ffmpeg cli
  		        String[] argv = new String[counter+2];
  		        argv[0] = "ffmpeg";// The first entry stands in for the program name
  		        argv[1] = "-report";
  		        for (int r=0;r<counter;r++){
  		        	// Append the |||| separator to each argument so that FFsummoner can tell the arguments apart
  		        	cmdArray[r] = cmdArray[r] + "||||";
  		        	argv[r+2] = cmdArray[r];
  		        }

  				Intent execute = new Intent(this, FFsummoner.class);
  				execute.putExtra("FFSUMMONER_COMMAND", 0);
  				execute.putExtra("FFSUMMONER_LIB_PATH", nativeLibPath);
  				execute.putExtra("FFSUMMONER_ARGV", argv);
  				startService(execute);
  				
  				
  				
  				
  				
  				
  				//Monitor the log file for changes and get main ffmpeg progress data into tOutput text view
  				Thread thread = new Thread(new Runnable() 
  				{
  					String line;
  					int count = 0;

  					  public void run()
  					  {
  			          		// The first read is delayed 1 s so the service has time to start
  			          		// writing the log before tail2 opens it.
  			          		try {Thread.sleep(1000);} 
  			          		catch (InterruptedException e) {e.printStackTrace();}
  						  
  					      // This path must match the file the service writes to. tail2 reads it
  					      // from scratch on every poll.
  					      File log = new File(mainContext.getApplicationInfo().dataDir+"/log/hypkis.log");
  					      while(Thread.currentThread() == monitor)
  					      {
  							// The last two carriage-return-separated chunks of the log are shown
  							// on each poll.
  							try {line = tail2(log, 2);} 
  							catch (IOException e) {e.printStackTrace();}
  							// A log that can't be read yet shows as empty until the next poll.
  							if (line == null) {line = "";}
  							// These stop markers send one last update, return CLIstate to 0 and
  							// end the thread. Any other tail is shown and polled again after 1.3
  							// s, so the thread runs until one of these strings appears in the log
  							// or a newer command starts.
  							if ((line.contains("Statistics:") && line.contains("seeks")) ||   
  							line.contains("does not contain any stream") ||  
  			                line.contains("No such file or directory") ||  
  			                line.contains("Could not open file") || 
  			                line.contains("Permission denied") || 
  			                line.contains("Invalid argument") ||
  			                line.contains("option h") || 
  			                line.contains("Use -h to get full help or, even better, run 'man ffmpeg'") || 
  			                line.contains("usage: ffmpeg [options] [[infile options] -i infile]... {[outfile options]") ||
  			                line.contains("Conversion failed!") ||
  			                line.contains("Not overwriting - exiting") ||
  			                line.contains("Error splitting the argument list: Option not found"))
  							{
  							Message msg = new Message();
  					      	Bundle b = new Bundle();
  					        b.putString("My Key", line);
  					        msg.setData(b);
  					        mHandle.sendMessage(msg);
  							Log.v("Hypkis", "Exiting...");
  							// CLIstate is set from this background thread. While it is still 1, a
  							// second press of the button aborts instead of starting a new command.
  							CLIstate=0;
  							// exit the loop
  					        break;
  			                }



  					        Message msg = new Message();
  					      	Bundle b = new Bundle();
  					        b.putString("My Key", line);
  					        msg.setData(b);
  					        mHandle.sendMessage(msg);
  					        
  			          		try {Thread.sleep(1300);} 
  			          		catch (InterruptedException e) {e.printStackTrace();}
  			          		
  					         count = count + 1;
  					         Log.v("Hypkis", "Count="+Integer.toString(count));
  					      }
  					  }
  				});
  				monitor = thread;
  				thread.start();
  	  			
  			}else{
     	        	Toast.makeText(this, "Incorrect input command line. Please fix it.", Toast.LENGTH_LONG).show();
  			}
  			
  		}else{
  			// The UI is reset at once rather than waiting for a stop marker in the log. The
  			// monitoring thread keeps polling until it sees one.
  			abortConversion();
  			CLIstate = 0;
  			isConverting = false;
	  		//Enable button "Add file" and "Add folder"
	  		bAddFile.setEnabled(true);
	  		bAddFolder.setEnabled(true);
	  		tInput.setEnabled(true);
	  		bExecute.setText(getString(R.string.execute));
  		}
  	}	

  	
    // Handle key presses before default processing
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Ask before leaving with the back button while converting
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (isConverting){
        		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                        	quit();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog));
                builder.setMessage(getString(R.string.ffmpeg_exit_confirm)).setTitle(getString(R.string.abort)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.no), dialogClickListener).show();
        	}else{
        		quit();
        	}
            // Back is always consumed here. Leaving goes through quit(), after the confirmation
            // dialog if a command is running.
            return true;
        }
        // Behave as expected otherwise
        return super.onKeyDown(keyCode, event);
    }

    public void quit() {
    	// Tells the service to abort before finishing, so leaving the screen also stops the
    	// running command.
    	if(isConverting){abortConversion();}
    	isConverting = false;
    	finish();
    }

 	 
     /**
      * Lock the screen orientation as per-current screen
      */
     private void lockScreenOrientation() {
         // Runs once per activity, and never on layouts flagged portrait_only.
         if (mScreenOrientationLocked || getResources().getBoolean(R.bool.portrait_only)) {
             return;
         }
         int currentOrientation = getResources().getConfiguration().orientation;
         if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
             if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                 // Rotations 0 and 90 count as normal landscape, and rotations 90 and 180 as
                 // reverse portrait.
                 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
             } else {

                 int rotation = getWindowManager().getDefaultDisplay().getRotation();
                 if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                 } else {
                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                 }
             }
         } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {

             if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
             } else {
                 int rotation = getWindowManager().getDefaultDisplay().getRotation();
                 if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                 } else {
                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                 }
             }
         }
         mScreenOrientationLocked = true;
     }


     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
         getMenuInflater().inflate(R.menu.main, menu);
         
         // Drops whatever R.menu.main inflated. Only items 0, 1 and 2 remain, matching the ids
         // tested in onOptionsItemSelected.
         menu.clear();
         menu.add(0, 0, 1, getString(R.string.ffmpeg_cli_info));
         menu.add(0, 1, 2, getString(R.string.ffmpeg_open_doc_link));
         menu.add(0, 2, 3, getString(R.string.ffmpeg_save_report));
         
         return true;
     }

     @Override
     public void onResume() {
         super.onResume();
     }
     
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
     	if (item.getItemId() == 0) {
         	AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog));
         	// set the dialog title
         	alertDialog.setTitle(getString(R.string.ffmpeg_cli_info))
         	// set the message
         	.setMessage(String.format(getString(R.string.ffmpeg_cli_info_long),getString(R.string.ffmpeg_add_file),getString(R.string.ffmpeg_add_folder)))
         	// set the Dialog Buttons
         	.setPositiveButton(getString(R.string.ok), null)
         	// create the AlertDialog
         	.create().show();
     	}
      	if (item.getItemId() == 1) {
     		openLink("http://www.ffmpeg.org/ffmpeg-all.html");
     	}
     	if (item.getItemId() == 2) {
     		saveReport();
     	}
         if (item.getItemId() == android.R.id.home) {
         	// home button
         	if(isConverting){
         		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         switch (which){
                         case DialogInterface.BUTTON_POSITIVE:
                         	quit();
                             break;
                         case DialogInterface.BUTTON_NEGATIVE:
                             //No button clicked
                             break;
                         }
                     }
                 };

                 AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog));
                 builder.setMessage(getString(R.string.ffmpeg_exit_confirm)).setTitle(getString(R.string.abort)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                     .setNegativeButton(getString(R.string.no), dialogClickListener).show();
         	}else{
         		quit();
         	}
         	
         }
         return true;
     }
     
	private void saveReport(){
    // Only an empty box or a single space counts as nothing to save.
    if (tOutput.getText().toString().equals("") || tOutput.getText().toString().equals(" ")) {
        Toast.makeText(FFmpegCLI.this, getString(R.string.ffmpeg_nothing_to_save), Toast.LENGTH_LONG).show();
    } else {
        DirectoryChooserDialog directoryChooserDialog =
                new DirectoryChooserDialog(FFmpegCLI.this,
                        new DirectoryChooserDialog.ChosenDirectoryListener() {
                            @Override
                            public void onChosenDir(String chosenDir) {
                                // The name has minute resolution, and the writer below appends, so
                                // two saves in the same minute go into one file.
                                String fileName = "report-" + new SimpleDateFormat("ddMMyyyy-HHmm").format(new Date()) + ".txt";
                                try {
                                    File sdcard = new File(chosenDir + "/" + fileName);
                                    if (!sdcard.exists()) {
                                        sdcard.createNewFile();
                                    }

                                    FileWriter fileWriter = new FileWriter(sdcard, true);
                                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                                    try {
                                        bufferedWriter.write(tOutput.getText().toString());
                                    } finally {
                                        bufferedWriter.close();
                                    }
                                    Toast.makeText(FFmpegCLI.this, getString(R.string.ffmpeg_report_saved), Toast.LENGTH_LONG).show();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Toast.makeText(FFmpegCLI.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                );
        directoryChooserDialog.setNewFolderEnabled(true);
        directoryChooserDialog.chooseDirectory(selectedPath);
    }

	}
  	
    /**
     * Check that the input CLI has a balanced number of quote marks
     * 
     */
    private Boolean scanInputCLI(String inputCLI){
    	Boolean success=false;
    	char[] CLIArray=inputCLI.toCharArray();
    	
    	int quotes=0;
    	for (int r=0;r<CLIArray.length;r++){
    		if (CLIArray[r]=='"'){
    			quotes++;
    		}
    	}
    	
    	// An even count of double quotes passes, escaped ones included. An empty command has zero
    	// quotes and passes.
    	if (mod(quotes,2)==0){
    		success = true;
    	}
    	
    	return success;
    }
    
    /**
     * Scan the input CLI and store each CLI argument as a new entry of the given array
     * This scanner takes into account ffmpeg CLI syntax, especially the parameters seperated by spaces or quote marks
     * 
     */
    private void smartCLIScanner(String inputCLI,String[] smartLineResult){
    	char[] CLIArray=inputCLI.toCharArray();
    	
    		int boxcount=0;
    	    // Tokens are split on spaces. A token that starts with a quote runs to the next quote,
    	    // and the quotes are dropped. Example: -i "My Song.mp3" out.ogg gives [-i, My
    	    // Song.mp3, out.ogg]. A quote inside a token is kept as text: a"b c" gives [a"b, c"].
    	    int r=0;
    	    int start=0,end=0;
    	    while (r<CLIArray.length){
    	    		while(r<CLIArray.length && CLIArray[r]==' '){
    	    			r++;
    	    		}
    	    		if(r>=CLIArray.length){// Only spaces were left
    	    			break;
    	    		}
    	    		if(CLIArray[r]=='"'){//Quote marks starting box (parameter)
    	    			start = r+1;
    	    			if(r<CLIArray.length){
    	    				r++;
    	    				while (r<CLIArray.length && CLIArray[r]!='"'){//scan until the closing quote or the end
    	    		    			r++;
    		            	}
    	    			}
						end = r;
    	    			
						smartLineResult[boxcount]=inputCLI.substring(start, end);
    	    		}else{
    	    			if(CLIArray[r]!=' '){
    	    				start=r;
    	    				if(r<CLIArray.length){
    	    					r++;
    	    				while (r<CLIArray.length && CLIArray[r]!=' '){//scan until the next space or the end
    	        		    			r++;
    	    		            	}
    	    					}  
    	    				end = r;
    	    	    			
    							smartLineResult[boxcount]=inputCLI.substring(start, end);
    	    			}else{//The CLIArray[r]==' '
    	    				start = r+1;
    	    				
    	    				if(r<CLIArray.length){
    	    					r++;
    	    				while(r<CLIArray.length && CLIArray[r]!=' '){
    	    					r++;
    	            		}		
    	    				}
							end = r;
    							
    							smartLineResult[boxcount]=inputCLI.substring(start, end);
    	    			}
    	    			
    	    		}
    	    		boxcount++;
    	    		// Skips the closing quote or the space that ended the token. Text right after
    	    		// a closing quote starts a new token.
    	    		r++;// Step over the char that ended the argument
    	        }
    	    	    
    	    	// Logs all 150 slots, including the null ones.
    	    	String output="";
    	    	for (int w=0;w<smartLineResult.length;w++){
    	    		output=output+"\n"+smartLineResult[w];
    	    	}
    	    	Log.i("output",output);
    }
    
    
    /**
     * Get the right modulo. The % operator merely computes the remainder of the corresponding integer division. 
     * It can be negative. This module yields positive numbers with negative operands.
     * 
     */
    private int mod(int x, int y)
    {
        // Java's % keeps the sign of x. Adding y maps -1 % 2 = -1 to 1.
        int result = x % y;
        if (result < 0)
        {
            result += y;
        }
        return result;
    }

    public void openLink(String link){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(link));
		try{
			startActivity(browserIntent);
		}catch (ActivityNotFoundException e) {
         // No app opens the link
         Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
		
	}
}
