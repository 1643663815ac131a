/*
 * Runs a JDK HttpServer on a free loopback port. It serves the two kinds of answer that camera
 * clients read: a multipart stream of solid-colour JPEGs on /video, and a single JPEG on the
 * snapshot path. Each request runs on its own executor thread and records what the client sent in
 * fields that tests read from their own thread. close opens a latch that ends running streams and
 * releases held snapshot connections, then stops the server.
 */
package com.syvetor.mjpegView.pack;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * A camera on loopback for the tests: /video streams MJPEG frames, 64x48 blue and 32x24 green in
 * turn, then closes; the recording server's snapshot address answers one 40x30 blue JPEG and holds
 * the connection until the server closes.
 */
public class MjpegServer implements Closeable {
	/**
	 * Opaque ARGB colours; tests compare decoded pixels against them with a tolerance.
	 */
	public static final int BLUE = 0xFF0000FF;
	public static final int GREEN = 0xFF00FF00;

	public final int port;
	/**
	 * Raw query of each snapshot request, in arrival order; copy-on-write because handler threads
	 * add while the test thread reads.
	 */
	public final List<String> snapshotQueries = new CopyOnWriteArrayList<String>();
	/**
	 * Streams still being written; it falls back to 0 once a client hangs up or the stream ends,
	 * which is how tests see that a player closed its connection.
	 */
	public final AtomicInteger openStreams = new AtomicInteger();
	/**
	 * Written by the stream handler thread and read by the test thread, hence volatile. It holds
	 * the last stream request's header, or null if that request had none.
	 */
	public volatile String authorization;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Opened only by close; the stream loop and the snapshot hold both watch it.
	 */
	private final CountDownLatch closed = new CountDownLatch(1);

	public MjpegServer(final int framesPerStream) throws IOException {
		// Port 0 lets the system pick a free port, read back once the server is started.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool gives every exchange its own thread, so a snapshot held open does not
		// block other requests.
		server.setExecutor(executor);
		server.createContext("/video", exchange -> stream(exchange, framesPerStream));
		server.createContext("/Interface/Cameras/Playback/GetSnapshot", this::snapshot);
		server.start();
		port = server.getAddress().getPort();
	}

	private void stream(HttpExchange exchange, int frames) throws IOException {
		authorization = exchange.getRequestHeaders().getFirst("Authorization");
		openStreams.incrementAndGet();
		exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=frame");
		// Length 0 leaves the body's length open; it runs until the output is closed.
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			// Frames alternate by index: even gives 64x48 blue and odd gives 32x24 green, so 2
			// frames send blue then green. The loop also stops early once close has been called.
			for (int i = 0; i < frames && closed.getCount() > 0; i++) {
				byte[] jpeg = i % 2 == 0 ? jpeg(64, 48, BLUE) : jpeg(32, 24, GREEN);
				// Content-Length is sent per part, but MjpegInputStream finds frames by markers
				// and ignores it.
				out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
						+ "\r\n\r\n").getBytes("US-ASCII"));
				out.write(jpeg);
				out.write("\r\n".getBytes("US-ASCII"));
				out.flush();
				// The 50 ms gap spaces the frames out; for example, 100 frames last about 5 s.
				Thread.sleep(50);
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		} finally {
			// Runs whether the loop finished or the write failed because the client left.
			openStreams.decrementAndGet();
		}
	}

	private void snapshot(HttpExchange exchange) throws IOException {
		// getRawQuery keeps percent escapes, so tests can check that values were encoded, such as
		// %20 or %26.
		snapshotQueries.add(exchange.getRequestURI().getRawQuery());
		exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		out.write(jpeg(40, 30, BLUE));
		out.flush();
		try {
			// Holds the connection open for up to 10 s or until close, so a client sees the JPEG
			// followed by silence rather than an end of stream.
			closed.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// closing
		}
		exchange.close();
	}

	public static byte[] jpeg(int width, int height, int argb) throws IOException {
		// TYPE_INT_RGB has no alpha, and Color(int) ignores the alpha bits of argb.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(argb));
		g.fillRect(0, 0, width, height);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO writes a standard JPEG that begins with FF D8 and ends with FF D9; lossy
		// compression shifts the solid colour slightly.
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** A loopback port where nothing answers. */
	public static int closedPort() throws IOException {
		// Binds a free port and closes it again on return, so the number handed back has no
		// listener.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	@Override
	public void close() {
		// The latch opens first so stream loops stop and held snapshots return; stop(0) does not
		// wait, and shutdownNow interrupts handlers still sleeping or waiting.
		closed.countDown();
		server.stop(0);
		executor.shutdownNow();
	}
}
