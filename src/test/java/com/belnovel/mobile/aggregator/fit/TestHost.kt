/*
 * Resets and restarts the app for each Fit test and gives the tests their tools. startApp clears
 * static singletons and shared state from the previous test, then runs the manifest's startup
 * provider so WorkManager and FitInitializer start as in a new process. grant and insert act as
 * the user and another app, awaitOn and awaitTask wait by idling the main looper, and
 * RecordingListener queues callbacks and notes any made off the main thread.
 */
package com.belnovel.mobile.aggregator.fit

import android.app.Application
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import com.belnovel.mobile.Session
import com.belnovel.mobile.aggregator.AggregatorException
import com.belnovel.mobile.aggregator.AggregatorManager
import com.belnovel.mobile.record.Record
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.internal.Storage
import com.google.android.gms.fitness.ConsentScreen
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.tasks.Task
import java.lang.reflect.Modifier
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays Android's part in the tests: the app of each test starts as a new process does, through the
 * library's start in the manifest, and WorkManager runs the workers on its own threads.
 */
internal fun startApp(): Application {
    // A new process holds none of the singletons of the test before it.
    WorkManagerTestInitHelper.closeWorkDatabase()
    // Every static field of each listed class whose type is that class is set to null, so the next
    // getInstance builds a new object bound to this test's application instead of returning the
    // last test's.
    listOf(AppInitializer::class.java, WorkManagerImpl::class.java, Storage::class.java,
        Class.forName("com.google.android.gms.auth.api.signin.internal.zbn")).forEach { type ->
        type.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == type }.forEach {
            it.isAccessible = true
            it.set(null, null)
        }
    }
    // Clears BelnovelFitManager's initialized flag so that FitInitializer's init runs again.
    BelnovelFitManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
    // Session is one instance for the whole run, so listeners registered in earlier tests are
    // removed here. This comes before stop, so a session still running is stopped without telling
    // them.
    Session::class.java.getDeclaredField("listeners").apply { isAccessible = true }.let { (it.get(Session.getInstance()) as MutableList<*>).clear() }
    Session.getInstance().stop()
    BelnovelFitManager.listener = null
    val app = RuntimeEnvironment.getApplication()
    // Android names the process after the package; Robolectric leaves the name unset when the
    // manifest has meta-data, and WorkManager then runs nothing in it.
    app.applicationInfo.processName = app.packageName
    // Creating the InitializationProvider runs the manifest's initializers, WorkManager first and
    // then FitInitializer.
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    // Runs what startup posted to the main looper before the test goes on.
    shadowOf(Looper.getMainLooper()).idle()
    return app
}

/**
 * Throws ClassCastException if the manager's delegate is of another type.
 */
internal val delegate get() = BelnovelFitManager.delegate as FitAggregatorDelegate

/** Grants the Fit scopes of [types], as the user accepting Google's consent screen does. */
internal fun grant(vararg types: DataType) =
    ConsentScreen.accept(RuntimeEnvironment.getApplication(), FitnessOptions.builder().apply { types.forEach { addDataType(it) } }.build())

/** Writes points into Fit, as another app does. */
internal fun insert(dataType: DataType, vararg points: Pair<Long, DataPoint.Builder.() -> Unit>) {
    val app = RuntimeEnvironment.getApplication()
    // The package com.example.tracker becomes the source that the parsers report as a record's
    // original source.
    val source = DataSource.Builder().setAppPackageName("com.example.tracker").setDataType(dataType).setStreamName("tracker").build()
    val dataSet = DataSet.builder(source).apply {
        points.forEach { (time, fields) -> add(DataPoint.builder(source).setTimestamp(time, TimeUnit.MILLISECONDS).apply(fields).build()) }
    }.build()
    Fitness.getHistoryClient(app, GoogleSignIn.getAccountForExtension(app, FitnessOptions.builder().build())).insertData(dataSet)
}

/** Lets the main looper and WorkManager run until [queue] has something, and takes it. */
internal fun <T> awaitOn(queue: LinkedBlockingQueue<T>): T {
    // Up to 200 rounds, each moving the looper's clock on by 500 ms and waiting 50 ms of real
    // time: about 10 s of real time and 100 s of simulated time before giving up.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        queue.poll(50, TimeUnit.MILLISECONDS)?.let { return it }
    }
    throw AssertionError("Nothing came")
}

/** Lets the main looper run until [task] completes. */
internal fun <T> awaitTask(task: Task<T>): Task<T> {
    // Up to 400 idle rounds with a 25 ms sleep between them, about 10 s, which gives work
    // finishing off the main thread time to complete.
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (task.isComplete) return task
        Thread.sleep(25)
    }
    throw AssertionError("Task did not complete")
}

internal class RecordingListener : AggregatorManager.AggregatorListener {
    val records = LinkedBlockingQueue<Map<Record.RecordType, Int>>()
    val exceptions = LinkedBlockingQueue<AggregatorException>()
    /** Set when a call comes off the main thread, where the app's UI can't be touched. */
    @Volatile var calledOffMainThread = false

    override fun onRecords(summary: Map<Record.RecordType, Int>) {
        // Once any call comes off the main thread, the flag stays true.
        calledOffMainThread = calledOffMainThread || Looper.myLooper() != Looper.getMainLooper()
        records.add(summary)
    }

    override fun onException(exception: AggregatorException) {
        calledOffMainThread = calledOffMainThread || Looper.myLooper() != Looper.getMainLooper()
        exceptions.add(exception)
    }
}
