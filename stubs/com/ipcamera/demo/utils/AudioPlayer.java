/*
 * Stand-in for the camera SDK's AudioPlayer (an audio device). The app never starts playback, so
 * it only tells that it is not playing.
 */
package com.ipcamera.demo.utils;

public class AudioPlayer {
	private boolean playing = false;

	/**
	 * Ignores the buffer, so nothing ever plays and isAudioPlaying stays false.
	 */
	public AudioPlayer(CustomBuffer buffer) {
	}

	public boolean isAudioPlaying() {
		return playing;
	}
}
