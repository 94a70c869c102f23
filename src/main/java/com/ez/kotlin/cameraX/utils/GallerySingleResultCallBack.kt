/*
 * Handles a picker result by taking only the first entry, preferring its compressed path, and
 * turning it into a File. A content URI goes through FileUtils.fileFromUri, and any other path
 * becomes a plain File. A null or empty result never calls onResult, and cancelling does nothing.
 */
package com.ez.kotlin.cameraX.utils

import android.content.Context
import android.net.Uri
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import java.io.File

class GallerySingleResultCallBack(
    private val context: Context,
    private val onResult: (File?) -> Unit
) : OnResultCallbackListener<LocalMedia> {

    override fun onResult(result: ArrayList<LocalMedia>?) {
        result?.takeIf { it.isEmpty().not() }?.run {
            // first() may be null, so cameraFile can reach onResult as null even when the list is
            // not empty.
            val cameraFile = first()?.run {
                // Prefer the compressed file when one was produced
                val path: String = compressPath ?: this.path
                if (PictureMimeType.isContent(path).not()) {
                    File(path)
                } else {
                    FileUtils.fileFromUri(context, Uri.parse(path))
                }
            }
            onResult.invoke(cameraFile)
        }
    }


    override fun onCancel() {
    }
}
