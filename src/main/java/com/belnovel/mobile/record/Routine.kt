/*
 * Record of type ROUTINE holding one day's activity totals, each null until set.
 */
package com.belnovel.mobile.record

import java.math.BigDecimal

/**
 * One day of activity.
 */
class Routine : Record(RecordType.ROUTINE) {
    var steps: BigDecimal? = null
    var distance: BigDecimal? = null
    var activeDuration: BigDecimal? = null
    var caloriesBurned: BigDecimal? = null
}
