/*
 * Runs as a WorkManager job that reads bucketed history for a configurable number of days and
 * passes the summary to BelnovelFitManager. It loads the saved data type names from preferences,
 * keeps those the delegate reports as permitted, and fails through onError when none remain. The
 * delegate and clock are constructor parameters, so they can be supplied directly. The
 * two-argument constructor takes them from the manager and the system clock instead.
 */
package com.belnovel.mobile.aggregator.fit

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.tasks.Tasks
import com.belnovel.mobile.aggregator.AggregatorException
import com.belnovel.mobile.record.Record
import com.belnovel.mobile.record.Routine

import org.threeten.bp.Clock

internal class SummaryWorker(
    context: Context,
    workerParams: WorkerParameters,
    private val delegate: FitAggregatorDelegate,
    private val clock: Clock
) : Worker(
    context,
    workerParams,
) {

    /**
     * Callers put NUM_DAYS_HISTORY_KEY into the input data to set how many days doWork reads.
     */
    companion object {

        /**
         * Input data key for the number of days to read back from now
         */
        const val NUM_DAYS_HISTORY_KEY = "numDaysToPull"
    }

    /**
     * WorkManager's default factory builds workers through this (Context, WorkerParameters)
     * signature. It requires BelnovelFitManager.delegate to be a FitAggregatorDelegate.
     */
    constructor(context: Context, workerParams: WorkerParameters) : this(
        context,
        workerParams,
        BelnovelFitManager.delegate as FitAggregatorDelegate,
        Clock.systemDefaultZone()
    )

    /**
     * Reads bucketed routines for the given data types over the given number of days
     */
    internal fun doRead(validDataTypes: Set<DataType>, numDaysHistory: Int): List<Routine> {
        // Blocks the calling thread until the delegate's bucket read completes.
        return Tasks.await(delegate.readBucket(validDataTypes, numDaysHistory))
    }

    override fun doWork(): Result {
        // Defaults to 1 day when the key is absent.
        val numDaysToPull = inputData.getInt(NUM_DAYS_HISTORY_KEY, 1)

        val dataTypes =
            // Load types from preferences
            applicationContext.getSharedPreferences(FitAggregatorDelegate.SHARED_PREFS_FILE, Context.MODE_PRIVATE)
                .getStringSet(
                    FitAggregatorDelegate.AGGREGATE_PREFS_KEY,
                    setOf()
                )?.mapNotNull { name -> dataTypeLookup[name] }?.toSet() ?: setOf()

        // Uses the injected delegate, not BelnovelFitManager.delegate, for both the permission
        // check and the read.
        val availability = delegate.hasPermissions(dataTypes)
        val validDataTypes = availability.filter { it.value }.keys

        // Example: saved names map to three types but only one is granted, so one type is read.
        // With none granted, the job fails without reading.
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
        BelnovelFitManager.onRecords(Record.createSummary(doRead(validDataTypes, numDaysToPull)))

        return Result.success()
    }
}
