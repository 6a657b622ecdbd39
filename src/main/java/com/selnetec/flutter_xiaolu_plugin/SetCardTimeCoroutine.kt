/*
 * Sets the card's time for a Flutter call and answers the channel result once with a Boolean. It
 * waits up to 5000 ms for setCardTimeResult.
 */
package com.selnetec.flutter_xiaolu_plugin

import android.util.Log

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.withTimeoutOrNull

suspend fun FlutterXiaoluPlugin.setCardTimeCoroutine(time: Int, result: MethodChannel.Result) {
    // With no settings controller the answer is false.
    val settingsController = getSettingsController() ?: return result.success(false)
    val cardSettings = CardSettingsControllerImpl(settingsController)
    // withTimeoutOrNull cancels the block after 5000 ms and yields null, which the elvis operator
    // turns into false.
    val success = withTimeoutOrNull(5000) {
        setCardTimeResult(cardSettings, time)
    } ?: false // 超时视为失败
    Log.d(FlutterXiaoluPlugin.TAG, "工牌时间校准结果： $success")
    result.success(success)
}
