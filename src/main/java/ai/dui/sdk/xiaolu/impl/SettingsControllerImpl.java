/*
 * Turns each device setting, status query and recording command into a request sent through the
 * shared TransportEngine. Every method has the same shape: it builds a RequestData with one op
 * code and, for setters, a small payload. It then pairs the caller's callback with a
 * CallbackHandler whose adapter decodes the reply. Nothing is returned directly; each result
 * arrives later through the callback, once the engine matches a response to its op code. Setters
 * report only completion through NoBody, while getters decode strings, single values or a model
 * object.
 */
package ai.dui.sdk.xiaolu.impl;

import ai.dui.sdk.xiaolu.ByteUtil;
import ai.dui.sdk.xiaolu.Callback;
import ai.dui.sdk.xiaolu.SettingsController;
import ai.dui.sdk.xiaolu.impl.adapter.ChargingInfoAdapter;
import ai.dui.sdk.xiaolu.impl.adapter.Int8Adapter;
import ai.dui.sdk.xiaolu.impl.adapter.IntegerAdapter;
import ai.dui.sdk.xiaolu.impl.adapter.NoBodyAdapter;
import ai.dui.sdk.xiaolu.impl.adapter.StringAdapter;
import ai.dui.sdk.xiaolu.impl.adapter.ThroughputAdapter;
import ai.dui.sdk.xiaolu.model.ChargingInformation;
import ai.dui.sdk.xiaolu.model.NoBody;
import ai.dui.sdk.xiaolu.model.Throughput;

import androidx.annotation.NonNull;

/**
 * Each request is keyed by its op code in CallbackHandler, and the adapter decides how the reply
 * bytes become the callback's value. Getter and setter codes for the same setting differ; for
 * example, record mode is read with GET_RECORD_MODE and written with SET_RECORD_MODE.
 */
@SuppressWarnings("ConstantConditions")
public class SettingsControllerImpl implements SettingsController {

  /**
   * The single engine every request here goes through; its write characteristic must already be
   * set, since send writes the framed request straight away.
   */
  private final TransportEngine engine;

  public SettingsControllerImpl(TransportEngine engine) {
    this.engine = engine;
  }

  @Override
  public void getDeviceType(@NonNull Callback<String> callback) {
    // The request carries only the op code and no payload; StringAdapter turns the reply bytes
    // into the callback's String.
    engine.send(new RequestData.Builder<String>().cmd(OpCode.GET_DEVICE_TYPE).build(),
        new CallbackHandler<>(callback, new StringAdapter()));
  }

  @Override
  public void getDeviceId(@NonNull Callback<String> callback) {
    engine.send(new RequestData.Builder<String>().cmd(OpCode.GET_DEVICE_ID).build(),
        new CallbackHandler<>(callback, new StringAdapter()));
  }

  @Override
  public void getBatteryLevel(@NonNull Callback<Integer> callback) {
    // Decoded with Int8Adapter, the same adapter used by the mode and on/off getters below, not
    // the IntegerAdapter used for storage sizes and the card timestamp.
    engine.send(new RequestData.Builder<Integer>().cmd(OpCode.GET_BATTERY_LEVEL).build(),
        new CallbackHandler<>(callback, new Int8Adapter()));
  }

  @Override
  public void getChargingInformation(@NonNull Callback<ChargingInformation> callback) {
    // ChargingInfoAdapter builds the ChargingInformation model from the reply bytes instead of a
    // single value.
    engine.send(new RequestData.Builder<ChargingInformation>().cmd(OpCode.GET_CHARGING_INFO).build(),
        new CallbackHandler<>(callback, new ChargingInfoAdapter()));
  }

  @Override
  public void getFirmwareVersion(@NonNull Callback<String> callback) {
    engine.send(new RequestData.Builder<String>().cmd(OpCode.GET_FIRMWARE_VERSION).build(),
        new CallbackHandler<>(callback, new StringAdapter()));
  }

  @Override
  public void getAlgorithmModel(@NonNull Callback<String> callback) {
    engine.send(new RequestData.Builder<String>().cmd(OpCode.GET_ALGORITHM_MODEL).build(),
        new CallbackHandler<>(callback, new StringAdapter()));

  }

  @Override
  public void getProductInformation(@NonNull Callback<String> callback) {
    engine.send(new RequestData.Builder<String>().cmd(OpCode.GET_PRODUCT_INFO).build(),
        new CallbackHandler<>(callback, new StringAdapter()));
  }

  @Override
  public void getProtocolVersion(@NonNull Callback<String> callback) {
    // This code, 0x10E, lies outside the 0x101–0x108 run used by the other info getters, so codes
    // cannot be inferred from method order.
    engine.send(new RequestData.Builder<String>().cmd(OpCode.GET_PROTOCOL_VERSION).build(),
        new CallbackHandler<>(callback, new StringAdapter()));
  }

  @Override
  public void getBindUser(@NonNull Callback<String> callback) {
    engine.send(new RequestData.Builder<String>().cmd(OpCode.GET_BIND_INFO).build(),
        new CallbackHandler<>(callback, new StringAdapter()));
  }

  @Override
  public void bindUser(@NonNull String user, @NonNull Callback<NoBody> callback) {
    // The name is sent as the raw bytes of String.getBytes(), so it uses the platform default
    // charset (UTF-8 on Android), and no length or terminator is added here; the builder's type
    // parameter is inferred.
    engine.send(new RequestData.Builder<>().cmd(OpCode.SET_BIND_USER).payload(user.getBytes()).build(),
        new CallbackHandler<>(callback, new NoBodyAdapter()));
  }

  @Override
  public void unbindUser(@NonNull Callback<NoBody> callback) {
    // Takes no argument, so the device is told to drop its binding with an empty payload.
    engine.send(new RequestData.Builder<NoBody>().cmd(OpCode.SET_UNBIND_USER).build(),
        new CallbackHandler<>(callback, new NoBodyAdapter()));
  }

  @Override
  public void getCardTimestamp(@NonNull Callback<Integer> callback) {
    // IntegerAdapter decodes the reply; setCardTimestamp below writes the same value back with
    // SET_CARD_TIME.
    engine.send(new RequestData.Builder<Integer>().cmd(OpCode.GET_CARD_TIME).build(),
        new CallbackHandler<>(callback, new IntegerAdapter()));
  }

  @Override
  public void setCardTimestamp(int timestamp, @NonNull Callback<NoBody> callback) {
    // The int is converted by ByteUtil.intToBytesLittle before sending, and only success or
    // failure comes back, through NoBodyAdapter.
    engine.send(new RequestData.Builder<NoBody>().cmd(OpCode.SET_CARD_TIME).payload(ByteUtil.intToBytesLittle(timestamp)).build(),
        new CallbackHandler<>(callback, new NoBodyAdapter()));
  }

  @Override
  public void getTotalSpace(@NonNull Callback<Integer> callback) {
    // The three storage getters differ only in op code, and all of them decode the reply with
    // IntegerAdapter.
    engine.send(new RequestData.Builder<Integer>().cmd(OpCode.GET_STORAGE_ALL_SIZE).build(),
        new CallbackHandler<>(callback, new IntegerAdapter()));
  }

  @Override
  public void getUsedSpace(@NonNull Callback<Integer> callback) {
    engine.send(new RequestData.Builder<Integer>().cmd(OpCode.GET_STORAGE_USED_SIZE).build(),
        new CallbackHandler<>(callback, new IntegerAdapter()));
  }

  @Override
  public void getAvailableSpace(@NonNull Callback<Integer> callback) {
    engine.send(new RequestData.Builder<Integer>().cmd(OpCode.GET_STORAGE_REMAIN_SIZE).build(),
        new CallbackHandler<>(callback, new IntegerAdapter()));
  }

  @Override
  public void getRecordMode(@NonNull Callback<Integer> callback) {
    engine.send(new RequestData.Builder<Integer>().cmd(OpCode.GET_RECORD_MODE).build(),
        new CallbackHandler<>(callback, new Int8Adapter()));
  }

  @Override
  public void setRecordMode(int mode, @NonNull Callback<NoBody> callback) {
    // Only the low 8 bits of mode are sent, so 256 goes out as 0 and 300 as 44. Unlike the on/off
    // setters below, values from 0 to 255 pass unchanged.
    engine.send(new RequestData.Builder<NoBody>().cmd(OpCode.SET_RECORD_MODE).payload(new byte[]{(byte) (mode & 0xff)}).build(),
        new CallbackHandler<>(callback, new NoBodyAdapter()));
  }

  @Override
  public void getRecordState(@NonNull Callback<Integer> callback) {
    // There is no matching setter in this class, so the recording state can only be read.
    engine.send(new RequestData.Builder<Integer>().cmd(OpCode.GET_RECORD_STATUS).build(),
        new CallbackHandler<>(callback, new Int8Adapter()));
  }

  @Override
  public void getAudioFormat(@NonNull Callback<Integer> callback) {
    engine.send(new RequestData.Builder<Integer>().cmd(OpCode.GET_AUDIO_TYPE).build(),
        new CallbackHandler<>(callback, new Int8Adapter()));
  }

  @Override
  public void getAutoRecordEnabled(@NonNull Callback<Integer> callback) {
    engine.send(new RequestData.Builder<Integer>().cmd(OpCode.GET_RECORD_AUTO).build(),
        new CallbackHandler<>(callback, new Int8Adapter()));
  }

  @Override
  public void setAutoRecordEnabled(int open, @NonNull Callback<NoBody> callback) {
    // Only bit 0 is sent, so any even value, such as 2, turns the setting off. The matching getter
    // is getAutoRecordEnabled (GET_RECORD_AUTO).
    engine.send(new RequestData.Builder<NoBody>().cmd(OpCode.SET_RECORD_AUTO).payload(new byte[]{(byte) (open & 0x01)}).build(),
        new CallbackHandler<>(callback, new NoBodyAdapter()));
  }

  @Override
  public void getRecordingLedShown(@NonNull Callback<Integer> callback) {
    engine.send(new RequestData.Builder<Integer>().cmd(OpCode.GET_RECORD_LED).build(),
        new CallbackHandler<>(callback, new Int8Adapter()));
  }

  @Override
  public void setRecordingLedShown(int shown, @NonNull Callback<NoBody> callback) {
    // Masked to bit 0 like the other on/off setters, so 3 sends 1 and 2 sends 0.
    engine.send(new RequestData.Builder<NoBody>().cmd(OpCode.SET_RECORD_LED).payload(new byte[]{(byte) (shown & 0x01)}).build(),
        new CallbackHandler<>(callback, new NoBodyAdapter()));
  }

  @Override
  public void getKeepOriginalFile(@NonNull Callback<Integer> callback) {
    // Paired with setKeepOriginalFile, which writes the same flag with SET_RECORD_ORIGIN.
    engine.send(new RequestData.Builder<Integer>().cmd(OpCode.GET_RECORD_ORIGIN).build(),
        new CallbackHandler<>(callback, new Int8Adapter()));
  }

  @Override
  public void setKeepOriginalFile(int keep, @NonNull Callback<NoBody> callback) {
    engine.send(new RequestData.Builder<NoBody>().cmd(OpCode.SET_RECORD_ORIGIN).payload(new byte[]{(byte) (keep & 0x01)}).build(),
        new CallbackHandler<>(callback, new NoBodyAdapter()));
  }

  @Override
  public void reset(@NonNull Callback<NoBody> callback) {
    // Sends SET_RESTORE_FACTORY with no payload; the callback reports only whether the device
    // accepted it.
    engine.send(new RequestData.Builder<NoBody>().cmd(OpCode.SET_RESTORE_FACTORY).build(),
        new CallbackHandler<>(callback, new NoBodyAdapter()));
  }

  @Override
  public void getUMode(@NonNull Callback<Integer> callback) {
    engine.send(new RequestData.Builder<Integer>().cmd(OpCode.GET_U_MODE).build(),
        new CallbackHandler<>(callback, new Int8Adapter()));
  }

  @Override
  public void setUMode(int open, @NonNull Callback<NoBody> callback) {
    // Masked to bit 0; getUMode reads this setting back with GET_U_MODE.
    engine.send(new RequestData.Builder<NoBody>().cmd(OpCode.SET_U_MODE).payload(new byte[]{(byte) (open & 0x01)}).build(),
        new CallbackHandler<>(callback, new NoBodyAdapter()));
  }

  @Override
  public void startThroughputTest(int freq, byte size, @NonNull Callback<Throughput> callback) {
    // Payload layout: byte 0 is the start flag 1, bytes 1 and 2 hold freq low byte first, and byte
    // 3 holds the packet size. For freq 1000 (0x03E8), bytes 1 and 2 are 0xE8 and 0x03. Bits above
    // 16 are dropped, so 66536 is sent as 1000.
    byte[] payload = new byte[4];
    payload[0] = 1;
    payload[1] = (byte) (freq & 0xff);
    payload[2] = (byte) (freq >> 8 & 0xff);
    // 包大小不超过166
    if ((size & 0xff) > 166) {
      // size is compared as unsigned, so a byte of -56 (200) is clamped to 0xA6, which is 166,
      // while values from 0 to 166 pass unchanged.
      payload[3] = (byte) 0xA6;
    } else {
      payload[3] = size;
    }
    // This is the only request here built with a third CallbackHandler argument, true;
    // ThroughputAdapter decodes the reply into a Throughput.
    engine.send(new RequestData.Builder<Throughput>().cmd(OpCode.SET_THROUGHPUT).payload(payload).build(),
        new CallbackHandler<>(callback, new ThroughputAdapter(), true));
  }

  @Override
  public void stopThroughputTest(@NonNull Callback<NoBody> callback) {
    // This reuses SET_THROUGHPUT. The all-zero payload, with flag byte 0, distinguishes stop from
    // start.
    engine.send(new RequestData.Builder<NoBody>().cmd(OpCode.SET_THROUGHPUT).payload(new byte[]{0, 0, 0, 0}).build(),
        new CallbackHandler<>(callback, new NoBodyAdapter()));
  }

  @Override
  public void startRecord(@NonNull Callback<NoBody> callback) {
    // Starts recording with an empty payload; stopRecord sends SET_STOP_RECORD the same way.
    engine.send(new RequestData.Builder<NoBody>().cmd(OpCode.SET_START_RECORD).build(),
        new CallbackHandler<>(callback, new NoBodyAdapter()));
  }

  @Override
  public void stopRecord(@NonNull Callback<NoBody> callback) {
    engine.send(new RequestData.Builder<NoBody>().cmd(OpCode.SET_STOP_RECORD).build(),
        new CallbackHandler<>(callback, new NoBodyAdapter()));
  }
}
