/*
 * Process-wide holder of the application context: initialize keeps the application context of
 * whatever it is given, and reading context before initialize throws
 * UninitializedPropertyAccessException.
 */
package com.belnovel.mobile

import android.content.Context

/**
 * The core of the SDK. It is initialised once with the application context.
 */
class BelnovelMobile private constructor() {

    companion object {
        private val instance = BelnovelMobile()

        @JvmStatic
        fun getInstance(): BelnovelMobile = instance
    }

    lateinit var context: Context
        private set

    fun initialize(context: Context) {
        this.context = context.applicationContext
    }
}
