package com.selnetec.flutter_xiaolu_plugin.models

/**
 * The fields of a BluetoothDevice that Dart reads from a scan result.
 */
data class MyBluetoothDevice(
    val bondState: Int,
    val rssi: Int,
    val address: String,
    val name: String?,
    val type: Int
)
