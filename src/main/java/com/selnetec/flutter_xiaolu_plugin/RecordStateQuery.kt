package com.selnetec.flutter_xiaolu_plugin

/**
 * Null data maps to 0.
 */
suspend fun queryRecordState(settingsController: CardSettingsControllerImpl): Int {
    return settingsController.getRecordState().data ?: 0
}
