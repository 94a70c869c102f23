package com.ez.kotlin.cameraX

import android.app.Activity
import android.os.Looper
import android.view.View
import com.ez.kotlin.cameraX.data.CameraEvent
import com.ez.kotlin.cameraX.data.LocationData
import com.ez.kotlin.cameraX.listener.OnLocationFinished
import com.ez.kotlin.cameraX.listener.OnUpLoadListener
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraXActivityTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A host activity opens the screen; the screen starts from the intent it sent. */
    private fun open(
        event: CameraEvent?,
        location: OnLocationFinished? = null,
        upload: OnUpLoadListener? = null
    ): CameraXActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        CameraXActivity.openCamera(host, event, location, upload)
        val intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(CameraXActivity::class.java, intent).setup().get()
            .also { idle() }
    }

    private fun locationOf(data: LocationData?) = object : OnLocationFinished {
        override suspend fun onLocationFinished() = data
    }

    @Test
    fun openCameraShowsTheEventTitleGalleryAndClock() {
        val event = CameraEvent("Survey", "Sites", "gate", true, maskBg = R.drawable.ic_take)
        with(open(event).mBinding) {
            assertEquals(R.drawable.ic_take, shadowOf(maskCl.background).createdFromResId)
            assertEquals("Survey(gate)", topTitleTv.text.toString())
            assertEquals("Survey(gate)", titleTv.text.toString())
            assertEquals(View.VISIBLE, galleryIv.visibility)
            assertTrue(timeTv.text.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
            assertNotEquals(android.graphics.Typeface.DEFAULT, titleTv.typeface)
            timeTv.text = ""
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertTrue(timeTv.text.isNotEmpty())
        }
        with(open(CameraEvent("Survey", "Sites", "")).mBinding) {
            assertEquals("Survey", topTitleTv.text.toString())
            assertEquals(View.GONE, galleryIv.visibility)
        }
        assertEquals("CameraX", open(null).mBinding.topTitleTv.text.toString())
    }

    @Test
    fun locationListenerFillsTheWatermarkAndShowsTheControls() {
        val location = LocationData(39.9165271, 116.3971282, "1 Chang'an Avenue")
        with(open(CameraEvent("Survey", "Sites"), locationOf(location)).mBinding) {
            assertEquals("116.397128,39.916527", lgtdLttdTv.text.toString())
            assertEquals("1 Chang'an Avenue", addressTv.text.toString())
            assertEquals(View.VISIBLE, takeIb.visibility)
            assertEquals(View.VISIBLE, maskCl.visibility)
        }
        with(open(CameraEvent("Survey", "Sites"), locationOf(null)).mBinding) {
            assertEquals(View.INVISIBLE, takeIb.visibility)
            assertEquals(View.GONE, lgtdLttdTv.visibility)
        }
    }
}
