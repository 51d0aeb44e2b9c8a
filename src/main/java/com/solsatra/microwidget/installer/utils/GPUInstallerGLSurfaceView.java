/*
 * Draws an empty black scene with GL: the clear colour is set once when the surface is created,
 * the viewport is matched to each new size, and each frame clears only the colour buffer.
 */
package com.solsatra.microwidget.installer.utils;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The installer's full-screen background: a GL view that is cleared to black.
 */
public final class GPUInstallerGLSurfaceView extends GLSurfaceView
{
	public GPUInstallerGLSurfaceView(Context context)
	{
		super(context);
		setRenderer(new Renderer()
		{
			public void onSurfaceCreated(GL10 gl, EGLConfig config)
			{
				gl.glClearColor(0f, 0f, 0f, 1f);
			}

			public void onSurfaceChanged(GL10 gl, int width, int height)
			{
				gl.glViewport(0, 0, width, height);
			}

			public void onDrawFrame(GL10 gl)
			{
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			}
		});
	}
}
