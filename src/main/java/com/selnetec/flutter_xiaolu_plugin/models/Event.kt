package com.selnetec.flutter_xiaolu_plugin.models

class Event<T>(private val content: T) {
  private var used = false

  /**
   * Hands out content on the first read only and returns null afterwards.
   */
  val unusedContent: T?
    get() = if (used) null else {
      used = true
      content
    }
}
