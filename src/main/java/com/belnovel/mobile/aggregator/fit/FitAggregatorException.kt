/*
 * Carries a Play services Status that was not a success, and passes its message and whether it has
 * a resolution to AggregatorException; handleResolution starts that resolution for result and
 * returns true, or starts nothing and returns false.
 */
package com.belnovel.mobile.aggregator.fit

import android.app.Activity
import com.google.android.gms.common.api.Status
import com.belnovel.mobile.aggregator.AggregatorException

/**
 * A Google Fit answer whose status is not success. Its resolution, when it has one, is started by
 * [handleResolution].
 */
class FitAggregatorException(val status: Status) :
    AggregatorException(status.statusMessage, null, status.hasResolution()) {

    override fun handleResolution(activity: Activity, requestCode: Int): Boolean {
        if (hasResolution) status.startResolutionForResult(activity, requestCode)
        return hasResolution
    }
}
