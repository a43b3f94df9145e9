/*
 * Builds the screen as a FrameLayout with the ConnectingWords view first and the Bejeweled
 * controls added over it, then passes the activity and display metrics to GameBridge.i. It stores
 * itself and its handler in GameBridge's static fields and keeps the handler and view in its own
 * static fields too. Touches go to the controls, which are given the handler for their input.
 * Pause and resume reach the view first, then the bridge.
 */
package com.talrivio;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.raldanex.lib.GameBridge;

/**
 * The launcher activity: shows the game view under the on-screen controls and starts the engine.
 */
public class SupportGoogle1 extends Activity {
    public static GameHandler uiHandler;
    public static ConnectingWords connectingView;
    Bejeweled controls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameBridge.supportHandler = this;
        GameBridge.sdkVersion = Build.VERSION.SDK_INT;
        GameBridge.dataPath = getFilesDir().getPath();
        // Created before the controls, which are given this same handler.
        uiHandler = new GameHandler();
        GameBridge.callback = uiHandler;
        FrameLayout layout = new FrameLayout(this);
        connectingView = new ConnectingWords(this);
        layout.addView(connectingView);
        controls = new Bejeweled(this, layout, uiHandler);
        setContentView(layout);
        // Runs after setContentView, once the controls' views are in the layout.
        controls.update();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        GameBridge.i(this, metrics.widthPixels, metrics.heightPixels, metrics.density, metrics.xdpi, metrics.ydpi);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch the activity receives goes to the controls, whose return value reports
        // whether it was handled.
        return controls.onTouch(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // GLSurfaceView must be told of pause and resume to stop and restart its render thread.
        connectingView.onPause();
        GameBridge.p();
    }

    @Override
    protected void onResume() {
        super.onResume();
        connectingView.onResume();
        GameBridge.w();
    }

    /**
     * 0 draws a frame only on requestRender, 1 draws continuously.
     */
    public void setupGameView(int mode) {
        connectingView.setRenderMode(mode == 0 ? GLSurfaceView.RENDERMODE_WHEN_DIRTY : GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    /**
     * Runs on the main looper: hands the engine its ticks and the input events of the controls.
     */
    public static class GameHandler extends Handler {
        static final int TICK = 1;
        static final int INPUT = 2;

        public GameHandler() {
            // Bound to the main looper, so ticks and input run on the UI thread whichever thread
            // sends them.
            super(Looper.getMainLooper());
        }

        public void scheduleTick(long delayMillis) {
            // Each call queues one more tick; pending ticks are not replaced.
            sendEmptyMessageDelayed(TICK, delayMillis);
        }

        public void cancelTick() {
            // Removes every pending tick at once.
            removeMessages(TICK);
        }

        @Override
        public void handleMessage(Message msg) {
            // The engine's own message codes come without an event, whatever their number.
            if (msg.obj instanceof InputEvent) {
                // An InputEvent is passed on whatever the message code; anything else runs only as
                // a tick, so an INPUT code with no event does nothing.
                InputEvent event = (InputEvent) msg.obj;
                GameBridge.m(event.x, event.y, event.keyCode, event.type, event.action);
            } else if (msg.what == TICK) {
                GameBridge.h();
            }
        }
    }
}
