/*
 * Runs as a WorkManager job that reads the data type names saved in FitAggregatorDelegate's shared
 * preferences and maps them to types. It keeps only the types the delegate reports as permitted,
 * then reads a 180-day bucketed history for them. The summary goes to
 * BelnovelFitManager.onRecords, and a lack of permitted types goes to onError. The worker depends
 * on the manager's delegate being set before it runs.
 */
package com.belnovel.mobile.aggregator.fit

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.android.gms.tasks.Tasks
import com.belnovel.mobile.aggregator.AggregatorException
import com.belnovel.mobile.record.Record

/**
 * Responsible for pulling historical records from the fit database for a time block 180 days in the
 * past
 */
@Deprecated("Use SummaryWorker instead", ReplaceWith("SummaryWorker with SummaryWorker.NUM_DAYS_HISTORY_KEY"))
internal class HistoryWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        // Names with no dataTypeLookup entry are dropped, and a missing set yields an empty set,
        // so this is never null.
        val dataTypes =
            // Load types from preferences
            applicationContext.getSharedPreferences(FitAggregatorDelegate.SHARED_PREFS_FILE, Context.MODE_PRIVATE)
                .getStringSet(
                    FitAggregatorDelegate.AGGREGATE_PREFS_KEY,
                    setOf()
                )?.mapNotNull { name -> dataTypeLookup[name] }?.toSet() ?: setOf()

        // hasPermissions maps each type to whether access is granted; only the true entries are
        // kept.
        val availability = BelnovelFitManager.delegate.hasPermissions(dataTypes)
        val validDataTypes = availability.filter { it.value }.keys

        // Empty both when no types were saved and when none were granted, so the two cases share
        // one error.
        if (validDataTypes.isEmpty()) {
            BelnovelFitManager.onError(
                AggregatorException(
                    "Permissions not granted for aggregator data types",
                    UnsupportedOperationException("Permissions not granted for aggregator data types"),
                    false
                )
            )
            return Result.failure()
        }

        // Pull a bucket of data from history for all available types
        val delegate = BelnovelFitManager.delegate as FitAggregatorDelegate
        // The window is fixed at 180 days, with no input key to change it.
        val summary =
            Tasks.await(delegate.readBucket(validDataTypes, 180))

        BelnovelFitManager.onRecords(Record.createSummary(summary))

        return Result.success()
    }
}
