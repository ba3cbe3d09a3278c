/*
 * GLSurfaceView renderer that forwards the GL thread's draw and resize callbacks to native code
 * and turns the display mode enum into a native integer code.
 */
package com.drataza;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class LVRenderer implements android.opengl.GLSurfaceView.Renderer{

    // LOG_TAG
    private static String TAG = "LVRenderer";

    native void nativeInit();
    native void nativeFlushBuffers();
    native void nativeFinish();
    /**
     * Called once per frame by onDrawFrame, which ignores the int it returns.
     */
    native int nativeDraw();
    private native int nativeSetRendererDisplay(int displayMode);
    native int nativeChangeSurface(int surfaceWidth, int surfaceHeight);

    private Object lock = null;

    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    // Native handles
    private final int mNativeRenderer;
    private final int mNativeJniInterfaceCtx;

    public LVRenderer() {
        // Both handles are set to 0 here, and no Java code in this class changes them.
        mNativeRenderer = 0;
        mNativeJniInterfaceCtx = 0;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        nativeDraw();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        android.util.Log.v(TAG, "onSurfaceChanged: " + width + "x" + height);

        // The size is stored before the native side is told of it.
        surfaceWidth = width;
        surfaceHeight = height;

        nativeChangeSurface(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        android.util.Log.v(TAG, "onSurfaceCreated");
    }

    public void setRendererDisplay(LVSurfaceView.renderDisplay mode) {
        // Codes follow the enum order: DISPLAY_2D is 0, Anaglyph 1, Grilli 2, SideBySide 3. A null
        // mode throws NullPointerException at the switch, and default is reached only by an enum
        // value outside these four.
        switch (mode) {
            case DISPLAY_2D:
                nativeSetRendererDisplay(0);
                break;
            case DISPLAY_3D_Anaglyph:
                nativeSetRendererDisplay(1);
                break;
            case DISPLAY_3D_Grilli:
                nativeSetRendererDisplay(2);
                break;
            case DISPLAY_3D_SideBySide:
                nativeSetRendererDisplay(3);
                break;
            default:
                android.util.Log.e(TAG, "setRendererDisplayMode - ERROR : unexpected renderer display : " + mode);
                break;
        }
    }
}
