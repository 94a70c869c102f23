package com.ez.kotlin.cameraX.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException

object ImageUtils {

    /** A new JPEG entry in the gallery, named fileName, under relativePath (e.g. "Pictures/a/b"). */
    fun createImagePathUri(context: Context, fileName: String, relativePath: String): Uri {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
        }
        return context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("No gallery entry for $fileName")
    }

    /** lgtLat is [longitude, latitude]; the address goes into the image description. */
    fun writeExif(context: Context, file: File, lgtLat: Array<Double>, address: String?) {
        val exif = ExifInterface(file)
        exif.setLatLong(lgtLat[1], lgtLat[0])
        address?.let { exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, it) }
        exif.saveAttributes()
    }

    /** The view as it is drawn now, at its laid-out size. */
    fun bitmapFromView(view: View): Bitmap =
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            .also { view.draw(Canvas(it)) }

    /** A copy of src with mask drawn over its bottom-left corner; a null src gives null. */
    fun createWaterMaskLeftBottom(src: Bitmap?, mask: Bitmap): Bitmap? {
        if (src == null) return null
        val result = src.copy(Bitmap.Config.ARGB_8888, true)
        Canvas(result).drawBitmap(mask, 0f, (src.height - mask.height).toFloat(), null)
        return result
    }
}
