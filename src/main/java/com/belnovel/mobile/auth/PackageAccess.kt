/*
 * hasAccess asks LicenceService whether the feature's enum name is granted for the package name of
 * the context BelnovelMobile holds, so initialize must have run first; throwAccessException
 * returns Nothing, so a caller can use it where a value is expected.
 */
package com.belnovel.mobile.auth

import com.belnovel.mobile.BelnovelMobile

/**
 * Checks that the app's Belnovel package includes a feature: only a feature that the Belnovel
 * licence service granted to this app is accessible.
 */
object PackageAccess {

    enum class Feature {
        AGGREGATOR
    }

    fun hasAccess(feature: Feature): Boolean =
        LicenceService.isGranted(BelnovelMobile.getInstance().context.packageName, feature.name)

    fun throwAccessException(feature: Feature): Nothing = throw PackageAccessException(feature)
}

class PackageAccessException(val feature: PackageAccess.Feature) :
    Exception("The Belnovel package of this app does not include the feature $feature")
