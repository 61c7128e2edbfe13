package com.belnovel.mobile.aggregator.fit

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.api.Status
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.DataType.AGGREGATE_STEP_COUNT_DELTA
import com.google.android.gms.fitness.data.DataType.TYPE_NUTRITION
import com.google.android.gms.fitness.data.DataType.TYPE_WEIGHT
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.request.DataUpdateListenerRegistrationRequest
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.Session
import com.belnovel.mobile.User
import com.belnovel.mobile.aggregator.AggregatorDelegate
import com.belnovel.mobile.aggregator.AggregatorException
import com.belnovel.mobile.record.Record
import com.belnovel.mobile.record.Routine
import java.math.BigDecimal
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.threeten.bp.Duration
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.Period
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.temporal.ChronoUnit

/**
 * Connects the app session to Google Fit and keeps the chosen data types in shared preferences
 * under two keys, one for instant types and one for aggregate types. Instant types get a Fit data
 * update listener that broadcasts to GoogleFitReceiver. Aggregate types drive a periodic
 * SummaryWorker. Records from reads are pushed to the session with submitRecords. The init block
 * replays the stored types, so a new instance restores its listeners and workers.
 */
class FitAggregatorDelegate constructor(
        internal val appContext: Context,
        private val session: Session = Session.getInstance(),
        private val parsers: Map<DataType, DataParser<DataSet, Collection<Record>>> = mapOf(TYPE_WEIGHT to DataParser.WeightParser, TYPE_NUTRITION to DataParser.NutritionParser),
        private val summaryParser: DataParser<Bucket, Routine> = DataParser.SummaryParser,
        internal val preferences: SharedPreferences = appContext.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE)) : AggregatorDelegate<DataType, Task<*>, List<Record>>, Session.SessionConnectionListener {

    companion object {
        /**
         * Values stored under the two keys below are DataType names, which currentSubscriptions
         * maps back through dataTypeLookup.
         */
        const val SHARED_PREFS_FILE = "fit.prefs"
        const val INSTANT_PREFS_KEY = "instant"
        const val AGGREGATE_PREFS_KEY = "aggregate"
        /**
         * Passed to GoogleSignIn.requestPermissions; the result is detected through activity
         * lifecycle callbacks instead of being matched by this code.
         */
        private const val GOOGLE_FIT_PERMISSIONS_REQUEST_CODE = 10001
        private const val GOOGLE_FIT_NOTIFICATION_REQUEST_CODE = 10002

        /**
         * Unique work names: repeated enqueues under the same name follow the chosen existing-work
         * policy instead of adding parallel jobs.
         */
        const val SUMMARY_WORKER_NAME = "Belnovel Summary Worker"
        const val HISTORY_WORKER_NAME = "Belnovel History Worker"
        /**
         * Added to every work request built in this class so that disconnect can cancel them all
         * with one tag.
         */
        const val FIT_WORK_TAG = "BELNOVEL_FIT_WORK"

        /**
         * Every data type shares one request code; the intents differ only by action, which is set
         * to the type name. That gives each type its own PendingIntent, and unsubscribe can
         * rebuild an equal one to unregister the listener.
         */
        private fun createPendingIntent(context: Context, dataType: DataType): PendingIntent {
            val intent = Intent(context, GoogleFitReceiver::class.java)
            intent.action = dataType.name
            return PendingIntent.getBroadcast(context, GOOGLE_FIT_NOTIFICATION_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    /**
     * Runs the parsing continuations of read and readBucket off the thread that completes the Fit
     * task.
     */
    private val recordProcessingExecutor: Executor = Executors.newCachedThreadPool()

    /**
     * On first run both preference sets are empty, so subscribe returns at once without touching
     * Fit or WorkManager.
     */
    init {
        session.addSessionConnectionListener(this)
        subscribe(currentSubscriptions().toSet())
    }

    /**
     * Stored names missing from dataTypeLookup are dropped. Instant types come before aggregate
     * types, and a name stored under both keys appears twice.
     */
    override fun currentSubscriptions(): List<DataType> {
        val instantTypes = (preferences.getStringSet(INSTANT_PREFS_KEY, emptySet())?.mapNotNull(dataTypeLookup::get)
                ?: emptyList())
        val aggregateTypes = (preferences.getStringSet(AGGREGATE_PREFS_KEY, emptySet())?.mapNotNull(dataTypeLookup::get)
                ?: emptyList())
        return instantTypes + aggregateTypes
    }

    override fun onSessionStarted(user: User) {
        // NOOP
    }

    /**
     * Ending the session tears down every Fit subscription and worker.
     */
    override fun onSessionStopped(user: User, records: List<Record>) {
        this.disconnect()
    }

    /**
     * The subscriptions are read before the preferences are cleared because the account and
     * sign-out options are built from them.
     */
    override fun disconnect() {
        val subscriptions = currentSubscriptions()
        preferences.edit().clear().apply()

        // Disable Fit and sign out
        Fitness.getConfigClient(appContext, toGoogleAccount(subscriptions, appContext)).disableFit()
                .addOnSuccessListener { BelnovelLog.i("Disabled Google Fit") }
                .onSuccessTask {
                    // Runs only if disableFit succeeds; if it fails, sign-out is skipped and the
                    // user stays signed in.
                    val client = GoogleSignIn.getClient(appContext, GoogleSignInOptions.Builder()
                            .addExtension(toFitnessOptions(subscriptions))
                            .build())
                    client.signOut()
                            .addOnSuccessListener { BelnovelLog.i("Logged out of Google Fit") }
                            .addOnFailureListener { BelnovelLog.w("User will need to grant permissions again") }
                }

        // Cancellation does not wait for the Fit calls above. WorkManager tags each request with
        // its worker class name, so these calls also cover work enqueued without FIT_WORK_TAG.
        WorkManager.getInstance(appContext).cancelAllWorkByTag(SummaryWorker::class.java.name)
        WorkManager.getInstance(appContext).cancelAllWorkByTag(FitReadWorker::class.java.name)
        WorkManager.getInstance(appContext).cancelAllWorkByTag(HistoryWorker::class.java.name)
        WorkManager.getInstance(appContext).cancelAllWorkByTag(FIT_WORK_TAG)
    }

    /**
     * Enqueues a one-time SummaryWorker for 180 days of history. Because of KEEP, calling again
     * while that job is pending or running does not replace it.
     */
    internal fun fetchHistory() {
        val fetchHistoryRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(SummaryWorker::class.java)
            .setInitialDelay(1, TimeUnit.SECONDS)
            .addTag(FIT_WORK_TAG)
            .setInputData(Data.Builder().putInt(SummaryWorker.NUM_DAYS_HISTORY_KEY, 180).build())
            .build()
        WorkManager.getInstance(appContext).enqueueUniqueWork(HISTORY_WORKER_NAME, ExistingWorkPolicy.KEEP, fetchHistoryRequest)
    }

    /**
     * Each type is checked separately against the account built for the whole set. For example,
     * {weight, nutrition} yields one Boolean per type.
     */
    override fun hasPermissions(permissions: Set<DataType>): Map<DataType, Boolean> {
        return permissions.map { dataType ->
            val fitnessOptions = FitnessOptions.builder().addDataType(dataType).build()
            dataType to GoogleSignIn.hasPermissions(toGoogleAccount(permissions, appContext), fitnessOptions)
        }.toMap()
    }

    /**
     * Asks for read access to every given type. The listener is called once, when the sign-in
     * activity is destroyed, with a fresh hasPermissions result for all requested types.
     */
    override fun requestPermissions(activity: Activity, dataTypes: Set<DataType>, listener: (Map<DataType, Boolean>) -> Unit) {
        val fitnessOptions = FitnessOptions.builder().apply {
            dataTypes.forEach { dataType -> addDataType(dataType, FitnessOptions.ACCESS_READ) }
        }.build()

        // Callback when permission resolution activity is destroyed.
        // TODO how to filter for the correct result, and what happens when they don't grant them all?
        val app: Application = activity.applicationContext as Application
        // Registered before the request is launched so that the destruction of the sign-in
        // activity cannot be missed.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityDestroyed(destroyed: Activity) {

                // Destruction of any other activity is ignored and the callback stays registered.
                if (destroyed is SignInHubActivity) {

                    // Reports the current grant state instead of anything the sign-in activity
                    // returned, so partial grants show up as false entries.
                    listener(hasPermissions(dataTypes))

                    // Unregisters itself so the listener fires only once for this request.
                    app.unregisterActivityLifecycleCallbacks(this)
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

            }

            override fun onActivityPaused(activity: Activity) {

            }

            override fun onActivityResumed(activity: Activity) {

            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

            }

            override fun onActivityStarted(activity: Activity) {

            }

            override fun onActivityStopped(activity: Activity) {

            }
        })

        // The account is built from the activity context here; toGoogleAccount still resolves it
        // through the application context.
        GoogleSignIn.requestPermissions(
                activity,
                GOOGLE_FIT_PERMISSIONS_REQUEST_CODE,
                toGoogleAccount(dataTypes, activity),
                fitnessOptions)
    }

    /**
     * Reads raw data for every type between from and to, in epoch milliseconds, with server
     * queries enabled.
     */
    override fun read(dataTypes: Set<DataType>, from: Long, to: Long): Task<List<Record>> {

        val readRequest = DataReadRequest.Builder().setTimeRange(from, to, TimeUnit.MILLISECONDS).enableServerQueries().apply {
            dataTypes.forEach { dataType -> read(dataType) }
        }.build()

        return Fitness.getHistoryClient(appContext, toGoogleAccount(dataTypes, appContext)).readData(readRequest).onSuccessTask(recordProcessingExecutor) {
            // A null response or a status other than RESULT_SUCCESS turns into a failed task. The
            // error wraps the status when there is one and is a generic AggregatorException
            // otherwise.
            when {
                it == null || it.status != Status.RESULT_SUCCESS -> Tasks.forException(it?.status?.let { FitAggregatorException(it) }
                        ?: AggregatorException("Invalid response"))
                else -> {
                    // Data sets whose type has no parser contribute nothing. With the default
                    // parsers, only weight and nutrition produce records, so reading step counts
                    // alone returns an empty list.
                    val records = it.dataSets.flatMap { parsers[it.dataType]?.parse(it) ?: emptyList() }
                    Tasks.forResult(records)
                }
            }
        }.addOnSuccessListener { records ->
            session.submitRecords(records.toList())
        }
    }

    /**
     * Builds one single-bucket request per local day, with daysBack 0 being today. If
     * daysOfHistory is 0 no request is made and the combined task succeeds with an empty list.
     */
    override fun readBucket(dataTypes: Set<DataType>, daysOfHistory: Int): Task<List<Routine>> {
        val todayDate = LocalDate.now()
        val tasks: MutableList<Task<Routine>> = arrayListOf()

        for (daysBack in 0 until daysOfHistory) {
            val currentDaysDate: LocalDate = todayDate.minusDays(daysBack.toLong())
            // The day starts at local midnight in the system zone.
            val date = ZonedDateTime.of(currentDaysDate, LocalTime.MIN, ZoneId.systemDefault())
            // The span from midnight to the next midnight is time-zone aware: 24 hours on most
            // days, but 23 or 25 hours on daylight-saving change days.
            val duration = Duration.between(date, date.plus(Period.ofDays(1)))
            // For a normal day this is 86,400,000 ms, which fits in the Int used for the bucket
            // size below.
            val durationInMilliseconds = duration.toMillis()
            val readRequest = DataReadRequest.Builder()
                    .enableServerQueries()
                    .setTimeRange(date.toInstant().toEpochMilli(), date.plus(durationInMilliseconds, ChronoUnit.MILLIS).toInstant().toEpochMilli(), TimeUnit.MILLISECONDS)
                    .bucketByTime(durationInMilliseconds.toInt(), TimeUnit.MILLISECONDS)
                    .apply {
                        // Steps are aggregated from the estimated_steps derived stream of Google
                        // Play services instead of the plain step type.
                        val estimatedSteps = DataSource.Builder()
                                .setAppPackageName("com.google.android.gms")
                                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                                .setType(DataSource.TYPE_DERIVED)
                                .setStreamName("estimated_steps")
                                .build()
                        // Only aggregate types are requested here, so instant types in dataTypes
                        // are ignored. A type whose aggregateType is null is skipped.
                        dataTypes.intersect(aggregateDataTypes).forEach { dataType ->
                            if (dataType == AGGREGATE_STEP_COUNT_DELTA) {
                                aggregate(estimatedSteps)
                            } else {
                                dataType.aggregateType?.let { aggregate(dataType) }
                            }
                        }
                    }
                    .build()
            // Each day's task resolves to that day's single Routine. If a response has no buckets,
            // first() throws and that day's task fails.
            tasks.add(Fitness.getHistoryClient(appContext, toGoogleAccount(dataTypes, appContext)).readData(readRequest).onSuccessTask(recordProcessingExecutor) {
                if (it == null || it.status != Status.RESULT_SUCCESS) {
                    Tasks.forException(it?.status?.let { FitAggregatorException(it) }
                            ?: AggregatorException("Invalid response"))
                } else {
                    val summaries = it.buckets.map { bucket ->
                        summaryParser.parse(bucket)
                    }
                    Tasks.forResult(summaries.first())
                }
            }.addOnSuccessListener {
                // currentDaysDate is captured per iteration, so each log names its own day.
                BelnovelLog.i("Fetched Summary data for $currentDaysDate")
            })
        }

        // whenAllSuccess keeps request order (today first) and fails if any single day fails, in
        // which case nothing is submitted.
        return Tasks.whenAllSuccess<Routine>(tasks).addOnSuccessListener { summaries ->
            val validSummaries = ArrayList<Routine>()
            for (summary in summaries) {
                // Days with zero steps are not submitted to the session, but the returned task
                // still yields every day's summary, including those.
                val isSignificant = summary.steps != BigDecimal.ZERO
                if (!isSignificant) BelnovelLog.d("Filtered 0 step summary for day ${summary.activityID}")
                if (isSignificant) {
                    validSummaries.add(summary)
                }
            }
            session.submitRecords(validSummaries)
        }
    }

    /**
     * Types in neither instantDataTypes nor aggregateDataTypes are dropped and never stored. An
     * empty set returns a completed task and leaves the preferences untouched.
     */
    override fun subscribe(dataTypes: Set<DataType>): Task<*> {
        if (dataTypes.isEmpty()) return Tasks.forResult(null)

        val aggregates = dataTypes.filter { it in aggregateDataTypes }
        val instant = dataTypes.filter { it in instantDataTypes }

        // Starts from a completed task so the fold below can chain one listener registration after
        // another.
        return Tasks.forResult<Void?>(null).let { base ->
            when {
                instant.isEmpty() -> base
                else -> instant.fold(base) { task, instantDataType ->

                    val request = DataUpdateListenerRegistrationRequest.Builder()
                            .setDataType(instantDataType)
                            .setPendingIntent(createPendingIntent(appContext, instantDataType))
                            .build()
                    // continueWithTask runs whether or not the previous step failed, so one failed
                    // registration does not stop later types from registering.
                    val newTask = task.continueWithTask(Continuation<Void?, Task<Void>> { step ->
                        Fitness.getHistoryClient(appContext, toGoogleAccount(dataTypes, appContext)).registerDataUpdateListener(request)
                                .addOnSuccessListener { BelnovelLog.i("Registered Data Update Notification for ${instantDataType.name}") }
                    })

                    // Nutrition also triggers a one-off read of today's entries, scheduled when
                    // the chain is built and not after its registration completes.
                    if(instantDataType == TYPE_NUTRITION) {
                        val startOfDay = ZonedDateTime.now().toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                        // The read window ends at 23:59:59 local time, so it covers everything
                        // from midnight up to the last whole second of today.
                        val endOfDay = ZonedDateTime.now().toLocalDate().atTime(23,59,59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

                        val readNutritionWorkRequest = OneTimeWorkRequest.Builder(FitReadWorker::class.java)
                            .setInitialDelay(1, TimeUnit.SECONDS)
                            .setInputData(Data.Builder().putLong("start_time", startOfDay).putLong("end_time", endOfDay).putString("data_type", TYPE_NUTRITION.name).build())
                            .addTag(FIT_WORK_TAG)
                            .build()
                        // This is a plain enqueue, so each subscribe that includes nutrition,
                        // including the one from init, adds another read job.
                        WorkManager.getInstance(appContext).enqueue(readNutritionWorkRequest)
                    }
                    newTask
                }
            }
        }.let {
            when {
                aggregates.isEmpty() -> it
                else -> Tasks.call(Callable<Operation> {
                        // 15 minutes is the shortest interval WorkManager allows for periodic
                        // work. The input holds only the aggregate names passed to this call.
                        val workRequest = PeriodicWorkRequest.Builder(SummaryWorker::class.java, 15, TimeUnit.MINUTES)
                            .setInitialDelay(1, TimeUnit.SECONDS)
                            .setInputData(Data.Builder().putStringArray("dataTypes", aggregates.map { it.name }.toTypedArray()).build())
                            .addTag(FIT_WORK_TAG)
                            .build()
                        // REPLACE swaps any existing periodic summary work for this request, with
                        // its new input.
                        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(SUMMARY_WORKER_NAME, ExistingPeriodicWorkPolicy.REPLACE, workRequest)
                    }).addOnSuccessListener { BelnovelLog.i("Registered Summary Worker") }
            }
        }.continueWithTask { Tasks.call(Callable<Void?> {
                    // Merges with the stored names, so subscribe only ever adds types. The copy is
                    // needed because the set returned by getStringSet must not be modified.
                    val newAggregates = LinkedHashSet<String>().apply {
                        addAll(preferences.getStringSet(AGGREGATE_PREFS_KEY, null) ?: emptySet())
                        addAll(aggregates.map { dataType -> dataType.name })
                    }

                    val newInstant = LinkedHashSet<String>().apply {
                        addAll(preferences.getStringSet(INSTANT_PREFS_KEY, null) ?: emptySet())
                        addAll(instant.map { dataType -> dataType.name })
                    }

                    // apply writes in the background, so the returned task can complete before the
                    // values reach disk.
                    preferences.edit()
                            .putStringSet(INSTANT_PREFS_KEY, newInstant)
                            .putStringSet(AGGREGATE_PREFS_KEY, newAggregates)
                            .apply()

                    // The task returned by subscribe resolves to null once the preferences have
                    // been written.
                    return@Callable null
                })
        }
    }

    /**
     * Removes the type's name from both stored sets before any Fit call, so the preferences change
     * even if the calls below fail.
     */
    override fun unsubscribe(dataType: DataType): Task<*> {
        val newAggregates = LinkedHashSet<String>().apply {
            addAll(preferences.getStringSet(AGGREGATE_PREFS_KEY, null) ?: emptySet())
        }
        val newInstant = LinkedHashSet<String>().apply {
            addAll(preferences.getStringSet(INSTANT_PREFS_KEY, null) ?: emptySet())
        }
        // Assume unsubscription only works on exact matches where the name of the instant's value is equal
        // to the name of the aggregates value.
        newAggregates.remove(dataType.name)
        // Removing a name that a set does not hold leaves that set unchanged.
        newInstant.remove(dataType.name)

        preferences.edit()
                .putStringSet(AGGREGATE_PREFS_KEY, newAggregates)
                .putStringSet(INSTANT_PREFS_KEY, newInstant)
                .apply()

        return (
                Tasks.forResult<Void?>(null).let { task ->
                    when {
                        // The periodic summary work is cancelled only when no aggregate type
                        // remains; otherwise it keeps running with its earlier input.
                        newAggregates.isEmpty() -> task.continueWithTask { Tasks.call(Callable<Operation> {
                                WorkManager.getInstance(appContext).cancelUniqueWork(SUMMARY_WORKER_NAME)
                            })
                        }
                        else -> task
                    }
                }
                .continueWithTask {
                    // Runs after the cancellation step whether or not it failed. The listener is
                    // found again through an equal PendingIntent built from the type name.
                    Fitness.getHistoryClient(appContext, toGoogleAccount(listOf(dataType), appContext))
                            .unregisterDataUpdateListener(createPendingIntent(appContext, dataType))
                            .continueWithTask {
                                // Runs after the listener removal whether or not it failed, and
                                // its result becomes the result of unsubscribe.
                                Fitness.getRecordingClient(appContext, toGoogleAccount(listOf(dataType), appContext)).unsubscribe(dataType)
                            }
                }
        )

    }
}

/**
 * Mapping of API level types to API types in Google Fit. Keys are the [DataType.getName]
 */
internal val dataTypeLookup = mapOf(
    DataType.TYPE_STEP_COUNT_DELTA.name to DataType.TYPE_STEP_COUNT_DELTA,
    DataType.TYPE_DISTANCE_DELTA.name to DataType.TYPE_DISTANCE_DELTA,
    DataType.TYPE_HEART_RATE_BPM.name to DataType.TYPE_HEART_RATE_BPM,
    DataType.TYPE_MOVE_MINUTES.name to DataType.TYPE_MOVE_MINUTES,
    DataType.TYPE_WEIGHT.name to DataType.TYPE_WEIGHT,
    DataType.TYPE_CALORIES_EXPENDED.name to DataType.TYPE_CALORIES_EXPENDED,
    DataType.TYPE_NUTRITION.name to DataType.TYPE_NUTRITION
)

/**
 * Data types recorded as instant values
 */
internal val instantDataTypes = setOf(DataType.TYPE_WEIGHT, DataType.TYPE_NUTRITION)

/**
 * Data types recorded as aggregates
 */
internal val aggregateDataTypes = setOf(
    DataType.TYPE_MOVE_MINUTES,
    DataType.TYPE_HEART_RATE_BPM,
    DataType.TYPE_DISTANCE_DELTA,
    DataType.TYPE_STEP_COUNT_DELTA,
    DataType.TYPE_CALORIES_EXPENDED
)

/**
 * Maps a collection of [DataType]s to [FitnessOptions]
 */
internal fun toFitnessOptions(types: Iterable<DataType>): FitnessOptions {
    // Adds each given type through the builder's single-argument addDataType; an empty input
    // builds options with no types.
    val options = FitnessOptions.builder()

    for (type in types) {
        options.addDataType(type)
    }

    return options.build()
}

/**
 * Simple helper to get an account for a set of [DataType]s
 *
 * @param context context is needed to get the account information
 */
internal fun toGoogleAccount(types: Iterable<DataType>, context: Context): GoogleSignInAccount {
    // The application context is always used, so the result does not depend on the kind of context
    // passed in. The account is scoped to exactly the types given in each call.
    return GoogleSignIn.getAccountForExtension(context.applicationContext, toFitnessOptions(types))
}
