/*
 * Adds camera ids "0" (back) and "1" (front) to the shadowed CameraManager when created; both
 * share sensor orientation 90, the LIMITED level and one 320x240 size per stream format.
 */
package com.ez.kotlin.cameraX.stubs

import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * Stand-in for the camera device (test scope): Robolectric has no camera, so this application,
 * named in robolectric.properties, registers a back and a front camera with Robolectric's camera
 * shadows before any screen starts. Each has a flash unit and 320x240 output streams.
 */
class CameraDevicesApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        val cameraManager = shadowOf(getSystemService(CameraManager::class.java))
        cameraManager.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK))
        cameraManager.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT))
    }

    private fun characteristics(lensFacing: Int): CameraCharacteristics {
        val size = Size(320, 240)
        // The map takes HAL formats: 0x21 BLOB (JPEG), 0x22 PRIVATE, 0x23 YUV_420_888.
        val streams = StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(0x21, size).addOutputSize(0x22, size).addOutputSize(0x23, size).build()
        return ShadowCameraCharacteristics.newCameraCharacteristics().also {
            val shadow = shadowOf(it)
            shadow.set(CameraCharacteristics.LENS_FACING, lensFacing)
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            shadow.set(
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED
            )
            shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams)
        }
    }
}
