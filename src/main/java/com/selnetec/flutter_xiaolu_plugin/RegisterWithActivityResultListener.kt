/*
 * Receives activity results from Flutter's plugin registry. When the result belongs to the
 * Bluetooth enable request, it reports the adapter's current state to Flutter as
 * "BlueToothEnable".
 */
package com.selnetec.flutter_xiaolu_plugin

import android.content.Intent
import android.util.Log

import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.REQUEST_CODE_OPEN_BLUETOOTH
import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.TAG
import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.invokeMethodUIThread
import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.mBluetoothAdapter

import io.flutter.plugin.common.PluginRegistry

object RegisterWithActivityResultListener : PluginRegistry.ActivityResultListener {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        Log.d(TAG, "-----onActivityResult-----  $requestCode---------  $resultCode")
        // Only the Bluetooth enable request is handled. The adapter state is re-sent whatever resultCode says.
        when (requestCode) {
            REQUEST_CODE_OPEN_BLUETOOTH -> {
                // isEnabled is read at callback time, so Flutter receives the adapter's real state
                // after the request.
                invokeMethodUIThread("BlueToothEnable", mBluetoothAdapter.isEnabled)
            }
        }
        // Returning false tells the registry this listener did not handle the result, even for the
        // Bluetooth request it reacted to.
        return false
    }
}
