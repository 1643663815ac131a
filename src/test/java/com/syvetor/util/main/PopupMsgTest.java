/*
 * Checks PopupMsg's P2P camera popups against NativeCaller inside Robolectric, counting frames
 * through the MyRender behind each window. The @Before step makes NativeCaller's camera accept the
 * DID and password that the same step stores in preferences, so PopUp can bring the camera online.
 * online() then waits for the window and its first frames. Closing is proved by the window list
 * and by the frame count standing still, and recording by reading back the .h264 file that the
 * record button writes. NativeCaller keeps static state across tests, so @After frees it.
 */
package com.syvetor.util.main;

import static com.syvetor.powermaxcontrol.StartApp.find;
import static com.syvetor.powermaxcontrol.StartApp.idle;
import static com.syvetor.powermaxcontrol.StartApp.idleUntil;
import static com.syvetor.powermaxcontrol.StartApp.render;
import static com.syvetor.powermaxcontrol.StartApp.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.ipcamera.demo.utils.MyRender;
import com.syvetor.powercontrol.R;
import com.syvetor.powermaxcontrol.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import vstc2.nativecaller.NativeCaller;

@RunWith(RobolectricTestRunner.class)
public class PopupMsgTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void camera() {
		// NativeCaller compares the DID and password it is given with these properties. Matching
		// the stored settings makes StartPPPP report 2 (online), where a wrong DID gives 3 and a
		// wrong password gives 1.
		System.setProperty("camera.did", "VSTC-123456");
		System.setProperty("camera.password", "secret");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Active", true)
				.putString("DeviceId", "VSTC-123456").putString("Devicepass", "secret").commit();
	}

	@After
	public void free() {
		// Stops the stream thread and clears the online DID and the recording flag, which are
		// static and would otherwise carry into the next test.
		NativeCaller.Free();
	}

	private static boolean showsFrames(View window) {
		// render(window) can be null until the renderer exists, so it is checked before
		// frameCount; a count above zero means at least one frame was written.
		return idleUntil(() -> render(window) != null && render(window).frameCount > 0);
	}

	/** The popup of a call from the panel, with the camera online and streaming. */
	private PopupMsg online() throws Exception {
		PopupMsg popup = new PopupMsg();
		popup.PopUp("", 3, app);
		// Unlike states 1 and 0, which the first test expects to show at once, state 3 is polled
		// until its window appears.
		assertTrue(idleUntil(() -> windows().size() == 1));
		assertTrue(showsFrames(windows().get(0)));
		return popup;
	}

	private static void assertFramesStopped(MyRender video) {
		// idle(0) first runs the work already queued. Then 400 ms, four of NativeCaller's 100 ms
		// frame intervals, must add no frame.
		idle(0);
		int frames = video.frameCount;
		idle(400);
		assertEquals(frames, video.frameCount);
	}

	@Test
	public void popUpStates1And0ShowThePopupAtOnce() throws Exception {
		new PopupMsg().PopUp("", 1, app);
		assertEquals(1, windows().size());
		assertEquals("PowerMax Control show video", StartApp.toasts().get(0));
		new PopupMsg().PopUp("", 0, app);
		// A second PopupMsg adds its own window instead of replacing the first, so the count is 2.
		assertEquals(2, windows().size());
	}

	@Test
	public void closeStopsTheStreamAndRemovesThePopup() throws Exception {
		online();
		View window = windows().get(0);
		window.findViewById(R.id.button1).performClick();
		assertTrue(windows().isEmpty());
		// The removed window's renderer is still reachable here, so its frame count can show that
		// the stream stopped.
		assertFramesStopped(render(window));
	}

	@Test
	public void aTapOnTheVideoOpensTheBiggerPopupWithTheStream() throws Exception {
		online();
		View window = windows().get(0);
		window.findViewById(R.id.mysurfaceview).performClick();
		assertEquals(1, windows().size());
		// The tap swaps popups: one window remains, and it is not the old one.
		assertNotSame(window, windows().get(0));
		assertTrue(showsFrames(windows().get(0)));
	}

	@Test
	public void theProvisionWindowsShowTheStreamAndCloseWithTheirButton() throws Exception {
		PopupMsg popup = online();
		popup.ShowLargeViewLive_provision(app);
		// The provision window opens above the online popup, so it sits at index 1, and closing it
		// leaves the original at count 1.
		View live = windows().get(1);
		assertTrue(showsFrames(live));
		find(live, Button.class).performClick();
		assertEquals(1, windows().size());
		assertFramesStopped(render(live));

		popup.ShowView_provision(app);
		View provision = windows().get(1);
		assertTrue(showsFrames(provision));
		// This window is closed through R.id.button1, not through the first Button found.
		provision.findViewById(R.id.button1).performClick();
		assertEquals(1, windows().size());
	}

	/** The recording: whole H264 units from the camera, their frame numbers one after another. */
	private File recording() throws Exception {
		File[] files = app.getFilesDir().listFiles((dir, name) -> name.endsWith(".h264"));
		// One recording must make exactly one file.
		assertEquals(1, files.length);
		ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(files[0].toPath()));
		// Each unit is 9 bytes: a 4-byte start code of 1, one header byte and a 4-byte frame
		// number. A length that is a multiple of 9 therefore holds no partial unit; three units
		// make 27 bytes.
		assertEquals(0, data.limit() % 9);
		for (int unit = 0, first = -1; data.hasRemaining(); unit++) {
			assertEquals(1, data.getInt());
			// The header byte is skipped without being checked.
			data.get();
			int frame = data.getInt();
			// The first number is whatever frame the stream was on when recording began, and each
			// later one must be one higher: 12, 13, 14 passes, while 12, 14 fails on a lost unit.
			first = unit == 0 ? frame : first;
			assertEquals(first + unit, frame);
		}
		return files[0];
	}

	@Test
	public void theRecordButtonSavesTheH264StreamUntilPressedAgain() throws Exception {
		online();
		View record = windows().get(0).findViewById(R.id.Button_RecVideo);
		record.performClick();
		idle(500);
		// About five frames at 100 ms each have been written by now, and the second read must be
		// longer, so data keeps arriving.
		long early = recording().length();
		idle(500);
		assertTrue(early > 0 && recording().length() > early);

		record.performClick();
		// After the second press the size must hold for 400 ms, which shows that writing has
		// ended.
		long done = recording().length();
		idle(400);
		assertEquals(done, recording().length());
	}

	@Test
	public void closeWhileRecordingClosesTheFile() throws Exception {
		PopupMsg popup = online();
		View window = windows().get(0);
		window.findViewById(R.id.Button_RecVideo).performClick();
		idle(500);
		window.findViewById(R.id.button1).performClick();
		// Closing while recording must also drop the popup's recorder and leave a non-empty file
		// that no longer grows.
		assertNull(popup.videoRecorder);
		long done = recording().length();
		assertTrue(done > 0);
		idle(400);
		assertEquals(done, recording().length());
	}
}
