/*
 * Keeps at most one pending callback per op code and routes each reply to it. putCallback
 * registers a handler and starts a 10-second timeout. consumeCallback takes a reply's op code,
 * status and bytes, cancels that timeout, converts the bytes through the handler's DataAdapter,
 * and calls onSuccess or onFailure. Stream handlers are also kept in a second table, so later
 * replies on the same op code still reach them after the first reply has removed the pending
 * entry. All of this state is static and shared by every request.
 */
package ai.dui.sdk.xiaolu.impl;

import ai.dui.sdk.xiaolu.Callback;
import ai.dui.sdk.xiaolu.XiaoLuSdk;
import ai.dui.sdk.xiaolu.impl.adapter.DataAdapter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.google.gson.JsonSyntaxException;

class CallbackHandler<T> {

    private final Callback<T> callback;
    private final DataAdapter<T> dataAdapter;
    private final boolean stream;

    private static final TimeoutHandler handler = new TimeoutHandler(WorkLooper.get());
    private static final SparseArray<CallbackHandler> callbackSparseArray = new SparseArray<>();
    private static final SparseArray<CallbackHandler> streamSparseArray = new SparseArray<>();

    public CallbackHandler(Callback<T> callback, DataAdapter<T> dataAdapter) {
        this.callback = callback;
        this.dataAdapter = dataAdapter;
        this.stream = false;
    }

    public CallbackHandler(Callback<T> callback, DataAdapter<T> dataAdapter, boolean stream) {
        this.callback = callback;
        this.dataAdapter = dataAdapter;
        this.stream = stream;
    }

    /**
     * A second request on an op code that is still pending is refused at once with 402 and not
     * queued. A stream handler replaces any earlier stream entry, and a non-stream one clears it,
     * so earlier stream replies stop being delivered.
     */
    public static boolean putCallback(int opCode, CallbackHandler callbackHandler) {
        if (callbackSparseArray.get(opCode) == null) {
            callbackSparseArray.put(opCode, callbackHandler);
            handler.timeout(opCode);
            if (callbackHandler.stream) {
                streamSparseArray.put(opCode, callbackHandler);
            } else {
                streamSparseArray.remove(opCode);
            }
            return true;
        } else {
            callbackHandler.callback.onFailure(402, null);
            return false;
        }
    }

    /**
     * The pending entry takes precedence over the stream entry and is removed on its first reply;
     * replies for an unknown op code are dropped silently. Because the timeout is cancelled on
     * every reply, a stream has no timeout after its first frame.
     */
    public static void consumeCallback(int opCode, int status, byte[] data) {
        handler.cancel(opCode);
        CallbackHandler callbackHandler = callbackSparseArray.get(opCode);
        if (callbackHandler != null) {
            callbackSparseArray.remove(opCode);
        } else {
            callbackHandler = streamSparseArray.get(opCode);
        }
        if (callbackHandler == null) {
            return;
        }
        if (status != 0) {
            callbackHandler.callback.onFailure(status, null);
        } else {
            // The try also covers the callback's own onSuccess, so an exception thrown there is
            // reported back to that same callback as 400.
            try {
                callbackHandler.callback.onSuccess(callbackHandler.dataAdapter.fromByte(data));
            } catch (Exception e) {
                if (e instanceof JsonSyntaxException) {
                    Log.e(XiaoLuSdk.TAG, "receive exception, missing frame: " + opCode);
                    callbackHandler.callback.onFailure(501, e);
                } else {
                    Log.e(XiaoLuSdk.TAG, "receive exception, unknown failure: " + opCode, e);
                    callbackHandler.callback.onFailure(400, e);
                }
            }
        }
    }

    private static class TimeoutHandler extends Handler {
        private static final int TIMEOUT = 10 * 1000;

        public TimeoutHandler(@NonNull Looper looper) {
            super(looper);
        }

        public void timeout(int opCode) {
            sendEmptyMessageDelayed(opCode, TIMEOUT);
        }

        public void cancel(int opCode) {
            removeMessages(opCode);
        }

        /**
         * If a reply arrived first, it has already removed the entry, so only requests still
         * pending fail here with 403; stream entries stay in their table.
         */
        @Override
        public void handleMessage(@NonNull Message msg) {
            CallbackHandler handler = callbackSparseArray.get(msg.what);
            if (handler != null) {
                Log.e(XiaoLuSdk.TAG, "receive timeout: " + msg.what);
                callbackSparseArray.remove(msg.what);
                handler.callback.onFailure(403, null);
            }
        }
    }
}
