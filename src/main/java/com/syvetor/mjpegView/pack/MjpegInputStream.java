package com.syvetor.mjpegView.pack;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads JPEG frames from an HTTP camera: a multipart MJPEG stream, or a single JPEG answer such as
 * a recording server's snapshot. Each frame runs from the JPEG start marker to its end marker.
 */
public class MjpegInputStream {
	private static final int CONNECT_TIMEOUT_MS = 5000;

	private final HttpURLConnection connection;
	private final InputStream in;

	private MjpegInputStream(HttpURLConnection connection) throws IOException {
		this.connection = connection;
		this.in = new BufferedInputStream(connection.getInputStream());
	}

	/**
	 * Opens the stream at url, on port when the address names none; a user given is sent with
	 * basic authentication. Throws IOException when nothing answers or the answer is not 200 OK.
	 */
	public static MjpegInputStream read(String url, int port, String user, String password)
			throws IOException {
		URL address = new URL(url.contains("://") ? url : "http://" + url);
		if (address.getPort() == -1) {
			address = new URL(address.getProtocol(), address.getHost(), port, address.getFile());
		}
		HttpURLConnection connection = (HttpURLConnection) address.openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
		if (user != null && !user.isEmpty()) {
			String credentials = user + ":" + (password == null ? "" : password);
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
		}
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			int code = connection.getResponseCode();
			connection.disconnect();
			throw new IOException("HTTP " + code + " from " + address);
		}
		return new MjpegInputStream(connection);
	}

	/** The next frame; throws IOException at the stream's end or when a frame does not decode. */
	public Bitmap readMjpegFrame() throws IOException {
		int previous = -1;
		int current;
		// skip boundaries and part headers up to the start marker FF D8
		while ((current = in.read()) != -1) {
			if (previous == 0xFF && current == 0xD8) {
				break;
			}
			previous = current;
		}
		if (current == -1) {
			throw new EOFException("end of stream");
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		jpeg.write(0xFF);
		jpeg.write(0xD8);
		previous = -1;
		while ((current = in.read()) != -1) {
			jpeg.write(current);
			if (previous == 0xFF && current == 0xD9) {
				break;
			}
			previous = current;
		}
		if (current == -1) {
			throw new EOFException("stream ended inside a frame");
		}
		Bitmap frame = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
		if (frame == null) {
			throw new IOException("frame does not decode");
		}
		return frame;
	}

	public void StopConnection() {
		try {
			in.close();
		} catch (IOException e) {
			// closing anyway
		}
		connection.disconnect();
	}
}
