package com.ez.kotlin.cameraX

import android.app.Activity
import android.os.Bundle
import com.ez.kotlin.cameraX.data.CameraEvent
import com.ez.kotlin.cameraX.data.LocationData
import com.ez.kotlin.cameraX.listener.OnLocationFinished
import com.ez.kotlin.cameraX.listener.OnUpLoadListener
import java.io.File

/**
 * The caller's part, as an app writes it: opens the capture screen with its event, its location
 * and its upload.
 */
class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CameraXActivity.openCamera(
            this,
            CameraEvent("Survey", "Sites", "north gate", isGalleryEnable = true),
            object : OnLocationFinished {
                override suspend fun onLocationFinished() =
                    LocationData(39.916527, 116.397128, "1 Chang'an Avenue")
            },
            object : OnUpLoadListener {
                override suspend fun onUpload(file: File) = file.length() > 0
            })
    }
}
