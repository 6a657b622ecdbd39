/*
 * Returns null when the plugin holds no shared file-controller flow; otherwise it suspends until
 * that flow emits and returns the first value.
 */
package com.selnetec.flutter_xiaolu_plugin

import ai.dui.sdk.xiaolu.FileController
import kotlinx.coroutines.flow.first

suspend fun lookupFileController(): FileController? {
    val flow = FlutterXiaoluPlugin.fileController ?: return null
    return flow.first()
}
