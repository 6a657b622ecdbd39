/*
 * Tells Flutter whether Bluetooth is on once the Bluetooth-enable request returns; other request
 * codes are only logged.
 */
package com.selnetec.flutter_xiaolu_plugin

import android.content.Intent
import android.util.Log

import io.flutter.plugin.common.PluginRegistry

internal object ActivityResultHandler : PluginRegistry.ActivityResultListener {
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        Log.d(FlutterXiaoluPlugin.TAG, "-----onActivityResult-----  ${requestCode}---------  ${resultCode}")

        when {
            // bluetooth enable request
            requestCode == FlutterXiaoluPlugin.REQUEST_CODE_OPEN_BLUETOOTH -> {
                // The adapter's actual state is read instead of resultCode.
                FlutterXiaoluPlugin.invokeMethodUIThread("BlueToothEnable", FlutterXiaoluPlugin.mBluetoothAdapter.isEnabled)
            }
        }
        // Returning false leaves the result unconsumed, so other listeners still receive it.
        return false
    }
}
