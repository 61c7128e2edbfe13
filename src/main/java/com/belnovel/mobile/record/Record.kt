/*
 * Shared fields of every record: each subclass fixes recordType through the constructor.
 * createSummary counts a list by type and leaves out types that do not occur, so two weights and a
 * routine give {WEIGHT=2, ROUTINE=1}.
 */
package com.belnovel.mobile.record

import java.math.BigDecimal
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Base of every record the aggregators hand to the [com.belnovel.mobile.Session].
 */
abstract class Record(val recordType: RecordType) {

    enum class RecordType {
        WEIGHT,
        ROUTINE,
        NUTRITION
    }

    companion object {
        /**
         * The number of records of each type in the list.
         */
        fun createSummary(records: List<Record>): Map<RecordType, Int> = records.groupingBy { it.recordType }.eachCount()
    }

    var intermediarySource: String? = null
    var originalSource: String? = null
    var sourceName: String? = null
    var timestamp: Date? = null
    var validated: Boolean = false
    var activityID: String? = null
    var title: String? = null
    /**
     * A LinkedHashMap, so extras iterate in the order they were put.
     */
    val extras: MutableMap<String, BigDecimal> = LinkedHashMap()

    /**
     * Sets the timestamp to the start of the day of [date] in [timeZone].
     */
    fun setTimeStampToMidnight(date: Date, timeZone: TimeZone) {
        // Midnight is taken in the given zone, so one instant can fall on different days in
        // different zones; the result is that zone's start of day as an absolute Date.
        timestamp = Calendar.getInstance(timeZone).apply {
            time = date
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time
    }
}
