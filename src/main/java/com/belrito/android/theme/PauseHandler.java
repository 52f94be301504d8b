package com.belrito.android.theme;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * A UI handler that keeps messages while paused (e.g. while a fragment cannot change its
 * fragments) and handles them on resume.
 */
public abstract class PauseHandler extends Handler {

    private final ArrayList<Message> queue = new ArrayList<>();
    private boolean paused;

    public PauseHandler() {
        super(Looper.getMainLooper());
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
        while (!queue.isEmpty() && !paused) {
            Message message = queue.remove(0);
            processMessage(message);
            message.recycle();
        }
    }

    @Override
    public final void handleMessage(Message message) {
        if (!paused) {
            processMessage(message);
        } else if (storeMessage(message)) {
            queue.add(Message.obtain(message));
        }
    }

    /** Whether a message arriving while paused is kept for later. */
    protected abstract boolean storeMessage(Message message);

    protected abstract void processMessage(Message message);
}
