package com.belnovel.mobile.aggregator.fit

import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.belnovel.mobile.record.Nutrition
import com.belnovel.mobile.record.Record
import com.belnovel.mobile.record.Routine
import com.belnovel.mobile.record.Weight
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

/**
 * Parses Google Fit data into records
 */
sealed class DataParser<in T, out R> {
    companion object {
        /**
         * The source that will be assigned to records parsed from
         * Google Fit Data Sets.  [Record.intermediarySource]
         */
        const val FIT_INTERMEDIARY_SOURCE = "BelnovelMobile Google Fit"

        /**
         * Extras field name for the Routine min heart rate
         */
        const val MIN_HEART_KEY = "min_heart_rate"
        /**
         * Extras field name for the Routine max heart rate
         */
        const val MAX_HEART_KEY = "max_heart_rate"
        /**
         * Extras field name for the Routine average heart rate
         */
        const val AVG_HEART_KEY = "avg_heart_rate"
    }

    abstract fun parse(item: T): R

    /**
     * Used to read a Fit [DataSet] containing weight values
     * into a [Weight] record
     */
    internal object WeightParser : DataParser<DataSet, Collection<Record>>() {
        /**
         * Each data point becomes its own Weight with no merging, and an empty data set gives an
         * empty list.
         */
        override fun parse(item: DataSet): Collection<Weight> {
            val ret = mutableListOf<Weight>()

            for (dp in item.dataPoints) { //for every weight point
                 ret.add(Weight().apply { //convert to a Belnovel weight
                    // Going through the float's string keeps its shortest decimal form. For
                    // example, 70.1f becomes 70.1 rather than the exact binary value 70.099998474…
                    weight = BigDecimal(
                        dp.getValue(
                            Field.FIELD_WEIGHT
                        ).asFloat().toString()
                    )
                    intermediarySource = FIT_INTERMEDIARY_SOURCE
                    originalSource = item.dataSource.appPackageName
                    sourceName = item.dataSource.streamName
                    timestamp = Date(dp.getTimestamp(TimeUnit.MILLISECONDS))
                    validated = false
                })
            }

            return ret
        }
    }

    /**
     * Used to read a Fit [Bucket] containing daily summary values into a
     * [Routine]
     */
    internal object SummaryParser : DataParser<Bucket, Routine>() {
        override fun parse(item: Bucket): Routine {
            val stepsDataSet = item.getDataSet(DataType.AGGREGATE_STEP_COUNT_DELTA)

            // Steps default to 0 when absent, while distance, active minutes and calories stay
            // null. Only the first data point of each aggregate is read.
            val steps = stepsDataSet
                ?.dataPoints
                ?.getOrNull(0)
                ?.getValue(Field.FIELD_STEPS)
                ?.asInt() ?: 0

            val distance = item
                .getDataSet(DataType.AGGREGATE_DISTANCE_DELTA)
                ?.dataPoints
                ?.getOrNull(0)
                ?.getValue(Field.FIELD_DISTANCE)
                ?.asFloat()

            val activeMinutes = item
                .getDataSet(DataType.AGGREGATE_MOVE_MINUTES)
                ?.dataPoints
                ?.getOrNull(0)
                ?.getValue(Field.FIELD_DURATION)
                ?.asInt()

            val heartRateBpm = item
                .getDataSet(DataType.AGGREGATE_HEART_RATE_SUMMARY)
                ?.dataPoints
                ?.getOrNull(0)

            val caloriesBurned = item
                .getDataSet(DataType.AGGREGATE_CALORIES_EXPENDED)
                ?.dataPoints
                ?.getOrNull(0)
                ?.getValue(Field.FIELD_CALORIES)
                ?.asFloat()

            return Routine().apply {
                this.steps = BigDecimal.valueOf(steps.toLong()) //serialize the steps
                this.distance = distance?.let { BigDecimal(it.toString()) } //serialize the distance

                // Minutes are multiplied in Int before widening, e.g. 45 min gives 2700 s.
                this.activeDuration = activeMinutes?.let { BigDecimal.valueOf((it * 60).toLong()) } //active duration in seconds
                this.caloriesBurned = caloriesBurned?.let { BigDecimal(it.toString()) }

                // Heart rate extras are written only when a summary point exists, and then all
                // three are written together.
                if (heartRateBpm != null) {
                    val average = heartRateBpm.getValue(Field.FIELD_AVERAGE).asFloat()
                    val maximum = heartRateBpm.getValue(Field.FIELD_MAX).asFloat()
                    val minimum = heartRateBpm.getValue(Field.FIELD_MIN).asFloat()

                    extras.put(AVG_HEART_KEY, BigDecimal(average.toString()))
                    extras.put(MAX_HEART_KEY, BigDecimal(maximum.toString()))
                    extras.put(MIN_HEART_KEY, BigDecimal(minimum.toString()))
                }

                // The end time is exclusive, so 1 ms is taken off to land inside the bucket. A
                // bucket running from one midnight to the next then yields 23:59:59.999 of its own
                // day rather than 00:00 of the following day. Without it, both the midnight
                // timestamp and the activityID would shift forward a day.
                val timestamp = Date(
                    item.getEndTime(TimeUnit.MILLISECONDS) - 1
                )
                this.setTimeStampToMidnight(timestamp, TimeZone.getDefault())

                val c = Calendar.getInstance(Locale.getDefault()).apply {
                    timeInMillis = timestamp.time
                }

                // Calendar.MONTH is zero-based, hence the + 1. Fields are not zero-padded, so the
                // ID has the form "routine-Y-M-D" with one- or two-digit month and day, taken in
                // the default zone and locale.
                activityID = String.format(
                    Locale.getDefault(),
                    "routine-%d-%d-%d",
                    c[Calendar.YEAR],
                    c[Calendar.MONTH] + 1,
                    c[Calendar.DATE]
                )

                intermediarySource = FIT_INTERMEDIARY_SOURCE
                // Source info comes from the steps data set only, so it is null when the bucket
                // has no steps aggregate.
                originalSource = stepsDataSet
                    ?.dataSource
                    ?.appPackageName

                sourceName = stepsDataSet
                    ?.dataSource
                    ?.streamName

                validated = false
            }
        }
    }

    /**
     * Used to read a Fit [DataSet] containing nutrition values
     * into [Nutrition] records
     *
     * Merges all items in a single day for a single meal type into a single
     * Belnovel nutrition item
     *
     * @see Nutrition
     */
    internal object NutritionParser : DataParser<DataSet, Collection<Record>>() {
        /**
         * Builds one Nutrition per non-empty day list, each value being the sum over that day's
         * points for this meal type.
         */
        private fun parseMealType(mealType: Int, points: Map<LocalDate, List<DataPoint>>): List<Nutrition> {
            val ret = mutableListOf<Nutrition>()
            // Only non-empty lists remain, which makes values[0] below always present.
            val mapPoint = points.filterValues {
                it.isNotEmpty()
            }

            for ((day, values) in mapPoint) {
                ret.add( //condense each value into a single nutrition item
                    Nutrition().apply {
                        carbohydrates = BigDecimal(
                            values.sumByDouble { //sum each value, interpreting a null as 0.0, & convert to BigDecimal
                                it.getValue(
                                    Field.FIELD_NUTRIENTS
                                ).getKeyValue("carbs.total")?.toDouble() ?: 0.0
                            }.toString()
                        )

                        calories = BigDecimal(
                            values.sumByDouble { //sum each calorie value, interpreting a null as 0.0, & convert to BigDecimal
                                it.getValue(
                                    Field.FIELD_NUTRIENTS
                                ).getKeyValue("calories")?.toDouble() ?: 0.0
                            }.toString()
                        )

                        fat = BigDecimal(
                            values.sumByDouble { //sum each fat value, interpreting a null as 0.0, & convert to BigDecimal
                                it.getValue(
                                    Field.FIELD_NUTRIENTS
                                ).getKeyValue("fat.total")?.toDouble() ?: 0.0
                            }.toString()
                        )

                        extras.put("calcium",
                            BigDecimal(
                                values.sumByDouble { //sum each calcium value, interpreting a null as 0.0, & convert to BigDecimal
                                    it.getValue(
                                        Field.FIELD_NUTRIENTS
                                    ).getKeyValue("calcium")?.toDouble() ?: 0.0
                                }.toString()
                            )
                        )
                        extras.put("cholesterol",
                            BigDecimal(
                                values.sumByDouble { //sum each cholesterol value, interpreting a null as 0.0, & convert to BigDecimal
                                    it.getValue(
                                        Field.FIELD_NUTRIENTS
                                    ).getKeyValue("cholesterol")?.toDouble() ?: 0.0
                                }.toString()
                            )
                        )
                        extras.put("dietary_fiber",
                            BigDecimal(
                                values.sumByDouble { //sum each fiber value, interpreting a null as 0.0, & convert to BigDecimal
                                    it.getValue(
                                        Field.FIELD_NUTRIENTS
                                    ).getKeyValue("dietary_fiber")?.toDouble() ?: 0.0
                                }.toString()
                            )
                        )
                        extras.put("unsaturated_fat",
                            BigDecimal(
                                values.sumByDouble { //sum each unsaturated fat value, interpreting a null as 0.0, & convert to BigDecimal
                                    it.getValue(
                                        Field.FIELD_NUTRIENTS
                                    ).getKeyValue("fat.unsaturated")?.toDouble() ?: 0.0
                                }.toString()
                            )
                        )
                        extras.put("saturated_fat",
                            BigDecimal(
                                values.sumByDouble { //sum each saturated fat value, interpreting a null as 0.0, & convert to BigDecimal
                                    it.getValue(
                                        Field.FIELD_NUTRIENTS
                                    ).getKeyValue("fat.saturated")?.toDouble() ?: 0.0
                                }.toString()
                            )
                        )

                        sodium = BigDecimal(
                            values.sumByDouble { //sum each sodium value, interpreting a null as 0.0, & convert to BigDecimal
                                it.getValue(
                                    Field.FIELD_NUTRIENTS
                                ).getKeyValue("sodium")?.toDouble() ?: 0.0
                            }.toString()
                        )

                        protein = BigDecimal(
                            values.sumByDouble { //sum each protein value, interpreting a null as 0.0, & convert to BigDecimal
                                it.getValue(
                                    Field.FIELD_NUTRIENTS
                                ).getKeyValue("protein")?.toDouble() ?: 0.0
                            }.toString()
                        )

                        extras.put("sugars",
                            BigDecimal(
                                values.sumByDouble { //sum each sugar value, interpreting a null as 0.0, & convert to BigDecimal
                                    it.getValue(
                                        Field.FIELD_NUTRIENTS
                                    ).getKeyValue("sugar")?.toDouble() ?: 0.0
                                }.toString()
                            )
                        )

                        // The first point of the day supplies source info and the timestamp. Later
                        // points contribute only to the sums.
                        val item = values[0] //use the first item from the list for source info and timestamp
                        intermediarySource = FIT_INTERMEDIARY_SOURCE
                        originalSource = item.dataSource.appPackageName
                        sourceName = item.dataSource.streamName
                        // The timestamp is set to local midnight, in the default zone, of the
                        // first point's instant.
                        this.setTimeStampToMidnight(Date(item.getTimestamp(TimeUnit.MILLISECONDS)), TimeZone.getDefault())
                        validated = false

                        // Fit meal types: 1 breakfast, 2 lunch, 3 dinner, 4 snack
                        val mealTypeDescription = when (mealType) {
                            1 -> "Breakfast"
                            2 -> "Lunch"
                            3 -> "Dinner"
                            4 -> "Snack"
                            else -> "Unknown"
                        }

                        title = mealTypeDescription
                        // The ID is the local day the points were grouped under, the day of the
                        // midnight timestamp above, as an ISO date plus the title, e.g.
                        // "YYYY-MM-DD-Lunch".
                        activityID = day.format(DateTimeFormatter.ISO_LOCAL_DATE) + "-$title"

                    }
                )
            }

            return ret
        }

        /**
         * The day a point is grouped under: its local day in the default zone, the same zone as the
         * record's midnight timestamp.
         */
        private fun localDay(point: DataPoint): LocalDate =
            Instant.ofEpochMilli(point.getTimestamp(TimeUnit.MILLISECONDS)).atZone(ZoneId.systemDefault()).toLocalDate()

        override fun parse(item: DataSet): Collection<Nutrition> {
            val breakfast = item.dataPoints.filter { //extract breakfast items
                it.getValue(Field.FIELD_MEAL_TYPE).asInt() == 1
            }.groupBy { //group the breakfast items by day
                localDay(it)
            }

            val lunch = item.dataPoints.filter { //extract lunch items
                it.getValue(Field.FIELD_MEAL_TYPE).asInt() == 2
            }.groupBy { //group the lunch items by day
                localDay(it)
            }

            val dinner = item.dataPoints.filter { //extract dinner items
                it.getValue(Field.FIELD_MEAL_TYPE).asInt() == 3
            }.groupBy { //group the dinner items by day
                localDay(it)
            }

            val snack = item.dataPoints.filter { //extract snack items
                it.getValue(Field.FIELD_MEAL_TYPE).asInt() == 4
            }.groupBy { //group the snack items by day
                localDay(it)
            }

            // Only meal type 0 lands here. Points with any value outside 0–4 match no filter and
            // are dropped.
            val unknown = item.dataPoints.filter { //extract any unknown types
                it.getValue(Field.FIELD_MEAL_TYPE).asInt() == 0
            }.groupBy { //group the unknown items by day
                localDay(it)
            }

            // Records come out breakfast, lunch, dinner, snack, unknown. Within each meal, days
            // keep the first-seen order, since groupBy preserves insertion order.
            return parseMealType(1, breakfast) + //serialize all breakfast items and append it to the list
                    parseMealType(2, lunch) + //serialize all lunch items and append it to the list
                    parseMealType(3, dinner) + //serialize all dinner items and append it to the list
                    parseMealType(4, snack) + //serialize all snack items and append it to the list
                    parseMealType(0, unknown) //serialize all unknown type items and append it to the list
        }
    }
}
