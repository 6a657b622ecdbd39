/*
 * Reads the auto-record setting, treating missing data as enabled.
 */
package com.selnetec.flutter_xiaolu_plugin

suspend fun isAutoRecordEnabledOrDefault(settingsController: CardSettingsControllerImpl): Boolean {
    return settingsController.isAutoRecordEnabled().data ?: true
}
