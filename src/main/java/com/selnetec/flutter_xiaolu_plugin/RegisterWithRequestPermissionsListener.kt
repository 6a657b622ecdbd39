/*
 * Receives permission results from Flutter's plugin registry. When the result for
 * CODE_REQUEST_PERMISSION arrives, it starts the scan; any other request code is ignored.
 */
package com.selnetec.flutter_xiaolu_plugin

import android.util.Log

import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.CODE_REQUEST_PERMISSION
import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.TAG
import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.startScan

import io.flutter.plugin.common.PluginRegistry

object RegisterWithRequestPermissionsListener : PluginRegistry.RequestPermissionsResultListener {
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ): Boolean {
        // Only the request code is logged; permissions and grantResults are not read anywhere in
        // this method.
        Log.d(TAG, "-----onRequestPermissionsResult-----  $requestCode---------  ")
        // The location permission request starts the scan without checking grantResults, so startScan runs even if
        // permission was denied.
        when (requestCode) {
            CODE_REQUEST_PERMISSION -> {
                startScan()
            }
        }
        // false reports the result as not handled by this listener for every request code,
        // including the one that started the scan.
        return false
    }
}
