/*
 * Shows an MJPEG camera feed in an ImageView. Callers pick the view and overlay text, supply a
 * MjpegInputStream through setSource or SetHistoryPlayBack, then start a StreamMjpeg task. That
 * task reads frames on a background thread and hands each to the UI thread, which stamps the
 * overlay text on it and displays it. The source must be set before starting, since a null mIn
 * ends up in the task's error path. The volatile stopPlayback flag and the shared bm field link
 * the two threads.
 */
package com.syvetor.powermaxcontrol;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.syvetor.mjpegView.pack.MjpegInputStream;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ShowMjpeg extends Activity {
	int viewsource;
	Context con;
	StreamMjpeg Task1;
	long StartTime,EndTime,Deff;
	ImageView imgView;
	String OverLayText;
	int overlayplace;
	Bitmap errorBitMap;
	Bitmap loadingVideoBitMap;
	public MjpegInputStream mIn = null;

	int frameCountPerStatCycle = 0;	
	private long lastStatusStore = 0;
	
	long nextfps=0;
	/**
	 * Volatile so that the background loop, which checks the flag once per frame, sees a stop
	 * request made from the UI thread.
	 */
	volatile boolean stopPlayback = false;
	boolean isPlayBackRunning = false;
	int PlayBackTimerCounter = 0;
	int PlayBackSpeed = 0;
	int TimePlayBackPreset = 0;
	public int Swidth =0;
	public int Sheight = 0;

	public void onCreate(Bundle icicle) {
        	super.onCreate(icicle);
        	Log.d("ShowMjpeg", "ShowMjpeg.Create");
   }
	
	public void StartPlayback(Context tmpcon) throws IOException {
		con=tmpcon;
		Log.d("ShowMjpeg", "ShowMjpeg.StartPlayback()");
		    	  		
		Task1 = new StreamMjpeg();
		stopPlayback=false;
		Task1.execute("");
	}
	
	public void StartHistoryPlayback(Context tmpcon) throws IOException {
		con=tmpcon;
		Log.d("ShowMjpeg", "ShowMjpeg.StartHistoryPlayback()");
		    	  		
		Task1 = new StreamMjpeg();
		stopPlayback=false;
		Task1.execute("");
	}
	
	public void SetHistoryPlayBack(String ServerIp, String CameraName,String Port,String UserName, String Password ,String Time_PlayBack, String Date_PlayBack) throws ParseException {
		 // Turns a dd/MM/yyyy date into the yyyy.MM.dd form used in the request. If the input
		 // doesn't match, the ParseException reaches the caller.
		 String pattern = "dd/MM/yyyy";		 
		 SimpleDateFormat curFormater = new SimpleDateFormat(pattern); 
		 Date dateObj = curFormater.parse(Date_PlayBack);		
		 SimpleDateFormat postFormater = new SimpleDateFormat("yyyy.MM.dd");   
		 String newDateStr = postFormater.format(dateObj);
		 
		 
		 SimpleDateFormat TimeFormat2 = new SimpleDateFormat("HH.mm.ss");  
		 SimpleDateFormat TimeFormat = new SimpleDateFormat("HH:mm:ss");  
		 Date timeToPlay = TimeFormat.parse(Time_PlayBack);  
		// Only the time of day is shifted. Given "23:59:59" and an offset of 1, the formatted time
		// wraps to "00.00.00" while newDateStr keeps the same day.
		GregorianCalendar cal1 = new GregorianCalendar();
		cal1.setTime(timeToPlay);
		// each call moves the playback time one second further
		cal1.add(Calendar.SECOND, PlayBackTimerCounter-TimePlayBackPreset);
		PlayBackTimerCounter++;
		 String newTimeStr=  TimeFormat2.format(cal1.getTime());

		 String url = "http://"+ServerIp+":"+Port+"/Interface/Cameras/Playback/GetSnapshot?Camera="+Uri.encode(CameraName)+""+
		 "&Width=320&Height=240&Quality=20" +
		 "&Date="+newDateStr+"&Time="+newTimeStr+
		 "&ResponseFormat=Text&AuthUser="+Uri.encode(UserName)+"&AuthPass="+Uri.encode(Password.toString());
		 try {
			 // The log cuts the URL at AuthPass so the password is replaced by asterisks.
			 Log.d("ShowMjpeg", "ShowMjpeg.Reset DateTime: "+url.substring(0, url.indexOf("&AuthPass="))+"&AuthPass=***");
	        	setSource(MjpegInputStream.read(url,80,"admin","YOUR_PASSWORD"));
	       	} catch (IOException e1) {
	       		e1.printStackTrace();
	       	}
	}

	public void SetScreenSize(int h, int w) {
	}
	public void SetVideoView(ImageView iv) {
		 imgView = iv;
	}
		
	public void SetTextOverLay(String text,int place) {
		OverLayText = text;
		overlayplace = place;		
	}
	
	public void setErrorImage(Context tmpcon) {
	}
	
	/**
	 * Always returns true. With state 1 it also closes the stream connection, but only once a
	 * frame has been shown.
	 */
	public Boolean stopPlayback(Context tmpcon,int state) {
	
		stopPlayback=true;
		if (Task1 != null) 
			Task1.cancel(true);
		if(isPlayBackRunning==true && state==1) {
			mIn.StopConnection();
		}
		
		Log.d("ShowMjpeg", "stopPlayback "+ state );
		isPlayBackRunning=false;
		return true;
	}
	
  //------------------------------------------------------------------------
	public void setSource(MjpegInputStream source) throws IOException {
			mIn = source;
	}

	// counts frames; returns the count once at least a second has passed since the previous call
	private int Fpscalc() {
		frameCountPerStatCycle++;
		EndTime = StartTime;
		StartTime = System.currentTimeMillis() / 1000;
		Deff = StartTime - EndTime;
		int tmpfps;
		if (Deff >= 1) {
			tmpfps = frameCountPerStatCycle;
			frameCountPerStatCycle = 0;
		} else {
			tmpfps = (int) Deff;
		}
		return tmpfps;
	}
	//-------------------------------------------------------------------------
	private class StreamMjpeg extends AsyncTask<String, Integer, String> {
		public Bitmap bm;
		public int i;
		/**
		 * Both error paths share this counter. A successful read never resets it, so failures add
		 * up across the whole run.
		 */
		public int errorcount=1;
		@Override
		protected String doInBackground(String... params) {
			Log.d("ShowMjpeg", "ShowMjpeg.StreamMjpeg: running :"+String.valueOf(stopPlayback));
			while (!stopPlayback) { 
					try
					{
						bm = mIn.readMjpegFrame();
					} catch (NullPointerException e) {
						Log.d("ShowMjpeg", "ShowMjpeg.StreamMjpeg: null source / no server found of digifort: Errnum :"+errorcount);
	   					if (errorcount > 10) {
	   						stopPlayback=true;
	   						publishProgress(1);
	   						return null;
   						}
						errorcount++;
						try {
	   						Thread.sleep(500);
	   					} catch (InterruptedException e1) {
	   						e1.printStackTrace();
	   					}
					} catch (IOException e) {
			   					errorcount++;
			   					
			   					try {
			   						Thread.sleep(100);
			   					} catch (InterruptedException e1) {
			   						// ignored
			   					}
			   					
			   					if (errorcount > 10) {	
			   						
			   						errorcount=1;
			   						
			   						Log.d("ShowMjpeg", "ShowMjpeg.StreamMjpeg: Error Loading STREAM from CAMERA :"+errorcount);
			   						// A Toast must be shown on the main thread, so it is posted
			   						// through a Handler on the main looper.
			   						new Handler(Looper.getMainLooper()).post(new Runnable() {
			   							public void run() {
			   								Toast.makeText(con, "Error! loading camera "+OverLayText, Toast.LENGTH_LONG).show();
			   							}
			   						});
			   						isPlayBackRunning=false;
			   						publishProgress(1);
			   						
			   						return null;
			   					}
			   					Log.d("ShowMjpeg2", "ShowMjpeg.StreamMjpeg: Error Loading STREAM from Camera : "+String.valueOf(stopPlayback));
			   				}
				// Runs after every attempt, including one that threw IOException, so the last good
				// bm is shown again.
				publishProgress(1);	
			}
			return null;
		}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
	try
		{
		// The UI shows whatever bm holds when this runs. Before the first frame bm is null, so
		// Setoverlay throws, and the catch marks playback as not running.
		Bitmap frame=bm;
		if(OverLayText!=null)
		{
			frame=Setoverlay(frame,OverLayText+":"+nextfps);
		}
		// the ImageView fits the frame to its bounds
		imgView.setImageBitmap(frame);
		// True only after a non-null frame has been displayed.
		isPlayBackRunning=frame!=null;
		}
	catch (Exception e) {
		isPlayBackRunning=false;
		e.printStackTrace();
		}
	}
	
}
public Boolean GetIsPlayBackRunning() {
	return isPlayBackRunning;
}
public int SetPlayBackSpeed(int num) {
	PlayBackSpeed=num;
	return num;
}
//Overlay text on top of image
private Bitmap Setoverlay(Bitmap bmp1, String text) {
	Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
	Canvas canvas = new Canvas(bmOverlay);
	Matrix matrix = new Matrix();
	 Paint paint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
	 canvas.drawBitmap(bmp1,matrix, null);
	 
	 paint.setARGB(200, 200, 1, 1);
	   if(overlayplace==1) {
		   canvas.drawText(text, 10, 11, paint);
	    }
	   if(overlayplace==2) {
		   canvas.drawText(text, 10, 30, paint);
    }
    return bmOverlay;
}

}
