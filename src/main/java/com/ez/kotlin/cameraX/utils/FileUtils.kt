package com.ez.kotlin.cameraX.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

object FileUtils {

    /** Copies input into output and closes both; a null output only closes input. */
    fun copy(input: InputStream, output: OutputStream?) {
        input.use { source -> output?.use { source.copyTo(it) } }
    }

    /** Copies the bytes behind a content URI into a new cache file; null when they can't be read. */
    fun fileFromUri(context: Context, uri: Uri): File? = try {
        context.contentResolver.openInputStream(uri)?.let { input ->
            val type = context.contentResolver.getType(uri)
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type)
            File.createTempFile("uri_", extension?.let { ".$it" }, context.cacheDir)
                .also { copy(input, FileOutputStream(it)) }
        }
    } catch (e: Exception) {
        null
    }

    /** Writes bitmap to file as a JPEG; a null bitmap leaves the file empty. */
    fun saveBitmap(bitmap: Bitmap?, file: File) {
        FileOutputStream(file).use { bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    }
}
