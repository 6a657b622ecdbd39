/*
 * Reads the card info as JSON and sends it to Flutter as "cardInfo". If no settings controller is
 * available and sn is given, it starts a connection for sn instead.
 */
package com.selnetec.flutter_xiaolu_plugin

import android.util.Log

import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.TAG
import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.cardInfoGet
import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.invokeMethodUIThread

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun FlutterXiaoluPlugin.sendCardInfo(sn: String?) {
    val controller = getSettingsController()
    if (controller != null) {
        val cardSettings = CardSettingsControllerImpl(controller)
        // If the read takes longer than 5000 ms it yields null, so Flutter then receives an empty
        // string.
        val info = withTimeoutOrNull(5000L) {
            getCardInfoJson(cardSettings)
        } ?: ""
        cardInfoGet = false
        Log.d(TAG, "工牌信息\n $info")
        invokeMethodUIThread("cardInfo", info)
    } else {
        if (sn != null) {
            Log.d(TAG, "获取不到controller")
            // This function leaves cardInfoGet unchanged on this path.
            beginConnect(sn)
        } else {
            cardInfoGet = false
        }
    }
}
