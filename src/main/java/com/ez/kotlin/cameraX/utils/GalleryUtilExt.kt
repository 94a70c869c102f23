/*
 * Wraps the picture-selector library in extension helpers that open the camera for one capture,
 * open the gallery for single or multiple choice, preview a media list, and draw a text watermark
 * onto a bitmap. Camera results go through GallerySingleResultCallBack and gallery results go
 * through GalleryResultCallBack, which turn the chosen entries into Files. The gallery and the
 * preview share defaultStyle. In both launch helpers, any compress engine is set before forResult
 * is called.
 */
package com.ez.kotlin.cameraX.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.StaticLayout
import android.text.TextPaint
import androidx.fragment.app.FragmentActivity
import com.ez.kotlin.cameraX.R
import com.luck.picture.lib.basic.PictureSelectionCameraModel
import com.luck.picture.lib.basic.PictureSelectionModel
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnExternalPreviewEventListener
import com.luck.picture.lib.style.BottomNavBarStyle
import com.luck.picture.lib.style.PictureSelectorStyle
import com.luck.picture.lib.style.SelectMainStyle
import com.luck.picture.lib.style.TitleBarStyle
import java.io.File

/**
 * Launches the capture at once and returns the model that has already started. Video recording is
 * capped at 15 seconds, and onResult gets the first item's File, which may be null.
 */
fun Context.takeMedia(
    mode: Int,
    needCompress: Boolean = true,
    onResult: (File?) -> Unit,
): PictureSelectionCameraModel? {
    val model = PictureSelector
        .create(this)
        .openCamera(mode)
        .setRecordVideoMaxSecond(15)
    if (needCompress) {
        model.setCompressEngine(GlideEngine.LubanCompress())
    }
    model.forResult(GallerySingleResultCallBack(this, onResult))
    return model
}

/**
 * isTakePhoto only shows or hides the camera entry inside the grid. Image and video limits are set
 * separately, and isSingle chooses SINGLE over MULTIPLE mode. The selection starts before the
 * model is returned.
 */
fun Context.pickMedia(
    mode: Int,
    isSingle: Boolean = true,
    isTakePhoto: Boolean = false, // 拍照
    needCompress: Boolean = true,
    maxImgCount: Int = 9,
    maxVideoCount: Int = 9,
    onResult: (List<File>) -> Unit,
): PictureSelectionModel {
    val model = PictureSelector
        .create(this)
        .openGallery(mode)
        .let {
            it.isDisplayCamera(isTakePhoto)
            it.setMaxSelectNum(maxImgCount)
            it.setMaxVideoSelectNum(maxVideoCount)
            // Returning the same builder lets the chain continue, because the let block only calls
            // setters on it.
            it
        }.setSelectorUIStyle(defaultStyle(this))
        .setSelectionMode(if (isSingle) SelectModeConfig.SINGLE else SelectModeConfig.MULTIPLE)
        .setImageEngine(GlideEngine.createGlideEngine())
    if (needCompress) {
        model.setCompressEngine(GlideEngine.LubanCompress())
    }

    model.forResult(
        GalleryResultCallBack(
            this,
            onResult
        )
    )
    return model
}

/**
 * Builds a new style on each call from the context's resources: primary-color title and bottom
 * bars, white select text, and finished_another as both select labels.
 */
private fun defaultStyle(context: Context): PictureSelectorStyle {
    return PictureSelectorStyle().also {
        it.titleBarStyle = TitleBarStyle().apply {
            this.titleBackgroundColor = context.resources.getColor(R.color.colorPrimary)
        }
        it.bottomBarStyle = BottomNavBarStyle().apply {
            this.bottomNarBarBackgroundColor =
                context.resources.getColor(R.color.colorPrimary)
            this.bottomPreviewNarBarBackgroundColor =
                context.resources.getColor(R.color.colorPrimary)
            this.bottomPreviewSelectTextColor = Color.WHITE
            this.isCompleteCountTips = false
        }
        it.selectMainStyle = SelectMainStyle().apply {
            this.selectTextColor = Color.WHITE
            this.previewSelectTextColor = Color.WHITE
            this.selectText = context.getString(R.string.finished_another)
            this.previewSelectText = context.getString(R.string.finished_another)
        }
    }
}

/**
 * Previews a copy of the receiver list starting at index pos. The listener ignores deletes and
 * returns false from long-press.
 */
fun List<LocalMedia>.openBrowser(context: FragmentActivity, pos: Int) =
    PictureSelector.create(context)
        .openPreview()
        .setSelectorUIStyle(defaultStyle(context))
        .isVideoPauseResumePlay(true)
        .setImageEngine(GlideEngine.createGlideEngine())
        .setExternalPreviewEventListener(object : OnExternalPreviewEventListener {
            override fun onPreviewDelete(position: Int) {}

            override fun onLongPressDownload(context: Context?, media: LocalMedia?): Boolean {
                return false
            }
        })
        .startActivityPreview(pos, false, ArrayList<LocalMedia>(this))

/**
 * Returns null for a null source. Otherwise it copies src onto a new ARGB_8888 bitmap of the same
 * size and draws the watermark text in a shaded box at the bottom-left.
 */
private fun createWatermarkBitmap(context: Context, src: Bitmap?, watermark: String): Bitmap? {
    if (src == null) return null

    val w = src.width
    val h = src.height
    val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(result)
    canvas.drawBitmap(src, 0f, 0f, null)

    // The text wraps at half the image width, and the padding and text size follow from that
    // width. For example, a 1080-pixel-wide source gives a 540-pixel layout, 27-pixel padding and
    // 45-pixel text.
    val textLayoutWidth = w / 2
    val padding = textLayoutWidth / 20f

    val textPaint = TextPaint()
    textPaint.typeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC)
    textPaint.color = context.resources.getColor(R.color.colorPrimary)
    textPaint.textSize = textLayoutWidth / 12f
    textPaint.isAntiAlias = true

    val textLayout = StaticLayout.Builder.obtain(
        watermark,
        0,
        watermark.length,
        textPaint,
        textLayoutWidth
    ).setIncludePad(true).build()
    // startY places the top of the wrapped text so that its full height ends at the bottom edge.
    // The box starts two paddings above it and spans the layout width plus two paddings.
    val startY = h.toFloat() - textLayout.height
    val endX = textLayoutWidth + padding * 2

    // Semi-transparent background behind the watermark text in the bottom-left corner
    val rect = RectF(0f, startY - padding * 2, endX, h.toFloat())
    val paint = Paint()
    paint.color = Color.parseColor("#79000000")
    canvas.drawRect(rect, paint)
    // The text is drawn one padding in and one padding above startY, so its bottom sits one
    // padding above h and the box leaves equal room above and below it.
    canvas.translate(padding, startY - padding)
    textLayout.draw(canvas)
    canvas.save()
    canvas.restore()

    return result
}
