/*
 * Feeds ShowMjpeg live frames from MjpegServer through an ImageView, then checks colours, the
 * overlay text, the aspect ratio and that stopPlayback closes the stream. It also checks the
 * snapshot queries history playback builds, and that a badly formed date throws. Pixels are
 * sampled from the view's current bitmap, and comparisons allow for JPEG's small colour shifts.
 */
package com.syvetor.powermaxcontrol;

import static com.syvetor.powermaxcontrol.StartApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.syvetor.mjpegView.pack.MjpegInputStream;
import com.syvetor.mjpegView.pack.MjpegServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.ParseException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowMjpegTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * null when nothing is shown yet; otherwise the drawable is taken to be a BitmapDrawable.
	 */
	public static Bitmap shown(ImageView view) {
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** Whether the view shows a frame whose middle has the given colour. */
	public static boolean shows(ImageView view, int colour) {
		Bitmap frame = shown(view);
		if (frame == null) {
			return false;
		}
		// Samples the centre pixel and allows a difference under 40 per channel, because JPEG
		// decoding moves solid colours slightly; for example, a blue of 0,0,255 decoding as
		// 3,0,250 still matches.
		int pixel = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
		return Math.abs(Color.red(pixel) - Color.red(colour)) < 40
				&& Math.abs(Color.green(pixel) - Color.green(colour)) < 40
				&& Math.abs(Color.blue(pixel) - Color.blue(colour)) < 40;
	}

	@Test
	public void playsEachFrameWithTheOverlayTextUntilStopped() throws Exception {
		// 100 frames at 50 ms keep the stream going for about 5 s, longer than the waits below.
		try (MjpegServer server = new MjpegServer(100)) {
			ShowMjpeg player = new ShowMjpeg();
			ImageView view = new ImageView(app);
			player.SetVideoView(view);
			player.SetTextOverLay("Gate", 1);
			// The URL names the port, so 80 is ignored.
			player.setSource(MjpegInputStream.read("http://127.0.0.1:" + server.port + "/video", 80, "", ""));
			player.StartPlayback(app);

			// Blue and then green shows that each new frame replaces the last.
			assertTrue(idleUntil(() -> shows(view, MjpegServer.BLUE)));
			assertTrue(idleUntil(() -> shows(view, MjpegServer.GREEN)));
			assertTrue(player.GetIsPlayBackRunning());
			// the red text stands in the frame's top left corner
			Bitmap frame = shown(view);
			boolean text = false;
			// Scans the left half and top quarter at every second pixel for a red channel above
			// 120; the frames' own red is near 0, so only the overlay text can pass.
			for (int x = 0; x < frame.getWidth() / 2 && !text; x += 2) {
				for (int y = 0; y < frame.getHeight() / 4 && !text; y += 2) {
					text = Color.red(frame.getPixel(x, y)) > 120;
				}
			}
			assertTrue("overlay text drawn", text);
			// width*3 == height*4 means 4:3, the shape of both 64x48 and 32x24, so the bitmap was
			// not stretched to another ratio.
			assertEquals("the frame's own shape", frame.getWidth() * 3, frame.getHeight() * 4);

			player.stopPlayback(app, 1);
			assertFalse(player.GetIsPlayBackRunning());
			// The server's count drops to 0 only when its write fails or its loop ends, which
			// shows that stopping closed the connection.
			assertTrue(idleUntil(() -> server.openStreams.get() == 0));
		}
	}

	@Test
	public void historyPlaybackAsksForTheNextSecondAtEachCallAndShowsTheSnapshot() throws Exception {
		// No stream frames are needed; only the snapshot path is used.
		try (MjpegServer server = new MjpegServer(0)) {
			ShowMjpeg player = new ShowMjpeg();
			ImageView view = new ImageView(app);
			player.SetVideoView(view);
			String port = String.valueOf(server.port);
			player.SetHistoryPlayBack("127.0.0.1", "Gate", port, "user", "pw", "10:20:30", "31/12/2026");
			player.SetHistoryPlayBack("127.0.0.1", "Gate", port, "user", "pw", "10:20:30", "31/12/2026");
			// The same time given twice yields a query one second later the second time. The date
			// becomes year.month.day and the time uses dots.
			assertEquals(Arrays.asList(
					"Camera=Gate&Width=320&Height=240&Quality=20&Date=2026.12.31&Time=10.20.30"
							+ "&ResponseFormat=Text&AuthUser=user&AuthPass=pw",
					"Camera=Gate&Width=320&Height=240&Quality=20&Date=2026.12.31&Time=10.20.31"
							+ "&ResponseFormat=Text&AuthUser=user&AuthPass=pw"),
					server.snapshotQueries);

			// The count goes on (seconds 32) even though the camera name changed. Values are
			// percent-encoded: the space becomes %20 and & becomes %26.
			player.SetHistoryPlayBack("127.0.0.1", "Gate 1", port, "user", "p&ss", "10:20:30", "31/12/2026");
			assertEquals("Camera=Gate%201&Width=320&Height=240&Quality=20&Date=2026.12.31&Time=10.20.32"
					+ "&ResponseFormat=Text&AuthUser=user&AuthPass=p%26ss", server.snapshotQueries.get(2));

			// History playback shows the snapshot's blue JPEG.
			player.StartHistoryPlayback(app);
			assertTrue(idleUntil(() -> shows(view, MjpegServer.BLUE)));
			player.stopPlayback(app, 1);
		}
	}

	@Test(expected = ParseException.class)
	public void aDateThatDoesNotParseThrows() throws Exception {
		// Dashes do not fit the slash-separated day/month/year form, so parsing throws.
		new ShowMjpeg().SetHistoryPlayBack("127.0.0.1", "Gate", "80", "user", "pw", "10:00:00", "2026-12-31");
	}
}
