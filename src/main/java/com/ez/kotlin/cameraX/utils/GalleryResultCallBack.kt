package com.ez.kotlin.cameraX.utils

import android.content.Context
import android.net.Uri
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import java.io.File

class GalleryResultCallBack(
    private val context: Context,
    private val onResult: (List<File>) -> Unit
) : OnResultCallbackListener<LocalMedia> {

    override fun onResult(result: ArrayList<LocalMedia>?) {
        // A null or empty selection never calls onResult. A content URI that can't be read is left
        // out of the list.
        result?.takeIf { it.isEmpty().not() }?.run {
            val files = filterNotNull().mapNotNull {
                // Prefer the compressed file when one was produced
                val path: String = it.compressPath ?: it.path
                // Paths that PictureMimeType.isContent reports as content URIs are resolved
                // through FileUtils; anything else is treated as a filesystem path.
                if (PictureMimeType.isContent(path).not()) {
                    File(path)
                } else {
                    FileUtils.fileFromUri(context, Uri.parse(path))
                }
            }
            onResult.invoke(files)
        }
    }


    /**
     * Cancelling reports nothing to onResult.
     */
    override fun onCancel() {
    }
}
