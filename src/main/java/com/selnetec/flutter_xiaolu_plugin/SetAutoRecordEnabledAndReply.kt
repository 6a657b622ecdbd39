/*
 * Applies the auto-record setting on the connected card and answers the Flutter call with the
 * outcome.
 */
package com.selnetec.flutter_xiaolu_plugin

import android.util.Log

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.withTimeoutOrNull

suspend fun setAutoRecordEnabledAndReply(
    plugin: FlutterXiaoluPlugin,
    enabled: Boolean,
    result: MethodChannel.Result
) {
    // With no settings controller the answer is false.
    val controller = plugin.getSettingsController() ?: return result.success(false)
    val settingsController = CardSettingsControllerImpl(controller)

    // Null data and no answer within 5000 ms both become false; for example, a card that stays
    // silent for 5 s yields success(false).
    val setResult = withTimeoutOrNull(5000L) {
        settingsController.setAutoRecordEnabled(enabled).data ?: false
    } ?: false

    Log.d(FlutterXiaoluPlugin.TAG, "工牌开机自动录音设置返回结果： $setResult")

    result.success(setResult)
}
