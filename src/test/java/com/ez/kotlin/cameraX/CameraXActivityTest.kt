package com.ez.kotlin.cameraX

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.exifinterface.media.ExifInterface
import com.ez.kotlin.cameraX.data.CameraEvent
import com.ez.kotlin.cameraX.data.LocationData
import com.ez.kotlin.cameraX.listener.OnLocationFinished
import com.ez.kotlin.cameraX.listener.OnUpLoadListener
import com.ez.kotlin.cameraX.stubs.ShadowPreviewView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CameraXActivityTest {

    private val context = RuntimeEnvironment.getApplication()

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
            assertNotEquals(Typeface.DEFAULT, titleTv.typeface)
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

    /** CameraX keeps its provider in a static, so each test's app gets a new one. */
    @After
    fun shutDownCameraX() {
        val shutdown = ProcessCameraProvider.shutdown()
        idleUntil { shutdown.isDone }
    }

    private fun cameraInfo(selector: CameraSelector) =
        ProcessCameraProvider.getInstance(context).get().getCameraInfo(selector)

    private fun cameraOpen(selector: CameraSelector) =
        cameraInfo(selector).cameraState.value?.type == CameraState.Type.OPEN

    private fun flashIcon(screen: CameraXActivity) =
        shadowOf(screen.mBinding.flashIb.drawable).createdFromResId

    @Test
    fun liveCameraSwitchesLensCyclesFlashAndFocusesOnTap() {
        val screen = open(CameraEvent("Survey", "Sites"))
        idleUntil { cameraOpen(CameraSelector.DEFAULT_BACK_CAMERA) }
        assertEquals(R.drawable.ic_flash_auto, flashIcon(screen))
        val cycle = listOf(R.drawable.ic_flash_open, R.drawable.ic_flash_close, R.drawable.ic_flash_auto)
        for (icon in cycle) {
            screen.mBinding.flashIb.performClick()
            assertEquals(icon, flashIcon(screen))
        }

        screen.mBinding.changeIb.performClick()
        idleUntil { cameraOpen(CameraSelector.DEFAULT_FRONT_CAMERA) }
        screen.mBinding.flashIb.performClick()
        idleUntil { cameraInfo(CameraSelector.DEFAULT_FRONT_CAMERA).torchState.value == TorchState.ON }
        screen.mBinding.changeIb.performClick()
        idleUntil { cameraOpen(CameraSelector.DEFAULT_BACK_CAMERA) }

        val preview = screen.mBinding.cameraPv
        val time = SystemClock.uptimeMillis()
        preview.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50f, 60f, 0))
        preview.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 50f, 60f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, screen.mBinding.focusView.visibility)
    }

    @Test
    fun takePhotoShowsThePreviewFrameWithTheMaskAndCancelGoesBack() {
        val screen = open(CameraEvent("Survey", "Sites"))
        idleUntil { cameraOpen(CameraSelector.DEFAULT_BACK_CAMERA) }
        // Auto flash in a dark scene: the frame is read a second after the tap, which returns at once.
        CameraXActivity::class.java.getDeclaredField("isEnvironmentDark")
            .apply { isAccessible = true }.setBoolean(screen, true)
        with(screen.mBinding) {
            takeIb.performClick()
            assertEquals(View.VISIBLE, cameraPv.visibility)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            idleUntil { cameraIv.drawable is BitmapDrawable }
            val shot = (cameraIv.drawable as BitmapDrawable).bitmap
            assertEquals(ShadowPreviewView.FRAME_COLOR, shot.getPixel(shot.width - 1, 0))
            val maskPixel = shot.getPixel(2, shot.height - maskCl.height + 2)
            assertNotEquals(ShadowPreviewView.FRAME_COLOR, maskPixel)
            assertEquals(View.GONE, cameraPv.visibility)
            for (button in listOf(cancelIb, confirmIb, localBt)) {
                assertEquals(View.VISIBLE, button.visibility)
            }
            cancelIb.performClick()
            assertEquals(View.VISIBLE, cameraPv.visibility)
            assertEquals(View.VISIBLE, takeIb.visibility)
            assertEquals(View.GONE, cameraIv.visibility)
        }
    }

    private class Upload(private val answer: Boolean) : OnUpLoadListener {
        var file: File? = null
        override suspend fun onUpload(file: File): Boolean {
            this.file = file
            return answer
        }
    }

    private val sydney = LocationData(-33.8688, 151.2093, "Sydney")

    private fun shoot(location: OnLocationFinished?, upload: OnUpLoadListener?): CameraXActivity {
        val screen = open(CameraEvent("Survey", "Sites"), location, upload)
        idleUntil { cameraOpen(CameraSelector.DEFAULT_BACK_CAMERA) }
        screen.mBinding.takeIb.performClick()
        return screen
    }

    private fun assertSydneyExif(exif: ExifInterface) {
        assertArrayEquals(doubleArrayOf(-33.8688, 151.2093), exif.latLong, 1e-4)
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))
        assertEquals("E", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF))
        assertEquals("Sydney", exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION))
    }

    @Test
    fun confirmUploadsTheShotWithExifAndCopiesItToTheGallery() {
        val upload = Upload(true)
        val screen = shoot(locationOf(sydney), upload)
        screen.mBinding.confirmIb.performClick()
        idle()
        assertEquals(File(screen.cacheDir, "temp.jpg"), upload.file)
        assertSydneyExif(ExifInterface(upload.file!!))
        val (values, exif) = galleryEntry(screen)
        assertEquals("Pictures/Sites/Survey", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertSydneyExif(exif)
        assertTrue(screen.isFinishing)

        for (failing in listOf(Upload(false), null)) {
            shutDownCameraX()
            with(shoot(locationOf(sydney), failing)) {
                mBinding.confirmIb.performClick()
                idle()
                assertEquals("Upload failed", ShadowToast.getTextOfLatestToast())
                assertFalse(isFinishing)
                for (button in listOf(mBinding.cancelIb, mBinding.confirmIb, mBinding.localBt)) {
                    assertEquals(View.VISIBLE, button.visibility)
                }
            }
        }
    }

    /** The one gallery entry, read back through Robolectric's media provider. */
    private fun galleryEntry(screen: CameraXActivity): Pair<ContentValues, ExifInterface> {
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val values = shadowOf(screen.contentResolver).insertStatements.single().contentValues
        val id = screen.contentResolver.query(images, null, null, null, null)!!
            .use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)) }
        val bytes = screen.contentResolver.openInputStream(ContentUris.withAppendedId(images, id))!!
        return values to bytes.use { ExifInterface(it) }
    }

    @Test
    fun localSavePutsTheShotInTheGallery() {
        val screen = shoot(locationOf(sydney), null)
        screen.mBinding.localBt.performClick()
        val (values, exif) = galleryEntry(screen)
        val name = values.getAsString(MediaStore.Images.Media.DISPLAY_NAME)
        assertTrue(name, name.matches(Regex("Survey_Survey_\\d{8}_\\d{6}")))
        assertSydneyExif(exif)
        assertEquals("Saved to the gallery", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)

        shutDownCameraX()
        with(shoot(locationOf(sydney), null)) {
            File(cacheDir, "temp.jpg").apply { delete(); mkdir() } // the shot can't be written
            mBinding.localBt.performClick()
            assertEquals("Saving to the gallery failed", ShadowToast.getTextOfLatestToast())
            assertFalse(isFinishing)
        }
    }

    @Test
    fun galleryPickIsShownWithoutLocalSaveAndConfirmUploadsIt() {
        passDoubleClickGuard()
        val upload = Upload(true)
        val screen = open(CameraEvent("Survey", "Sites", isGalleryEnable = true), null, upload)
        screen.mBinding.galleryIv.performClick()
        val picked = jpeg(File(screen.cacheDir, "picked.jpg"))
        pickInGallery(screen, picked.path)
        with(screen.mBinding) {
            idleUntil { cameraIv.visibility == View.VISIBLE }
            assertFalse(localBt.isEnabled)
            assertEquals(0.5f, localBt.alpha)
            confirmIb.performClick()
        }
        idle()
        assertEquals(picked, upload.file)
        assertTrue(screen.isFinishing)
    }
}
