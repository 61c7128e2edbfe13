// Stand-in for Google Fit (play-services-fitness is not served): data sources, points, sets and buckets.
package com.google.android.gms.fitness.data

import android.content.Intent
import java.util.concurrent.TimeUnit

/**
 * Where points come from: an app's stream of one data type.
 */
data class DataSource internal constructor(val appPackageName: String?, val dataType: DataType, val type: Int, val streamName: String) {

    companion object {
        const val TYPE_RAW = 0
        const val TYPE_DERIVED = 1
    }

    class Builder {
        private var appPackageName: String? = null
        private var dataType: DataType? = null
        private var type = TYPE_RAW
        private var streamName = ""

        fun setAppPackageName(packageName: String) = apply { appPackageName = packageName }
        fun setDataType(dataType: DataType) = apply { this.dataType = dataType }
        fun setType(type: Int) = apply { this.type = type }
        fun setStreamName(streamName: String) = apply { this.streamName = streamName }
        fun build() = DataSource(appPackageName, checkNotNull(dataType) { "Must set data type" }, type, streamName)
    }
}

/**
 * The value of one field of a point: a number, or a map of floats.
 */
class Value internal constructor(private val value: Any) {
    /**
     * This converts any number, so an int field also reads as a float, whereas Fit throws
     * IllegalStateException when the format differs.
     */
    fun asFloat(): Float = (value as Number).toFloat()
    fun asInt(): Int = (value as Number).toInt()
    fun getKeyValue(key: String): Float? = (value as Map<*, *>)[key] as Float?
}

/**
 * One reading of a data source, at an instant or over a time interval (in nanoseconds).
 */
class DataPoint internal constructor(val dataSource: DataSource, internal val startNanos: Long, internal val endNanos: Long, private val values: Map<Field, Value>) {

    /**
     * A field the point never set throws IllegalArgumentException here even when its type has that
     * field, where Fit returns an unset Value.
     */
    fun getValue(field: Field): Value = requireNotNull(values[field]) { "${field.name} is not a field of ${dataSource.dataType.name}" }

    /** The instant of the point, or the end of its interval. */
    fun getTimestamp(unit: TimeUnit): Long = unit.convert(endNanos, TimeUnit.NANOSECONDS)

    companion object {
        @JvmStatic
        fun builder(dataSource: DataSource) = Builder(dataSource)
    }

    class Builder internal constructor(private val dataSource: DataSource) {
        private val values = LinkedHashMap<Field, Value>()
        private var startNanos = 0L
        private var endNanos = 0L

        fun setField(field: Field, value: Int) = apply { values[field] = Value(value) }
        fun setField(field: Field, value: Float) = apply { values[field] = Value(value) }
        fun setField(field: Field, value: Map<String, Float>) = apply { values[field] = Value(value) }
        fun setTimestamp(timestamp: Long, unit: TimeUnit) = setTimeInterval(timestamp, timestamp, unit)
        fun setTimeInterval(start: Long, end: Long, unit: TimeUnit) = apply {
            startNanos = unit.toNanos(start)
            endNanos = unit.toNanos(end)
        }

        fun build() = DataPoint(dataSource, startNanos, endNanos, values)
    }
}

/**
 * The points of one data source.
 */
class DataSet internal constructor(val dataSource: DataSource, val dataPoints: List<DataPoint>) {

    val dataType: DataType get() = dataSource.dataType

    companion object {
        @JvmStatic
        fun builder(dataSource: DataSource) = Builder(dataSource)
    }

    class Builder internal constructor(private val dataSource: DataSource) {
        private val points = mutableListOf<DataPoint>()

        fun add(point: DataPoint) = apply {
            require(point.dataSource == dataSource) { "Point from another data source" }
            points.add(point)
        }

        fun build() = DataSet(dataSource, points.toList())
    }
}

/**
 * The aggregated data sets of one period of time.
 */
class Bucket internal constructor(private val endMillis: Long, private val dataSets: List<DataSet>) {
    fun getDataSet(dataType: DataType): DataSet? = dataSets.firstOrNull { it.dataType == dataType }
    fun getEndTime(unit: TimeUnit): Long = unit.convert(endMillis, TimeUnit.MILLISECONDS)
}

/**
 * What Fit tells a registered PendingIntent when data of its type was inserted.
 */
class DataUpdateNotification internal constructor(private val startMillis: Long, private val endMillis: Long, val dataType: DataType) {

    fun getUpdateStartTime(unit: TimeUnit): Long = unit.convert(startMillis, TimeUnit.MILLISECONDS)
    fun getUpdateEndTime(unit: TimeUnit): Long = unit.convert(endMillis, TimeUnit.MILLISECONDS)

    internal fun toIntent() = Intent()
        .putExtra(START, startMillis)
        .putExtra(END, endMillis)
        .putExtra(TYPE, dataType.name)

    companion object {
        private const val START = "vnd.google.fitness.update_start"
        private const val END = "vnd.google.fitness.update_end"
        private const val TYPE = "vnd.google.fitness.data_type"

        @JvmStatic
        fun getDataUpdateNotification(intent: Intent): DataUpdateNotification? {
            val dataType = DataType.forName(intent.getStringExtra(TYPE)) ?: return null
            return DataUpdateNotification(intent.getLongExtra(START, 0), intent.getLongExtra(END, 0), dataType)
        }
    }
}
