/*
 * Sets the card time; missing result data counts as false.
 */
package com.selnetec.flutter_xiaolu_plugin

suspend fun setCardTimeResult(
    settingsController: CardSettingsControllerImpl,
    time: Int
): Boolean {
    return settingsController.setCardTime(time).data ?: false
}
