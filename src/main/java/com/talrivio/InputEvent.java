/*
 * Carries one control event's position, key code, type and action to SupportGoogle1.GameHandler as
 * the object of an INPUT message, where handleMessage unpacks the fields again. send handles it on
 * the calling thread before returning, while post queues it for the main looper.
 */
package com.talrivio;

import android.os.Message;

/**
 * A key or touch event of the on-screen controls on its way to the engine. Type 1 is a key and 0
 * a touch; action 0 is a press or down and 1 a release or up.
 */
public class InputEvent {
    final int x;
    final int y;
    final int keyCode;
    final int type;
    final int action;

    public InputEvent(int x, int y, int keyCode, int type, int action) {
        this.x = x;
        this.y = y;
        this.keyCode = keyCode;
        this.type = type;
        this.action = action;
    }

    /** Hands the event to the handler at once. */
    public void send(SupportGoogle1.GameHandler handler) {
        // dispatchMessage reaches handleMessage directly, without the queue.
        handler.dispatchMessage(message(handler));
    }

    /** Queues the event on the handler's looper. */
    public void post(SupportGoogle1.GameHandler handler) {
        handler.sendMessage(message(handler));
    }

    /**
     * Both paths build the same message, so the handler cannot tell them apart.
     */
    private Message message(SupportGoogle1.GameHandler handler) {
        return handler.obtainMessage(SupportGoogle1.GameHandler.INPUT, this);
    }
}
