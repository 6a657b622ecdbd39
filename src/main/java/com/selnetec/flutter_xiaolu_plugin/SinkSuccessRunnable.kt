/*
 * Delivers one value to stateSink when run; nothing is sent while stateSink is null.
 */
package com.selnetec.flutter_xiaolu_plugin

import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.stateSink

internal class SinkSuccessRunnable(private val any: Any?) :
    Runnable {
    override fun run() {
        stateSink?.success(any)
    }
}
