/*
 * Declares the card's information, status and settings requests, each answered asynchronously
 * through its Callback with the decoded value or an error code. Setters and actions answer with
 * NoBody, and most settings pair a getter with a setter whose value the getter reads back.
 */
package ai.dui.sdk.xiaolu;

import ai.dui.sdk.xiaolu.model.ChargingInformation;
import ai.dui.sdk.xiaolu.model.NoBody;
import ai.dui.sdk.xiaolu.model.Throughput;

import androidx.annotation.NonNull;

/**
 * The card's information, status and settings. Every answer arrives through the callback.
 */
public interface SettingsController {

    void getDeviceType(@NonNull Callback<String> callback);

    void getDeviceId(@NonNull Callback<String> callback);

    void getBatteryLevel(@NonNull Callback<Integer> callback);

    void getChargingInformation(@NonNull Callback<ChargingInformation> callback);

    void getFirmwareVersion(@NonNull Callback<String> callback);

    void getAlgorithmModel(@NonNull Callback<String> callback);

    void getProductInformation(@NonNull Callback<String> callback);

    void getProtocolVersion(@NonNull Callback<String> callback);

    void getBindUser(@NonNull Callback<String> callback);

    /**
     * The user bound here is what getBindUser returns; unbindUser clears the binding.
     */
    void bindUser(@NonNull String user, @NonNull Callback<NoBody> callback);

    void unbindUser(@NonNull Callback<NoBody> callback);

    void getCardTimestamp(@NonNull Callback<Integer> callback);

    /**
     * SdkExample passes seconds since the epoch, the same value getCardTimestamp returns.
     */
    void setCardTimestamp(int timestamp, @NonNull Callback<NoBody> callback);

    void getTotalSpace(@NonNull Callback<Integer> callback);

    void getUsedSpace(@NonNull Callback<Integer> callback);

    void getAvailableSpace(@NonNull Callback<Integer> callback);

    void getRecordMode(@NonNull Callback<Integer> callback);

    void setRecordMode(int mode, @NonNull Callback<NoBody> callback);

    void getRecordState(@NonNull Callback<Integer> callback);

    void getAudioFormat(@NonNull Callback<Integer> callback);

    void getAutoRecordEnabled(@NonNull Callback<Integer> callback);

    void setAutoRecordEnabled(int open, @NonNull Callback<NoBody> callback);

    void getRecordingLedShown(@NonNull Callback<Integer> callback);

    void setRecordingLedShown(int shown, @NonNull Callback<NoBody> callback);

    void getKeepOriginalFile(@NonNull Callback<Integer> callback);

    void setKeepOriginalFile(int keep, @NonNull Callback<NoBody> callback);

    void reset(@NonNull Callback<NoBody> callback);

    void getUMode(@NonNull Callback<Integer> callback);

    void setUMode(int open, @NonNull Callback<NoBody> callback);

    /**
     * Unlike the other requests, the callback's onSuccess receives a Throughput for each packet
     * until stopThroughputTest is called.
     */
    void startThroughputTest(int freq, byte size, @NonNull Callback<Throughput> callback);

    void stopThroughputTest(@NonNull Callback<NoBody> callback);

    /**
     * Pairs with stopRecord; getRecordState reports the state between them.
     */
    void startRecord(@NonNull Callback<NoBody> callback);

    void stopRecord(@NonNull Callback<NoBody> callback);
}
