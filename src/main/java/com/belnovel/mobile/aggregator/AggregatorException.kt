/*
 * An exception for aggregator failures that carries a message, a cause and a flag saying whether
 * the failure can be resolved.
 */
package com.belnovel.mobile.aggregator

import android.app.Activity
import android.content.IntentSender

open class AggregatorException @JvmOverloads constructor(message: String? = null, cause: Throwable? = null, val hasResolution: Boolean = false) :
    Exception(message, cause) {

    @Suppress("SameReturnValue")
    @Throws(IntentSender.SendIntentException::class)
    open fun handleResolution(activity: Activity, requestCode: Int): Boolean {
        return hasResolution
    }

}
