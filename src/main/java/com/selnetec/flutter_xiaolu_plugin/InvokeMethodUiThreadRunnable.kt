/*
 * Forwards one method name and argument to the Flutter channel when run, so a channel call can be
 * queued as a Runnable.
 */
package com.selnetec.flutter_xiaolu_plugin

import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.channel

internal class InvokeMethodUiThreadRunnable(private val name: String, private val any: Any?) : Runnable {
    override fun run() {
        channel.invokeMethod(name, any)
    }
}
