package com.ez.kotlin.cameraX

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.fragment.app.FragmentActivity
import com.ez.kotlin.cameraX.utils.FileUtils
import com.ez.kotlin.cameraX.utils.GalleryResultCallBack
import com.ez.kotlin.cameraX.utils.GlideEngine
import com.ez.kotlin.cameraX.utils.openBrowser
import com.ez.kotlin.cameraX.utils.pickMedia
import com.ez.kotlin.cameraX.utils.takeMedia
import com.luck.picture.lib.basic.PictureCommonFragment
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.basic.PictureSelectorTransparentActivity
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectorConfig
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

private val config: SelectorConfig get() = SelectorProviders.getInstance().selectorConfig

private var clockAhead = Duration.ZERO

/**
 * PictureSelector ignores an open within 600 ms of its last one, kept in a static across tests,
 * while each test's clock starts again: each test moves its clock further ahead.
 */
internal fun passDoubleClickGuard() {
    clockAhead += Duration.ofHours(1)
    ShadowSystemClock.advanceBy(clockAhead)
}

internal fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue(done())
}

/**
 * What PictureSelector does when the user picks paths in the gallery that host opened and
 * confirms: its own confirm path, which runs the compress engine and then the result listener.
 */
internal fun pickInGallery(host: Activity, vararg paths: String) {
    val intent = shadowOf(host).nextStartedActivity
    assertEquals(PictureSelectorSupporterActivity::class.java.name, intent.component!!.className)
    val gallery = Robolectric.buildActivity(PictureSelectorSupporterActivity::class.java, intent)
        .setup().get()
    paths.forEach { config.addSelectResult(LocalMedia.generateLocalMedia(host, it)) }
    PictureCommonFragment::class.java.getDeclaredMethod("dispatchTransformResult")
        .apply { isAccessible = true }.invoke(gallery.supportFragmentManager.fragments.first())
}

internal fun jpeg(file: File) =
    file.also { FileUtils.saveBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), it) }

@RunWith(RobolectricTestRunner::class)
class GalleryUtilExtTest {

    private fun host(): FragmentActivity {
        passDoubleClickGuard()
        return Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @Test
    fun pickMediaOpensTheGalleryAndHandsBackFiles() {
        val host = host()
        var files: List<File>? = null
        host.pickMedia(SelectMimeType.ofImage(), false, maxImgCount = 3, maxVideoCount = 2) {
            files = it
        }
        assertEquals(3, config.maxSelectNum)
        assertEquals(2, config.maxVideoSelectNum)
        assertTrue(config.imageEngine is GlideEngine)
        assertTrue(config.compressFileEngine is GlideEngine.LubanCompress)
        assertEquals("Done", config.selectorStyle.selectMainStyle.selectText)
        config.onResultCallListener.onCancel()
        assertNull(files)

        val picked = jpeg(File(host.cacheDir, "picked.jpg"))
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val values = ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "shared.jpg") }
        val content = host.contentResolver.insert(images, values)!!
        host.contentResolver.openOutputStream(content)!!.use { it.write(picked.readBytes()) }
        pickInGallery(host, picked.path, content.toString())
        idleUntil { files != null }
        assertEquals(picked, files!![0])
        assertArrayEquals(picked.readBytes(), files!![1].readBytes())
    }

    @Test
    fun resultsPreferTheCompressedFile() {
        var files: List<File>? = null
        val callBack = GalleryResultCallBack(host()) { files = it }
        callBack.onResult(arrayListOf())
        assertNull(files)
        val media = LocalMedia.generateLocalMedia("/pictures/a.jpg", "image/jpeg")
        media.compressPath = "/cache/a.jpg"
        callBack.onResult(arrayListOf(media))
        assertEquals(listOf(File("/cache/a.jpg")), files)
    }

    @Test
    fun takeMediaOpensTheCameraAndHandsBackTheShot() {
        val host = host()
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "Cam" } }
        shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(host.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        var shot: File? = null
        host.takeMedia(SelectMimeType.ofImage()) { shot = it }
        assertEquals(15, config.recordVideoMaxSecond)
        shadowOf(Looper.getMainLooper()).idle()
        val capture = shadowOf(host).nextStartedActivityForResult.intent
        val output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        val frame = jpeg(File(host.cacheDir, "frame.jpg")).readBytes()
        host.contentResolver.openOutputStream(output)!!.use { it.write(frame) }
        shadowOf(host).receiveResult(capture, Activity.RESULT_OK, null)
        idleUntil { shot != null }
        assertArrayEquals(frame, shot!!.readBytes())
    }

    @Test
    fun openBrowserPreviewsAtThePosition() {
        val host = host()
        val media = listOf("/a.jpg", "/b.jpg").map { LocalMedia.generateLocalMedia(it, "image/jpeg") }
        media.openBrowser(host, 1)
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(PictureSelectorTransparentActivity::class.java.name, intent.component!!.className)
        assertEquals(1, intent.getIntExtra("com.luck.picture.lib.current_preview_position", -1))
        assertTrue(config.imageEngine is GlideEngine)
    }
}
