/* Stand-in for the camera SDK's CustomBufferHead: the head of one queued audio frame. */
package com.ipcamera.demo.utils;

public class CustomBufferHead {
	public int startcode;
	public int length;
}
