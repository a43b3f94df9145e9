/*
 * Runs the game's GL view as its own renderer, so GLSurfaceView calls both callbacks on its render
 * thread. onSurfaceCreated makes a texture-backed Surface and hands it, the texture id and the
 * SurfaceTexture to GameBridge.e, and every onDrawFrame calls GameBridge.o. The static instance
 * and the two surface fields are shared with callers such as releaseSurface.
 */
package com.talrivio;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.raldanex.lib.GameBridge;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view. It renders itself: each frame is the engine's, drawn into the Surface that
 * the view hands the engine when its GL surface is created.
 */
public class ConnectingWords extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * Set by the constructor, so it always points at the most recently built view.
     */
    public static ConnectingWords instance;
    Surface surface;
    SurfaceTexture surfaceTexture;

    public ConnectingWords(Context context) {
        super(context);
        instance = this;
        setRenderer(this);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        surfaceTexture = new SurfaceTexture(textures[0]);
        surface = new Surface(surfaceTexture);
        // A new texture and Surface are made each time the GL surface is created.
        GameBridge.e(surface, textures[0], surfaceTexture);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GameBridge.o();
    }

    /**
     * Needs onSurfaceCreated to have run first, since both fields stay null until then.
     */
    public void releaseSurface() {
        surface.release();
        surfaceTexture.release();
    }
}
