/*
 * Checks what the Fit parsers make of points written with insert, read through the delegate.
 * Weights give one record per point, nutrition is summed per local day and meal type, and activity
 * gives one routine per day, with heart-rate extras only where heart-rate points exist.
 */
package com.belnovel.mobile.aggregator.fit

import com.belnovel.mobile.record.Nutrition
import com.belnovel.mobile.record.Routine
import com.belnovel.mobile.record.Weight
import com.google.android.gms.fitness.data.DataType.TYPE_CALORIES_EXPENDED
import com.google.android.gms.fitness.data.DataType.TYPE_DISTANCE_DELTA
import com.google.android.gms.fitness.data.DataType.TYPE_HEART_RATE_BPM
import com.google.android.gms.fitness.data.DataType.TYPE_MOVE_MINUTES
import com.google.android.gms.fitness.data.DataType.TYPE_NUTRITION
import com.google.android.gms.fitness.data.DataType.TYPE_STEP_COUNT_DELTA
import com.google.android.gms.fitness.data.DataType.TYPE_WEIGHT
import com.google.android.gms.fitness.data.Field
import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * What the parsers make of the data in Fit, read through the delegate.
 */
@RunWith(RobolectricTestRunner::class)
class DataParserTest {
    private val day = TimeUnit.DAYS.toMillis(1)
    private val hour = TimeUnit.HOURS.toMillis(1)
    /**
     * Saved at construction and restored after each test, because the nutrition test changes the
     * default zone.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * Builds the setter for one nutrition point: its meal type and a map of nutrient name to
     * amount.
     */
    private fun meal(type: Int, vararg nutrients: Pair<String, Float>): com.google.android.gms.fitness.data.DataPoint.Builder.() -> Unit =
        { setField(Field.FIELD_MEAL_TYPE, type).setField(Field.FIELD_NUTRIENTS, mapOf(*nutrients)) }

    @Test
    fun oneWeightAPointInItsShortestDecimal() {
        startApp()
        grant(TYPE_WEIGHT)
        val time = System.currentTimeMillis()
        // 70.1f is not exactly 70.1 as a float, so the expected BigDecimal("70.1") needs the
        // float's shortest decimal form, not its exact binary value. The second point lies at the
        // end time itself and is still read.
        insert(TYPE_WEIGHT, time to { setField(Field.FIELD_WEIGHT, 70.1f) }, time + 1 to { setField(Field.FIELD_WEIGHT, 70.3f) })
        val weights = awaitTask(delegate.read(setOf(TYPE_WEIGHT), time, time + 1)).result.map { it as Weight }
        assertEquals(listOf(BigDecimal("70.1"), BigDecimal("70.3")), weights.map { it.weight })
        assertEquals(Date(time), weights[0].timestamp)
        assertEquals("com.example.tracker", weights[0].originalSource)
        assertEquals(DataParser.FIT_INTERMEDIARY_SOURCE, weights[0].intermediarySource)
    }

    @Test
    fun nutritionIsSummedPerLocalDayAndMeal() {
        // In this zone the local day differs from the UTC day, and the grouping must follow the
        // local one.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        startApp()
        grant(TYPE_NUTRITION)
        val dayOne = LocalDate.of(2026, 3, 10).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Breakfast sums 100 and 150 to 250 calories, and dinner sums 500 and 100 to 600. Meal
        // type 0 becomes Unknown with 50, meal type 7 gives no record, and the next day's
        // breakfast stands alone with 200.
        insert(TYPE_NUTRITION,
            dayOne + 7 * hour to meal(1, "calories" to 100f, "carbs.total" to 10f),
            dayOne + 8 * hour to meal(1, "calories" to 150f, "protein" to 5f),
            dayOne + 19 * hour to meal(3, "calories" to 500f),
            dayOne + 21 * hour to meal(3, "calories" to 100f),
            dayOne + 12 * hour to meal(0, "calories" to 50f),
            dayOne + 13 * hour to meal(7, "calories" to 70f),
            dayOne + day + 7 * hour to meal(1, "calories" to 200f))
        val meals = awaitTask(delegate.read(setOf(TYPE_NUTRITION), dayOne, dayOne + 2 * day)).result.map { it as Nutrition }
        // The expected order is both breakfasts, then dinner, then unknown; each ID is the local
        // date followed by the meal name.
        assertEquals(listOf("2026-03-10-Breakfast", "2026-03-11-Breakfast", "2026-03-10-Dinner", "2026-03-10-Unknown"), meals.map { it.activityID })
        assertEquals(listOf("250.0", "200.0", "600.0", "50.0"), meals.map { it.calories.toString() })
        // Each nutrient is summed only over the points that have it: carbs comes from the first
        // breakfast point and protein from the second.
        assertEquals(listOf("10.0", "5.0"), listOf(meals[0].carbohydrates.toString(), meals[0].protein.toString()))
        // A meal's timestamp is local midnight of its day, not the time of any of its points.
        assertEquals(Date(dayOne), meals[0].timestamp)
    }

    @Test
    fun oneRoutineADayWithHeartRateOnlyWhereMeasured() {
        startApp()
        grant(TYPE_STEP_COUNT_DELTA, TYPE_DISTANCE_DELTA, TYPE_HEART_RATE_BPM, TYPE_MOVE_MINUTES, TYPE_CALORIES_EXPENDED)
        val now = System.currentTimeMillis()
        insert(TYPE_STEP_COUNT_DELTA, now to { setField(Field.FIELD_STEPS, 1200) }, now - day to { setField(Field.FIELD_STEPS, 100) })
        insert(TYPE_DISTANCE_DELTA, now to { setField(Field.FIELD_DISTANCE, 850.5f) })
        // Two heart-rate points at the same time give an average of 75, a maximum of 90 and a
        // minimum of 60 as extras.
        insert(TYPE_HEART_RATE_BPM, now to { setField(Field.FIELD_BPM, 60f) }, now to { setField(Field.FIELD_BPM, 90f) })
        insert(TYPE_MOVE_MINUTES, now to { setField(Field.FIELD_DURATION, 45) })
        insert(TYPE_CALORIES_EXPENDED, now to { setField(Field.FIELD_CALORIES, 300.5f) })
        val types = setOf(TYPE_STEP_COUNT_DELTA, TYPE_DISTANCE_DELTA, TYPE_HEART_RATE_BPM, TYPE_MOVE_MINUTES, TYPE_CALORIES_EXPENDED)
        // readBucket with 2 yields two routines, today first and then yesterday, destructured in
        // that order.
        val (today, yesterday) = awaitTask(delegate.readBucket(types, 2)).result.map { it as Routine }
        // Move minutes of 45 come back as 2700, sixty times the stored value; the other totals
        // keep their inserted values.
        assertEquals(listOf("1200", "850.5", "2700", "300.5"), listOf(today.steps, today.distance, today.activeDuration, today.caloriesBurned).map { it.toString() })
        assertEquals(mapOf(DataParser.AVG_HEART_KEY to "75.0", DataParser.MAX_HEART_KEY to "90.0", DataParser.MIN_HEART_KEY to "60.0"),
            today.extras.mapValues { it.value.toString() })
        val date = LocalDate.now()
        assertEquals(Date(date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()), today.timestamp)
        // Month and day appear unpadded in the routine ID, because monthValue and dayOfMonth are
        // plain integers.
        assertEquals("routine-${date.year}-${date.monthValue}-${date.dayOfMonth}", today.activityID)
        assertEquals(BigDecimal.valueOf(100), yesterday.steps)
        // Yesterday has no heart-rate points, so no heart keys are added at all, rather than zero
        // values.
        assertEquals(emptyMap<String, BigDecimal>(), yesterday.extras)
    }
}
