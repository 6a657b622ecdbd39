/*
 * Sends requests to the device through a Bluetooth GATT write characteristic, and reassembles the
 * replies into responses that are handed back by op code. send first registers the callback with
 * CallbackHandler, then frames the request and writes it in one GATT write. Incoming chunks arrive
 * through onReceiveData and are handled one at a time on the WorkLooper thread, where they are
 * joined into a TransportFrame until it is complete. setWriteCharacteristic must be called before
 * the first send.
 */
package ai.dui.sdk.xiaolu.impl;

import ai.dui.sdk.xiaolu.Callback;
import ai.dui.sdk.xiaolu.XiaoLuSdk;
import ai.dui.sdk.xiaolu.impl.adapter.NoBodyAdapter;
import ai.dui.sdk.xiaolu.model.NoBody;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TransportEngine {

  private static final boolean SHOW_HEX = false;
  private final BluetoothGatt gatt;
  private final ReceiveHandler handler;
  private BluetoothGattCharacteristic writeCharacteristic;

  public TransportEngine(@NonNull BluetoothGatt gatt) {
    this.gatt = gatt;
    this.handler = new ReceiveHandler(WorkLooper.get());
  }

  public void setWriteCharacteristic(BluetoothGattCharacteristic writeCharacteristic) {
    this.writeCharacteristic = writeCharacteristic;
  }

  public <T> void send(@NonNull RequestData data, @NonNull CallbackHandler<T> callbackHandler) {
    // The frame is built and written only when putCallback accepts the handler for this op code.
    // If the framed request would exceed 180 bytes, getMtuPackage throws, and by then the callback
    // is already registered.
    if (CallbackHandler.putCallback(data.getOpCode(), callbackHandler)) {
      TransportFrame frame = new TransportFrame(data);
      byte[] mtu = frame.getMtuPackage();
      write(mtu);
    }
  }

  public void verify(byte[] code) {
    // The outcome is only logged, so callers of verify get no result back.
    send(new RequestData.Builder<NoBody>()
            .cmd(OpCode.SET_VERIFY_CARD)
            .payload(code)
            .build(),
        new CallbackHandler<>(new Callback<NoBody>() {
          @Override
          public void onSuccess(@NonNull NoBody data) {
            Log.d(XiaoLuSdk.TAG, "verify success");
          }

          @Override
          public void onFailure(int code, @Nullable Exception e) {
            Log.d(XiaoLuSdk.TAG, "verify failure: " + code);
          }
        }, new NoBodyAdapter()));
  }

  public void onReceiveData(byte[] data) {
    // Passing the bytes to the handler thread means the reassembly state in ReceiveHandler is only
    // touched on that one looper thread, whatever thread calls this.
    handler.post(data);
  }

  private boolean write(byte[] data) {
    // WRITE_TYPE_DEFAULT asks the device for a write response; the returned boolean only says
    // whether the write was started.
    writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    writeCharacteristic.setValue(data);
    return gatt.writeCharacteristic(writeCharacteristic);
  }

  private static class ReceiveHandler extends Handler {

    private static final int WHAT_RECEIVE = 0x1;

    /**
     * The frame being assembled across messages; when it is null or done, the next chunk has to
     * start a new frame.
     */
    private TransportFrame frame;

    public ReceiveHandler(@NonNull Looper looper) {
      super(looper);
    }

    public void post(byte[] data) {
      sendMessage(Message.obtain(this, WHAT_RECEIVE, data));
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
      if (msg.what == WHAT_RECEIVE) {
        byte[] data = (byte[]) msg.obj;
        Log.d(XiaoLuSdk.TAG, "engine receive size: " + data.length + ", " + data);
        try {
          if (frame == null || frame.isDone()) {
            //create frame
            frame = TransportFrame.fromValue(data);
          } else {
            //append frame
            TransportFrame.feedValue(frame, data);
          }
        } catch (RuntimeException e) {
          Log.w(XiaoLuSdk.TAG, "drop receive value: " + e.getMessage());
          // A malformed chunk discards any partial frame, so reassembly starts over with the next
          // chunk.
          frame = null;
          return;
        }
        Log.d(XiaoLuSdk.TAG, "Transport frame done: " + frame.isDone());
        if (frame.isDone()) {
          ResponseData responseData = ResponseData.fromValue(frame.getPayload());
          // Cleared before dispatch, so the next chunk starts a new frame even if the callback
          // delivers more data.
          frame = null;
          CallbackHandler.consumeCallback(responseData.getOpCode(), responseData.getErrorCode(), responseData.getData());
        }
      }
    }
  }
}
