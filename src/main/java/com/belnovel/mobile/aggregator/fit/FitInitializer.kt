/*
 * create runs init on BelnovelFitManager with the startup context and returns that same object;
 * naming WorkManagerInitializer as a dependency makes WorkManager exist before init runs.
 */
package com.belnovel.mobile.aggregator.fit

import android.content.Context
import androidx.startup.Initializer
import androidx.work.WorkManagerInitializer

/**
 * The library's start, run by androidx.startup when the app's process starts, after WorkManager's.
 */
class FitInitializer : Initializer<BelnovelFitManager> {

    override fun create(context: Context): BelnovelFitManager = BelnovelFitManager.apply { init(context) }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(WorkManagerInitializer::class.java)
}
