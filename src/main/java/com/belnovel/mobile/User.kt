package com.belnovel.mobile

/**
 * The user a [Session] runs for.
 */
data class User(val id: String)
