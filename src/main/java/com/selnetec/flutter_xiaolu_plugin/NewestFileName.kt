/*
 * Looks up the newest file name in the folder named after today's date and sends it to Flutter as
 * "NewestFileName" on the UI thread. The lookup has a time limit, and a timeout or a null result
 * sends an empty string instead.
 */
package com.selnetec.flutter_xiaolu_plugin

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.withTimeoutOrNull

suspend fun FlutterXiaoluPlugin.showNewestFileName() {
    // Without a file controller, nothing is sent to Flutter.
    val fileCtrl = getFileController() ?: return

    // 最新的文件夹
    val nowTime = System.currentTimeMillis()
    // The folder name is today's date in local time, as eight digits: year, month, day.
    val fileDateFmt = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(nowTime)
    Log.d(FlutterXiaoluPlugin.TAG, "文件夹文字：$fileDateFmt")

    // 最新的文件名
    val dirName = fileDateFmt
    val page = 0
    val lookupTimeoutMs = 5000L
    // After 5000 ms, withTimeoutOrNull cancels the lookup and yields null instead of throwing.
    var newestName = withTimeoutOrNull(lookupTimeoutMs) {
        getNewestName(fileCtrl, dirName, page)
    }
    // Mapping null to an empty string means Flutter always gets a String.
    if (newestName == null) {
        newestName = ""
    }
    Log.d(FlutterXiaoluPlugin.TAG, "最新文件名${newestName}")
    FlutterXiaoluPlugin.invokeMethodUIThread("NewestFileName", newestName)
}
