/*
 * Tracks outgoing calls to the system number. Each outgoing-call broadcast stores the dialled
 * number and registers a new listener. That listener sets GlobalVar.CallStart_Flag to true when
 * the line goes off-hook and the dialled number contains GlobalVar.SystemPhoneNumber, and sets it
 * to false whenever the line goes idle. tmgr and PhoneListener are static, so a later receiver
 * instance can find and remove the listener from the previous broadcast.
 */
package com.syvetor.powermaxcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class OutgoingCallReceiver extends BroadcastReceiver{

    static TelephonyManager tmgr;
    static MyPhoneStateListener PhoneListener; 
    /**
     * An instance field read by the inner listener, so each listener compares against the number
     * from the broadcast that created it.
     */
    public String Out_Phonenumber;
    
    
    /**
     * Each outgoing-call broadcast replaces the listener of the previous one and records the dialled
     * number from EXTRA_PHONE_NUMBER. The stored number read below is only logged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
           
                    tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // The old listener is removed before it is replaced; otherwise it would keep
                    // changing the shared flag using its own, older number.
                    if (PhoneListener != null) unregister();
                    PhoneListener =  new MyPhoneStateListener();
                    tmgr.listen(PhoneListener,PhoneStateListener.LISTEN_CALL_STATE);
                    Out_Phonenumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                    String No;
                    SharedPreferences sharedPref = context.getSharedPreferences("com.syvetor.citysafe.SharePreffs1",Context.MODE_PRIVATE);
                    No  = sharedPref.getString("PhoneNumber1","");
                    Log.d("onReceive", "ReadNumberFromPref() " + No);
                    
            } catch (Exception e) {
                    Log.e("Phone Receive Error", ":" + e);
                    }
    }
    
    /**
     * This removes the listener from the last onReceive. With none registered, the call throws
     * and the error is logged.
     */
    public void unregister() {
        try {
            		Log.e("unregister", "Phone Receive Unregister");
                    tmgr.listen(PhoneListener,PhoneStateListener.LISTEN_NONE);
                    PhoneListener = null;
            } 
        catch (Exception e) 
        {
                Log.e("ERROR ", "unregister");
        }
    }
    
    /**
     * An inner class, so it reads Out_Phonenumber from the receiver instance that registered it.
     */
    private class MyPhoneStateListener extends PhoneStateListener {
        
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
		                            Log.d("MyPhoneListener","onCallStateChanged  state: " + state);  
		                            Log.d("MyPhoneListener","onCallStateChanged  Out_Phonenumber : " + Out_Phonenumber );  
		                    													try{
		                    																						if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
																			                      	  												// Containment lets a dialled string that includes
																			                      	  												// extra characters still match. If either number is
																			                      	  												// null this throws, and the catch only logs it, so
																			                      	  												// the flag stays as it was.
																			                      	  												if (Out_Phonenumber.contains(GlobalVar.SystemPhoneNumber) )
																			                      	  												{
																																				Log.d("MyPhoneListener","PhoneStateListener CALL_STATE_OFFHOOK (call start) ");
																				  																GlobalVar.CallStart_Flag=true;
 																							  												 																} 
 																							  										Log.d("MyPhoneListener","PhoneStateListener " + Out_Phonenumber + " : " + GlobalVar.SystemPhoneNumber );
 																							  									}
 																															              	                    
 																							  									// Idle clears the flag whatever number was dialled,
 																							  									// and this includes the callback that registration
 																							  									// delivers with the current state.
 																							  									if (state == TelephonyManager.CALL_STATE_IDLE) {
																										  														Log.d("MyPhoneListener","PhoneStateListener number==CALL_STATE_IDLE (call End) ");
																										  														GlobalVar.CallStart_Flag=false;
																										  														}
 																							  								}catch(Exception e){
																												                    	e.printStackTrace();
																												                    	Log.e("ERROR ", " MyPhoneStateListener");
																												                    }
																										  							}
                  }

    
              	  
}
