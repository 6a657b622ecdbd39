package com.selnetec.flutter_xiaolu_plugin

/**
 * Null data maps to 0; non-Int data throws ClassCastException.
 */
suspend fun queryRecordState(impl: CardSettingsControllerImpl): Int {
    val result = impl.getRecordState()
    val value = (result.data as Int? ?: 0)
    return value
}
