package com.selnetec.flutter_xiaolu_plugin.models

import android.bluetooth.BluetoothDevice

/**
 * A device seen by the scan, with its connect state (FlutterXiaoluPlugin.STATE_*) and last rssi.
 */
data class ScanStateResult(
    val device: BluetoothDevice,
    val state: Int,
    var rssi: Int
)
