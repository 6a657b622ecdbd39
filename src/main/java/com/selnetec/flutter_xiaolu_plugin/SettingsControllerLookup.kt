/*
 * Returns null when the plugin holds no shared settings-controller flow; otherwise it suspends
 * until that flow emits and returns the first value.
 */
package com.selnetec.flutter_xiaolu_plugin

import ai.dui.sdk.xiaolu.SettingsController
import kotlinx.coroutines.flow.first

suspend fun lookupSettingsController(): SettingsController? {
    val flow = FlutterXiaoluPlugin.settingsController ?: return null
    return flow.first()
}
