// Stand-in for Google Fit (play-services-fitness is not served): the sign-in extension for Fit scopes.
package com.google.android.gms.fitness

import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension
import com.google.android.gms.common.api.Scope
import com.google.android.gms.fitness.data.DataType

/**
 * The data types an app asks Fit for, each with read or write access. Its implied scopes are the
 * Fit scopes of those types.
 */
class FitnessOptions private constructor(private val access: Set<Pair<DataType, Int>>) : GoogleSignInOptionsExtension {

    companion object {
        const val ACCESS_READ = 0
        const val ACCESS_WRITE = 1

        @JvmStatic
        fun builder() = Builder()
    }

    override fun getExtensionType() = GoogleSignInOptionsExtension.FITNESS

    override fun getImpliedScopes(): List<Scope> = access.map { (dataType, accessType) ->
        Scope("https://www.googleapis.com/auth/fitness.${scopeOf(dataType)}." + if (accessType == ACCESS_WRITE) "write" else "read")
    }.distinct()

    /** The Fit scope that grants a data type. */
    private fun scopeOf(dataType: DataType) = when (dataType) {
        DataType.TYPE_WEIGHT, DataType.TYPE_HEART_RATE_BPM, DataType.AGGREGATE_HEART_RATE_SUMMARY -> "body"
        DataType.TYPE_DISTANCE_DELTA -> "location"
        DataType.TYPE_NUTRITION -> "nutrition"
        else -> "activity"
    }

    override fun toBundle() = Bundle()

    class Builder internal constructor() {
        private val access = LinkedHashSet<Pair<DataType, Int>>()

        fun addDataType(dataType: DataType) = addDataType(dataType, ACCESS_READ)
        fun addDataType(dataType: DataType, accessType: Int) = apply { access.add(dataType to accessType) }
        fun build() = FitnessOptions(access.toSet())
    }
}
