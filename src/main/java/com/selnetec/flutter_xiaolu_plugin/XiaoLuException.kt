/*
 * Runtime exception whose message carries the numeric code, with an optional cause.
 */
package com.selnetec.flutter_xiaolu_plugin

class XiaoLuException (val code: Int, throwable: Throwable? = null) : RuntimeException("xiaolu error: $code", throwable){

}
