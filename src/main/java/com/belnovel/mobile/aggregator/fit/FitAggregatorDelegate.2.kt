package com.belnovel.mobile.aggregator.fit

import android.content.Context

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType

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
internal fun Iterable<DataType>.toFitnessOptions(): FitnessOptions {
    // The builder collects one entry per type, and an empty iterable still builds options with no
    // types.
    val options = FitnessOptions.builder()

    for (type in this) {
        // With only a type argument, the Google Fit builder requests read access for it.
        options.addDataType(type)
    }

    return options.build()
}

/**
 * Simple helper to get an account for a set of [DataType]s
 *
 * @param context context is needed to get the account information
 */
internal fun Iterable<DataType>.toGoogleAccount(context: Context): GoogleSignInAccount {
    // The application context is passed instead of the caller's own context, so an Activity never
    // reaches the sign-in lookup. The account is keyed to these exact options.
    return GoogleSignIn.getAccountForExtension(context.applicationContext, this.toFitnessOptions())
}
