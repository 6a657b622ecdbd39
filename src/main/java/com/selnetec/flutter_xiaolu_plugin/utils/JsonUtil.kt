/*
 * Turns any value, null included, into a JSON string using one shared Gson.
 */
package com.selnetec.flutter_xiaolu_plugin.utils

import com.google.gson.Gson

object JsonUtil {
    private val gson = Gson()

    fun serialize(value: Any?): String = gson.toJson(value)
}
