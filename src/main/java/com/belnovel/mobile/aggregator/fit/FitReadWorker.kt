/*
 * Runs as a WorkManager job that reads the records of one data type between two timestamps and
 * hands a summary of them to BelnovelFitManager. The start_time, end_time and data_type input keys
 * select the read. A missing time, or a type name with no match in dataTypeLookup, is reported
 * through onError and ends in failure. The read blocks the worker thread until the delegate's task
 * finishes.
 */
package com.belnovel.mobile.aggregator.fit

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.android.gms.tasks.Tasks
import com.belnovel.mobile.aggregator.AggregatorException
import com.belnovel.mobile.record.Record

/**
 * Reads the records of a single data type for a time range and reports a summary of them.
 * Communicates with services on the current thread
 */
class FitReadWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        // -1 marks a key absent from inputData, so an explicit -1 is also rejected.
        val startTime = inputData.getLong("start_time", -1)
        val endTime = inputData.getLong("end_time", -1)
        val dataType = inputData.getString("data_type") ?: ""

        // Null for unknown names, including the empty string used when data_type is absent.
        val validDataType = dataTypeLookup[dataType]

        if (startTime == -1L || endTime == -1L) {
            BelnovelFitManager.onError(
                AggregatorException(
                    "Invalid start time $startTime or invalid end time $endTime",
                )
            )
            return Result.failure()
        }

        if (validDataType == null) {
            BelnovelFitManager.onError(AggregatorException("Invalid dataType requested $dataType"))
            return Result.failure()
        }

        // The cast throws ClassCastException if the registered delegate is another implementation.
        val delegate = BelnovelFitManager.delegate as FitAggregatorDelegate
        // Tasks.await blocks this background thread; if the task fails, await throws instead of
        // returning.
        val records = Tasks.await(delegate.read(setOf(validDataType), startTime, endTime))

        BelnovelFitManager.onRecords(Record.createSummary(records))

        return Result.success()
    }
}
