/*
 * Pairs one card client with its connected or disconnected state.
 */
package com.selnetec.flutter_xiaolu_plugin.models

import ai.dui.sdk.xiaolu.CardClient

data class CardConnectionState(
    val card: CardClient,
    val state: ConnectionState
)
