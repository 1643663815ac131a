/*
 * Plays incoming calls against the settings typed on the real screen and watches the windows and
 * toasts that follow. A ring from the panel number, with the camera active and the right
 * credentials, opens one popup whose video surface draws frames. Other numbers, an inactive camera
 * or refused credentials open none. Each test starts from a launched app with every setting typed,
 * and the call state is returned to idle after it.
 */
package com.syvetor.powermaxcontrol;

import static com.syvetor.powermaxcontrol.StartApp.idle;
import static com.syvetor.powermaxcontrol.StartApp.idleUntil;
import static com.syvetor.powermaxcontrol.StartApp.launch;
import static com.syvetor.powermaxcontrol.StartApp.render;
import static com.syvetor.powermaxcontrol.StartApp.ring;
import static com.syvetor.powermaxcontrol.StartApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;

import com.ipcamera.demo.utils.MyRender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import vstc2.nativecaller.NativeCaller;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
	/**
	 * Must equal the PhoneNumber1 value typed below for a ring to count as the panel's.
	 */
	static final String PANEL = "0501234567";
	/**
	 * Compared exactly with the toast text.
	 */
	static final String CONNECTING = "Camera :connection....";
	private MainActivity main;

	@Before
	public void settings() throws Exception {
		// Set before launch; in these tests the camera connects only when the typed DID and
		// password equal these values.
		System.setProperty("camera.did", "VSTC-123456");
		System.setProperty("camera.password", "secret");
		main = launch();
		type(main, "Active", "true");
		type(main, "DeviceId", "VSTC-123456");
		type(main, "Devicepass", "secret");
		type(main, "PhoneNumber1", PANEL);
	}

	@After
	public void hangUp() {
		// Returning to idle lets the next test's ring start a fresh call.
		callState(TelephonyManager.CALL_STATE_IDLE, null);
		NativeCaller.Free();
	}

	private static void callState(int state, String number) {
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow sets the state that TelephonyManager reports and tells its listeners; unlike
		// ring, it sends no broadcast.
		shadowOf(telephony).setCallState(state, number);
		idle(0);
	}

	private List<View> popups() {
		List<View> windows = StartApp.windows();
		// Popups are every added window except the activity's own.
		windows.remove(main.getWindow().getDecorView());
		return windows;
	}

	@Test
	public void aCallFromThePanelOpensTheLivePopupOncePerRinging() {
		ring(PANEL);
		// Waits until there is exactly one popup and its video renderer has drawn at least one
		// frame.
		assertTrue(idleUntil(() -> popups().size() == 1 && render(popups().get(0)) != null
				&& render(popups().get(0)).frameCount > 0));
		// The toasts in order: connecting first, then online.
		assertEquals(Arrays.asList(CONNECTING, "Camera : Online"), StartApp.toasts());
		MyRender video = render(popups().get(0));
		// The drawn frame size must equal the size NativeCaller reports.
		assertEquals(NativeCaller.WIDTH, video.width);
		assertEquals(NativeCaller.HEIGHT, video.height);

		// A second RINGING within the same call must not add a window.
		callState(TelephonyManager.CALL_STATE_RINGING, PANEL);
		idle(1000);
		assertEquals(1, popups().size());

		callState(TelephonyManager.CALL_STATE_IDLE, null);
		// After idle, a new ring opens another popup; the first is still there, so there are two.
		ring(PANEL);
		assertTrue(idleUntil(() -> popups().size() == 2));
	}

	@Test
	public void noPopupForAnotherNumberOrWithTheCameraOff() {
		// Any other number opens nothing within 1 s.
		ring("0509999999");
		idle(1000);
		assertTrue(popups().isEmpty());

		callState(TelephonyManager.CALL_STATE_IDLE, null);
		// Unchecking Active blocks the panel's own calls as well.
		type(main, "Active", "false");
		ring(PANEL);
		idle(1000);
		assertTrue(popups().isEmpty());
	}

	@Test
	public void noPopupWhenTheCameraRefusesTheConnection() {
		// With the wrong password, only the connecting toast appears and no popup follows.
		type(main, "Devicepass", "wrong");
		ring(PANEL);
		assertTrue(idleUntil(() -> StartApp.toasts().size() == 1));
		idle(1000);
		assertTrue(popups().isEmpty());

		callState(TelephonyManager.CALL_STATE_IDLE, null);
		type(main, "Devicepass", "secret");
		type(main, "DeviceId", "VSTC-000000");
		ring(PANEL);
		assertTrue(idleUntil(() -> StartApp.toasts().size() == 2));
		idle(1000);
		assertTrue(popups().isEmpty());
		// Each refused attempt, whether the password or the DID is wrong, shows CONNECTING exactly
		// once and never the online toast.
		assertEquals(Arrays.asList(CONNECTING, CONNECTING), StartApp.toasts());
	}
}
