package example;

import static org.robolectric.Shadows.shadowOf;

import ai.dui.sdk.xiaolu.Callback;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Waits for one SDK answer. The badge and the app run on the main looper, which this keeps
 * running until the answer comes from the SDK's own thread.
 */
public class Answer<T> implements Callback<T> {

    private final CountDownLatch done = new CountDownLatch(1);
    private volatile T value;
    private volatile int code;

    @Override
    public void onSuccess(T data) {
        value = data;
        done.countDown();
    }

    @Override
    public void onFailure(int code, Exception e) {
        this.code = code;
        done.countDown();
    }

    /** The value, or null when the SDK failed. */
    public T get() {
        runUntil(done);
        return value;
    }

    /** 0 on success, else the failure's code. */
    public int code() {
        runUntil(done);
        return code;
    }

    /** Runs the main looper until the latch opens; fails after five seconds. */
    public static void runUntil(CountDownLatch latch) {
        long end = System.currentTimeMillis() + 5000;
        try {
            while (!latch.await(5, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("no answer");
                }
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
