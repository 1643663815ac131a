/*
 * Drives MjpegInputStream.read and readMjpegFrame against a loopback MjpegServer. It checks port
 * fallback, frame order and sizes, the credentials header, the failure after the last frame, and
 * the failure when nothing listens.
 */
package com.syvetor.mjpegView.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MjpegInputStreamTest {

	@Test
	public void readsEachFrameOnTheGivenPortThenFailsWhenTheServerCloses() throws Exception {
		try (MjpegServer server = new MjpegServer(2)) {
			// The address names no port, so server.port is the one used.
			MjpegInputStream in = MjpegInputStream.read("127.0.0.1/video", server.port, "admin", "pw");
			Bitmap first = in.readMjpegFrame();
			Bitmap second = in.readMjpegFrame();
			assertEquals(64, first.getWidth());
			assertEquals(48, first.getHeight());
			assertEquals(32, second.getWidth());
			assertEquals(24, second.getHeight());
			// The server records the Authorization header it saw, which must match the Basic value
			// built from admin and pw.
			assertEquals("Basic YWRtaW46cHc=", server.authorization);
			try {
				// The server sends two frames and then closes, so this scan hits the end of the
				// stream and throws.
				in.readMjpegFrame();
				fail("the stream has ended");
			} catch (IOException expected) {
			}
		}
	}

	@Test(expected = IOException.class)
	public void anAddressWhereNothingAnswersThrows() throws Exception {
		// The port in the URL wins over 80; closedPort guarantees nothing listens there, so
		// connect is refused.
		MjpegInputStream.read("http://127.0.0.1:" + MjpegServer.closedPort() + "/video", 80, "", "");
	}
}
