package com.garrino.snapschool.recognition;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * The surface the renderer draws the camera's frames on, translucent so that the scan overlay
 * shows over it.
 */
public class GLView extends GLSurfaceView {

    public GLView(Context context) {
        super(context);
    }

    public void init(int depth, int stencil) {
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
    }
}
