/*
 * Suspends to fetch the card time setting from the given settings controller and returns it as an
 * Int.
 */
package com.selnetec.flutter_xiaolu_plugin

/**
 * Null data gives 0.
 */
suspend fun queryCardTime(settingsController: CardSettingsControllerImpl): Int {
    return settingsController.getCardTime().data ?: 0
}
