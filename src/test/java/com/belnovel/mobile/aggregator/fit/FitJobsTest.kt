/*
 * Drives the Fit aggregator's jobs end to end. Each test starts the app through startApp, grants
 * scopes and inserts points as the user and other apps would, and waits with awaitOn or awaitTask
 * while WorkManager runs the workers. Helpers write and read the delegate's SharedPreferences
 * directly, so a test can seed stored types or check that they were wiped. RecordingListener
 * collects the manager's callbacks, so each test can check what reached the app and on which
 * thread.
 */
package com.belnovel.mobile.aggregator.fit

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.belnovel.mobile.BelnovelMobile
import com.belnovel.mobile.Session
import com.belnovel.mobile.User
import com.belnovel.mobile.aggregator.AggregatorManager
import com.belnovel.mobile.auth.PackageAccess
import com.belnovel.mobile.auth.PackageAccessException
import com.belnovel.mobile.record.Record
import com.belnovel.mobile.record.Record.RecordType.ROUTINE
import com.belnovel.mobile.record.Record.RecordType.WEIGHT
import com.belnovel.mobile.record.Routine
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.fitness.FitStore
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.DataType.TYPE_DISTANCE_DELTA
import com.google.android.gms.fitness.data.DataType.TYPE_HEART_RATE_BPM
import com.google.android.gms.fitness.data.DataType.TYPE_NUTRITION
import com.google.android.gms.fitness.data.DataType.TYPE_STEP_COUNT_DELTA
import com.google.android.gms.fitness.data.DataType.TYPE_WEIGHT
import com.google.android.gms.fitness.data.Field
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The jobs of the aggregator, run as the app and Android run them.
 */
@RunWith(RobolectricTestRunner::class)
class FitJobsTest {
    /**
     * JUnit builds a new instance for each test, so every point a test inserts shares one value of
     * now.
     */
    private val now = System.currentTimeMillis()
    private val day = TimeUnit.DAYS.toMillis(1)

    /**
     * A fresh listener on each call, so callbacks from earlier in the test are not in its queues.
     */
    private fun listen() = RecordingListener().also { BelnovelFitManager.listener = it }

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences(FitAggregatorDelegate.SHARED_PREFS_FILE, Context.MODE_PRIVATE)

    /**
     * commit writes synchronously, so the stored aggregate types are in place before any worker
     * reads them.
     */
    private fun storeAggregates(vararg types: DataType) =
        prefs().edit().putStringSet(FitAggregatorDelegate.AGGREGATE_PREFS_KEY, types.map { it.name }.toSet()).commit()

    private fun steps(time: Long, count: Int) = insert(TYPE_STEP_COUNT_DELTA, time to { setField(Field.FIELD_STEPS, count) })

    private fun weight(time: Long) = insert(TYPE_WEIGHT, time to { setField(Field.FIELD_WEIGHT, 70.1f) })

    /**
     * Blocks until WorkManager returns every WorkInfo under that unique name.
     */
    private fun work(app: Context, name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    @Test
    fun startMakesTheDelegateAndRegistersStoredTypesAgain() {
        val app = RuntimeEnvironment.getApplication()
        // Seeding the instant-type key before start means the weight listener must come back from
        // storage alone: this test never calls subscribe, yet one inserted weight reaches the
        // listener as one WEIGHT record.
        prefs().edit().putStringSet(FitAggregatorDelegate.INSTANT_PREFS_KEY, setOf(TYPE_WEIGHT.name)).commit()
        startApp()
        assertSame(app, delegate.appContext)
        assertSame(app, BelnovelMobile.getInstance().context)
        assertEquals(7, BelnovelFitManager.getSupportedDataTypes().size)
        val listener = listen()
        grant(TYPE_WEIGHT)
        weight(now)
        assertEquals(mapOf(WEIGHT to 1), awaitOn(listener.records))
    }

    @Test
    fun dataAccessFollowsTheGrantedScopes() {
        startApp()
        assertEquals(mapOf(TYPE_WEIGHT to false, TYPE_NUTRITION to false), BelnovelFitManager.hasDataAccess(setOf(TYPE_WEIGHT, TYPE_NUTRITION)))
        grant(TYPE_WEIGHT)
        assertEquals(mapOf(TYPE_WEIGHT to true, TYPE_NUTRITION to false), BelnovelFitManager.hasDataAccess(setOf(TYPE_WEIGHT, TYPE_NUTRITION)))
    }

    @Test
    fun requestPermissionsReportsOnceTheSignInIsDestroyed() {
        startApp()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val results = mutableListOf<Map<DataType, Boolean>>()
        // The callback must not fire when sign-in starts. It is expected exactly once, after the
        // sign-in activity is destroyed, and it reports the scope granted in the meantime as true.
        delegate.requestPermissions(activity, setOf(TYPE_WEIGHT)) { results.add(it) }
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SignInHubActivity::class.java.name, signIn.intent.component?.className)
        grant(TYPE_WEIGHT)
        Robolectric.buildActivity(SignInHubActivity::class.java, signIn.intent).create().destroy()
        assertEquals(listOf(mapOf(TYPE_WEIGHT to true)), results)
    }

    @Test
    fun subscribeRegistersListensSchedulesAndStores() {
        val app = startApp()
        awaitTask(delegate.subscribe(setOf(TYPE_WEIGHT, TYPE_NUTRITION, TYPE_STEP_COUNT_DELTA)))
        assertEquals(setOf(TYPE_WEIGHT, TYPE_NUTRITION, TYPE_STEP_COUNT_DELTA), BelnovelFitManager.currentSubscriptions().toSet())
        // Only the instant types, weight and nutrition, get Fit listeners; steps is an aggregate
        // and is left to the summary worker enqueued under SUMMARY_WORKER_NAME.
        assertEquals(setOf(TYPE_WEIGHT, TYPE_NUTRITION), FitStore.of(app).listeners.filterValues { it.isNotEmpty() }.keys)
        assertEquals(WorkInfo.State.ENQUEUED, work(app, FitAggregatorDelegate.SUMMARY_WORKER_NAME).single().state)
        // WorkManager tags each request with its worker class name, so this counts the
        // FitReadWorker requests that subscribing queued: exactly one.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(FitReadWorker::class.java.name).get().size)
    }

    @Test
    fun unsubscribeCancelsTheSummaryOnlyWithTheLastAggregate() {
        val app = startApp()
        awaitTask(delegate.subscribe(setOf(TYPE_WEIGHT, TYPE_STEP_COUNT_DELTA, TYPE_DISTANCE_DELTA)))
        awaitTask(delegate.unsubscribe(TYPE_STEP_COUNT_DELTA))
        // The summary stays enqueued while distance, an aggregate, is still subscribed. It is
        // cancelled with the last aggregate even though weight is still subscribed.
        assertEquals(WorkInfo.State.ENQUEUED, work(app, FitAggregatorDelegate.SUMMARY_WORKER_NAME).single().state)
        awaitTask(delegate.unsubscribe(TYPE_DISTANCE_DELTA))
        assertEquals(WorkInfo.State.CANCELLED, work(app, FitAggregatorDelegate.SUMMARY_WORKER_NAME).single().state)
        awaitTask(delegate.unsubscribe(TYPE_WEIGHT))
        assertEquals(emptyList<DataType>(), BelnovelFitManager.currentSubscriptions())
        assertTrue(FitStore.of(app).listeners.values.all { it.isEmpty() })
    }

    @Test
    fun fetchHistorySubmitsTheDaysWithSteps() {
        val app = startApp()
        val listener = listen()
        // Steps is stored as an aggregate and granted, so the history work reads it.
        storeAggregates(TYPE_STEP_COUNT_DELTA)
        grant(TYPE_STEP_COUNT_DELTA)
        // Today's 500 and 300 should merge into one routine of 800; the point two days back gives
        // 1000.
        steps(now, 500)
        steps(now, 300)
        steps(now - 2 * day, 1000)
        Session.getInstance().start(User("user"))
        delegate.fetchHistory()
        // The second call must not queue more work: only one WorkInfo exists under the history
        // name.
        delegate.fetchHistory()
        assertEquals(1, work(app, FitAggregatorDelegate.HISTORY_WORKER_NAME).size)
        // The listener's summary counts 180 routines, while the session gets only the two days
        // that have steps.
        assertEquals(mapOf(ROUTINE to 180), awaitOn(listener.records))
        val submitted = mutableListOf<Record>()
        Session.getInstance().addSessionConnectionListener(object : Session.SessionConnectionListener {
            override fun onSessionStarted(user: User) {}
            override fun onSessionStopped(user: User, records: List<Record>) {
                submitted.addAll(records)
            }
        })
        // Runs what is pending on the main looper so the submitted records are in the session
        // before stop hands them over.
        shadowOf(Looper.getMainLooper()).idle()
        Session.getInstance().stop()
        assertEquals(listOf(800, 1000), submitted.map { (it as Routine).steps!!.toInt() })
    }

    @Test
    fun summaryWorkersReportGrantedStoredTypes() {
        val app = startApp()
        val listener = listen()
        storeAggregates(TYPE_STEP_COUNT_DELTA)
        // Without the steps scope, the summary worker reports an exception instead of records.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.Builder(SummaryWorker::class.java).build())
        assertEquals("Permissions not granted for aggregator data types", awaitOn(listener.exceptions).message)
        grant(TYPE_STEP_COUNT_DELTA)
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.Builder(SummaryWorker::class.java).build())
        assertEquals(mapOf(ROUTINE to 1), awaitOn(listener.records))
        @Suppress("DEPRECATION")
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.Builder(HistoryWorker::class.java).build())
        assertEquals(mapOf(ROUTINE to 180), awaitOn(listener.records))
        // Every callback above, from three worker runs, must have come on the main thread.
        assertFalse(listener.calledOffMainThread)
    }

    @Test
    fun newDataFromFitIsReadAndBadReadInputIsReported() {
        val app = startApp()
        val listener = listen()
        grant(TYPE_WEIGHT)
        awaitTask(delegate.subscribe(setOf(TYPE_WEIGHT)))
        // With weight subscribed, a new weight written to Fit reaches the listener as one WEIGHT
        // record without any read being requested.
        weight(now)
        assertEquals(mapOf(WEIGHT to 1), awaitOn(listener.records))
        // With no input data, both times read as -1, and the worker reports that instead of
        // reading.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.Builder(FitReadWorker::class.java).build())
        assertEquals("Invalid start time -1 or invalid end time -1", awaitOn(listener.exceptions).message)
        // Valid times with a data type name that Fit does not know yield a different error.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.Builder(FitReadWorker::class.java).setInputData(
            androidx.work.Data.Builder().putLong("start_time", 1).putLong("end_time", 2).putString("data_type", "steps").build()).build())
        assertEquals("Invalid dataType requested steps", awaitOn(listener.exceptions).message)
    }

    @Test
    fun readWithoutScopeFailsWithAResolution() {
        startApp()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Reading without the weight scope fails with a FitAggregatorException whose resolution,
        // when handled, opens Google's sign-in activity for result.
        val error = awaitTask(delegate.read(setOf(TYPE_WEIGHT), now - day, now)).exception as FitAggregatorException
        assertTrue(error.hasResolution)
        assertTrue(error.handleResolution(activity, 7))
        assertEquals(SignInHubActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component?.className)
    }

    @Test
    fun disconnectAndSessionStopClearEverything() {
        val app = startApp()
        grant(TYPE_WEIGHT, TYPE_STEP_COUNT_DELTA)
        awaitTask(delegate.subscribe(setOf(TYPE_WEIGHT, TYPE_STEP_COUNT_DELTA)))
        // disconnect should wipe the stored types, the Fit listeners and the signed-in account,
        // and cancel every work tagged FIT_WORK_TAG.
        BelnovelFitManager.disconnect()
        // Idled so that anything disconnect left on the main looper finishes before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs().all.isEmpty())
        assertTrue(FitStore.of(app).listeners.isEmpty())
        assertNull(GoogleSignIn.getLastSignedInAccount(app))
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(FitAggregatorDelegate.FIT_WORK_TAG).get().all { it.state == WorkInfo.State.CANCELLED })

        // A fresh subscription is then undone by a session's stop alone: the stored types are gone
        // and the summary worker is cancelled.
        awaitTask(delegate.subscribe(setOf(TYPE_STEP_COUNT_DELTA)))
        Session.getInstance().start(User("user"))
        Session.getInstance().stop()
        assertTrue(prefs().all.isEmpty())
        assertEquals(WorkInfo.State.CANCELLED, work(app, FitAggregatorDelegate.SUMMARY_WORKER_NAME).single().state)
    }

    @Test
    fun theLicenceGateRefusesBeforeTheDelegate() {
        val app = startApp()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each entry calls a gated manager method. Every one must throw PackageAccessException
        // naming AGGREGATOR, and the permissions handler fails the test if it is ever called.
        val gated = listOf<() -> Unit>(
            { BelnovelFitManager.subscribe(setOf(TYPE_STEP_COUNT_DELTA)) },
            { BelnovelFitManager.unsubscribe(TYPE_STEP_COUNT_DELTA) },
            { BelnovelFitManager.fetchHistory(AggregatorManager.HistoryType.SUMMARY) },
            { BelnovelFitManager.requestPermissions(activity, setOf(TYPE_WEIGHT), object : AggregatorManager.PermissionsHandler<DataType> {
                override fun onResults(results: Map<DataType, Boolean>) = fail() }) })
        gated.forEach {
            try {
                it()
                fail("Not gated")
            } catch (e: PackageAccessException) {
                assertEquals(PackageAccess.Feature.AGGREGATOR, e.feature)
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        // Nothing may have happened before the throws: no stored types, no Fit work and no sign-in
        // activity started.
        assertTrue(prefs().all.isEmpty())
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(FitAggregatorDelegate.FIT_WORK_TAG).get().isEmpty())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
