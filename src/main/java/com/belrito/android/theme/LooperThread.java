package com.belrito.android.theme;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * A thread running a message loop; its looper is there once the thread has started.
 */
public class LooperThread extends HandlerThread {

    public LooperThread(String name) {
        super(name);
    }

    public Looper getThreadLooper() {
        return getLooper();
    }
}
