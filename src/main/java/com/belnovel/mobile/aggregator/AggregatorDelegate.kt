/*
 * Declares the platform operations an aggregator relies on: checking and requesting permissions,
 * managing subscriptions, and reading history, with each asynchronous call returning an RTask.
 */
package com.belnovel.mobile.aggregator

import android.app.Activity

interface AggregatorDelegate<D, RTask, TResult> {
    fun hasPermissions(permissions: Set<D>): Map<D, Boolean>
    fun requestPermissions(activity: Activity, dataTypes: Set<D>, listener: (Map<D, Boolean>) -> Unit)
    fun subscribe(dataTypes: Set<D>): RTask
    fun currentSubscriptions(): List<D>
    fun unsubscribe(dataType: D): RTask
    /**
     * When no value is passed, daysOfHistory defaults to 1.
     */
    fun readBucket(dataTypes: Set<D>, daysOfHistory: Int = 1): RTask
    fun read(dataTypes: Set<D>, from: Long, to: Long): RTask
    fun disconnect()
}
