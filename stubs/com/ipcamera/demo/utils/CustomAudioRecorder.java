/* Stand-in for the camera SDK's CustomAudioRecorder; the app only names the type. */
package com.ipcamera.demo.utils;

/**
 * With no members it can only be named as a type; it records nothing.
 */
public class CustomAudioRecorder {
}
