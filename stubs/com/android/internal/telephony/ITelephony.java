/*
 * Stand-in for Android's hidden telephony interface, which in Android 15 no longer has these two
 * methods. Only IncomingCall and PopupMsg cast to it, in code that nothing calls.
 */
package com.android.internal.telephony;

public interface ITelephony {
	boolean endCall();

	void answerRingingCall();
}
