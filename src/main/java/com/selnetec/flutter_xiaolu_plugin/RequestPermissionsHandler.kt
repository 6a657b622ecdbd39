/*
 * Starts the device scan when the permission request made with CODE_REQUEST_PERMISSION returns.
 */
package com.selnetec.flutter_xiaolu_plugin

import android.util.Log

import io.flutter.plugin.common.PluginRegistry

internal object RequestPermissionsHandler : PluginRegistry.RequestPermissionsResultListener {
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        Log.d(FlutterXiaoluPlugin.TAG, "-----onRequestPermissionsResult-----  ${requestCode}---------  ")
        when {
            // location permission request
            requestCode == FlutterXiaoluPlugin.CODE_REQUEST_PERMISSION -> {
                // grantResults is not read here; startScan is called for this request code
                // whatever the outcome.
                FlutterXiaoluPlugin.startScan()
            }
        }

        // Returning false lets other listeners also receive this result.
        return false
    }
}
