/*
 * A base class for aggregators that holds a listener for record summaries and errors, plus a
 * delegate that does the platform work. The delegate must be assigned before hasDataAccess is
 * called, because reading an unassigned lateinit property throws.
 */
package com.belnovel.mobile.aggregator

import android.app.Activity
import android.content.Intent
import com.belnovel.mobile.record.Record

abstract class AggregatorManager<
        D,
        R,
        TResult> {

    /**
     * The body is empty, so calling this has no effect.
     */
    @Deprecated(message = "No longer required. Will be removed in a future version", replaceWith = ReplaceWith("No longer required to be called"))
    fun handlePermissionResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
    }
    var listener: AggregatorListener? = null
    lateinit var delegate: AggregatorDelegate<D, R, TResult>

    /**
     * This passes straight through to the delegate.
     */
    fun hasDataAccess(dataTypes: Set<D>): Map<D, Boolean> = delegate.hasPermissions(dataTypes)

    abstract fun getSupportedDataTypes(): Set<D>


    abstract fun requestPermissions(activity: Activity, dataTypes: Set<D>, listener: PermissionsHandler<D>)

    abstract fun subscribe(dataTypes: Set<D>)

    abstract fun fetchHistory(historyType: HistoryType)

    abstract fun currentSubscriptions(): List<D>

    abstract fun unsubscribe(dataType: D)

    abstract fun disconnect()


    interface AggregatorListener {
        // The summary maps each record type to an Int count.
        fun onRecords(summary: Map<Record.RecordType, Int>)
        fun onException(exception: AggregatorException)
    }

    interface PermissionsHandler<D> {
        fun onResults(results: Map<D, Boolean>)
    }

    /**
     * SUMMARY is the only value fetchHistory can receive.
     */
    enum class HistoryType {
        SUMMARY
    }
}
