/* Stand-in for the camera SDK's CustomBufferData: one queued audio frame. */
package com.ipcamera.demo.utils;

public class CustomBufferData {
	public CustomBufferHead head;
	public byte[] data;
}
