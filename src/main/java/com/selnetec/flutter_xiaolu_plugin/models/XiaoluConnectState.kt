package com.selnetec.flutter_xiaolu_plugin.models

/**
 * The link states sent to Dart on the state stream, by name.
 */
enum class XiaoluConnectState {
    STATE_CONNECTING,
    STATE_CONNECTED,
    STATE_DISCONNECTED
}
