/*
 * Stand-in for the camera SDK's native library and the P2P camera behind it (a device). It plays
 * one camera whose own DID and password come from the settings camera.did and camera.password
 * (Java system properties). It reports connection status, sends YUV420 frames and, while local
 * recording is on, H264 data, each through BridgeService as the native layer would.
 */
package vstc2.nativecaller;

import com.ipcamera.demo.BridgeService;

import java.nio.ByteBuffer;

public class NativeCaller {

	/** The stand-in camera's picture size. */
	public static final int WIDTH = 320;
	public static final int HEIGHT = 240;
	private static final int FRAME_INTERVAL_MS = 100;
	private static final int CONNECT_DELAY_MS = 300;

	private static String initString;
	private static boolean initialized;
	private static String onlineDid;
	private static Thread streamThread;
	private static volatile boolean streaming;
	private static volatile boolean recording;

	/** Takes the SDK's server string as it comes; it is not decoded. */
	public static synchronized int PPPPInitialOther(String svr) {
		initString = svr;
		return 0;
	}

	/** Starts the native layer afresh: a session still open from before is dropped. */
	public static int Init() {
		Free();
		synchronized (NativeCaller.class) {
			initialized = initString != null;
			return initialized ? 0 : -1;
		}
	}

	/** Stops the stream and drops the connection; Init is needed again before StartPPPP. */
	public static int Free() {
		stopStream();
		synchronized (NativeCaller.class) {
			onlineDid = null;
			recording = false;
			initialized = false;
		}
		return 0;
	}

	/**
	 * Connects in the background and reports status type 0: param 0 (connecting), then 2 (online)
	 * when did and password are the camera's, 3 when the DID is not the camera's, 1 when the
	 * password is wrong.
	 */
	public static synchronized int StartPPPP(final String did, String user, final String pwd,
			int bEnableLanSearch, String accountName) {
		// user, bEnableLanSearch and accountName are ignored; only did and pwd are checked against
		// the system properties.
		if (!initialized) {
			return -1;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				BridgeService.PPPPMsgNotify(did, 0, 0);
				try {
					Thread.sleep(CONNECT_DELAY_MS);
				} catch (InterruptedException e) {
					return;
				}
				int status;
				if (did == null || !did.equals(System.getProperty("camera.did"))) {
					status = 3;
				} else if (pwd == null || !pwd.equals(System.getProperty("camera.password"))) {
					status = 1;
				} else {
					synchronized (NativeCaller.class) {
						onlineDid = did;
					}
					status = 2;
				}
				BridgeService.PPPPMsgNotify(did, 0, status);
			}
		}, "pppp-connect").start();
		return 0;
	}

	/** Sends frames from the camera's own thread until StopPPPPLivestream or Free. */
	public static synchronized int StartPPPPLivestream(String did, int streamid, int substream) {
		// streamid and substream are ignored: every stream is the same 320x240 ramp at one frame
		// each 100 ms.
		if (did == null || !did.equals(onlineDid)) {
			return -1;
		}
		if (streamThread != null) {
			return 0;
		}
		streaming = true;
		streamThread = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int frame = 0; streaming; frame++) {
					byte[] yuv = picture(frame);
					BridgeService.VideoData(yuv, 1, yuv.length, WIDTH, HEIGHT);
					if (recording) {
						byte[] h264 = h264Unit(frame);
						// The type is 0 every 25th frame and 1 otherwise, matching the header byte
						// in h264Unit; the bytes are not encoded video.
						BridgeService.H264Data(h264, frame % 25 == 0 ? 0 : 1, h264.length);
					}
					try {
						Thread.sleep(FRAME_INTERVAL_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "pppp-stream");
		streamThread.start();
		return 0;
	}

	public static int StopPPPPLivestream(String did) {
		stopStream();
		return 0;
	}

	private static void stopStream() {
		Thread thread;
		synchronized (NativeCaller.class) {
			thread = streamThread;
			streamThread = null;
			streaming = false;
		}
		if (thread != null && thread != Thread.currentThread()) {
			thread.interrupt();
			try {
				thread.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Answers with the camera's parameters through callBackCameraParamNotify. */
	public static synchronized int PPPPGetSystemParams(String did, int paramType) {
		if (did == null || !did.equals(onlineDid)) {
			return -1;
		}
		// Fixed values, whatever paramType asks for: resolution 0, then 128 for brightness,
		// contrast, hue and saturation, and flip 0.
		BridgeService.CameraParamNotify(did, 0, 128, 128, 128, 128, 0);
		return 0;
	}

	/** 1 starts sending H264 data beside the frames, 0 stops it. */
	public static synchronized int RecordLocal(String did, int bRecordStart) {
		if (did == null || !did.equals(onlineDid)) {
			return -1;
		}
		recording = bRecordStart == 1;
		return 0;
	}

	/** Converts an I420 picture to RGB565, two bytes a pixel, low byte first. */
	public static int YUV4202RGB565(byte[] yuv, byte[] rgb, int width, int height) {
		int frameSize = width * height;
		int chromaWidth = width / 2;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = (y / 2) * chromaWidth + x / 2;
				int luma = (yuv[y * width + x] & 0xFF) - 16;
				int u = (yuv[frameSize + c] & 0xFF) - 128;
				int v = (yuv[frameSize + frameSize / 4 + c] & 0xFF) - 128;
				int r = clamp((298 * luma + 409 * v + 128) >> 8);
				int g = clamp((298 * luma - 100 * u - 208 * v + 128) >> 8);
				int b = clamp((298 * luma + 516 * u + 128) >> 8);
				int pixel = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				int i = 2 * (y * width + x);
				rgb[i] = (byte) pixel;
				rgb[i + 1] = (byte) (pixel >> 8);
			}
		}
		return 0;
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}

	/** A grey ramp that moves with the frame number, with neutral chroma. */
	private static byte[] picture(int frame) {
		byte[] yuv = new byte[WIDTH * HEIGHT * 3 / 2];
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				yuv[y * WIDTH + x] = (byte) (x + y + frame * 4);
			}
		}
		java.util.Arrays.fill(yuv, WIDTH * HEIGHT, yuv.length, (byte) 128);
		return yuv;
	}

	/** One access unit: start code, NAL header (IDR every 25th frame), then the frame number. */
	private static byte[] h264Unit(int frame) {
		return ByteBuffer.allocate(9).putInt(1).put((byte) (frame % 25 == 0 ? 0x65 : 0x41))
				.putInt(frame).array();
	}
}
