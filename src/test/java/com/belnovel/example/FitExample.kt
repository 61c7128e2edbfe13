/*
 * Walks an app through the Fit aggregator and prints each step: the licence-gated subscribe,
 * granting scopes, inserting steps, starting a session, then subscribing and fetching history
 * through the delegate directly, and finally stopping the session. Listener callbacks arrive as
 * strings in a queue, which awaitOn drains while it advances the main looper and WorkManager.
 */
package com.belnovel.example

import android.os.Looper
import com.belnovel.mobile.Session
import com.belnovel.mobile.User
import com.belnovel.mobile.aggregator.AggregatorException
import com.belnovel.mobile.aggregator.AggregatorManager
import com.belnovel.mobile.aggregator.fit.BelnovelFitManager
import com.belnovel.mobile.aggregator.fit.FitAggregatorDelegate
import com.belnovel.mobile.aggregator.fit.awaitOn
import com.belnovel.mobile.aggregator.fit.awaitTask
import com.belnovel.mobile.aggregator.fit.grant
import com.belnovel.mobile.aggregator.fit.insert
import com.belnovel.mobile.aggregator.fit.startApp
import com.belnovel.mobile.auth.PackageAccessException
import com.belnovel.mobile.record.Record
import com.google.android.gms.fitness.data.DataType.TYPE_STEP_COUNT_DELTA
import com.google.android.gms.fitness.data.DataType.TYPE_WEIGHT
import com.google.android.gms.fitness.data.Field
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example: an app that uses the Fit aggregator, played under Robolectric.
 * Run it with `mvn -B -q test -Dtest=FitExample`.
 */
@RunWith(RobolectricTestRunner::class)
class FitExample {
    @Test
    fun run() {
        startApp() // Android runs the library's start with the app's process
        val received = LinkedBlockingQueue<String>()
        // Callbacks only queue a line; the method prints each line when awaitOn takes it.
        BelnovelFitManager.listener = object : AggregatorManager.AggregatorListener {
            override fun onRecords(summary: Map<Record.RecordType, Int>) = received.put("records $summary")
            override fun onException(exception: AggregatorException) = received.put("exception ${exception.message}")
        }
        val types = setOf(TYPE_WEIGHT, TYPE_STEP_COUNT_DELTA)
        println("Supported: ${BelnovelFitManager.getSupportedDataTypes().map { it.name }}")
        // Through the manager, subscribe checks the licence first and throws
        // PackageAccessException when the feature is not granted; the example prints the message
        // and carries on.
        try {
            BelnovelFitManager.subscribe(types)
        } catch (e: PackageAccessException) {
            println("Licence check: ${e.message}")
        }
        grant(TYPE_WEIGHT, TYPE_STEP_COUNT_DELTA) // the user accepts Google's consent screen
        println("Data access: ${BelnovelFitManager.hasDataAccess(types).mapKeys { it.key.name }}")

        val day = TimeUnit.DAYS.toMillis(1)
        val now = System.currentTimeMillis()
        // Two step points, one now and one three days back, so the history has more than one day
        // with steps.
        insert(TYPE_STEP_COUNT_DELTA, now to { setField(Field.FIELD_STEPS, 4200) }, now - 3 * day to { setField(Field.FIELD_STEPS, 9000) })
        Session.getInstance().addSessionConnectionListener(object : Session.SessionConnectionListener {
            override fun onSessionStarted(user: User) = println("Session started for ${user.id}")
            override fun onSessionStopped(user: User, records: List<Record>) = println("Session stopped with ${Record.createSummary(records)}")
        })
        Session.getInstance().start(User("example-user"))

        // Behind the licence check, as the tests do
        val fit = BelnovelFitManager.delegate as FitAggregatorDelegate
        // awaitTask drives the main looper until the subscribe task completes, so
        // currentSubscriptions below sees the new types.
        awaitTask(fit.subscribe(types))
        println("Subscribed: ${BelnovelFitManager.currentSubscriptions().map { it.name }}")
        fit.fetchHistory()
        // fetchHistory queues work and returns at once; the two messages the listener is expected
        // to send are then awaited.
        repeat(2) { println("Listener: ${awaitOn(received)}") }
        insert(TYPE_WEIGHT, now to { setField(Field.FIELD_WEIGHT, 81.4f) }) // a scale app writes to Fit
        println("Listener: ${awaitOn(received)}")
        // Runs what is still pending on the main looper before stop, so the records reach the
        // session and the stop listener prints their summary.
        shadowOf(Looper.getMainLooper()).idle()
        Session.getInstance().stop()
    }
}
