/*
 * Stand-in for the camera SDK's MyRender, a YUV renderer: it keeps the newest frame given to
 * writeSample and asks its view to draw; drawing clears the surface, it renders no picture.
 */
package com.ipcamera.demo.utils;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyRender implements GLSurfaceView.Renderer {
	private final GLSurfaceView view;
	public byte[] frame;
	public int width;
	public int height;
	public int frameCount;

	public MyRender(GLSurfaceView view) {
		this.view = view;
	}

	public void writeSample(byte[] data, int width, int height) {
		synchronized (this) {
			frame = data;
			this.width = width;
			this.height = height;
			frameCount++;
		}
		view.requestRender();
	}

	/**
	 * Empty: no shader or texture is set up, since nothing is drawn from the frame.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		gl.glViewport(0, 0, w, h);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	}
}
