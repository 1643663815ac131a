/*
 * Checks PopupMsg's three HTTP camera windows (p1, ShowLargeView and ShowLargeViewLive) against a
 * local MjpegServer inside Robolectric. Each test first stores the camera address, port and
 * credentials in the default shared preferences. It then opens a window through a PopupMsg and
 * reaches its views through StartApp.windows() and StartApp.find. Playback is proved by
 * showsBothFrames, which waits for one frame colour and then the other in the window's ImageView.
 * Closing is proved twice: the window list must be empty, and the server's openStreams count must
 * fall back to zero, so the HTTP connection is released and not only the view.
 */
package com.syvetor.util.main;

import static com.syvetor.powermaxcontrol.StartApp.find;
import static com.syvetor.powermaxcontrol.StartApp.idle;
import static com.syvetor.powermaxcontrol.StartApp.idleUntil;
import static com.syvetor.powermaxcontrol.StartApp.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.syvetor.mjpegView.pack.MjpegServer;
import com.syvetor.powermaxcontrol.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Native graphics mode lets decoded bitmaps hold real pixels, which the colour checks in
 * showsBothFrames need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopupMsgMjpegTest {
	/**
	 * Robolectric gives each test a fresh application, so preferences written by settings in one
	 * test do not reach the next.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Takes Object so a test can pass an int port, an empty string or closedPort's result. The
	 * commit writes synchronously, so the values are stored before the window is opened.
	 */
	private void settings(Object port) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CameraIp", "127.0.0.1/video")
				.putString("CameraPort", String.valueOf(port)).putString("UserName", "admin")
				.putString("Devicepass", "pw").commit();
	}

	/**
	 * Blue must show, and only then is green waited for; seeing the second colour proves the view
	 * keeps taking new frames instead of freezing on the first.
	 */
	private static boolean showsBothFrames(ImageView view) {
		return idleUntil(() -> com.syvetor.powermaxcontrol.ShowMjpegTest.shows(view, MjpegServer.BLUE))
				&& idleUntil(() -> com.syvetor.powermaxcontrol.ShowMjpegTest.shows(view, MjpegServer.GREEN));
	}

	/** The three windows that show the HTTP camera, each opened by its own call. */
	private static List<Consumer<Application>> mjpegWindows(PopupMsg popup) {
		// The references are bound to one popup, so the loops open each window in turn from the
		// same instance.
		return Arrays.<Consumer<Application>>asList(popup::p1, popup::ShowLargeView, popup::ShowLargeViewLive);
	}

	@Test
	public void p1ShowsTheSetCameraAndItsTapsOpenTheLargeViewAndClose() throws Exception {
		try (MjpegServer server = new MjpegServer(200)) {
			settings(server.port);
			PopupMsg popup = new PopupMsg();
			popup.p1(app);
			View window = windows().get(0);
			ImageView video = find(window, ImageView.class);
			assertTrue(showsBothFrames(video));
			// The request must have carried exactly this Basic Authorization value, which the
			// server recorded as it came.
			assertEquals("Basic YWRtaW46cHc=", server.authorization);

			video.performClick();
			// Tapping the small video swaps windows: the count stays at 1 and the window differs,
			// so the small one was removed as the large one opened.
			assertEquals(1, windows().size());
			View large = windows().get(0);
			assertNotSame(window, large);
			ImageView largeVideo = find(large, ImageView.class);
			assertTrue(showsBothFrames(largeVideo));

			largeVideo.performClick();
			assertTrue(windows().isEmpty());
			// Polled, since the server's stream count may drop only after the window has already
			// gone.
			assertTrue(idleUntil(() -> server.openStreams.get() == 0));
		}
	}

	@Test
	public void theCloseButtonsStopPlaybackAndRemoveTheWindow() throws Exception {
		try (MjpegServer server = new MjpegServer(200)) {
			settings(server.port);
			PopupMsg popup = new PopupMsg();
			// Each window is closed before the next opens, so get(0) is always the one just shown,
			// and openStreams must reach zero after every one.
			for (Consumer<Application> show : mjpegWindows(popup)) {
				show.accept(app);
				View window = windows().get(0);
				assertTrue(showsBothFrames(find(window, ImageView.class)));
				find(window, Button.class).performClick();
				assertTrue(windows().isEmpty());
				assertTrue(idleUntil(() -> server.openStreams.get() == 0));
			}
		}
	}

	@Test
	public void whenTheStreamEndsTheErrorShowsAndALaterViewStillPlays() throws Exception {
		// ending, built with 2, is the server whose stream ends, while server keeps playing; both
		// are closed when the try ends, even on a failed assertion.
		try (MjpegServer ending = new MjpegServer(2); MjpegServer server = new MjpegServer(200)) {
			settings(ending.port);
			PopupMsg popup = new PopupMsg();
			popup.ShowLargeView(app);
			// The message is matched exactly, including the trailing null.
			assertTrue(idleUntil(() -> StartApp.toasts().contains("Error! loading camera null")));
			// The error window is closed first, so get(0) below is the new window.
			find(windows().get(0), Button.class).performClick();

			// The same popup is reused on a new port, which shows that an ended stream does not
			// stop it from playing later.
			settings(server.port);
			popup.ShowLargeView(app);
			assertTrue(showsBothFrames(find(windows().get(0), ImageView.class)));
			find(windows().get(0), Button.class).performClick();
		}
	}

	@Test
	public void withNoPortSetTheWindowsOpenAndTheirCloseButtonsStillRemoveThem() {
		// An empty port and no server running: the windows must still open, and their buttons must
		// still close them.
		settings("");
		PopupMsg popup = new PopupMsg();
		for (Consumer<Application> show : mjpegWindows(popup)) {
			show.accept(app);
			find(windows().get(0), Button.class).performClick();
			assertTrue(windows().isEmpty());
		}
	}

	@Test
	public void whereNothingAnswersTheWindowOpensEmptyAndStillCloses() throws Exception {
		settings(MjpegServer.closedPort());
		new PopupMsg().p1(app);
		View window = windows().get(0);
		// Half a second lets the connection attempt fail; a null drawable means no frame was ever
		// set on the view.
		idle(500);
		assertNull(find(window, ImageView.class).getDrawable());
		find(window, Button.class).performClick();
		assertTrue(windows().isEmpty());
	}
}
