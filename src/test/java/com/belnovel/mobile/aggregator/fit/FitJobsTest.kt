package com.belnovel.mobile.aggregator.fit

import com.belnovel.mobile.record.Record
import com.google.android.gms.fitness.data.DataType.TYPE_WEIGHT
import com.google.android.gms.fitness.data.Field
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FitJobsTest {
    @Test
    fun newWeightFromFitReachesTheListener() {
        startApp()
        val listener = RecordingListener().also { BelnovelFitManager.listener = it }
        grant(TYPE_WEIGHT)
        awaitTask(delegate.subscribe(setOf(TYPE_WEIGHT)))
        insert(TYPE_WEIGHT, System.currentTimeMillis() to { setField(Field.FIELD_WEIGHT, 70.1f) })
        assertEquals(mapOf(Record.RecordType.WEIGHT to 1), awaitOn(listener.records))
    }

    @Test
    fun again() = newWeightFromFitReachesTheListener()
}
