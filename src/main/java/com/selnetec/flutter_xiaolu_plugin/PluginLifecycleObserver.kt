/*
 * Logs the create, start and destroy events of the lifecycle it is added to; it holds no state and
 * changes nothing.
 */
package com.selnetec.flutter_xiaolu_plugin

import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

/**
 * The internal constructor limits creating instances to this module.
 */
class PluginLifecycleObserver internal constructor() : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreated() {
        Log.d(FlutterXiaoluPlugin.TAG, "onCreated: ")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        Log.d(FlutterXiaoluPlugin.TAG, "onStart: ")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        Log.d(FlutterXiaoluPlugin.TAG, "onDestroy: ")
    }


}
