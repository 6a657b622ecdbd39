/*
 * Gives callers a lifecycle they drive by hand. setStart marks the registry STARTED and then adds
 * an observer. setStop marks it DESTROYED and then removes that observer.
 */
package com.selnetec.flutter_xiaolu_plugin

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * 自定义 LifecycleOwner 工具类
 */
open class MyLifecycleOwner: LifecycleOwner {
    open var mLifecycleRegistry = LifecycleRegistry(this)
    override fun getLifecycle(): Lifecycle {
        return mLifecycleRegistry
    }

    fun setStart(observer: LifecycleObserver) {
        // The state is set before addObserver, so the new observer is brought up to STARTED as
        // soon as it registers.
        mLifecycleRegistry.markState(Lifecycle.State.STARTED)
        mLifecycleRegistry.addObserver(observer)
    }

    fun setStop(observer: LifecycleObserver) {
        mLifecycleRegistry.markState(Lifecycle.State.DESTROYED)
        mLifecycleRegistry.removeObserver(observer)
    }
}
