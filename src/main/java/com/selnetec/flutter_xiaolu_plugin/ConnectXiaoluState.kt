/*
 * Suspends until connectionState emits a CONNECTED entry for the given device, then returns that
 * entry; every emission inspected before it is logged.
 */
package com.selnetec.flutter_xiaolu_plugin

import android.bluetooth.BluetoothDevice
import android.util.Log

import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.TAG
import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.connectionState
import com.selnetec.flutter_xiaolu_plugin.models.CardConnectionState
import com.selnetec.flutter_xiaolu_plugin.models.ConnectionState

import kotlinx.coroutines.flow.first

internal suspend fun connectXiaoluState(device: BluetoothDevice): CardConnectionState =
    connectionState.first { cardConnectionState ->
        Log.d(TAG, "------$cardConnectionState")
        // Devices are matched by address string, so another BluetoothDevice object for the same
        // hardware still matches.
        cardConnectionState.card.device.address == device.address
                && cardConnectionState.state == ConnectionState.CONNECTED
    }
