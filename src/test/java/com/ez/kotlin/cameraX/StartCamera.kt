/*
 * Starts HostActivity, takes the intent it fired, starts CameraXActivity from that intent, drains
 * the main looper, then prints five text views of the binding.
 */
package com.ez.kotlin.cameraX

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): Robolectric plays Android. HostActivity opens the capture screen, the real
 * CameraXActivity starts from the intent that openCamera sent, and what the screen shows is
 * printed. Not one of the tests: run it with -Dtest=StartCamera.
 */
@RunWith(RobolectricTestRunner::class)
class StartCamera {
    @Test
    fun start() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // nextStartedActivity removes and returns the intent the host fired during setup, or null
        // when it fired none.
        val intent = shadowOf(host).nextStartedActivity
        val screen = Robolectric.buildActivity(CameraXActivity::class.java, intent).setup().get()
        // Idling runs whatever the screen posted to the main looper during setup, so the printed
        // texts include those updates.
        shadowOf(Looper.getMainLooper()).idle()
        with(screen.mBinding) {
            println("top title:   ${topTitleTv.text}")
            println("watermark:   ${titleTv.text}")
            println("clock:       ${timeTv.text}")
            println("coordinates: ${lgtdLttdTv.text}")
            println("address:     ${addressTv.text}")
        }
    }
}
