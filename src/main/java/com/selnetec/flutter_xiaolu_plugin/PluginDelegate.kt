/*
 * Answers Flutter's activity-result and permission-result callbacks, and Android's activity
 * lifecycle callbacks, but acts on none of them. Both result handlers return false for every
 * request, so no result is marked as handled here and Flutter can pass it to other listeners.
 * Every lifecycle hook has an empty body.
 */
package com.selnetec.flutter_xiaolu_plugin

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle

import io.flutter.plugin.common.PluginRegistry

class PluginDelegate: PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener, Application.ActivityLifecycleCallbacks {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ): Boolean {
        return false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
        
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        
    }
}
