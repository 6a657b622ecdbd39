package com.selnetec.flutter_xiaolu_plugin

/**
 * Null data gives 0; non-Int data throws ClassCastException.
 */
suspend fun queryCardTime(impl: CardSettingsControllerImpl): Int {
    val result = impl.getCardTime()
    val value = (result.data as Int?)

    return value ?: 0
}
