// Stand-in for the Belnovel licence service, which is not rebuilt here: it always refuses.
package com.belnovel.mobile.auth

internal object LicenceService {
    @Suppress("UNUSED_PARAMETER")
    fun isGranted(packageName: String, feature: String): Boolean = false
}
