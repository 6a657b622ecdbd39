package com.selnetec.flutter_xiaolu_plugin.models

/**
 * The JSON form of a ScanStateResult sent to Dart.
 */
data class MyScanStateResult(
    val device: MyBluetoothDevice,
    val state: Int,
    val rssi: Int
)
