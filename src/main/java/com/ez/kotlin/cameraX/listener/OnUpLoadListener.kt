/*
 * Suspending callback that takes a file and reports the upload result as a Boolean.
 */
package com.ez.kotlin.cameraX.listener

import java.io.File

interface OnUpLoadListener {
    suspend fun onUpload(file: File): Boolean
}
