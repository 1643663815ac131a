/* Stand-in for the camera SDK's CustomBuffer: the queue of audio frames for the player. */
package com.ipcamera.demo.utils;

import java.util.LinkedList;

public class CustomBuffer {
	private final LinkedList<CustomBufferData> queue = new LinkedList<CustomBufferData>();

	/**
	 * Frames are only added; with no method to take or clear them, nothing reads this queue.
	 */
	public synchronized void addData(CustomBufferData data) {
		queue.addLast(data);
	}
}
