// Stand-in for Google Fit (play-services-fitness is not served): the on-device service and its
// history store, with the clients the aggregator calls.
package com.google.android.gms.fitness

import android.app.PendingIntent
import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.DataUpdateNotification
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.request.DataUpdateListenerRegistrationRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit

/**
 * History lives only in memory, in one FitStore per application context that all the clients
 * share. It is lost when the process ends, unlike Fit, which keeps it across restarts.
 */
object Fitness {
    @JvmStatic
    fun getHistoryClient(context: Context, account: GoogleSignInAccount) = HistoryClient(context.applicationContext, account)

    @JvmStatic
    fun getRecordingClient(context: Context, account: GoogleSignInAccount) = RecordingClient()

    @JvmStatic
    fun getConfigClient(context: Context, account: GoogleSignInAccount) = ConfigClient(FitStore.of(context))
}

/**
 * The points Fit holds on this device, and the PendingIntents registered for updates, for one app.
 */
internal class FitStore {
    val points = mutableListOf<DataPoint>()
    val listeners = mutableMapOf<DataType, MutableSet<PendingIntent>>()

    /** The points of [dataType] that start in [range] (epoch milliseconds). */
    fun points(dataType: DataType, range: LongRange) = synchronized(this) {
        points.filter { it.dataSource.dataType == dataType && TimeUnit.NANOSECONDS.toMillis(it.startNanos) in range }
    }

    companion object {
        private val stores = WeakHashMap<Context, FitStore>()

        fun of(context: Context) = synchronized(stores) { stores.getOrPut(context.applicationContext) { FitStore() } }
    }
}

class HistoryClient internal constructor(private val context: Context, private val account: GoogleSignInAccount) {
    private val store = FitStore.of(context)

    /**
     * Keeps the points of [dataSet], as another app writing to Fit does, and notifies the
     * PendingIntents registered for its type of the inserted range.
     */
    fun insertData(dataSet: DataSet): Task<Void?> {
        val listeners = synchronized(store) {
            store.points.addAll(dataSet.dataPoints)
            store.listeners[dataSet.dataType]?.toList().orEmpty()
        }
        if (dataSet.dataPoints.isNotEmpty()) {
            val start = TimeUnit.NANOSECONDS.toMillis(dataSet.dataPoints.minOf { it.startNanos })
            val end = TimeUnit.NANOSECONDS.toMillis(dataSet.dataPoints.maxOf { it.endNanos })
            val update = DataUpdateNotification(start, end, dataSet.dataType).toIntent()
            listeners.forEach { it.send(context, 0, update) }
        }
        return Tasks.forResult(null)
    }

    /**
     * The points of the types read, as one data set per source, and one bucket per period holding
     * a data set per aggregate asked. An account without the scopes of the types asked gets a
     * status whose resolution is the sign-in that grants them.
     */
    fun readData(request: DataReadRequest): Task<DataReadResponse> {
        val options = FitnessOptions.builder().apply {
            (request.readTypes + request.aggregates.map { it.dataType }).forEach { addDataType(it) }
        }.build()
        // Here the Task succeeds and the refusal sits in its status, while with Fit the Task fails
        // with an ApiException that carries that status.
        if (!GoogleSignIn.hasPermissions(account, options)) {
            val signIn = GoogleSignIn.getClient(context, GoogleSignInOptions.Builder().addExtension(options).build()).signInIntent
            val resolution = PendingIntent.getActivity(context, 0, signIn, PendingIntent.FLAG_IMMUTABLE)
            return Tasks.forResult(DataReadResponse(Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Fit scopes not granted", resolution), emptyList(), emptyList()))
        }
        val dataSets = request.readTypes.flatMap { dataType ->
            store.points(dataType, request.startMillis..request.endMillis).groupBy { it.dataSource }.map { (source, points) -> DataSet(source, points) }
        }
        val buckets = if (request.bucketMillis <= 0) emptyList() else (request.startMillis until request.endMillis step request.bucketMillis).map { start ->
            val end = minOf(start + request.bucketMillis, request.endMillis)
            Bucket(end, request.aggregates.map { source -> aggregate(source, store.points(source.dataType, start until end), start, end) })
        }
        return Tasks.forResult(DataReadResponse(Status.RESULT_SUCCESS, dataSets, buckets))
    }

    /**
     * One point that sums the points of a delta type, or summarises heart rates, in a data set of
     * the aggregate type; no point where there is no data.
     */
    private fun aggregate(source: DataSource, points: List<DataPoint>, start: Long, end: Long): DataSet {
        // Aggregating weight or nutrition throws here, since those types have no aggregate type.
        val aggregateType = checkNotNull(source.dataType.aggregateType)
        val aggregateSource = source.copy(dataType = aggregateType)
        if (points.isEmpty()) return DataSet(aggregateSource, emptyList())
        val builder = DataPoint.builder(aggregateSource).setTimeInterval(start, end, TimeUnit.MILLISECONDS)
        if (aggregateType == source.dataType) {
            aggregateType.fields.forEach { field ->
                if (field.format == Field.FORMAT_INT32) builder.setField(field, points.sumOf { it.getValue(field).asInt() })
                else builder.setField(field, points.map { it.getValue(field).asFloat() }.sum())
            }
        } else {
            val bpm = points.map { it.getValue(Field.FIELD_BPM).asFloat() }
            builder.setField(Field.FIELD_AVERAGE, bpm.average().toFloat()).setField(Field.FIELD_MAX, bpm.max()).setField(Field.FIELD_MIN, bpm.min())
        }
        return DataSet(aggregateSource, listOf(builder.build()))
    }

    fun registerDataUpdateListener(request: DataUpdateListenerRegistrationRequest): Task<Void> {
        synchronized(store) { store.listeners.getOrPut(request.dataType) { LinkedHashSet() }.add(request.pendingIntent) }
        return Tasks.forResult(null)
    }

    fun unregisterDataUpdateListener(pendingIntent: PendingIntent): Task<Boolean> {
        val removed = synchronized(store) { store.listeners.values.map { it.remove(pendingIntent) }.any { it } }
        return Tasks.forResult(removed)
    }
}

/**
 * The recording API. Nothing here subscribes to recording, so there is no recording to stop.
 */
class RecordingClient internal constructor() {
    /**
     * This ignores its type and always succeeds, while Fit asks for recording of that type to
     * stop.
     */
    fun unsubscribe(dataType: DataType): Task<Void?> = Tasks.forResult(null)
}

class ConfigClient internal constructor(private val store: FitStore) {
    /** Drops all of this app's registrations with Fit. */
    fun disableFit(): Task<Void?> {
        // Inserted points and granted scopes remain here, while Fit also revokes the app's access.
        synchronized(store) { store.listeners.clear() }
        return Tasks.forResult(null)
    }
}
