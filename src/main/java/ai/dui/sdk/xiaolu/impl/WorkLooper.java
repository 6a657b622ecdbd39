package ai.dui.sdk.xiaolu.impl;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * The looper of the SDK's one background thread, where responses are parsed and timeouts fire.
 */
class WorkLooper {

    private static HandlerThread thread;

    private WorkLooper() {
    }

    static synchronized Looper get() {
        if (thread == null) {
            thread = new HandlerThread("XiaoLuSdk-work");
            thread.start();
        }
        return thread.getLooper();
    }
}
