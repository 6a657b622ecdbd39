/*
 * Exposes a card device's settings, recording controls and a throughput test as coroutine calls on
 * top of the callback-based SettingsController from the xiaolu SDK. Each suspend method checks the
 * controller, starts one SDK request, and parks the caller in suspendCoroutine until the SDK calls
 * back with success or failure. Both outcomes come back as an SdkResult, so the caller must read
 * the code and error rather than catch exceptions. Boolean settings are translated to and from the
 * card's integer flags on the way through. The throughput test instead returns a cold Flow that
 * starts the SDK test when collected and stops it when collection ends.
 */
package com.selnetec.flutter_xiaolu_plugin

import ai.dui.sdk.xiaolu.Callback
import ai.dui.sdk.xiaolu.SettingsController
import ai.dui.sdk.xiaolu.model.NoBody
import ai.dui.sdk.xiaolu.model.Throughput
import android.util.Log
import com.selnetec.flutter_xiaolu_plugin.models.SdkResult
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.sendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Holds a possibly null SettingsController and never replaces it, so every call made on an
 * instance built with null takes the 404 branch.
 */
class CardSettingsControllerImpl(
    private val settingsController: SettingsController?
) : CardSettingsController {

    // Every call answers with code 404 when no settings controller is available.
    override suspend fun getDeviceType(): SdkResult<String> {
        // Because settingsController is a private val, the smart cast holds inside let and the
        // lambda parameter is left unused.
        return settingsController?.let {
            // suspendCoroutine is not cancellable, so the caller stays suspended until the SDK
            // invokes one of the two callback methods; a second resume of the same continuation
            // would throw IllegalStateException.
            suspendCoroutine { cnt ->
                settingsController.getDeviceType(object : Callback<String> {
                    override fun onSuccess(data: String) {
                        // The SDK string is returned as is, with no trimming or empty check.
                        cnt.resume(SdkResult(data = data))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        // The SDK's own failure code and exception are passed through unchanged
                        // and no data is set, so the caller cannot tell an SDK failure from the
                        // missing-controller case except by the code value.
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun getDeviceSn(): SdkResult<String> {
        // Reads the SDK's device id and returns it as the serial number; nothing else is combined
        // into the value.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.getDeviceId(object : Callback<String> {
                    override fun onSuccess(data: String) {
                        cnt.resume(SdkResult(data = data))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun getBindUser(): SdkResult<String> {
        // The bound user comes back in whatever string form the SDK gives it.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.getBindUser(object : Callback<String> {
                    override fun onSuccess(data: String) {
                        cnt.resume(SdkResult(data = data))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun setBindUser(name: String): SdkResult<Boolean> {
        // The name is forwarded to bindUser without validation, so an empty name reaches the card
        // as is.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.bindUser(name, object : Callback<NoBody> {
                    // NoBody carries no payload, so success is reported as a fixed true.
                    override fun onSuccess(data: NoBody) {
                        cnt.resume(SdkResult(data = true))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        // On failure the data field is not set, so a false value is never produced
                        // here; failure shows up only through code and error.
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun unbindUser(): SdkResult<Boolean> {
        // Mirrors setBindUser: success yields true, and any SDK failure keeps its own code.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.unbindUser(object : Callback<NoBody> {
                    override fun onSuccess(data: NoBody) {
                        cnt.resume(SdkResult(data = true))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun getBatteryLevel(): SdkResult<Int> {
        // The battery level is passed through as the SDK's raw Int, with no scaling or range
        // check.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.getBatteryLevel(object : Callback<Int> {
                    override fun onSuccess(data: Int) {
                        cnt.resume(SdkResult(data = data))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun getFirmwareVersion(): SdkResult<String> {
        // The firmware version string is not parsed or compared here.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.getFirmwareVersion(object : Callback<String> {
                    override fun onSuccess(data: String) {
                        cnt.resume(SdkResult(data = data))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun getTotalSpace(): SdkResult<Int> {
        // Total, available and used space come from three separate SDK calls; nothing here
        // combines them or checks them against each other.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.getTotalSpace(object : Callback<Int> {
                    override fun onSuccess(data: Int) {
                        cnt.resume(SdkResult(data = data))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun getAvailableSpace(): SdkResult<Int> {
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.getAvailableSpace(object : Callback<Int> {
                    override fun onSuccess(data: Int) {
                        cnt.resume(SdkResult(data = data))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun getUsedSpace(): SdkResult<Int> {
        // A caller reading all three space values gets them at different moments, since each one
        // is its own round trip to the card.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.getUsedSpace(object : Callback<Int> {
                    override fun onSuccess(data: Int) {
                        cnt.resume(SdkResult(data = data))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun getRecordMode(): SdkResult<Int> {
        // The record mode is returned as the card's raw Int; no mapping to named modes is done
        // here.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.getRecordMode(object : Callback<Int> {
                    override fun onSuccess(data: Int) {
                        cnt.resume(SdkResult(data = data))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun setRecordMode(mode: Int): SdkResult<Boolean> {
        // mode is forwarded without a range check, so any rejection has to come back from the SDK
        // as a failure code.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.setRecordMode(mode, object : Callback<NoBody> {
                    override fun onSuccess(data: NoBody) {
                        cnt.resume(SdkResult(data = true))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun getRecordState(): SdkResult<Int> {
        // The record state is a raw Int from the card, separate from the result codes that
        // startRecord and stopRecord return.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.getRecordState(object : Callback<Int> {
                    override fun onSuccess(data: Int) {
                        cnt.resume(SdkResult(data = data))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun getAudioFormat(): SdkResult<Int> {
        // The audio format is returned as the card's Int code without interpretation.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.getAudioFormat(object : Callback<Int> {
                    override fun onSuccess(data: Int) {
                        cnt.resume(SdkResult(data = data))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun getCardTime(): SdkResult<Int> {
        // Calls getCardTimestamp; the Int is passed through with no unit conversion.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.getCardTimestamp(object : Callback<Int> {
                    override fun onSuccess(data: Int) {
                        cnt.resume(SdkResult(data = data))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun setCardTime(time: Int): SdkResult<Boolean> {
        // time is forwarded unchanged to setCardTimestamp, so the caller must supply the same unit
        // that getCardTime returns.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.setCardTimestamp(time, object : Callback<NoBody> {
                    override fun onSuccess(data: NoBody) {
                        cnt.resume(SdkResult(data = true))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    // The card reports flags as 1 (on) or 0 (off).
    override suspend fun isAutoRecordEnabled(): SdkResult<Boolean> {
        // Only the exact value 1 reads as true; 0, 2 or any other value from the card reads as
        // false.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.getAutoRecordEnabled(object : Callback<Int> {
                    override fun onSuccess(data: Int) {
                        // For example, a reply of 1 gives SdkResult(data = true) and a reply of 2
                        // gives data = false.
                        cnt.resume(SdkResult(data = data == 1))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun setAutoRecordEnabled(enabled: Boolean): SdkResult<Boolean> {
        // true is sent as 1 and false as 0, the same encoding the matching getter decodes.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.setAutoRecordEnabled(if (enabled) 1 else 0, object : Callback<NoBody> {
                    override fun onSuccess(data: NoBody) {
                        cnt.resume(SdkResult(data = true))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun isRecordingLedShown(): SdkResult<Boolean> {
        // Uses the same 1-means-true rule as isAutoRecordEnabled.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.getRecordingLedShown(object : Callback<Int> {
                    override fun onSuccess(data: Int) {
                        cnt.resume(SdkResult(data = data == 1))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun setRecordingLedShown(shown: Boolean): SdkResult<Boolean> {
        // Encodes shown as 1 or 0 before calling the SDK; a success reply only confirms the write
        // and does not re-read the value.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.setRecordingLedShown(if (shown) 1 else 0, object : Callback<NoBody> {
                    override fun onSuccess(data: NoBody) {
                        cnt.resume(SdkResult(data = true))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun isKeepOriginalFile(): SdkResult<Boolean> {
        // Same integer-to-boolean decoding as the other flag getters.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.getKeepOriginalFile(object : Callback<Int> {
                    override fun onSuccess(data: Int) {
                        cnt.resume(SdkResult(data = data == 1))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun setKeepOriginalFile(keep: Boolean): SdkResult<Boolean> {
        // keep is sent as 1 or 0; reading it back requires a separate isKeepOriginalFile call.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.setKeepOriginalFile(if (keep) 1 else 0, object : Callback<NoBody> {
                    override fun onSuccess(data: NoBody) {
                        cnt.resume(SdkResult(data = true))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun isUMode(): SdkResult<Boolean> {
        // The U mode flag follows the same rule: only 1 reads as true.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.getUMode(object : Callback<Int> {
                    override fun onSuccess(data: Int) {
                        cnt.resume(SdkResult(data = data == 1))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun setUMode(uMode: Boolean): SdkResult<Boolean> {
        // uMode is encoded as 1 or 0, matching isUMode's decoding.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.setUMode(if (uMode) 1 else 0, object : Callback<NoBody> {
                    override fun onSuccess(data: NoBody) {
                        cnt.resume(SdkResult(data = true))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun reset(): SdkResult<Boolean> {
        // reset reports true as soon as the SDK's callback succeeds; nothing here refreshes cached
        // state, since this class keeps none.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.reset(object : Callback<NoBody> {
                    override fun onSuccess(data: NoBody) {
                        cnt.resume(SdkResult(data = true))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    override suspend fun startRecord(): SdkResult<Int> {
        // Unlike the Boolean setters, startRecord returns an Int: success maps to 1.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.startRecord(object : Callback<NoBody> {
                    override fun onSuccess(data: NoBody) {
                        // Both callbacks write to the error log level with a tag naming the method
                        // and outcome.
                        Log.e("startRecord--onSuccess","data=="+data)
                        // The fixed value 1 stands for recording started, paired with the 0 that
                        // stopRecord returns.
                        cnt.resume(SdkResult(data = 1))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        Log.e("startRecord--onFailure","code=="+code+";e="+e)
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }


    override suspend fun stopRecord(): SdkResult<Int> {
        // stopRecord is the counterpart of startRecord; success maps to 0.
        return settingsController?.let {
            suspendCoroutine { cnt ->
                settingsController.stopRecord(object : Callback<NoBody> {
                    override fun onSuccess(data: NoBody) {
                        Log.e("stopRecord--onSuccess","data=="+data)
                        // Returning 0 on success lets callers treat the start and stop results as
                        // one recording on/off value.
                        cnt.resume(SdkResult(data = 0))
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        // The failure is logged with its code and exception before the code is
                        // passed back unchanged.
                        Log.e("stopRecord--onFailure","code=="+code+";e="+e)
                        cnt.resume(SdkResult(code = code, error = e))
                    }
                })
            }
        } ?: SdkResult(code = 404, error = null)
    }

    // Emits the index of each throughput packet; the test is stopped when the flow is closed.
    override fun throughput(interval: Int, size: Int): Flow<Int> = callbackFlow {
        // The controller is captured once in a local so that awaitClose stops the same instance
        // that the test was started on.
        var controller: SettingsController? = settingsController
        // With no controller, the flow is closed at once with XiaoLuException(404, null), so
        // collecting it throws that exception and the awaitClose block finds no controller to
        // stop. Otherwise size is narrowed with toByte, which keeps only the low eight bits: 300
        // arrives as 44 and 200 as -56.
        if (controller == null) close(XiaoLuException(404, null))
        else controller.startThroughputTest(interval, size.toByte(), object : Callback<Throughput> {
            override fun onSuccess(data: Throughput) {
                // sendBlocking keeps packet indexes in order and blocks the SDK's callback thread
                // while the flow's buffer is full, until the collector catches up.
                sendBlocking(data.index)
            }

            override fun onFailure(code: Int, e: Exception?) {
                // Closing with the SDK code and exception ends the flow with that error for the
                // collector and also runs the awaitClose block.
                close(XiaoLuException(code, e))
            }
        })
        // awaitClose keeps the producer alive until the channel is closed by a failure or the
        // collector cancels; callbackFlow requires this call, and its block is where the test is
        // torn down.
        awaitClose {
            // The stop request is fire and forget: the flow has already ended, so its outcome is
            // only logged and never reaches the collector.
            controller?.stopThroughputTest(object : Callback<NoBody> {
                override fun onSuccess(data: NoBody) {
                    Log.d("tester", "stop success")
                }

                override fun onFailure(code: Int, e: Exception?) {
                    // The failure code and exception are logged at debug level under the tester
                    // tag and not rethrown.
                    Log.d("tester", "stop failure: $code", e)
                }
            })
        }
    }
}
