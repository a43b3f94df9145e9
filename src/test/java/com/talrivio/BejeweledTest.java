/*
 * Drives the controls with real MotionEvents dispatched to the launched activity and checks, in
 * order, which codes are pressed and released. launch swaps the controls' listener for a Recorder,
 * touch builds a multi-finger event and then runs the main looper so queued input is handled, and
 * assertEngine compares and clears the log. The tests cover each stick direction, switching
 * directions, the dead zone, a key held by one finger, and what the last finger up or a cancel
 * releases.
 */
package com.talrivio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Touches on the launched app in landscape, 470x320: the stick spans (9,199)-(121,311) around
 * (65,255), and the keys are 64 px squares from x 397 (X) leftwards, 247 to 311 in y.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class BejeweledTest {
    private static final int DOWN = MotionEvent.ACTION_DOWN;
    private static final int UP = MotionEvent.ACTION_UP;
    private static final int MOVE = MotionEvent.ACTION_MOVE;
    private static final int CANCEL = MotionEvent.ACTION_CANCEL;

    private SupportGoogle1 activity;
    private Bejeweled controls;
    /**
     * Entries read "press N" or "release N" with the event's key code.
     */
    private final List<String> engine = new ArrayList<>();

    /** Records what reaches the engine, in the order it arrives. */
    private class Recorder extends SupportGoogle1.GameHandler {
        @Override
        public void handleMessage(Message msg) {
            // Casts without checking, so only messages carrying an InputEvent may arrive here.
            InputEvent event = (InputEvent) msg.obj;
            engine.add((event.action == 0 ? "press " : "release ") + event.keyCode);
        }
    }

    @Before
    public void launch() throws Exception {
        activity = Robolectric.buildActivity(SupportGoogle1.class).setup().get();
        controls = activity.controls;
        // Replaced through reflection after setup, so only touches made by the tests reach the
        // Recorder.
        Field listener = Bejeweled.class.getDeclaredField("listener");
        listener.setAccessible(true);
        listener.set(controls, new Recorder());
    }

    /** Dispatches one event with a finger at each x, y pair, ids from 0, and lets the UI run. */
    private void touch(int action, int... xy) {
        // Each finger takes two ints, so four values describe two fingers with ids 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta and button state, device, edge flags, source and flags are 0 and both
        // precisions 1.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Runs whatever the controls queued with post, so the log is complete before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int pointer(int action, int index) {
        // Puts the finger index above the action bits: ACTION_POINTER_DOWN (5) with index 1 gives
        // 5 | 1 << 8 = 261.
        return action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }

    private void assertEngine(String... expected) {
        assertEquals(Arrays.asList(expected), engine);
        // Clearing here lets each later check see only the events since the last one.
        engine.clear();
    }

    @Test
    public void eachDirectionPressesItsKeysAndShowsItsImage() {
        // Edge midpoints and corners of the stick box: (65,199) is 56 px straight above the centre
        // (65,255), and (9,199) is up and left.
        int[][] points = {{65, 199}, {65, 310}, {9, 255}, {120, 255}, {9, 199}, {120, 199}, {9, 310}, {120, 310}};
        View[] images = {controls.up, controls.down, controls.left, controls.right,
                controls.upLeft, controls.upRight, controls.downLeft, controls.downRight};
        // Diagonals press two codes, horizontal first, and release them in that same order.
        String[] keys = {"19", "20", "21", "22", "21 19", "22 19", "21 20", "22 20"};
        for (int i = 0; i < points.length; i++) {
            String[] codes = keys[i].split(" ");
            touch(DOWN, points[i]);
            assertEquals(View.VISIBLE, images[i].getVisibility());
            // none is the stick's resting image, hidden while a direction image shows.
            assertEquals(View.INVISIBLE, controls.none.getVisibility());
            assertEngine(Arrays.stream(codes).map(code -> "press " + code).toArray(String[]::new));
            touch(UP, points[i]);
            assertEngine(Arrays.stream(codes).map(code -> "release " + code).toArray(String[]::new));
            assertEquals(View.VISIBLE, controls.none.getVisibility());
        }
    }

    @Test
    public void aNewDirectionReleasesTheOldOneFirstAndTheDeadZoneReleasesAll() {
        // Right, then up-right, then up: the old direction's codes are released before the new
        // ones are pressed, even 22, which right and up-right share.
        touch(DOWN, 120, 255);
        touch(MOVE, 120, 199);
        touch(MOVE, 65, 199);
        assertEngine("press 22", "release 22", "press 22", "press 19", "release 22", "release 19", "press 19");
        // (70,258) is 5 px right and 3 px below the centre, inside the dead zone, so the held 19
        // is released.
        touch(MOVE, 70, 258);
        assertEngine("release 19");
        assertEquals(View.VISIBLE, controls.none.getVisibility());
        // Lifting in the dead zone finds nothing held and sends nothing.
        touch(UP, 70, 258);
        assertEngine();
    }

    @Test
    public void aKeyIsHeldByOneFingerUntilItLifts() {
        // Triples of x, y and expected code; 429 is 32 px into the first 64 px key from x 397, and
        // each next point is 73 px further left.
        int[][] keys = {{429, 279, 52}, {356, 279, 54}, {283, 279, 31}, {210, 279, 51}};
        for (int[] key : keys) {
            touch(DOWN, key[0], key[1]);
            // A second finger 5 px right on the same key neither presses it again nor, when
            // lifted, releases it.
            touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), key[0], key[1], key[0] + 5, key[1]);
            touch(pointer(MotionEvent.ACTION_POINTER_UP, 1), key[0], key[1], key[0] + 5, key[1]);
            assertEngine("press " + key[2]);
            touch(UP, key[0], key[1]);
            assertEngine("release " + key[2]);
        }
    }

    @Test
    public void theLastFingerUpReleasesTheDirectionAndEveryKey() {
        touch(DOWN, 120, 255);
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 120, 255, 429, 279);
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 2), 120, 255, 429, 279, 356, 279);
        assertEngine("press 22", "press 52", "press 54");
        // UP is the last finger leaving: keys are released in the order pressed, then the
        // direction.
        touch(UP, 120, 255);
        assertEngine("release 52", "release 54", "release 22");
    }

    @Test
    public void theSticksOwnFingerUpOrACancelResetsTheStickOnly() {
        touch(DOWN, 120, 255);
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 120, 255, 429, 279);
        // Lifting index 0, the stick's finger, releases only the direction; the key under the
        // other finger stays pressed.
        touch(pointer(MotionEvent.ACTION_POINTER_UP, 0), 120, 255, 429, 279);
        assertEngine("press 22", "press 52", "release 22");
        assertEquals(View.VISIBLE, controls.none.getVisibility());

        // A new finger at index 0 on the stick presses 19; CANCEL then releases only that
        // direction, and the key waits for the final UP.
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 0), 65, 199, 429, 279);
        touch(CANCEL, 65, 199, 429, 279);
        assertEngine("press 19", "release 19");
        assertEquals(View.VISIBLE, controls.none.getVisibility());
        touch(UP, 429, 279);
        assertEngine("release 52");
    }
}
