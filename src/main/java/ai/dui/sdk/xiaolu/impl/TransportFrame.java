/*
 * Wraps a request payload between a fixed five-byte head and a two-byte tail for sending, and
 * rebuilds a received payload from one or more chunks. Every received chunk must begin with the
 * head. A chunk ending in the tail completes the frame, and any other chunk leaves it open for
 * feedValue to extend. Continuation chunks lose five more bytes after the head before their data
 * is joined; callers read the result through getPayload once isDone is true.
 */
package ai.dui.sdk.xiaolu.impl;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class TransportFrame {

  private static final byte[] HEAD = {0x41, 0x49, 0x43, 0x44, 0x5F};
  private static final byte[] TAIL = {0x0D, 0x0A};
  /**
   * A framed request can hold at most 173 payload bytes, because the head and tail take 7 of the
   * 180.
   */
  private static final int MTU_SIZE = 180;

  private byte[] payload;
  private int payLoadLength;
  private boolean done;

  public TransportFrame(@NonNull RequestData data) {
    this.payload = data.getByteData();
    this.payLoadLength = data.getLength();
  }

  /**
   * Used only for received chunks, where the whole sliced array becomes the payload.
   */
  private TransportFrame(byte[] payload, boolean done) {
    this.payload = payload;
    this.payLoadLength = payload.length;
    this.done = done;
  }

  @NonNull
  public byte[] getMtuPackage() {
    int size = payLoadLength + HEAD.length + TAIL.length;
    if (size > MTU_SIZE) {
      throw new UnsupportedOperationException("size > MTU_SIZE " + MTU_SIZE);
    }
    byte[] mtu = new byte[size];
    System.arraycopy(HEAD, 0, mtu, 0, HEAD.length);
    System.arraycopy(payload, 0, mtu, HEAD.length, payLoadLength);
    System.arraycopy(TAIL, 0, mtu, HEAD.length + payLoadLength, TAIL.length);
    return mtu;
  }

  public boolean isDone() {
    return done;
  }

  public byte[] getPayload() {
    return payload;
  }

  public int getPayLoadLength() {
    return payLoadLength;
  }

  private void appendPayload(@NonNull byte[] append, boolean done) {
    if (append.length < 5) {
      throw new RuntimeException("receive illegal value");
    }
    // the first 5 bytes of the appended chunk are skipped
    int newLength = payLoadLength + append.length - 5;
    // Besides rejecting short results, this check ensures index 4 exists before it is rewritten
    // below.
    if (done && newLength < 5) {
      throw new RuntimeException("receive illegal value");
    }
    byte[] newPayload = new byte[newLength];
    //copy old
    System.arraycopy(payload, 0, newPayload, 0, payLoadLength);
    //copy append
    System.arraycopy(append, 5, newPayload, payLoadLength, append.length - 5);
    //replace
    payLoadLength = newLength;
    payload = newPayload;
    this.done = done;
    if (this.done) {
      // Byte 4 becomes the low 8 bits of the byte count past the first five: 25 in the example
      // above, while a count of 261 would wrap to 5.
      payload[4] = (byte) ((newLength - 5) & (0xff));
    }
  }

  public static TransportFrame fromValue(@NonNull byte[] value) throws RuntimeException {
    if (!hasHead(value)) {
      throw new RuntimeException("receive illegal value");
    }
    // hasHead has already passed, so the array holds at least five bytes and hasTail can read its
    // last two safely; a chunk that is only the head gives an empty open frame.
    if (hasTail(value)) {
      return new TransportFrame(Arrays.copyOfRange(value, HEAD.length, value.length - TAIL.length), true);
    } else {
      return new TransportFrame(Arrays.copyOfRange(value, HEAD.length, value.length), false);
    }
  }

  public static void feedValue(@NonNull TransportFrame frame, @NonNull byte[] value) throws RuntimeException {
    if (!hasHead(value)) {
      throw new RuntimeException("receive illegal value");
    }
    if (frame.isDone()) {
      throw new RuntimeException("frame is done");
    }
    if (hasTail(value)) {
      frame.appendPayload(Arrays.copyOfRange(value, HEAD.length, value.length - TAIL.length), true);
    } else {
      frame.appendPayload(Arrays.copyOfRange(value, HEAD.length, value.length), false);
    }
  }

  private static boolean hasHead(@NonNull byte[] value) {
    if (value.length < HEAD.length) {
      return false;
    }
    for (int i = 0; i < HEAD.length; i++) {
      if (value[i] != HEAD[i]) {
        return false;
      }
    }
    return true;
  }

  private static boolean hasTail(@NonNull byte[] value) {
    int length = value.length;
    // Only the last two bytes are checked, and the caller must first ensure the array is long
    // enough, which hasHead does.
    return value[length - 1] == TAIL[1] && value[length - 2] == TAIL[0];
  }
}
