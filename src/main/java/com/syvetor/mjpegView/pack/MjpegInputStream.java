/*
 * Opens an HTTP camera over a plain TCP socket and reads JPEG frames from it. read is the only way
 * to build an instance: it connects, sends a hand-built GET with optional Basic credentials,
 * checks the status line and skips the headers. It then returns the object positioned at the first
 * body byte. readMjpegFrame is called repeatedly on that same buffered stream. StopConnection
 * closes the shared socket, which makes a read blocked in readMjpegFrame end with an IOException.
 */
package com.syvetor.mjpegView.pack;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Reads JPEG frames from an HTTP camera: a multipart MJPEG stream, or a single JPEG answer such as
 * a recording server's snapshot. Each frame runs from the JPEG start marker to its end marker. It
 * asks over HTTP/1.0 on its own socket, so that StopConnection ends a read that is waiting.
 */
public class MjpegInputStream {
	/**
	 * Only the connect step has a timeout; reads have none, so a camera that stops sending blocks
	 * readMjpegFrame until StopConnection closes the socket.
	 */
	private static final int CONNECT_TIMEOUT_MS = 5000;

	private final Socket socket;
	private final InputStream in;

	private MjpegInputStream(Socket socket) throws IOException {
		this.socket = socket;
		// The buffer matters because readLine and the frame scan read one byte at a time. Header
		// and body bytes come from this one buffer, so body bytes fetched along with the headers
		// are still there for the first frame.
		this.in = new BufferedInputStream(socket.getInputStream());
	}

	/**
	 * Opens the stream at url, on port when the address names none; a user given is sent with
	 * basic authentication. Throws IOException when nothing answers or the answer is not 200 OK.
	 */
	public static MjpegInputStream read(String url, int port, String user, String password)
			throws IOException {
		URL address = new URL(url.contains("://") ? url : "http://" + url);
		Socket socket = new Socket();
		// getPort is -1 when the address names no port, so the parameter is used only then;
		// "host:8080/video" connects to 8080 whatever port says.
		socket.connect(new InetSocketAddress(address.getHost(),
				address.getPort() == -1 ? port : address.getPort()), CONNECT_TIMEOUT_MS);
		MjpegInputStream stream = new MjpegInputStream(socket);
		// getFile keeps any query string; an address with no path asks for "/".
		StringBuilder request = new StringBuilder("GET ")
				.append(address.getFile().isEmpty() ? "/" : address.getFile())
				.append(" HTTP/1.0\r\nHost: ").append(address.getHost()).append("\r\n");
		if (user != null && !user.isEmpty()) {
			// A null password is sent as empty, giving "user:". NO_WRAP keeps the encoded value on
			// the header's single line.
			String credentials = user + ":" + (password == null ? "" : password);
			request.append("Authorization: Basic ").append(
					Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP)).append("\r\n");
		}
		OutputStream out = socket.getOutputStream();
		// The extra CRLF is the blank line that ends the request headers; ISO-8859-1 writes one
		// byte per character.
		out.write(request.append("\r\n").toString().getBytes("ISO-8859-1"));
		out.flush();
		try {
			String status = stream.readLine();
			// Only HTTP/1.0 or 1.1 with status 200 passes; \b rejects "2000". For example,
			// "HTTP/1.1 401 Unauthorized" throws with that line in the message.
			if (!status.matches("HTTP/1\\.[01] 200\\b.*")) {
				throw new IOException(address + " answers " + status);
			}
			// Header lines are dropped up to the blank line, so Content-Type and any lengths are
			// never used.
			while (!stream.readLine().isEmpty()) {
				// the answer's headers
			}
		} catch (IOException e) {
			// The caller gets no object to stop on failure, so the socket is closed here before
			// the same exception is rethrown; this includes an EOFException from readLine.
			socket.close();
			throw e;
		}
		return stream;
	}

	/**
	 * Reads up to LF, drops every CR, and maps each byte to a char as Latin-1. The end of the
	 * stream before a LF throws, so a server that closes mid-headers makes read fail.
	 */
	private String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1) {
				throw new EOFException("end of stream");
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	/** The next frame; throws IOException at the stream's end or when a frame does not decode. */
	public Bitmap readMjpegFrame() throws IOException {
		// -1 can never equal 0xFF, so the first byte read cannot complete a marker on its own.
		int previous = -1;
		int current;
		// skip boundaries and part headers up to the start marker FF D8
		while ((current = in.read()) != -1) {
			// Everything before FF D8 is discarded, such as boundary lines, part headers and the
			// CRLF after the last frame, so a multipart stream and a bare JPEG answer are read the
			// same way.
			if (previous == 0xFF && current == 0xD8) {
				break;
			}
			previous = current;
		}
		if (current == -1) {
			throw new EOFException("end of stream");
		}
		// The scan has consumed the start marker, so it is written back first.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		jpeg.write(0xFF);
		jpeg.write(0xD8);
		// The reset keeps the D8 just read from pairing with anything; an end marker must be two
		// fresh bytes.
		previous = -1;
		while ((current = in.read()) != -1) {
			jpeg.write(current);
			// The frame ends at the first FF D9 and includes it. Bytes after it stay in the stream
			// for the next call's skip.
			if (previous == 0xFF && current == 0xD9) {
				break;
			}
			previous = current;
		}
		if (current == -1) {
			throw new EOFException("stream ended inside a frame");
		}
		// decodeByteArray returns null for bytes it cannot decode; turning that into an
		// IOException lets callers handle bad frames and broken streams alike.
		Bitmap frame = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
		if (frame == null) {
			throw new IOException("frame does not decode");
		}
		return frame;
	}

	/**
	 * Meant to be called from another thread to end a blocked read; a second call or a close error
	 * is ignored.
	 */
	public void StopConnection() {
		try {
			socket.close();
		} catch (IOException e) {
			// closed anyway
		}
	}
}
