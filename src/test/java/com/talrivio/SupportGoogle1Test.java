/*
 * Checks the wiring between the launched activity, its views and GameBridge through the bridge's
 * own calls: static handlers and layout, tick timing, render modes and the GL surface, sound
 * written to an AudioTrack, device facts, config asset lookup, the shared bitmap and lifecycle
 * forwarding. Every test starts from a freshly set-up landscape activity, and ShadowLooper
 * advances the main looper's clock so delayed messages can be stepped a millisecond at a time.
 */
package com.talrivio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.raldanex.lib.GameBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Launches the app as its host does; the stand-in engine prints what reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SupportGoogle1Test {
    private ActivityController<SupportGoogle1> controller;
    private SupportGoogle1 activity;

    @Before
    public void launch() {
        // setup() runs create, start and resume, so onCreate's static wiring is in place before
        // each test.
        controller = Robolectric.buildActivity(SupportGoogle1.class).setup();
        activity = controller.get();
    }

    @Test
    public void startShowsTheGameViewUnderTheControlsAndHandsTheEngineItsHandlers() {
        assertSame(activity, GameBridge.supportHandler);
        assertSame(SupportGoogle1.uiHandler, GameBridge.callback);
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        // The game view is the layout's first child, so the controls' views draw over it.
        assertSame(SupportGoogle1.connectingView, layout.getChildAt(0));
        assertSame(ConnectingWords.instance, SupportGoogle1.connectingView);
        // The game view, the nine stick images and the four keys.
        assertEquals(14, layout.getChildCount());
        assertEquals(View.VISIBLE, activity.controls.none.getVisibility());
        assertEquals(View.INVISIBLE, activity.controls.up.getVisibility());
    }

    @Test
    public void ticksArriveAfterTheirDelayUnlessCancelled() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Still pending at 49 ms and gone at 50 ms, so the tick waits exactly its delay.
        GameBridge.dispatchTime(50);
        looper.idleFor(Duration.ofMillis(49));
        assertTrue(SupportGoogle1.uiHandler.hasMessages(SupportGoogle1.GameHandler.TICK));
        looper.idleFor(Duration.ofMillis(1));
        assertFalse(SupportGoogle1.uiHandler.hasMessages(SupportGoogle1.GameHandler.TICK));

        GameBridge.dispatchTime(50);
        // After dispatchEvent no tick is pending, though 50 ms were still left.
        GameBridge.dispatchEvent();
        assertFalse(SupportGoogle1.uiHandler.hasMessages(SupportGoogle1.GameHandler.TICK));

        // An engine code waits for its delay, and one equal to the input events' code still
        // carries no event.
        GameBridge.sendDelayedMessage(30, SupportGoogle1.GameHandler.INPUT);
        looper.idleFor(Duration.ofMillis(29));
        assertTrue(SupportGoogle1.uiHandler.hasMessages(SupportGoogle1.GameHandler.INPUT));
        // GameHandler ignores it, since its object is not an InputEvent and its code is not TICK.
        looper.idleFor(Duration.ofMillis(1));
        assertFalse(SupportGoogle1.uiHandler.hasMessages(SupportGoogle1.GameHandler.INPUT));
    }

    @Test
    public void renderModeFramesAndSurfaceFollowTheEngine() {
        ConnectingWords view = SupportGoogle1.connectingView;
        // Only 0 selects drawing on demand; -1 and 2 both give continuous drawing, as
        // setupGameView tests for 0 alone.
        GameBridge.setMode(0);
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
        GameBridge.requestRender();
        GameBridge.setMode(-1);
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
        GameBridge.setMode(0);
        GameBridge.setMode(2);
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());

        // The GL thread's part: the surface is made, then a frame is drawn.
        view.onSurfaceCreated(null, null);
        view.onDrawFrame(null);
        Surface surface = view.surface;
        assertTrue(surface.isValid());
        // Afterwards the Surface is invalid, the state releaseSurface leaves it in.
        GameBridge.pauseWords();
        assertFalse(surface.isValid());
    }

    @Test
    public void soundWritesTheEngineBufferToAPlayingTrack() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Collects every byte any AudioTrack writes, in order.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.write(data, 0, data.length));
        // 22050 Hz, two channels and 16 bits give a stereo 16-bit streaming track.
        assertEquals(AudioTrack.STATE_INITIALIZED, GameBridge.routeInput(22050, 2, 16, 4096));
        GameBridge.startBridge();

        // The engine fills the shared buffer, then asks for part of it to be played.
        Field buffer = GameBridge.class.getDeclaredField("buffer");
        buffer.setAccessible(true);
        // Eight bytes are set, but routeKey(4) must write and report only the first four.
        buffer.set(null, new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        assertEquals(4, GameBridge.routeKey(4));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, written.toByteArray());

        Field nativeBridge = GameBridge.class.getDeclaredField("nativeBridge");
        nativeBridge.setAccessible(true);
        AudioTrack track = ((NativeBridge) nativeBridge.get(null)).track;
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        // A flush after the pause leaves the track paused; resume returns it to playing.
        GameBridge.pauseBridge();
        GameBridge.clearBridge();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
        GameBridge.resumeBridge();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
    }

    @Test
    public void deviceFactsDescribeThisActivityAndMachine() {
        // Slash-separated, the form JNI class names take.
        assertEquals("com/raldanex/lib/GameBridge", GameBridge.getClassPath());
        // The data directory is the parent of filesDir, not filesDir itself.
        assertEquals(activity.getFilesDir().getParent(), GameBridge.getDataDir());
        assertEquals(35, GameBridge.getSdkVersion());
        // CPU count and memory vary by machine, so only their format is checked.
        assertTrue(GameBridge.getCPUCount().matches("[1-9][0-9]*"));
        assertTrue(GameBridge.getTotalMemory().matches("[0-9]+ kB"));
        assertNotNull(GameBridge.getHardwareInfo());
        // 470 by 320 is the landscape screen these tests run on.
        assertEquals(470, GameBridge.GetScreenHRes(activity));
        assertEquals(320, GameBridge.GetScreenVRes(activity));
        assertEquals(32, GameBridge.GetBitsPerPixel(activity));
        assertEquals(activity.getResources().getConfiguration().keyboard, GameBridge.GetKeyboardType(activity));
        assertFalse(GameBridge.HasTrackBall(activity));
    }

    @Test
    public void configFilesAreServedOnlyUnderListedNamesThatExist() throws Exception {
        // mm.cfg is shipped empty, so its descriptor reports length 0.
        AssetFileDescriptor settings = GameBridge.GetAssetFileDescriptor(activity, "mm.cfg");
        assertNotNull(settings);
        assertEquals(0, settings.getLength());
        // Closed so the open descriptor does not outlive the test.
        settings.close();
        // Listed but not shipped, then shipped but not listed.
        assertNull(GameBridge.GetAssetFileDescriptor(activity, "oem.cfg"));
        assertNull(GameBridge.GetAssetFileDescriptor(activity, "mm_cfg"));
    }

    @Test
    public void textCanvasDrawsIntoTheSharedBitmapFromAFreshStart() {
        Bitmap bitmap = GameBridge.getBitmap();
        // Repeated calls return the same Bitmap instance.
        assertSame(bitmap, GameBridge.getBitmap());
        GameBridge.setCanvasBitmap();
        assertNotNull(GameBridge.newPaint());
    }

    @Test
    public void pauseAndResumeReachTheGameView() {
        List<String> calls = new ArrayList<>();
        // Works because onPause and onResume read the static field when called; building this view
        // also moves ConnectingWords.instance to it.
        SupportGoogle1.connectingView = new ConnectingWords(activity) {
            @Override
            public void onPause() {
                calls.add("pause");
                super.onPause();
            }

            @Override
            public void onResume() {
                calls.add("resume");
                super.onResume();
            }
        };
        // The view must see pause before resume, in lifecycle order.
        controller.pause().resume();
        assertEquals(Arrays.asList("pause", "resume"), calls);
    }
}
