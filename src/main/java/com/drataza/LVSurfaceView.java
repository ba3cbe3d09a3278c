/*
 * GLSurfaceView that owns an LVRenderer, gives it a translucent RGBA 8888 OpenGL ES 2.0 surface,
 * and drives the native renderer through the surface lifecycle. Native libraries are loaded once,
 * when the class loads. Each constructor runs init, which installs the config chooser and context
 * factory before setRenderer and then starts the native side. When the surface goes away, the view
 * flushes native buffers if the EGL context was already destroyed, or otherwise runs nativeFinish
 * on the GL thread and waits up to two seconds for it.
 */
package com.drataza;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * A simplified wrapper around the LVRenderer class, encapsulating the OpenGL ES control.
 *
 */
public class LVSurfaceView extends GLSurfaceView implements android.view.SurfaceHolder.Callback {
    /**
     * Kept in a field so surfaceDestroyed can ask whether the EGL context was destroyed.
     */
    com.drataza.LVSurfaceView.ContextFactory contextFactory = new ContextFactory();

    LVRenderer mRenderer = new LVRenderer();

    private static boolean deviceSupported = false;

    static {
        deviceSupported = LibraryLoader.loadLibraries();
    }

    // LOG_TAG
    private static String TAG = "LVRenderer";

    private boolean initialized = false;

    public LVSurfaceView(Context context) {
        super(context);

        android.util.Log.i(TAG, "LVSurfaceView: " + context);

        init(context);
    }

    public LVSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        android.util.Log.i(TAG, "init: " + context + " ; " + attrs);

        init(context);
    }

    /**
     * Blocks the calling thread for up to 2000 ms while the GL thread runs nativeFinish, and
     * returns after the timeout even if the queued event has not run.
     */
    public void deleteRenderer() {

        android.util.Log.d(TAG, "deleteRenderer");

        if (mRenderer != null) {
            // The lock is held from before the event is queued until wait releases it, so the
            // notify cannot come before the wait.
            synchronized (mRenderer) {
                // Some work needs to happen on the GL thread.
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mRenderer.nativeFinish();
                        synchronized (mRenderer) {
                            mRenderer.notifyAll();
                        }
                    }
                });

                try {
                    // wait releases the mRenderer monitor, which lets the queued runnable take it
                    // and call notifyAll; an interrupt ends the wait early and is swallowed.
                    mRenderer.wait(2000);
                }
                catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    // Sets up the EGL configuration, the context factory and the renderer.
    public void init(Context context) {
        android.util.Log.i(TAG, "init:" + context);

        // The check only logs; init does not return, so a second call repeats every step below,
        // including setRenderer.
        if (true == initialized) {
            android.util.Log.i(TAG, "already initialized");
        }

        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in the upper 16 bits, so 0x20000 means ES 2.0; a
        // lower value is only logged and setup continues.
        boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

        if (supportsEs2 == false) {
              android.util.Log.e(TAG, "OpenGLES20 not supported");
        }

        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        // GLSurfaceView requires the config chooser and context factory to be set before
        // setRenderer, which starts the GL thread.
        setEGLConfigChooser(new ConfigChooser());
        setEGLContextFactory(contextFactory);

        setRenderer(mRenderer);

        // Runs on the constructing thread right after setRenderer, and again from surfaceCreated
        // each time a surface appears.
        mRenderer.nativeInit();
        initialized = true;
        getHolder().addCallback(this);
    }

    /**
     * Rendering mode.
     *
     */
    public enum renderDisplay {
        DISPLAY_2D,
        DISPLAY_3D_Anaglyph,
        DISPLAY_3D_Grilli,
        DISPLAY_3D_SideBySide
    }

    public void setRendererDisplay(renderDisplay mode) {
        android.util.Log.i(TAG, "setRendererDisplay:" + mode);
        if (mRenderer != null)
            mRenderer.setRendererDisplay(mode);
    }


    /**
    * Creates OpenGL ES 2.0 contexts and records whether the context was destroyed.
    */
    private static final class ContextFactory implements GLSurfaceView.EGLContextFactory {

        /**
         * Written on the GL thread by createContext and destroyContext and read in
         * surfaceDestroyed; volatile makes the latest write visible there.
         */
        private volatile boolean contextLost = false;
        public boolean isContextLost() {
            return contextLost;
        }

        private static int CONTEXT_CLIENT_VERSION = 0x3098;

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {

            android.util.Log.w(TAG, "creating OpenGL ES 2.0 context");

            // Attribute pairs end with EGL_NONE; this single pair asks for client version 2,
            // matching the ES2 renderable bit the chooser requires.
            int[] attrib_list = {CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);

            // Reset so that after a new context is made, surfaceDestroyed takes the nativeFinish
            // path again.
            contextLost = false;

            return context;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {

            contextLost = true;

            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * To initialize the EGL config correctly
     *
     */
    private static final class ConfigChooser implements android.opengl.GLSurfaceView.EGLConfigChooser {

        protected int redSize = 8;
        protected int greenSize = 8;
        protected int blueSize = 8;
        protected int alphaSize = 8;
        protected int depthSize = 0;
        protected int stencilSize = 0;

        private final static int RED_SIZE = 0x3024;
        private final static int GREEN_SIZE = 0x3023;
        private final static int BLUE_SIZE = 0x3022;
        private static int glesVersionBit = EGL14.EGL_OPENGL_ES2_BIT;

        /**
         * eglChooseConfig treats these color sizes as minimums, so any ES2-renderable config with
         * at least 4 bits per RGB channel is admitted; the exact 8-bit filter happens in
         * findMatchingConfig.
         */
        private final static int[] configSpec = { RED_SIZE, 4, GREEN_SIZE, 4,
                                                BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE,
                                                glesVersionBit,
                                                EGL10.EGL_NONE };

        private int[] attribValue = new int[1];

        public ConfigChooser() {
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] numConfigs = new int[1];

            // The first call passes no array, only to learn how many configs match; the second
            // fills an array of that size.
            egl.eglChooseConfig(display, configSpec, null, 0, numConfigs);

            int configNumber = numConfigs[0];

            if (configNumber <= 0) {
                throw new IllegalArgumentException(
                    "No configs match configSpec");
            }

            EGLConfig[] configs = new EGLConfig[configNumber];
            egl.eglChooseConfig(display, configSpec,  configs, configNumber, numConfigs);

            return findMatchingConfig(egl, display, configs);
        }

        private EGLConfig findMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {

            // Returns the first config, in EGL's order, whose RGBA sizes are exactly 8/8/8/8 and
            // whose depth and stencil meet the minimums; e.g. an RGB565 config is skipped and an
            // RGBA8888 config with 24-bit depth is taken. Returns null if none qualifies.
            for (EGLConfig config : configs) {
                int depth = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
                int stencil = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);

                // With depthSize and stencilSize both 0, this test never skips a config.
                if ( (depth < depthSize) || (stencil < stencilSize) ) {
                    continue;
                }

                int red = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
                int green = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
                int blue = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
                int alpha = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);

                if ((red == redSize) && (green == greenSize) && (blue == blueSize) && (alpha == alphaSize)) {
                    return config;
                }
            }

            return null;
        }

        private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attrib) {
            // A failed query yields 0, which passes the depth and stencil tests but fails the
            // 8-bit color match; attribValue is reused between calls.
            if (egl.eglGetConfigAttrib(display, config, attrib, attribValue) == true) {
                return attribValue[0];
            }
            return 0;

        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////
    // Surface callbacks
    /////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////

    /* (non-Javadoc)
     * @see android.opengl.GLSurfaceView#surfaceCreated(android.view.SurfaceHolder)
     */
    @Override
    public void surfaceCreated(android.view.SurfaceHolder holder) {
        android.util.Log.d(TAG, "=== surfaceCreated" + holder);
        // super runs first, so GLSurfaceView handles the new surface before nativeInit is called.
        super.surfaceCreated(holder);

        if (mRenderer != null) {
            mRenderer.nativeInit();
        }
    }

    @Override
    public void surfaceDestroyed(android.view.SurfaceHolder holder) {
       android.util.Log.d(TAG, "=== surfaceDestroyed " + holder);
        if (mRenderer != null) {
            // If the context was already destroyed, only nativeFlushBuffers runs and nothing is
            // queued on the GL thread; otherwise deleteRenderer blocks for up to 2 s.
            if (true == contextFactory.isContextLost()) {
                mRenderer.nativeFlushBuffers();
            }
            else {
                deleteRenderer();
            }
        }
        // Runs after deleteRenderer, so the queued nativeFinish is handled by the GL thread before
        // it is told the surface is gone, unless the 2 s wait timed out.
        super.surfaceDestroyed(holder);
    }
}
