/*
 * Sends outgoing-call broadcasts and call-state changes to OutgoingCallReceiver, and checks that
 * GlobalVar.CallStart_Flag turns TRUE only when a call to the panel number goes off-hook and turns
 * FALSE at idle. Calls to other numbers must leave it unset, even when they follow a panel call
 * handled by another receiver instance.
 */
package com.syvetor.powermaxcontrol;

import static com.syvetor.powermaxcontrol.StartApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void panelNumber() throws Exception {
		StartApp.type(StartApp.launch(), "PhoneNumber1", "0501234567");
		// The flag is static, so it is cleared to start each test from unset.
		GlobalVar.CallStart_Flag = null;
	}

	private static Intent outgoing(String number) {
		return new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
	}

	private void call(String number) {
		// The broadcast reaches the receiver named in the manifest; the call then goes off-hook,
		// which is when the flag is set.
		app.sendBroadcast(outgoing(number));
		idle(0);
		state(TelephonyManager.CALL_STATE_OFFHOOK);
	}

	/** As Android does with a receiver that the manifest names: a new one for each broadcast. */
	private void callThroughANewReceiver(String number) {
		// onReceive is called on a fresh instance, so nothing kept in an earlier receiver object
		// is present.
		new OutgoingCallReceiver().onReceive(app, outgoing(number));
		state(TelephonyManager.CALL_STATE_OFFHOOK);
	}

	private void state(int state) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		idle(0);
	}

	@Test
	public void aCallToThePanelSetsTheFlagAtOffHookAndIdleClearsIt() {
		call("0501234567");
		// TRUE while off-hook; idle sets FALSE rather than null.
		assertEquals(Boolean.TRUE, GlobalVar.CallStart_Flag);
		state(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(Boolean.FALSE, GlobalVar.CallStart_Flag);
	}

	@Test
	public void aCallToAnotherNumberLeavesTheFlagUnsetAlsoAfterACallToThePanel() {
		call("0509999999");
		// assertNotEquals with TRUE accepts both null and FALSE.
		assertNotEquals(Boolean.TRUE, GlobalVar.CallStart_Flag);
		state(TelephonyManager.CALL_STATE_IDLE);
		// A panel call through one receiver, then another number through a second one: the second
		// call must not inherit the panel number.
		callThroughANewReceiver("0501234567");
		state(TelephonyManager.CALL_STATE_IDLE);
		callThroughANewReceiver("0509999999");
		assertNotEquals(Boolean.TRUE, GlobalVar.CallStart_Flag);
	}
}
