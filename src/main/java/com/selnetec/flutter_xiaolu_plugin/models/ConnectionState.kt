/*
 * Two-valued link status with no intermediate connecting state.
 */
package com.selnetec.flutter_xiaolu_plugin.models

enum class ConnectionState {
    DISCONNECTED,
    CONNECTED
}
