/*
 * Bridges the SDK's callback-style file-list request to a coroutine: each callback method resumes
 * the supplied continuation once with an SdkResult. A continuation may be resumed only once, so
 * each request should get only one of these calls.
 */
package com.selnetec.flutter_xiaolu_plugin

import ai.dui.sdk.xiaolu.Callback
import ai.dui.sdk.xiaolu.model.CardFileList
import com.selnetec.flutter_xiaolu_plugin.models.SdkResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class FileAllCallback(
    private val continuation: Continuation<SdkResult<CardFileList>>
) : Callback<CardFileList> {

    /**
     * Success wraps the received list as the result's data.
     */
    override fun onSuccess(data: CardFileList) {
        continuation.resume(SdkResult(data = data))
    }

    override fun onFailure(code: Int, e: Exception?) {
        if (code == 32) {
            // Error code 32 is reported as an empty file list
            continuation.resume(SdkResult(data = CardFileList()))
        } else {
            // Any other failure passes the SDK's code and exception through to the waiting
            // coroutine.
            continuation.resume(SdkResult(code, e))
        }
    }
}
