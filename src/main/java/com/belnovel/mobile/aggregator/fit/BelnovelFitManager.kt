/*
 * Acts as the single entry point that connects the app to a Google Fit-backed aggregator delegate.
 * init assigns that delegate, so it must run before any other call that reaches it. Subscription,
 * permission and history requests pass a package-access check for the aggregator feature and are
 * then forwarded to the delegate. The delegate reports back through onRecords and onError, which
 * pass the results on to the current listener on the main thread.
 */
package com.belnovel.mobile.aggregator.fit

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.tasks.Task
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.BelnovelMobile
import com.belnovel.mobile.aggregator.AggregatorException
import com.belnovel.mobile.aggregator.AggregatorManager
import com.belnovel.mobile.auth.PackageAccess
import com.belnovel.mobile.auth.PackageAccessException
import com.belnovel.mobile.record.Record

/**
 * Base Singleton Class used as an entry point to the Aggregator function.
 */
object BelnovelFitManager : AggregatorManager<DataType, Task<*>, List<Record>>() {

    /**
     * Guards init so that SDK initialization and delegate creation happen only on the first call.
     * Later calls with another context change nothing.
     */
    private var initialized = false

    /**
     * Computed once when the object is first used. getSupportedDataTypes returns this same set
     * every time.
     */
    private val supportedDataTypes = instantDataTypes + aggregateDataTypes

    internal fun init(context: Context) {
        if (!initialized) {
            BelnovelMobile.getInstance().initialize(context)
            // Using the application context keeps the delegate from holding on to a short-lived
            // context, such as an Activity.
            delegate = FitAggregatorDelegate(context.applicationContext)
            initialized = true
        }
    }

    internal fun onRecords(summary: Map<Record.RecordType, Int>) {
        // Posting to the main looper means listener callbacks run on the UI thread whatever thread
        // the delegate reports from. The listener is read when the post runs, so if it is null the
        // records are only logged.
        Handler(Looper.getMainLooper()).post {
            BelnovelLog.i("Received Records from Google Fit")
            listener?.onRecords(summary)
        }
    }

    internal fun onError(e: AggregatorException) {
        // Errors are posted to the main thread in the same way as records: they are logged first,
        // then passed to the listener if one is set.
        Handler(Looper.getMainLooper()).post {
            BelnovelLog.e(e)
            listener?.onException(e)
        }
    }

    override fun disconnect() {
        delegate.disconnect()
    }

    /**
     * Google Fit specific requestPermissions function
     * @param activity Activity used to request the permissions.
     * @param dataTypes The set of DataTypes to try to access.
     * @param listener EventListener to handle the results of the permissions.
     */
    override fun requestPermissions(
        activity: Activity,
        dataTypes: Set<DataType>,
        listener: AggregatorManager.PermissionsHandler<DataType>
    ) {
        // The access check runs before the delegate is touched. A package without the aggregator
        // feature therefore never reaches the permission flow.
        if (!PackageAccess.hasAccess(PackageAccess.Feature.AGGREGATOR)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.AGGREGATOR)
        }
        delegate.requestPermissions(activity, dataTypes) { results ->
            listener.onResults(results)
        }
    }

    override fun getSupportedDataTypes(): Set<DataType> {
        return supportedDataTypes
    }

    @Throws(PackageAccessException::class)
    override fun subscribe(dataTypes: Set<DataType>) {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.AGGREGATOR)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.AGGREGATOR)
        }
        // The call returns at once. Success or failure is only logged, so callers are not told the
        // outcome.
        delegate.subscribe(dataTypes)
            .addOnSuccessListener {
                BelnovelLog.i("Added Subscriptions ")
            }.addOnFailureListener {
                BelnovelLog.e(it)
            }
    }

    @Throws(PackageAccessException::class)
    override fun unsubscribe(dataType: DataType) {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.AGGREGATOR)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.AGGREGATOR)
        }
        // An unsubscribe failure is logged as a warning with just its message, not the full
        // exception.
        delegate.unsubscribe(dataType).addOnSuccessListener {
            BelnovelLog.i("Removed Subscription for ${dataType.name}")
        }.addOnFailureListener {
            BelnovelLog.w(it.message)
        }
    }

    override fun currentSubscriptions(): List<DataType> {
        return delegate.currentSubscriptions()
    }

    @Throws(PackageAccessException::class)
    override fun fetchHistory(historyType: AggregatorManager.HistoryType) {
        // Protected by the same access check as subscribe and unsubscribe.
        if (!PackageAccess.hasAccess(PackageAccess.Feature.AGGREGATOR)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.AGGREGATOR)
        }
        (delegate as FitAggregatorDelegate).fetchHistory()
    }

}
