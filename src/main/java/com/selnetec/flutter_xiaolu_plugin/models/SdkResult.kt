package com.selnetec.flutter_xiaolu_plugin.models

/**
 * An SDK answer: data on success, otherwise the SDK's code and the cause it gave.
 */
data class SdkResult<T>(
    val code: Int = 0,
    val error: Exception? = null,
    val data: T? = null
)
