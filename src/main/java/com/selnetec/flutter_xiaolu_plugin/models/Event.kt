/*
 * Wraps a LiveData value so that it reaches a listener at most once, because every read after the
 * first returns null.
 */
package com.selnetec.flutter_xiaolu_plugin.models

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

class Event<T>(private val content: T) {
  private var used = false

  val unusedContent: T?
    get() = if (used) null else {
      used = true
      content
    }
}

fun <T> LiveData<Event<T>>.observerEvent(owner: LifecycleOwner, listener: (T) -> Unit) {
  observe(owner, Observer {
    it.unusedContent?.let(listener)
  })
}
