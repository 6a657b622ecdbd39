/*
 * Turns SDK card connection events into plugin state. On connect or disconnect, it sends the
 * card's file and settings controllers (or null) on their channels and clears the connecting flag.
 * It then emits the state name to the Flutter event sink, and last posts a CardConnectionState on
 * the connection state channel. Each sendBlocking call holds the SDK callback thread until its
 * channel accepts the value.
 */
package com.selnetec.flutter_xiaolu_plugin

import ai.dui.sdk.xiaolu.CardClient
import ai.dui.sdk.xiaolu.CardStateChangedCallback
import ai.dui.sdk.xiaolu.XiaoLuSdk

import android.util.Log

import com.selnetec.flutter_xiaolu_plugin.models.CardConnectionState
import com.selnetec.flutter_xiaolu_plugin.models.ConnectionState
import com.selnetec.flutter_xiaolu_plugin.models.XiaoluConnectState

import kotlinx.coroutines.channels.sendBlocking

internal object CardStateCallback : CardStateChangedCallback {
    override fun onConnectionStateChange(client: CardClient, state: Int) {
        Log.d(XiaoLuSdk.TAG, "receive new state: $state")
        // any state other than connected or disconnected is rejected
        val connState = when (state) {
            XiaoLuSdk.STATE_CONNECTED -> {
                // These are sent before sinkSuccess, so readers of these channels get the
                // controllers ahead of the Flutter-side event.
                FlutterXiaoluPlugin.fileControllerChannel.sendBlocking(client.fileController)
                FlutterXiaoluPlugin.settingsControllerChannel.sendBlocking(client.settingsController)

                FlutterXiaoluPlugin.connecting = false
                
                FlutterXiaoluPlugin.sinkSuccess(XiaoluConnectState.STATE_CONNECTED.name)

                ConnectionState.CONNECTED
            }

            XiaoLuSdk.STATE_DISCONNECTED -> {
                // Null replaces the controllers, so readers of these channels see no controller
                // after a disconnect.
                FlutterXiaoluPlugin.fileControllerChannel.sendBlocking(null)
                FlutterXiaoluPlugin.settingsControllerChannel.sendBlocking(null)

                FlutterXiaoluPlugin.connecting = false
                FlutterXiaoluPlugin.sinkSuccess(XiaoluConnectState.STATE_DISCONNECTED.name)

                ConnectionState.DISCONNECTED
            }
            else -> {
                throw RuntimeException()
            }
        }

        // Reached only for connected and disconnected, after the controller channels and the Flutter event.
        FlutterXiaoluPlugin.connectionStateChannel.sendBlocking(
            CardConnectionState(client, connState)
        )
    }
}
