/*
 * Here getBitmap always gives a solid blue frame, while PreviewView returns null until its preview
 * starts.
 */
package com.ez.kotlin.cameraX.stubs

import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.view.PreviewView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowViewGroup

/**
 * Stand-in for the camera's frames (test scope): Robolectric renders none, so the preview's
 * bitmap is one plain frame of the view's size, as the lens would give it. Registered in
 * robolectric.properties.
 */
@Implements(PreviewView::class)
class ShadowPreviewView : ShadowViewGroup() {
    @RealObject
    private lateinit var previewView: PreviewView

    @Implementation
    fun getBitmap(): Bitmap? =
        Bitmap.createBitmap(previewView.width, previewView.height, Bitmap.Config.ARGB_8888)
            .apply { eraseColor(FRAME_COLOR) }

    companion object {
        const val FRAME_COLOR = Color.BLUE
    }
}
