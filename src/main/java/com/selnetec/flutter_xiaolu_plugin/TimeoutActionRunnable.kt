/*
 * Runs when a scan times out. It clears the scanning flag, stops the scan and sends
 * "connectResult" with a null argument to Flutter.
 */
package com.selnetec.flutter_xiaolu_plugin

import android.util.Log

import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.SCAN_TIME
import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.TAG
import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.invokeMethodUIThread
import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.scanStateList
import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.scanning
import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.stopScan
import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.timeoutEmpty
import com.selnetec.flutter_xiaolu_plugin.models.Event

object TimeoutActionRunnable : Runnable {
    override fun run() {
        scanning.value = false
        Log.e(TAG, "扫描超时了$SCAN_TIME")
        stopScan()
        invokeMethodUIThread("connectResult", null)
        // timeoutEmpty is set only when the timed-out scan left scanStateList empty, and a new
        // Event object is assigned each time.
        if (scanStateList.isEmpty()) {
            timeoutEmpty.value = Event(true)
        }
    }

}
