// Stand-in for Google Fit (play-services-fitness is not served): the requests of the history client.
package com.google.android.gms.fitness.request

import android.app.PendingIntent
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import java.util.concurrent.TimeUnit

/**
 * Reads the points of [readTypes] in a time range, and aggregates the points of [aggregates]
 * into buckets of [bucketMillis] when that is set.
 */
class DataReadRequest internal constructor(
    internal val startMillis: Long,
    internal val endMillis: Long,
    internal val readTypes: List<DataType>,
    internal val aggregates: List<DataSource>,
    internal val bucketMillis: Long
) {
    class Builder {
        private var startMillis = 0L
        private var endMillis = 0L
        private val readTypes = mutableListOf<DataType>()
        private val aggregates = mutableListOf<DataSource>()
        private var bucketMillis = 0L

        fun setTimeRange(start: Long, end: Long, unit: TimeUnit) = apply {
            startMillis = unit.toMillis(start)
            endMillis = unit.toMillis(end)
        }

        /** This device holds the whole history, so there is no server to ask. */
        fun enableServerQueries() = this

        fun read(dataType: DataType) = apply { readTypes.add(dataType) }

        fun aggregate(dataSource: DataSource) = apply { aggregates.add(dataSource) }

        fun aggregate(dataType: DataType) = aggregate(DataSource.Builder()
            .setAppPackageName("com.google.android.gms")
            .setDataType(dataType)
            .setType(DataSource.TYPE_DERIVED)
            .setStreamName("aggregated")
            .build())

        fun bucketByTime(duration: Int, unit: TimeUnit) = apply { bucketMillis = unit.toMillis(duration.toLong()) }

        /**
         * This checks nothing, while Fit rejects a missing or inverted time range and aggregation
         * without bucketing. Here aggregation without bucketing just gives no buckets.
         */
        fun build() = DataReadRequest(startMillis, endMillis, readTypes.toList(), aggregates.toList(), bucketMillis)
    }
}

/**
 * Asks Fit to send [pendingIntent] whenever points of [dataType] are inserted.
 */
class DataUpdateListenerRegistrationRequest internal constructor(internal val dataType: DataType, internal val pendingIntent: PendingIntent) {
    class Builder {
        private var dataType: DataType? = null
        private var pendingIntent: PendingIntent? = null

        fun setDataType(dataType: DataType) = apply { this.dataType = dataType }
        fun setPendingIntent(pendingIntent: PendingIntent) = apply { this.pendingIntent = pendingIntent }
        fun build() = DataUpdateListenerRegistrationRequest(checkNotNull(dataType), checkNotNull(pendingIntent))
    }
}
