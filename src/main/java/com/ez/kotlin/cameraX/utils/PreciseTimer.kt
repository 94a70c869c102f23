package com.ez.kotlin.cameraX.utils

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Runs an action on the main thread after a delay and then every period. Each run is scheduled
 * from the first one's time, so slow runs don't make the clock drift.
 */
class PreciseTimer {
    private val handler = Handler(Looper.getMainLooper())
    private var task: Runnable? = null

    fun startMultiTimer(delay: Long, period: Long, action: () -> Unit) {
        shutDown()
        var next = SystemClock.uptimeMillis() + delay
        task = object : Runnable {
            override fun run() {
                action()
                next += period
                handler.postAtTime(this, next)
            }
        }.also { handler.postAtTime(it, next) }
    }

    fun shutDown() {
        task?.let { handler.removeCallbacks(it) }
        task = null
    }
}
