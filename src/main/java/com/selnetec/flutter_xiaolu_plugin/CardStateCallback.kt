package com.selnetec.flutter_xiaolu_plugin

import ai.dui.sdk.xiaolu.CardClient
import ai.dui.sdk.xiaolu.CardStateChangedCallback

import android.util.Log

import com.selnetec.flutter_xiaolu_plugin.models.CardConnectionState
import com.selnetec.flutter_xiaolu_plugin.models.ConnectionState
import com.selnetec.flutter_xiaolu_plugin.models.XiaoluConnectState

import kotlinx.coroutines.channels.sendBlocking

internal object CardStateCallback : CardStateChangedCallback {
    override fun onConnectionStateChange(client: CardClient, state: Int) {
        Log.d("XiaoLuSdk", "receive new state: $state")
        // 2 = connected, 0 = disconnected; any other state is rejected
        val connState = when (state) {
            2 -> {
                // sendBlocking waits until each channel takes the value, so both controllers are
                // sent before the CONNECTED event and the connection state.
                FlutterXiaoluPlugin.fileControllerChannel.sendBlocking(client.fileController)
                FlutterXiaoluPlugin.settingsControllerChannel.sendBlocking(client.settingsController)

                FlutterXiaoluPlugin.connecting = false
                
                FlutterXiaoluPlugin.sinkSuccess(XiaoluConnectState.STATE_CONNECTED.name)

                ConnectionState.CONNECTED
            }

            0 -> {
                FlutterXiaoluPlugin.fileControllerChannel.sendBlocking(null)
                FlutterXiaoluPlugin.settingsControllerChannel.sendBlocking(null)

                // Both branches clear connecting, so it ends false however the attempt finishes.
                FlutterXiaoluPlugin.connecting = false
                FlutterXiaoluPlugin.sinkSuccess(XiaoluConnectState.STATE_DISCONNECTED.name)

                ConnectionState.DISCONNECTED
            }
            else -> {
                throw RuntimeException()
            }
        }

        // Reached only for states 2 and 0, after the controller channels and the Flutter event.
        FlutterXiaoluPlugin.connectionStateChannel.sendBlocking(
            CardConnectionState(client, connState)
        )
    }
}
