@file:JvmName("EventKt")

package com.selnetec.flutter_xiaolu_plugin.models

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Each Event reaches the listener at most once, even when LiveData redelivers it.
 */
fun <T> LiveData<Event<T>>.observerEvent(owner: LifecycleOwner, listener: (T) -> Unit) {
  observe(owner, Observer {
    it.unusedContent?.let(listener)
  })
}
