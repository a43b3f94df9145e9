/*
 * On-screen touch controls for a game: a directional stick drawn as stacked images, plus a row of
 * four key buttons. They are laid out in a FrameLayout and turned into key events for a
 * SupportGoogle1.GameHandler. The constructor sizes everything from the screen height and sets the
 * shared KeyCodes, and update must then be called to add the views and set the hit areas. onTouch
 * maps a pointer inside the stick bounds to a direction and posts press and release events when
 * that direction changes. A pointer that lands on a key rect toggles that key. The current
 * direction lives in the static Direction fields, which every instance shares.
 */
package com.talrivio;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public final class Bejeweled {
    /**
     * offsetX and offsetY hold the touch position within the stick, each from -1 to 1 with 0 at
     * the centre. onTouch derives angle and magnitude from them.
     */
    float offsetX;
    float offsetY;
    float angle;
    float magnitude;
    private final float pi;
    /**
     * Either 4 or 8: sets how many stick directions onTouch resolves and which stick views it adds
     * and removes.
     */
    private int layoutMode;
    /**
     * Selects which key codes the constructor writes into KeyCodes: 0 for the arrow pad, 1 for
     * letter keys.
     */
    private int keyMapping;
    /**
     * When true, update does not place the stick. It appears under the first touch in the
     * lower-left zone and is removed on release.
     */
    private boolean floatingStick;
    /**
     * When true, a down touch outside the stick is matched against the keys. When false, it is
     * sent as a raw touch event instead.
     */
    private boolean keyboardMode;
    /**
     * The floating stick zone is the left 0.2 of the screen width and the bottom 0.6 of the screen
     * height.
     */
    private final float touchZoneWidthRatio;
    private final float touchZoneHeightRatio;
    /**
     * Minimum magnitude, as a fraction of the stick's half size, before any direction is reported.
     */
    private final float deadZoneRatio;
    /**
     * Stick size, key size and all margins are fractions of the screen height, so the layout
     * scales with the display.
     */
    private final float stickSizeRatio;
    private final float keySizeRatio;
    private final float marginLeftRatio;
    private final float marginBottomRatio;
    private final float keyMarginXRatio;
    private final float keyMarginYRatio;
    public boolean initialized;
    /**
     * True while a floating stick is on screen, so a second touch does not add its views again.
     */
    private boolean stickAdded;
    /**
     * Stick hit area in top-origin screen coordinates, as set by setBounds.
     */
    Rect bounds;
    public List<KeyLayout> keyLayouts;
    private int stickSize;
    private int keySize;
    private Point touchPoint;
    private Point centerPoint;
    private Point topLeftPoint;
    private Point bottomRightPoint;
    /**
     * Pointer currently steering the stick, or -1. A pointer-up for this id resets the stick.
     */
    private int activePointerId;
    private int lastPointerId;
    private FrameLayout container;
    /**
     * One view per direction, plus none, all stacked at the same spot. updateVisibility shows one
     * of them at a time.
     */
    public StickLayout right;
    public StickLayout left;
    public StickLayout up;
    public StickLayout down;
    public StickLayout upRight;
    public StickLayout upLeft;
    public StickLayout downRight;
    public StickLayout downLeft;
    /**
     * Key buttons mapped to KEYCODE_X, Z, C and W, placed from the right edge leftwards.
     */
    public KeyLayout touchKey0;
    public KeyLayout touchKey1;
    public KeyLayout touchKey2;
    public KeyLayout touchKey3;
    public StickLayout none;
    private int screenWidth;
    private int screenHeight;
    /**
     * Receives every InputEvent this class sends or posts.
     */
    private SupportGoogle1.GameHandler listener;

    public Bejeweled(final Context context, final FrameLayout layout, final SupportGoogle1.GameHandler handler) {
        this.pi = 3.1415927F;
        this.layoutMode = 8;
        this.keyMapping = 0;
        this.floatingStick = false;
        this.keyboardMode = true;
        this.touchZoneWidthRatio = 0.2F;
        this.touchZoneHeightRatio = 0.6F;
        this.deadZoneRatio = 0.2F;
        this.stickSizeRatio = 0.35F;
        this.keySizeRatio = 0.2F;
        this.marginLeftRatio = 0.03F;
        this.marginBottomRatio = 0.03F;
        this.keyMarginXRatio = 0.03F;
        this.keyMarginYRatio = 0.03F;
        this.initialized = false;
        this.stickAdded = false;
        this.bounds = new Rect();
        this.keyLayouts = new ArrayList<>();
        this.stickSize = 0;
        this.keySize = 0;
        this.touchPoint = new Point();
        this.centerPoint = new Point();
        this.topLeftPoint = new Point();
        this.bottomRightPoint = new Point();
        this.activePointerId = -1;
        this.lastPointerId = -1;
        this.container = layout;
        this.right = new StickLayout(context, com.wadcat.catworld.R.drawable.kright);
        this.left = new StickLayout(context, com.wadcat.catworld.R.drawable.kleft);
        this.up = new StickLayout(context, com.wadcat.catworld.R.drawable.kup);
        this.down = new StickLayout(context, com.wadcat.catworld.R.drawable.kdown);
        this.upRight = new StickLayout(context, com.wadcat.catworld.R.drawable.kup_right);
        this.upLeft = new StickLayout(context, com.wadcat.catworld.R.drawable.kup_left);
        this.downRight = new StickLayout(context, com.wadcat.catworld.R.drawable.kdown_right);
        this.downLeft = new StickLayout(context, com.wadcat.catworld.R.drawable.kdown_left);
        this.touchKey0 = new KeyLayout(context, KeyEvent.KEYCODE_X, com.wadcat.catworld.R.drawable.ktouch0);
        this.touchKey1 = new KeyLayout(context, KeyEvent.KEYCODE_Z, com.wadcat.catworld.R.drawable.ktouch1);
        this.touchKey2 = new KeyLayout(context, KeyEvent.KEYCODE_C, com.wadcat.catworld.R.drawable.ktouch2);
        this.touchKey3 = new KeyLayout(context, KeyEvent.KEYCODE_W, com.wadcat.catworld.R.drawable.ktouch3);
        this.none = new StickLayout(context, com.wadcat.catworld.R.drawable.knone);
        final Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The height alone drives the sizes below: a height of 1080 gives a 378 px stick and 216
        // px keys.
        this.screenWidth = defaultDisplay.getWidth();
        this.screenHeight = defaultDisplay.getHeight();
        this.listener = handler;
        this.stickSize = (int) (this.screenHeight * this.stickSizeRatio);
        this.keySize = (int) (this.screenHeight * this.keySizeRatio);
        if (this.keyMapping == 0) {
            // Android D-pad codes: 21 left, 22 right, 19 up, 20 down, the same values KeyCodes
            // starts with.
            KeyCodes.keyLeft = 21;
            KeyCodes.keyRight = 22;
            KeyCodes.keyUp = 19;
            KeyCodes.keyDown = 20;
        }
        else if (this.keyMapping == 1) {
            // A, D, W, S
            KeyCodes.keyLeft = 29;
            KeyCodes.keyRight = 32;
            KeyCodes.keyUp = 51;
            KeyCodes.keyDown = 47;
        }
    }

    /**
     * Global key codes that releaseKeys and onTouch emit for each stick direction.
     */
    public static final class KeyCodes {
        public static int keyLeft;
        public static int keyRight;
        public static int keyUp;
        public static int keyDown;

        static {
            // These defaults hold before any Bejeweled is built.
            keyLeft = 21;
            keyRight = 22;
            keyUp = 19;
            keyDown = 20;
        }
    }

    /**
     * Shared current and previous stick direction, with -1 for none. The codes are 0 up, 1 down, 2
     * left, 3 right, 4 up-left, 5 up-right, 6 down-left and 7 down-right, as releaseKeys and
     * updateVisibility read them.
     */
    public static final class Direction {
        public static int lastDirection;
        public static int direction;

        static {
            lastDirection = -1;
            direction = -1;
        }
    }

    /**
     * Plain view holding one direction image, with no touch handling of its own.
     */
    public class StickLayout extends FrameLayout {
        private int backgroundRes;
        private int stickId;

        public StickLayout(final Context context, final int backgroundRes) {
            super(context);
            this.backgroundRes = -1;
            this.stickId = -1;
            this.backgroundRes = backgroundRes;
            this.setBackgroundResource(backgroundRes);
        }
    }

    /**
     * A key button that remembers its hit rect, the pointer pressing it and its key code.
     */
    public class KeyLayout extends FrameLayout {
        private boolean pressed;
        private int backgroundRes;
        private Rect hitRect;
        /**
         * Id of the pointer holding this key, or -1 when free. onTouch uses it to match
         * pointer-ups and to block a second press.
         */
        private int pointerId;
        private int keyCode;

        public KeyLayout(final Context context, final int keyCode, final int backgroundRes) {
            super(context);
            this.backgroundRes = -1;
            this.keyCode = -1;
            this.pressed = false;
            this.pointerId = -1;
            this.hitRect = new Rect();
            this.backgroundRes = backgroundRes;
            this.keyCode = keyCode;
            this.setBackgroundResource(backgroundRes);
        }

        /**
         * Callers set pressed before calling to choose the branch. The true branch grows the view
         * by 4 and sends code 0, the same code onTouch sends for a new direction. The false branch
         * shrinks it by 4 and sends code 1, the release code releaseKeys uses. A press then a
         * release leaves the size unchanged.
         */
        public final void togglePress() {
            if (this.pressed) {
                final FrameLayout.LayoutParams layoutParams;
                (layoutParams = (FrameLayout.LayoutParams)this.getLayoutParams()).width += 4;
                layoutParams.height += 4;
                this.setLayoutParams(layoutParams);
                // Keys go out through send, while stick directions use post.
                new InputEvent(0, 0, this.keyCode, 1, 0).send(Bejeweled.this.listener);
                this.pressed = false;
            }
            else {
                final FrameLayout.LayoutParams layoutParams;
                (layoutParams = (FrameLayout.LayoutParams)this.getLayoutParams()).width -= 4;
                layoutParams.height -= 4;
                this.setLayoutParams(layoutParams);
                new InputEvent(0, 0, this.keyCode, 1, 1).send(Bejeweled.this.listener);
                this.pressed = true;
            }
        }
    }

    /**
     * Only the first call places the fixed stick and the keys. Later calls do nothing.
     */
    public final void update() {
        if (!this.initialized) {
            // Both margins are 0.03 times the screen height: height 1080 gives 32 px from the left
            // and from the bottom.
            final float stickLeft = this.screenHeight * this.marginLeftRatio;
            final float stickBottom = this.screenHeight * this.marginBottomRatio;
            if (!this.floatingStick) {
                this.addLayouts((int) stickLeft, (int) stickBottom);
            }
            // The keys sit in a row at the bottom right, touchKey0 nearest the right edge, with the
            // key margins from the edges and between keys.
            final int keyMarginX = (int) (this.screenHeight * this.keyMarginXRatio);
            final int keyMarginY = (int) (this.screenHeight * this.keyMarginYRatio);
            final KeyLayout[] keys = {this.touchKey0, this.touchKey1, this.touchKey2, this.touchKey3};
            for (int i = 0; i < keys.length; ++i) {
                // Example: width 1920 and height 1080 give keySize 216 and margin 32, so the keys
                // start at x 1672, 1424, 1176 and 928.
                final int keyLeft = this.screenWidth - (i + 1) * (this.keySize + keyMarginX);
                this.container.addView(keys[i], createLayoutParams(this.keySize, this.keySize, keyLeft, keyMarginY));
                // The hit rect turns the bottom margin into top-origin coordinates, here y 832 to
                // 1048, to match MotionEvent positions.
                keys[i].hitRect.set(keyLeft, this.screenHeight - this.keySize - keyMarginY, keyLeft + this.keySize, this.screenHeight - keyMarginY);
                this.keyLayouts.add(keys[i]);
            }
        }
        // Set even when floatingStick skips the stick, so the views are never added twice.
        this.initialized = true;
    }

    /**
     * Turns bottom-left margins into top-origin screen coordinates for hit tests. Example: height
     * 1080, size 378, left 32, bottom 32 gives bounds (32,670)-(410,1048) and centre (221,859).
     */
    private void setBounds(int stickSize, final int left, final int bottom) {
        this.bounds.left = left;
        this.bounds.top = this.screenHeight - stickSize - bottom;
        this.bounds.right = left + stickSize;
        this.bounds.bottom = this.screenHeight - bottom;
        this.topLeftPoint.x = this.bounds.left;
        this.topLeftPoint.y = this.bounds.top;
        this.bottomRightPoint.x = this.bounds.right;
        this.bottomRightPoint.y = this.bounds.bottom;
        this.centerPoint.x = this.bounds.left + stickSize / 2;
        // Equals bounds.top plus half the size, the vertical middle of the stick.
        this.centerPoint.y = this.screenHeight - stickSize / 2 - bottom;
    }

    /**
     * Posts release events (last argument 1) for the keys of a direction. A diagonal releases both
     * of its keys, and -1 or any other value posts nothing.
     */
    private void releaseKeys(final int direction) {
        switch (direction) {
            case 0: {
                new InputEvent(0, 0, KeyCodes.keyUp, 1, 1).post(this.listener);
                break;
            }
            case 1: {
                new InputEvent(0, 0, KeyCodes.keyDown, 1, 1).post(this.listener);
                break;
            }
            case 2: {
                new InputEvent(0, 0, KeyCodes.keyLeft, 1, 1).post(this.listener);
                break;
            }
            case 3: {
                new InputEvent(0, 0, KeyCodes.keyRight, 1, 1).post(this.listener);
                break;
            }
            case 4: {
                new InputEvent(0, 0, KeyCodes.keyLeft, 1, 1).post(this.listener);
                new InputEvent(0, 0, KeyCodes.keyUp, 1, 1).post(this.listener);
                break;
            }
            case 5: {
                new InputEvent(0, 0, KeyCodes.keyRight, 1, 1).post(this.listener);
                new InputEvent(0, 0, KeyCodes.keyUp, 1, 1).post(this.listener);
                break;
            }
            case 6: {
                new InputEvent(0, 0, KeyCodes.keyLeft, 1, 1).post(this.listener);
                new InputEvent(0, 0, KeyCodes.keyDown, 1, 1).post(this.listener);
                break;
            }
            case 7: {
                new InputEvent(0, 0, KeyCodes.keyRight, 1, 1).post(this.listener);
                new InputEvent(0, 0, KeyCodes.keyDown, 1, 1).post(this.listener);
                break;
            }
            default:
                break;
        }
    }

    private void updateVisibility(final int direction) {
        // Hides all nine stick views first (4 is View.INVISIBLE), so only the one chosen below is
        // shown (0 is View.VISIBLE).
        this.none.setVisibility(4);
        this.down.setVisibility(4);
        this.up.setVisibility(4);
        this.right.setVisibility(4);
        this.left.setVisibility(4);
        this.downRight.setVisibility(4);
        this.upRight.setVisibility(4);
        this.downLeft.setVisibility(4);
        this.upLeft.setVisibility(4);
        switch (direction) {
            case -1: {
                this.none.setVisibility(0);
                break;
            }
            case 0: {
                this.up.setVisibility(0);
                break;
            }
            case 1: {
                this.down.setVisibility(0);
                break;
            }
            case 2: {
                this.left.setVisibility(0);
                break;
            }
            case 3: {
                this.right.setVisibility(0);
                break;
            }
            case 4: {
                this.upLeft.setVisibility(0);
                break;
            }
            case 5: {
                this.upRight.setVisibility(0);
                break;
            }
            case 6: {
                this.downLeft.setVisibility(0);
                break;
            }
            case 7: {
                this.downRight.setVisibility(0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Removes the five views that onTouch adds for a 4-way floating stick.
     */
    private void removeFourWaySticks() {
        this.container.removeView(this.none);
        this.container.removeView(this.up);
        this.container.removeView(this.down);
        this.container.removeView(this.left);
        this.container.removeView(this.right);
    }

    private void removeAllSticks() {
        this.container.removeView(this.none);
        this.container.removeView(this.up);
        this.container.removeView(this.down);
        this.container.removeView(this.left);
        this.container.removeView(this.right);
        this.container.removeView(this.upRight);
        this.container.removeView(this.downRight);
        this.container.removeView(this.upLeft);
        this.container.removeView(this.downLeft);
    }

    private void addLayouts(final int stickLeft, final int stickBottom) {
        // All nine views share one position and size, and only none starts visible. The bounds are
        // set last so that hit tests match the placed stick.
        this.container.addView(this.none, createLayoutParams(this.stickSize, this.stickSize, stickLeft, stickBottom));
        this.container.addView(this.right, createLayoutParams(this.stickSize, this.stickSize, stickLeft, stickBottom));
        this.right.setVisibility(4);
        this.container.addView(this.left, createLayoutParams(this.stickSize, this.stickSize, stickLeft, stickBottom));
        this.left.setVisibility(4);
        this.container.addView(this.up, createLayoutParams(this.stickSize, this.stickSize, stickLeft, stickBottom));
        this.up.setVisibility(4);
        this.container.addView(this.down, createLayoutParams(this.stickSize, this.stickSize, stickLeft, stickBottom));
        this.down.setVisibility(4);
        this.container.addView(this.upRight, createLayoutParams(this.stickSize, this.stickSize, stickLeft, stickBottom));
        this.upRight.setVisibility(4);
        this.container.addView(this.upLeft, createLayoutParams(this.stickSize, this.stickSize, stickLeft, stickBottom));
        this.upLeft.setVisibility(4);
        this.container.addView(this.downRight, createLayoutParams(this.stickSize, this.stickSize, stickLeft, stickBottom));
        this.downRight.setVisibility(4);
        this.container.addView(this.downLeft, createLayoutParams(this.stickSize, this.stickSize, stickLeft, stickBottom));
        this.downLeft.setVisibility(4);
        this.setBounds(this.stickSize, stickLeft, stickBottom);
    }

    private static FrameLayout.LayoutParams createLayoutParams(final int width, final int height, final int leftMargin, final int bottomMargin) {
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.leftMargin = leftMargin;
        layoutParams.bottomMargin = bottomMargin;
        // 83 is Gravity.BOTTOM | Gravity.LEFT, so the margins count from the bottom-left corner.
        layoutParams.gravity = 83;
        return layoutParams;
    }

    /**
     * Returns true when the event moved the stick, pressed a key or sent a raw touch. A full
     * release resets everything and returns false.
     */
    public final boolean onTouch(final MotionEvent motionEvent) {
        final int action = motionEvent.getAction();
        // Splits getAction into the action code and the pointer index in bits 8 to 15.
        final int actionMasked = action & 0xFF;
        final int pointerIndex = (action & 0xFF00) >> 8;
        int pointerId;
        try {
            pointerId = motionEvent.getPointerId(pointerIndex);
        }
        catch (Error error) {
            pointerId = (action & 0x8) >> 8;
        }
        // ACTION_UP means the last finger left. The stick recentres, its direction keys are
        // released, and every held key button is released too.
        if (actionMasked == 1) {
            this.touchPoint.x = this.centerPoint.x;
            this.touchPoint.y = this.centerPoint.y;
            this.angle = 0.0f;
            this.offsetY = 0.0f;
            this.offsetX = 0.0f;
            this.activePointerId = -1;
            this.updateVisibility(-1);
            this.releaseKeys(Direction.direction);
            Direction.lastDirection = -1;
            Direction.direction = -1;
            if (this.floatingStick) {
                if (this.layoutMode == 4) {
                    this.removeFourWaySticks();
                }
                else if (this.layoutMode == 8) {
                    this.removeAllSticks();
                }
                this.stickAdded = false;
            }
            for (int i = 0; i < this.keyLayouts.size(); ++i) {
                final KeyLayout keyLayout = this.keyLayouts.get(i);
                if (keyLayout.pointerId != -1) {
                    // pressed is set false so that togglePress takes its release branch.
                    keyLayout.pressed = false;
                    keyLayout.pointerId = -1;
                    keyLayout.togglePress();
                }
            }
            return false;
        }
        // POINTER_UP of the steering finger, or CANCEL, resets only the stick. The key buttons
        // stay as they are.
        if ((actionMasked == 6 && pointerId == this.activePointerId) || actionMasked == 3) {
            this.touchPoint.x = this.centerPoint.x;
            this.touchPoint.y = this.centerPoint.y;
            this.angle = 0.0f;
            this.offsetY = 0.0f;
            this.offsetX = 0.0f;
            this.activePointerId = -1;
            this.updateVisibility(-1);
            this.releaseKeys(Direction.direction);
            Direction.lastDirection = -1;
            Direction.direction = -1;
            if (this.floatingStick) {
                if (this.layoutMode == 4) {
                    this.removeFourWaySticks();
                }
                else if (this.layoutMode == 8) {
                    this.removeAllSticks();
                }
                this.stickAdded = false;
            }
            return true;
        }
        // Any other POINTER_UP releases the one key held by that pointer, and returns false if it
        // held none.
        if (actionMasked == 6) {
            for (int k = 0; k < this.keyLayouts.size(); ++k) {
                final KeyLayout keyLayout = this.keyLayouts.get(k);
                if (keyLayout.pointerId == pointerId) {
                    keyLayout.pressed = false;
                    keyLayout.pointerId = -1;
                    keyLayout.togglePress();
                    return true;
                }
            }
            return false;
        }
        // Every pointer is examined on each event, moves included, so a stick finger keeps
        // steering while other fingers hold keys.
        int stickHandled = 0;
        int keyHandled = 0;
        int touchHandled = 0;
        for (int index = 0; index < motionEvent.getPointerCount(); ++index) {
            final int touchPointerId = motionEvent.getPointerId(index);
            final int x = (int) motionEvent.getX(index);
            final int y = (int) motionEvent.getY(index);
            // Floating stick: place it under a new touch in the lower left area
            if ((actionMasked == 0 || actionMasked == 5) && x < this.touchZoneWidthRatio * this.screenWidth && y > (1.0f - this.touchZoneHeightRatio) * this.screenHeight && this.floatingStick && !this.stickAdded) {
                this.stickAdded = true;
                if (this.layoutMode == 4) {
                    // Centres the stick on the touch. Touch (200,800) on a screen 1080 high with
                    // size 378 gives left 11 and bottom 91, so the centre lands at y 800.
                    final int stickLeft = x - this.stickSize / 2;
                    final int stickBottom = this.screenHeight - y - this.stickSize / 2;
                    this.container.addView(this.none, createLayoutParams(this.stickSize, this.stickSize, stickLeft, stickBottom));
                    if (this.floatingStick) {
                        this.none.setVisibility(4);
                    }
                    this.container.addView(this.right, createLayoutParams(this.stickSize, this.stickSize, stickLeft, stickBottom));
                    this.right.setVisibility(4);
                    this.container.addView(this.left, createLayoutParams(this.stickSize, this.stickSize, stickLeft, stickBottom));
                    this.left.setVisibility(4);
                    this.container.addView(this.up, createLayoutParams(this.stickSize, this.stickSize, stickLeft, stickBottom));
                    this.up.setVisibility(4);
                    this.container.addView(this.down, createLayoutParams(this.stickSize, this.stickSize, stickLeft, stickBottom));
                    this.down.setVisibility(4);
                    this.setBounds(this.stickSize, stickLeft, stickBottom);
                }
                else if (this.layoutMode == 8) {
                    // Same centring as the 4-way case, but adds all nine views.
                    this.addLayouts(x - this.stickSize / 2, this.screenHeight - y - this.stickSize / 2);
                }
            }
            // Bounds are checked for every pointer, and any pointer inside takes over
            // activePointerId.
            if (this.bounds.contains(x, y)) {
                this.activePointerId = touchPointerId;
                this.touchPoint.x = x;
                this.touchPoint.y = y;
                final Point touchPoint = this.touchPoint;
                final Point topLeftPoint = this.topLeftPoint;
                final Point bottomRightPoint = this.bottomRightPoint;
                final Point centerPoint = this.centerPoint;
                // Clamping keeps the point inside the stick square, so the offsets stay within -1
                // to 1.
                if (touchPoint.x > bottomRightPoint.x) {
                    touchPoint.x = bottomRightPoint.x;
                }
                if (touchPoint.x < topLeftPoint.x) {
                    touchPoint.x = topLeftPoint.x;
                }
                if (touchPoint.y > bottomRightPoint.y) {
                    touchPoint.y = bottomRightPoint.y;
                }
                if (touchPoint.y < topLeftPoint.y) {
                    touchPoint.y = topLeftPoint.y;
                }
                // Maps x linearly to -1 at the left edge, 0 at the centre and +1 at the right
                // edge. With the bounds above, x 410 gives 1 and x 32 gives -1.
                if (touchPoint.x == centerPoint.x) {
                    this.offsetX = 0.0f;
                }
                else if (touchPoint.x >= centerPoint.x) {
                    this.offsetX = (float)(touchPoint.x - centerPoint.x) / (bottomRightPoint.x - centerPoint.x);
                }
                else {
                    // Example: x 130 gives (130-32)/189 - 1 = -0.48.
                    this.offsetX = (float)(touchPoint.x - topLeftPoint.x) / (centerPoint.x - topLeftPoint.x) - 1.0f;
                }
                if (touchPoint.y == centerPoint.y) {
                    this.offsetY = 0.0f;
                }
                else if (touchPoint.y >= centerPoint.y) {
                    this.offsetY = (float)(touchPoint.y - centerPoint.y) / (bottomRightPoint.y - centerPoint.y);
                }
                else {
                    // y grows downwards, so offsetY is -1 at the top edge and +1 at the bottom.
                    this.offsetY = (float)(touchPoint.y - topLeftPoint.y) / (centerPoint.y - topLeftPoint.y) - 1.0f;
                }
                // Stick angle in degrees: 0 down, 90 right, 180 up, 270 left
                this.angle = (float)Math.atan(this.offsetY / this.offsetX) * 180.0f / this.pi;
                // Example: offsetX 1 and offsetY -1 (up and right) give atan -45, then -135, then
                // 135, which the 8-way table maps to 5, up-right.
                this.angle -= 90.0f;
                if (this.offsetX < 0.0f) {
                    this.angle -= 180.0f;
                }
                this.angle = Math.abs(this.angle);
                // Example: touch (240,870) in the bounds above gives offsets 0.10 and 0.06 and
                // magnitude 0.12. That is below the 0.2 dead zone, so the direction becomes -1.
                this.magnitude = (float)Math.sqrt(this.offsetX * this.offsetX + this.offsetY * this.offsetY);
                if (this.magnitude >= this.deadZoneRatio) {
                    if (this.layoutMode == 4) {
                        // 4-way: 90-degree sectors centred on 0 down, 90 right, 180 up and 270
                        // left.
                        if (!(this.angle >= 315.0f) && !(this.angle < 45.0f)) {
                            if (this.angle >= 45.0f && this.angle < 135.0f) {
                                Direction.direction = 3;
                            }
                            else if (this.angle >= 135.0f && this.angle < 225.0f) {
                                Direction.direction = 0;
                            }
                            else if (this.angle >= 225.0f && this.angle < 315.0f) {
                                Direction.direction = 2;
                            }
                        }
                        else {
                            Direction.direction = 1;
                        }
                    }
                    else if (this.layoutMode == 8) {
                        // 8-way: 60-degree sectors for the straight directions, with 30-degree
                        // sectors for the diagonals between them.
                        if (!(this.angle >= 330.0f) && !(this.angle < 30.0f)) {
                            if (this.angle >= 30.0f && this.angle < 60.0f) {
                                Direction.direction = 7;
                            }
                            else if (this.angle >= 60.0f && this.angle < 120.0f) {
                                Direction.direction = 3;
                            }
                            else if (this.angle >= 120.0f && this.angle < 150.0f) {
                                Direction.direction = 5;
                            }
                            else if (this.angle >= 150.0f && this.angle < 210.0f) {
                                Direction.direction = 0;
                            }
                            else if (this.angle >= 210.0f && this.angle < 240.0f) {
                                Direction.direction = 4;
                            }
                            else if (this.angle >= 240.0f && this.angle < 300.0f) {
                                Direction.direction = 2;
                            }
                            else if (this.angle >= 300.0f && this.angle < 330.0f) {
                                Direction.direction = 6;
                            }
                        }
                        else {
                            Direction.direction = 1;
                        }
                    }
                }
                else {
                    Direction.direction = -1;
                }
                // Only a change of direction emits events: the old direction's keys are released
                // before the new ones are pressed (last argument 0). Going from 5 to 0 releases
                // right and up, then presses up again.
                if (Direction.lastDirection != Direction.direction) {
                    this.releaseKeys(Direction.lastDirection);
                    switch (Direction.direction) {
                        case 0: {
                            new InputEvent(0, 0, KeyCodes.keyUp, 1, 0).post(this.listener);
                            break;
                        }
                        case 1: {
                            new InputEvent(0, 0, KeyCodes.keyDown, 1, 0).post(this.listener);
                            break;
                        }
                        case 2: {
                            new InputEvent(0, 0, KeyCodes.keyLeft, 1, 0).post(this.listener);
                            break;
                        }
                        case 3: {
                            new InputEvent(0, 0, KeyCodes.keyRight, 1, 0).post(this.listener);
                            break;
                        }
                        case 4: {
                            new InputEvent(0, 0, KeyCodes.keyLeft, 1, 0).post(this.listener);
                            new InputEvent(0, 0, KeyCodes.keyUp, 1, 0).post(this.listener);
                            break;
                        }
                        case 5: {
                            new InputEvent(0, 0, KeyCodes.keyRight, 1, 0).post(this.listener);
                            new InputEvent(0, 0, KeyCodes.keyUp, 1, 0).post(this.listener);
                            break;
                        }
                        case 6: {
                            new InputEvent(0, 0, KeyCodes.keyLeft, 1, 0).post(this.listener);
                            new InputEvent(0, 0, KeyCodes.keyDown, 1, 0).post(this.listener);
                            break;
                        }
                        case 7: {
                            new InputEvent(0, 0, KeyCodes.keyRight, 1, 0).post(this.listener);
                            new InputEvent(0, 0, KeyCodes.keyDown, 1, 0).post(this.listener);
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Stored even when unchanged, and the matching image is shown.
                Direction.lastDirection = Direction.direction;
                this.updateVisibility(Direction.direction);
                stickHandled = 1;
            }
            else if (actionMasked == 0 || actionMasked == 5) {
                if (this.keyboardMode) {
                    for (int keyIndex = 0; keyIndex < this.keyLayouts.size(); ++keyIndex) {
                        final KeyLayout keyLayout = this.keyLayouts.get(keyIndex);
                        // pointerId -1 keeps a key from being pressed again while any pointer
                        // holds it, since every pointer is rechecked on each down.
                        if (keyLayout.hitRect.contains(x, y) && keyLayout.pointerId == -1) {
                            // pressed true makes togglePress take its press branch.
                            keyLayout.pressed = true;
                            keyLayout.pointerId = touchPointerId;
                            keyLayout.togglePress();
                            keyHandled = 1;
                        }
                    }
                    // In key mode, a touch that misses every key does nothing, and the raw touch
                    // below is not sent.
                    continue;
                }
                // Without key mode, the touch position goes to the listener with key code 0.
                new InputEvent(x, y, 0, 0, 0).send(this.listener);
                touchHandled = 1;
            }
        }
        return stickHandled != 0 || keyHandled != 0 || touchHandled != 0;
    }
}
