// Stand-in for Google Fit (play-services-fitness is not served): the fields of its data types.
package com.google.android.gms.fitness.data

/**
 * A field of a data type, holding an int, a float or a map of floats.
 */
class Field private constructor(val name: String, internal val format: Int) {

    companion object {
        internal const val FORMAT_INT32 = 1
        internal const val FORMAT_FLOAT = 2
        internal const val FORMAT_MAP = 4

        @JvmField val FIELD_STEPS = Field("steps", FORMAT_INT32)
        @JvmField val FIELD_DISTANCE = Field("distance", FORMAT_FLOAT)
        @JvmField val FIELD_DURATION = Field("duration", FORMAT_INT32)
        @JvmField val FIELD_CALORIES = Field("calories", FORMAT_FLOAT)
        @JvmField val FIELD_BPM = Field("bpm", FORMAT_FLOAT)
        @JvmField val FIELD_WEIGHT = Field("weight", FORMAT_FLOAT)
        @JvmField val FIELD_NUTRIENTS = Field("nutrients", FORMAT_MAP)
        @JvmField val FIELD_MEAL_TYPE = Field("meal_type", FORMAT_INT32)
        @JvmField val FIELD_AVERAGE = Field("average", FORMAT_FLOAT)
        @JvmField val FIELD_MAX = Field("max", FORMAT_FLOAT)
        @JvmField val FIELD_MIN = Field("min", FORMAT_FLOAT)
    }
}
