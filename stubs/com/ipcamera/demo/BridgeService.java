/*
 * Stand-in for the camera SDK's BridgeService: the Android service through which the camera's
 * native layer (here the NativeCaller stand-in) hands its callbacks on to the interfaces set.
 */
package com.ipcamera.demo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The four static notify methods pass their arguments to the listener last given to the matching
 * setter, reading the field once so the check and the call see one object; with none set, the call
 * is dropped.
 */
public class BridgeService extends Service {

	private static IpcamClientInterface ipcamClientInterface;
	private static PlayInterface playInterface;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void setIpcamClientInterface(IpcamClientInterface ipcamClientInterface) {
		BridgeService.ipcamClientInterface = ipcamClientInterface;
	}

	public static void setPlayInterface(PlayInterface playInterface) {
		BridgeService.playInterface = playInterface;
	}

	// connection status, handed on from the native layer
	public static void PPPPMsgNotify(String did, int type, int param) {
		IpcamClientInterface client = ipcamClientInterface;
		if (client != null) {
			client.BSMsgNotifyData(did, type, param);
		}
	}

	public static void VideoData(byte[] videobuf, int h264Data, int len, int width, int height) {
		PlayInterface play = playInterface;
		if (play != null) {
			play.callBaceVideoData(videobuf, h264Data, len, width, height);
		}
	}

	public static void H264Data(byte[] h264, int type, int size) {
		PlayInterface play = playInterface;
		if (play != null) {
			play.callBackH264Data(h264, type, size);
		}
	}

	public static void CameraParamNotify(String did, int resolution, int brightness, int contrast,
			int hue, int saturation, int flip) {
		PlayInterface play = playInterface;
		if (play != null) {
			play.callBackCameraParamNotify(did, resolution, brightness, contrast, hue, saturation, flip);
		}
	}

	public interface IpcamClientInterface {
		void BSMsgNotifyData(String did, int type, int param);

		void BSSnapshotNotify(String did, byte[] bImage, int len);

		void callBackUserParams(String did, String user1, String pwd1, String user2, String pwd2,
				String user3, String pwd3);

		void CameraStatus(String did, int status);
	}

	public interface PlayInterface {
		void callBackCameraParamNotify(String did, int resolution, int brightness, int contrast,
				int hue, int saturation, int flip);

		void callBaceVideoData(byte[] videobuf, int h264Data, int len, int width, int height);

		void callBackMessageNotify(String did, int msgType, int param);

		void callBackAudioData(byte[] pcm, int len);

		void callBackH264Data(byte[] h264, int type, int size);
	}
}
