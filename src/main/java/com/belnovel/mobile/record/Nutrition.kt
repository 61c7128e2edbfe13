/*
 * Record of type NUTRITION whose nutrient amounts each start null and stay null until set.
 */
package com.belnovel.mobile.record

import java.math.BigDecimal

/**
 * The nutrients of one meal.
 */
class Nutrition : Record(RecordType.NUTRITION) {
    var carbohydrates: BigDecimal? = null
    var calories: BigDecimal? = null
    var fat: BigDecimal? = null
    var sodium: BigDecimal? = null
    var protein: BigDecimal? = null
}
