/*
 * Immutable record of a BLE card, where sn is optional and null by default.
 */
package com.selnetec.flutter_xiaolu_plugin.models

data class BleCardDevice(
    val address: String,
    val name: String,
    val type: String,
    val latestConnectTime: Long,
    val sn: String? = null
)
