/*
 * Turns each Fit update broadcast into one queued FitReadWorker run, so the read happens later on
 * WorkManager's threads rather than inside onReceive.
 */
package com.belnovel.mobile.aggregator.fit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.fitness.data.DataUpdateNotification
import java.util.concurrent.TimeUnit

/**
 * Receives the data update notifications that subscribe registers with Google Fit, and queues a
 * [FitReadWorker] for the updated range.
 */
class GoogleFitReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without an update notification is ignored.
        val update = DataUpdateNotification.getDataUpdateNotification(intent) ?: return
        // The worker receives the updated range in milliseconds and the data type's name under
        // start_time, end_time and data_type; the FIT_WORK_TAG tag lets a cancel by that tag stop
        // this work too.
        val readWorkRequest = OneTimeWorkRequest.Builder(FitReadWorker::class.java)
            .setInputData(Data.Builder()
                .putLong("start_time", update.getUpdateStartTime(TimeUnit.MILLISECONDS))
                .putLong("end_time", update.getUpdateEndTime(TimeUnit.MILLISECONDS))
                .putString("data_type", update.dataType.name)
                .build())
            .addTag(FitAggregatorDelegate.FIT_WORK_TAG)
            .build()
        WorkManager.getInstance(context).enqueue(readWorkRequest)
    }
}
