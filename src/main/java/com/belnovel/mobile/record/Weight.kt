/*
 * Record of type WEIGHT carrying one weight value, null until set.
 */
package com.belnovel.mobile.record

import java.math.BigDecimal

class Weight : Record(RecordType.WEIGHT) {
    var weight: BigDecimal? = null
}
