/*
 * Stand-in for the camera SDK's CustomVideoRecord: the PopupMsg.VideoRecorder that writes the
 * camera's H264 data, as it comes, to a new file for the DID in the app's storage.
 */
package com.ipcamera.demo.utils;

import android.content.Context;
import android.util.Log;

import com.syvetor.util.main.PopupMsg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CustomVideoRecord implements PopupMsg.VideoRecorder {
	private final PopupMsg popup;
	private final String did;
	private final Context context;
	private FileOutputStream out;

	public CustomVideoRecord(PopupMsg popup, String did, Context context) {
		this.popup = popup;
		this.did = did;
		this.context = context;
	}

	/**
	 * mode is only logged, not used.
	 */
	public synchronized void startRecordVideo(int mode) {
		File file = new File(context.getFilesDir(), did + "_" + System.currentTimeMillis() + ".h264");
		try {
			out = new FileOutputStream(file);
			popup.setVideoRecord(this);
			Log.d("CustomVideoRecord", "recording to " + file + ", mode " + mode);
		} catch (IOException e) {
			Log.e("CustomVideoRecord", "cannot open " + file, e);
		}
	}

	public synchronized void stopRecordVideo() {
		popup.setVideoRecord(null);
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				Log.e("CustomVideoRecord", "close", e);
			}
			out = null;
		}
	}

	@Override
	public synchronized void VideoRecordData(int type, byte[] data, int size, int ts, int tspan) {
		if (out == null) {
			return;
		}
		try {
			out.write(data, 0, size);
		} catch (IOException e) {
			Log.e("CustomVideoRecord", "write", e);
		}
	}
}
