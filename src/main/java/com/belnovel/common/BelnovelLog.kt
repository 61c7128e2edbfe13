/*
 * Thin front over android.util.Log that writes every SDK message under one tag; w takes a nullable
 * message and logs null as the text "null".
 */
package com.belnovel.common

import android.util.Log

/**
 * The SDK's log, written to Android's log under one tag.
 */
object BelnovelLog {
    private const val TAG = "Belnovel"

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun w(message: String?) {
        Log.w(TAG, message.toString())
    }

    fun e(throwable: Throwable) {
        Log.e(TAG, throwable.message, throwable)
    }
}
