/*
 * Watches the phone's call state after each broadcast. Every onReceive reads the stored number
 * from shared preferences and registers a new PhoneStateListener. When a call rings from a number
 * contained in the stored one, a popup is shown once until the line goes idle; at idle the ring
 * guard resets and the listener unregisters itself. The inner listener also holds helpers that
 * play DTMF tones, write the connect flag, end the current call after a 9 s timer and place a call
 * to a fixed number after an 8 s timer.
 */
package com.syvetor.powermaxcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.CountDownTimer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.syvetor.util.main.PopupMsg;

import java.lang.reflect.Method;

public class IncomingCall extends BroadcastReceiver {

	private ITelephony telephonyService;
	/**
	 * The context of the latest broadcast. The listener and endCall use it after onReceive has
	 * returned.
	 */
	Context pcontext;
	private Context context;
	TelephonyManager tmgr;
	MyPhoneStateListener PhoneListener; 
	private PopupMsg _popupmsg;
	/**
	 * Static, so every receiver instance and its listeners share one guard. It is set on the first
	 * matching ring and cleared at idle.
	 */
	public static boolean Flag_RingActive=false;
	public String Command;
	public Boolean EnableFlag=false;
	private String PrefPhoneNumber;
	
	@Override
	public void onReceive(Context context, Intent intent) {
				
		pcontext=context;
		_popupmsg= new PopupMsg();
		
		// Read again on every broadcast, so a changed number takes effect at the next call-state
		// broadcast.
		SharedPreferences sharedPref = context.getSharedPreferences("com.syvetor.citysafe.SharePreffs1", Context.MODE_PRIVATE);
		PrefPhoneNumber = sharedPref.getString("PhoneNumber1","");
		
		Log.d("MyPhoneListener", ">>> onReceive");
		
			try {
	            tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	            PhoneListener =  new MyPhoneStateListener();
	            // Registering delivers an immediate callback with the current state, so a listener
	            // registered while the phone is idle removes itself at once.
	            tmgr.listen(PhoneListener,PhoneStateListener.LISTEN_CALL_STATE);
	                    } 
			catch (Exception e) 
					{
					Log.e("Phone Receive Error", ":" + e);
					}
	}
	
	/**
	 * Hangs up the active call through the telephony service. Any failure, such as the hidden
	 * method being absent, is printed and ignored.
	 */
	private void endCall() {
	    TelephonyManager tm = (TelephonyManager) pcontext.getSystemService(Context.TELEPHONY_SERVICE);
	    try {
	        // ITelephony is hidden, so it is fetched through reflection
	        Class<?> c = Class.forName(tm.getClass().getName());
	        Method m = c.getDeclaredMethod("getITelephony");
	        m.setAccessible(true);
	        telephonyService = (ITelephony) m.invoke(tm);
	        telephonyService.endCall();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * An inner class, so it reads PrefPhoneNumber, pcontext, tmgr and PhoneListener of the
	 * receiver that created it.
	 */
	private class MyPhoneStateListener extends PhoneStateListener {
	       
	        @Override
	        public void onCallStateChanged(int state, String incomingNumber) 
	        {
	            if (state == TelephonyManager.CALL_STATE_RINGING) {
	            	
 	            	Log.d("MyPhoneListener",state+"   incoming no:"+incomingNumber);
		                    try
		                     {
		                    // The match is substring containment of the caller in the stored
		                    // number; for example, a stored 123456 matches a caller 3456 but not
		                    // 1234567. An empty or null caller number never brings up the popup.
		                    if (PrefPhoneNumber.contains(incomingNumber) && incomingNumber!=null && !incomingNumber.isEmpty()) {
	                    	  
		                    	 // Ringing is reported more than once per call, so this guard lets
		                    	 // the popup appear only once until the idle state clears it.
		                    	 if (Flag_RingActive==false){
  		                    		Flag_RingActive=true;
  		                    		// Shows PopupMsg mode 3 with an empty message in the
  		                    		// broadcast's context.
  		                    		_popupmsg.PopUp("",3, pcontext);
  	 		                    	 }
		                     
		                    	 Log.d("MyPhoneListener",">>>>>PhoneStateListener>>>>>  :"+state);
                    						}
		                     }
	                    catch(Exception e)
	                    	{
	                    	e.printStackTrace();
	                    	}
	               }
	                    
	            // Idle ends this listener's life: the ring guard is reset and the same listener
	            // instance is unregistered.
	            if(state==TelephonyManager.CALL_STATE_IDLE) {
	            	Flag_RingActive=false;
	            	Log.d("MyPhoneListener",">>>>>CALL_STATE_IDLE>>>>>"+state);
	            	tmgr.listen(PhoneListener,PhoneStateListener.LISTEN_NONE);
	                         }
	            }
		
	 /**
	  * Plays each character as a 700 ms DTMF tone at maximum volume, then sleeps 900 ms before the
	  * next one. For example, "*12#" takes about 3.6 s and blocks the calling thread for all of
	  * it. Characters other than digits, * and # add only the pause.
	  */
	 private void SendDTMF(String dtmfstring) throws InterruptedException
		{
		    Log.d("MyPhoneListener","Start SendDTMF" + dtmfstring);
		    ToneGenerator toneGenerator = new ToneGenerator(
		            AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
		    for (int r = 0; r < dtmfstring.length(); r++) 
		                    {
		                        if (dtmfstring.substring(r,r+1).contains("1")) {
		                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 700);
		                            Log.d("MyPhoneListener","Start ToneGenerator" + dtmfstring.substring(r,r+1));
		                        }
		                    
		                        if (dtmfstring.substring(r,r+1).contains("2")) {
		                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_2, 700);
		                            Log.d("MyPhoneListener","Start ToneGenerator: " + dtmfstring.substring(r,r+1));
		                            }
		                        if (dtmfstring.substring(r,r+1).contains("3")) {
		                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_3, 700);
		                            Log.d("MyPhoneListener","Start ToneGenerator: " + dtmfstring.substring(r,r+1));
		                            }
		                        if (dtmfstring.substring(r,r+1).contains("4")) {
		                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_4, 700);
		                            Log.d("MyPhoneListener","Start ToneGenerator: " + dtmfstring.substring(r,r+1));
		                            }
		                        if (dtmfstring.substring(r,r+1).contains("5")) {
		                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_5, 700);
		                            Log.d("MyPhoneListener","Start ToneGenerator: " + dtmfstring.substring(r,r+1));
		                            }
		                        if (dtmfstring.substring(r,r+1).contains("6")) {
		                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_6, 700);
		                            Log.d("MyPhoneListener","Start ToneGenerator: " + dtmfstring.substring(r,r+1));
		                            }
		                        if (dtmfstring.substring(r,r+1).contains("7")) {
		                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_7, 700);
		                            Log.d("MyPhoneListener","Start ToneGenerator: " + dtmfstring.substring(r,r+1));
		                            }
		                        if (dtmfstring.substring(r,r+1).contains("8")) {
		                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_8, 700);
		                            Log.d("MyPhoneListener","Start ToneGenerator: " + dtmfstring.substring(r,r+1));
		                            }
		                        if (dtmfstring.substring(r,r+1).contains("9")) {
		                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_9, 700);
		                            Log.d("MyPhoneListener","Start ToneGenerator: " + dtmfstring.substring(r,r+1));
		                            }
		                        if (dtmfstring.substring(r,r+1).contains("0")) {
		                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_0, 700);
		                            Log.d("MyPhoneListener","Start ToneGenerator: " + dtmfstring.substring(r,r+1));
		                            }
		                        if (dtmfstring.substring(r,r+1).contains("#")) {
		                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 700);  
		                            Log.d("MyPhoneListener","Start ToneGenerator: " + dtmfstring.substring(r,r+1));
		                            }
		                        if (dtmfstring.substring(r,r+1).contains("*")) {
		                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 700);
		                            Log.d("MyPhoneListener","Start ToneGenerator: " + dtmfstring.substring(r,r+1));
		                           }
		                        // Sleeping 900 ms after a 700 ms tone leaves 200 ms of silence, so
		                        // a repeated digit such as "11" comes out as two separate tones.
		                        Thread.sleep(900);
		                    }
		}
		
	/**
	 * Writes ConnectFlag as false to the shared preferences; commit writes synchronously before
	 * returning.
	 */
	private void Mart1stCall(){
		SharedPreferences sharedPref = context.getSharedPreferences("com.syvetor.citysafe.SharePreffs1",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("ConnectFlag",false);
		editor.commit();
	}
	
	/**
	 * Ends the active call 9 s after start; onTick is empty, so only onFinish has an effect.
	 */
	private void  Start1stCall(){
       	     		Log.d("MyPhoneListener","Call Timer :1stcall");
        	        	 CountDownTimer countDownTimer = new CountDownTimer(9000,1000) {
   
				public void onTick(long millisUntilFinished){
					
				}
			
		 		public void onFinish() {
		 								Log.d("MyPhoneListener","Timer End / Ending Call");
		 								endCall();
		        						}
   
        };
        countDownTimer.start();
    }
	
    /**
     * After 8 s, places a call to a fixed number. ACTION_CALL dials without asking the user, and
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
     * Activity.
     */
    private void  Start2ndCall()
    {
        	Log.d("MyPhoneListener","Call Timer :2stcall");
        	
        	 CountDownTimer countDownTimer = new CountDownTimer(8000,1000) {
   
				public void onTick(long millisUntilFinished) 
			 							{
        							   		
        								}
			
		 		public void onFinish() {
		 								 
	 									Log.d("MyPhoneListener","2stcall Timer End // in call");
 									
 									String url = "tel:" + "031234567";
									Intent callintent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
									callintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									pcontext.startActivity(callintent);
		        				}
			
        };
        countDownTimer.start();
		
    }
    
    /**
     * Plays a fixed DTMF sequence. An interrupt during one of the pauses stops the sequence
     * partway and is only printed.
     */
    private void SendLoginCommand(String loginstring ){
        try {
            SendDTMF("*8787#");
		} catch (InterruptedException e) {
				
			e.printStackTrace();
		}       
    	
    }
    
    /**
     * Both timers start at the same moment, so the dial fires at 8 s and the hang-up at 9 s.
     */
    private void StartCalling(){
    	Start1stCall();
    	Start2ndCall();
    }
    
  }
}
