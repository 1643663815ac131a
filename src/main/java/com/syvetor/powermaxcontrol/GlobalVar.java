/*
 * Static fields that the receivers share, such as the system number and the call-start flag, plus
 * a connect flag held per instance.
 */
package com.syvetor.powermaxcontrol;

public class GlobalVar {

	public static Boolean CallStart_Flag;
	public static String  SystemPhoneNumber;
	public static int ivar1;
	public static int ivar2;
	
	private Boolean Connectflag=false;

	public Boolean getConnectFlag(){
		return Connectflag;
	}

	public Boolean setConnectFlag(Boolean v){
		Connectflag = v;
		return v;
	}


}
