package com.garsalor.tc.mp3;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Started service that runs one native job from the string array in FFSUMMONER_ARGV on a
 * background thread.
 */
public class FFsummoner extends Service  {
	 static { System.loadLibrary("codec"); }

     /**
      * These take the class lock, so two runs never overlap; stop() takes no lock and can be
      * called while a run holds it.
      */
     private static final synchronized native int summonerRun(String[] cmdline);
     public native int stop();
     private static final synchronized native int mod1run(String mod1_cmdline);
     
	 volatile PowerManager.WakeLock wl;

     Context mContext;
     private runFFMPEG FFMPEGrun;
     String[] argv = null;

     /**
      * summonerRun blocks until the job ends, so it runs here off the main thread. The job's end
      * releases the wake lock taken for it, and stops the service unless a newer job was started.
      */
     Runnable run2 = new Runnable() {
          public void run() {
              PowerManager.WakeLock lock = wl;
              summonerRun(argv);
              lock.release();
              if (lock == wl) stopSelf();
          }
      };

    @SuppressWarnings("deprecation")
	@Override
     public void onCreate()
     {
         mContext = getApplicationContext();
     }

     @Override
     public int onStartCommand(Intent intent, int flags, int startid)
     {
    	 Log.e("oracle", "FFmpeg service started!");
    	 try {
    		 // A value of 0, also when the extra is absent, starts a job; any other value stops
    		 // the running one.
    		 int extra = intent.getIntExtra("FFSUMMONER_COMMAND", 0);
    		 if (extra == 0) {
    	        argv = intent.getStringArrayExtra("FFSUMMONER_ARGV");
    	        //make sure the cpu does not go to sleep
 	       		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
 	       		// A partial wake lock keeps the CPU awake with the screen off while the job runs.
 	       		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ffmpegExecute");
 	       		// Not reference counted: the stop command, the job's end and onDestroy may each
 	       		// release it.
 	       		wl.setReferenceCounted(false);
	       		wl.acquire();
             Thread t = new Thread(run2);
             t.setPriority(Thread.MIN_PRIORITY);
             t.start();
    		 } else {
    			stop();
	       		wl.release();
    		 }
         } catch(Exception ex)  {
                 ex.printStackTrace();
                 // A null intent or a stop with no job leaves nothing to run
                 stopSelf();
         }
         // We want this service to continue running until it is explicitly
         // stopped, so return sticky.
         return START_STICKY;
    }
     
    @Override
    public void onDestroy() {
    	Log.e("oracle", "FF service destroyed!");
		if(wl != null)
			wl.release();
    }
      
     @Override
     public IBinder onBind(Intent intent)
     {
    	 return null;
     }
     
	private class runFFMPEG extends AsyncTask<Object, Integer, Object> {

		// can use UI thread here
		@Override
		protected void onPreExecute() {
	       		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	       		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ffmpegExecute");
	       		wl.acquire();
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected Object doInBackground(Object... params) {
			summonerRun(argv);
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Object result) {
	       		wl.release();
	        	stopService(null);
		}
	}

}
