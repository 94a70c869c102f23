/*
 * Runs a full-screen CameraX screen that overlays a watermark panel (title, coordinates, address,
 * clock) on the live preview. The user can capture the preview with that panel merged in, or pick
 * an image from the gallery, and then upload it through a registered listener or save it under the
 * shared Pictures folder. The companion's openCamera stores the listeners in EventListenerManager
 * and passes a JSON CameraEvent in the Intent, which onInit reads back. Startup runs onCreate,
 * then onInit (config, location, clock), then a posted startCamera that builds the use cases,
 * binds them and installs touch handling. A luminance analyzer on a single-thread executor sets a
 * dark flag that takePhoto reads to light the torch in auto flash mode.
 */
package com.ez.kotlin.cameraX

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.FocusMeteringResult
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.camera.core.ZoomState
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.ez.kotlin.cameraX.data.CameraEvent
import com.ez.kotlin.cameraX.databinding.ActivityCameraPreviewBinding
import com.ez.kotlin.cameraX.listener.CameraXTouchListener
import com.ez.kotlin.cameraX.listener.EventListenerManager
import com.ez.kotlin.cameraX.listener.OnLocationFinished
import com.ez.kotlin.cameraX.listener.OnUpLoadListener
import com.ez.kotlin.cameraX.utils.FileUtils
import com.ez.kotlin.cameraX.utils.ImageUtils
import com.ez.kotlin.cameraX.utils.PreciseTimer
import com.ez.kotlin.cameraX.utils.pickMedia
import com.google.gson.Gson
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.utils.ToastUtils
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CameraXActivity : AppCompatActivity() {

    private lateinit var cameraEvent: CameraEvent//重要数据,连接外部
    private lateinit var preview: Preview
    private lateinit var cameraInfo: CameraInfo
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var imageCapture: ImageCapture
    private lateinit var imageAnalysis: ImageAnalysis
    lateinit var cameraControl: CameraControl
    private lateinit var cameraProvider: ProcessCameraProvider
    private lateinit var cameraSelector: CameraSelector
    /**
     * Lens facing used by initCameraSelector; starts on the back lens and is flipped by the switch
     * button before the camera is rebuilt.
     */
    private var mCameraSelectorInt = CameraSelector.LENS_FACING_BACK
    private var galleryFile: File? = null//相册选择的图片
    lateinit var mBinding: ActivityCameraPreviewBinding
    /**
     * Watermarked capture built by takePhoto; onSaveUpLoad writes it to the cache file and the
     * gallery.
     */
    private var resultImg: Bitmap? = null
    /**
     * Written from the analyzer on cameraExecutor and read on the main thread in takePhoto.
     */
    private var isEnvironmentDark = false
    /**
     * True while a gallery image is shown; it decides what confirm uploads and disables local
     * save.
     */
    private var isGalleryPreview = false
    /**
     * Holds longitude then latitude; stays null until a location arrives, and while null no EXIF
     * location is written.
     */
    private var lgtLat: DoubleArray? = null
    private var address: String? = null
    private var preciseTimer: PreciseTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = ActivityCameraPreviewBinding.inflate(layoutInflater)
        setContentView(mBinding.root)
        onInit()
        onSetClick()
    }

    private fun onInit() {
        // Gson yields null for a missing extra or for the JSON "null" written by openCamera when
        // no event is given, so the fallback below applies.
        val cameraEvent = Gson().fromJson(
            intent.getStringExtra(
                CameraEvent::class.simpleName
            ), CameraEvent::class.java
        )
        this.cameraEvent = cameraEvent ?: CameraEvent(
            getString(R.string.app_name),
            getString(R.string.app_name),
            isLocationMask = true
        )
        // Appends a non-empty description in parentheses, e.g. titleName "Site" and description
        // "door" give "Site(door)"; a null or empty description adds nothing.
        mBinding.topTitleTv.text = String.format(
            "%s%s",
            this.cameraEvent.titleName,
            this.cameraEvent.imageDescription.let { if (it.isNullOrEmpty()) "" else "($it)" }
        )
        this.cameraEvent.maskBg?.let { mBinding.maskCl.setBackgroundResource(it) }
        mBinding.galleryIv.visibility =
            if (this.cameraEvent.isGalleryEnable) View.VISIBLE else View.GONE
        // The safe call leaves pinch zoom unset when the view has no controller; the custom touch
        // listener handles zoom separately.
        mBinding.cameraPv.controller?.isPinchToZoomEnabled = true//开启捏动手势
        cameraExecutor = Executors.newSingleThreadExecutor()
        // With the location mask, capture controls are revealed only from refreshLocation once a
        // location arrives; otherwise they are shown now.
        if (this.cameraEvent.isLocationMask) {
            refreshLocation()
        } else {
            onInitVisible()
        }
        // Posted so the PreviewView is attached before initPreview reads its display rotation.
        mBinding.cameraPv.post { startCamera() }
        onFontSet()
        // The watermark title mirrors the top bar text built above.
        mBinding.titleTv.text = mBinding.topTitleTv.text
        //启动计时器
        preciseTimer = PreciseTimer().apply {
            startMultiTimer(0, 1000) {
                mBinding.timeTv.text =
                    SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(Date())
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onSetClick() {
        mBinding.backIv.setOnClickListener {
            onBackPressed()
        }
        mBinding.galleryIv.setOnClickListener {
            onGallerySel()
        }
        mBinding.takeIb.setOnClickListener {
            takePhoto()
        }
        // Reverses onPreviewImage and returns to the live preview, clearing the gallery flag so
        // confirm handles captures again.
        mBinding.cancelIb.setOnClickListener {
            mBinding.cancelIb.visibility = View.INVISIBLE
            mBinding.confirmIb.visibility = View.GONE
            mBinding.localBt.visibility = View.INVISIBLE
            mBinding.cameraIv.visibility = View.GONE
            mBinding.takeIb.visibility = View.VISIBLE
            mBinding.maskCl.visibility = View.VISIBLE
            mBinding.cameraPv.visibility = View.VISIBLE
            mBinding.flashIb.visibility = View.VISIBLE
            mBinding.changeIb.visibility = View.VISIBLE
            isGalleryPreview = false
        }
        // A gallery pick is uploaded as the file itself; a capture goes through onSaveUpLoad,
        // which starts the upload and also copies the image to the gallery.
        mBinding.confirmIb.setOnClickListener {
            if (isGalleryPreview) {
                galleryFile?.let { upLoadImage(it) }
            } else {
                onSaveUpLoad(this, false)
            }
        }
        // Only reachable for captures, since onPreviewImage disables this button for gallery
        // images.
        mBinding.localBt.setOnClickListener {
            onSaveUpLoad(this, true)
        }
        mBinding.flashIb.setOnClickListener {
            // Cycles AUTO to ON to OFF to AUTO. ON also lights the torch, because the captured
            // image is the preview frame rather than a flash photo; AUTO leaves the torch to
            // takePhoto.
            when (imageCapture.flashMode) {
                ImageCapture.FLASH_MODE_AUTO -> {
                    imageCapture.flashMode = ImageCapture.FLASH_MODE_ON
                    cameraControl.enableTorch(true)
                    mBinding.flashIb.setImageResource(R.drawable.ic_flash_open)
                }
                ImageCapture.FLASH_MODE_ON -> {
                    imageCapture.flashMode = ImageCapture.FLASH_MODE_OFF
                    cameraControl.enableTorch(false)
                    mBinding.flashIb.setImageResource(R.drawable.ic_flash_close)
                }
                ImageCapture.FLASH_MODE_OFF -> {
                    imageCapture.flashMode = ImageCapture.FLASH_MODE_AUTO
                    mBinding.flashIb.setImageResource(R.drawable.ic_flash_auto)
                }
            }
        }
        mBinding.changeIb.setOnClickListener {
            when (mCameraSelectorInt) {
                CameraSelector.LENS_FACING_FRONT -> {
                    mCameraSelectorInt = CameraSelector.LENS_FACING_BACK
                }
                CameraSelector.LENS_FACING_BACK -> {
                    mCameraSelectorInt = CameraSelector.LENS_FACING_FRONT
                }
            }
            // The camera is rebuilt in this order because bindCamera unbinds every use case. All
            // use cases must exist for the new lens first. Torch, zoom and focus then follow the
            // new lens.
            initPreview()
            initCameraSelector()
            initImageAnalysis()
            val camera = bindCamera()
            cameraInfo = camera.cameraInfo
            cameraControl = camera.cameraControl
            onSetTouchListener()
        }
    }

    private fun onSaveUpLoad(context: CameraXActivity, isLocalSave: Boolean) {
        try {
            // Writes the bitmap and EXIF to the cache file; for an upload this also starts the
            // asynchronous upload before the gallery copy below runs.
            val cacheFile = getCacheFile(context, resultImg, isLocalSave)
            //图片名
            val imgTime = SimpleDateFormat(IMG_TIME_FORMAT, Locale.getDefault()).format(Date())
            // Relative path under Pictures, e.g. folderName "Jobs" and titleName "Site" give
            // Pictures/Jobs/Site.
            val filePath =
                "${Environment.DIRECTORY_PICTURES}/" + cameraEvent.folderName + "/" + cameraEvent.titleName
            // E.g. titleName "Site" with top text "Site(door)" gives "Site_Site(door)_" followed
            // by the second-resolution timestamp.
            val fileName =
                cameraEvent.titleName + "_" + mBinding.topTitleTv.text.toString() + "_" + imgTime
            val outputUri = ImageUtils.createImagePathUri(this, fileName, filePath)
            FileUtils.copy(FileInputStream(cacheFile), contentResolver.openOutputStream(outputUri))
        } catch (e: IOException) {
            // A failed local save says so and keeps the screen open. A failed gallery copy beside
            // an upload is not reported.
            if (isLocalSave) ToastUtils.showToast(this, getString(R.string.tip_local_save_failed))
            return
        }
        // A local save finishes the screen once the gallery copy is written. An upload finishes
        // it only after the listener reports success.
        if (isLocalSave) {
            ToastUtils.showToast(this, getString(R.string.tip_local_save_success))
            finish()
        }
    }

    private fun onGallerySel() {
        pickMedia(SelectMimeType.ofImage()) {
            // Only the first picked item is used.
            val pickedFile = it.first()
            val path = pickedFile.path
            // Content URIs are resolved through FileUtils.fileFromUri, which can yield null; a
            // plain path is wrapped as a File and is never null.
            galleryFile = if (PictureMimeType.isContent(path)) {
                //content类型 返回uri路径
                FileUtils.fileFromUri(this, Uri.parse(path))
            } else {
                //返回文件路径
                File(path)
            }
            if (galleryFile != null) {
                isGalleryPreview = true
                onPreviewImage(galleryFile)
            } else {
                ToastUtils.showToast(this, getString(R.string.tip_img_decode_failed))
            }
        }
    }

    private fun getCacheFile(
        context: AppCompatActivity,
        resultImg: Bitmap?,
        isLocalSave: Boolean
    ): File {
        // A fixed name in cacheDir, so each save overwrites the previous temp image.
        val cacheFile = File(cacheDir.absolutePath, "temp.jpg")
        FileUtils.saveBitmap(resultImg, cacheFile)
        // The coordinates go to writeExif in longitude, latitude order along with the address,
        // only when a location is known.
        lgtLat?.let { ImageUtils.writeExif(context, cacheFile, it.toTypedArray(), address) }
        if (!isLocalSave) {
            upLoadImage(cacheFile)
        }
        return cacheFile
    }

    private fun refreshLocation() {
        // Runs on the main thread, so the UI updates below need no thread switch.
        MainScope().launch {
            val locationData = EventListenerManager.instance.locationListener
                ?.onLocationFinished()
            // With no listener or no result, nothing here changes and lgtLat stays null.
            if (locationData != null) {
                lgtLat = doubleArrayOf(locationData.longitude, locationData.latitude)
                mBinding.lgtdLttdIv.visibility = View.VISIBLE
                mBinding.lgtdLttdTv.text =
                    String.format("%.6f,%.6f", lgtLat!![0], lgtLat!![1])
                mBinding.lgtdLttdTv.visibility = View.VISIBLE
                address = locationData.formatAddress
                mBinding.addressIv.visibility = View.VISIBLE
                mBinding.addressTv.text = address
                mBinding.addressTv.visibility = View.VISIBLE
                onInitVisible()
            }
        }
    }

    /**
     * Hides the progress bar and shows the capture controls over the mask.
     */
    private fun onInitVisible() {
        mBinding.maskCl.visibility = View.VISIBLE
        mBinding.takePb.visibility = View.INVISIBLE
        mBinding.takeIb.visibility = View.VISIBLE
        mBinding.flashIb.visibility = View.VISIBLE
        mBinding.changeIb.visibility = View.VISIBLE
    }

    private fun takePhoto() {
        //自动闪光灯打开且在黑暗环境下 -> 开启闪光灯,延迟1秒 -> 拍照预览 -> 关闭闪光灯
        val isFlashAutoOpen =
            imageCapture.flashMode == ImageCapture.FLASH_MODE_AUTO && isEnvironmentDark
        // Runs at once on the main thread, and stops if the screen is destroyed during the wait.
        lifecycleScope.launch {
            if (isFlashAutoOpen) {
                cameraControl.enableTorch(true)
                // Waits 1000 ms between lighting the torch and reading the preview frame, while
                // the preview keeps drawing.
                delay(1000)
            }
            // The image is what the PreviewView currently shows, at view resolution.
            val previewBitmap = mBinding.cameraPv.bitmap
            // The watermark panel is rendered to a bitmap and merged with the frame by ImageUtils.
            val mask = ImageUtils.bitmapFromView(mBinding.maskCl)
            resultImg = ImageUtils.createWaterMaskLeftBottom(previewBitmap, mask)
            onPreviewImage(resultImg)//拍照预览
            // The torch goes off only after the preview image has been handed to Glide.
            if (isFlashAutoOpen) {
                cameraControl.enableTorch(false)
            }
        }
    }

    /**
     * Takes Any? because Glide loads both the captured Bitmap and the gallery File.
     */
    private fun onPreviewImage(img: Any?) {
        mBinding.takeIb.visibility = View.INVISIBLE
        mBinding.maskCl.visibility = View.INVISIBLE
        mBinding.flashIb.visibility = View.INVISIBLE
        mBinding.changeIb.visibility = View.INVISIBLE
        mBinding.cancelIb.visibility = View.VISIBLE
        mBinding.confirmIb.visibility = View.VISIBLE
        mBinding.localBt.visibility = View.VISIBLE
        // Local save is disabled and dimmed to half opacity for gallery images.
        mBinding.localBt.isEnabled = !isGalleryPreview
        mBinding.localBt.alpha = if (isGalleryPreview) 0.5f else 1.0f
        // Memory and disk caching are both skipped, so each load decodes the given image again.
        Glide.with(this).load(img).skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE).into(mBinding.cameraIv)
        mBinding.cameraIv.visibility = View.VISIBLE
        // GONE removes the live preview while the still image is shown.
        mBinding.cameraPv.visibility = View.GONE
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so binding and touch setup happen on the UI
        // thread once the provider is ready.
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            initPreview()
            initCameraSelector()
            initImageAnalysis()
            // cameraInfo and cameraControl exist only after binding, and the flash button, taps
            // and zoom all depend on them.
            val camera = bindCamera()
            cameraInfo = camera.cameraInfo
            //获取相机控制实例
            cameraControl = camera.cameraControl
            onSetTouchListener()
        }, ContextCompat.getMainExecutor(this))
    }

    private fun initPreview() {
        // Real metrics include system bars, giving the full display size.
        val metrics =
            DisplayMetrics().also { windowManager.defaultDisplay.getRealMetrics(it) }
        val screenAspectRatio = aspectRatio(metrics.widthPixels, metrics.heightPixels)
        val rotation = mBinding.cameraPv.display.rotation
        preview = Preview.Builder()
            .setTargetAspectRatio(screenAspectRatio)
            .setTargetRotation(rotation)
            .build()
            .also { it.setSurfaceProvider(mBinding.cameraPv.surfaceProvider) }
        // Each call builds a new ImageCapture in FLASH_MODE_AUTO, including the rebuild on a lens
        // switch.
        imageCapture = ImageCapture.Builder()
            .setFlashMode(ImageCapture.FLASH_MODE_AUTO)//设置使用闪光灯
            .setTargetAspectRatio(screenAspectRatio)
            .setTargetRotation(rotation)
            .build()
    }

    private fun initCameraSelector() {
        cameraSelector = CameraSelector.Builder().requireLensFacing(mCameraSelectorInt).build()
    }

    private fun initImageAnalysis() {
        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so brightness
        // tracks the newest frame.
        imageAnalysis =
            ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
        //开始分析流,判断用户打开闪关灯的依据
        imageAnalysis.setAnalyzer(
            cameraExecutor,
            BrightnessAnalyzer { luma ->
                isEnvironmentDark = luma < 40f
            })
    }

    private fun bindCamera(): Camera {
        // All use cases are unbound first so the new selector can be bound without clashing with
        // the previous binding.
        cameraProvider.unbindAll()
        // 把相机选择器和预览绑定到生命周期
        return cameraProvider.bindToLifecycle(
            this,
            cameraSelector,
            preview,
            imageCapture,
            imageAnalysis
        )
    }

    private fun upLoadImage(cacheFile: File) {
        // Hides the review buttons and shows progress while the upload runs.
        mBinding.cancelIb.visibility = View.INVISIBLE
        mBinding.confirmIb.visibility = View.GONE
        mBinding.localBt.visibility = View.INVISIBLE
        mBinding.takePb.visibility = View.VISIBLE
        MainScope().launch {
            val uploadSuccess =
                EventListenerManager.instance.onUpLoadListener?.onUpload(cacheFile)
                    ?: false
            if (uploadSuccess) {
                finish()
            } else {
                // Restores the review buttons so the user can retry or cancel.
                mBinding.takePb.visibility = View.GONE
                mBinding.cancelIb.visibility = View.VISIBLE
                mBinding.confirmIb.visibility = View.VISIBLE
                mBinding.localBt.visibility = View.VISIBLE
                ToastUtils.showToast(this@CameraXActivity, getString(R.string.upload_failed))
            }
        }
    }

    private fun onSetTouchListener() {
        // Captured from the current camera, so a lens switch must install a new listener to follow
        // the new camera's zoom.
        val zoomState: LiveData<ZoomState> = cameraInfo.zoomState

        val cameraXTouchListener = CameraXTouchListener(this)
        cameraXTouchListener.setCustomTouchListener(object :
            CameraXTouchListener.CustomTouchListener {
            override fun zoom(delta: Float) {
                zoomState.value?.let {
                    val currentZoomRatio: Float = it.zoomRatio
                    // Scales the current ratio, e.g. 2.0 with delta 1.1 requests 2.2.
                    cameraControl.setZoomRatio(currentZoomRatio * delta)
                }
            }

            override fun click(x: Float, y: Float) {
                val factory = mBinding.cameraPv.meteringPointFactory
                //获取此View上的MeteringPoint，以便可以在设置Camera对象时使用它进行FocusMetering。
                val point = factory.createPoint(x, y)
                val action = FocusMeteringAction.Builder(
                    point, FocusMeteringAction.FLAG_AF
                ).setAutoCancelDuration(3, TimeUnit.SECONDS).build()
                // The focus ring is drawn at the tap point before the result is known.
                mBinding.focusView.startFocus(Point(x.toInt(), y.toInt()))
                val future = cameraControl.startFocusAndMetering(action)
                // Runs on the main executor so focusView is updated on the UI thread; any
                // exception from get, such as a cancelled request, is treated as a failed focus.
                future.addListener({
                    try {
                        val result: FocusMeteringResult = future.get()
                        // 基于对焦结果处理成功或失败的相关操作.
                        if (result.isFocusSuccessful) {
                            mBinding.focusView.onFocusSuccess()
                        } else {
                            mBinding.focusView.onFocusFailed()
                        }
                    } catch (e: Exception) {
                        mBinding.focusView.onFocusFailed()
                    }
                }, ContextCompat.getMainExecutor(this@CameraXActivity))
            }

            override fun doubleClick(x: Float, y: Float) {
                zoomState.value?.let {
                    if (it.zoomRatio > it.minZoomRatio) {
                        // Zoomed in: go back to the minimum zoom.
                        cameraControl.setLinearZoom(0F)
                    } else {
                        // At minimum zoom: zoom to the middle of the linear range.
                        cameraControl.setLinearZoom(0.5F)
                    }
                }
            }

            // Long press is ignored.
            override fun longClick(x: Float, y: Float) {
            }
        })
        mBinding.cameraPv.setOnTouchListener(cameraXTouchListener)
    }

    private fun onFontSet() {
        // Loads the asset font and applies it to the watermark text views.
        val typeFace = Typeface.createFromAsset(assets, "font_fzss.ttf")
        mBinding.titleTv.typeface = typeFace
        mBinding.lgtdLttdTv.typeface = typeFace
        mBinding.addressTv.typeface = typeFace
        mBinding.timeTv.typeface = typeFace
        mBinding.weatherTv.typeface = typeFace
    }

    private class BrightnessAnalyzer(val brightnessListener: OnBrightnessChangeListener) :
        ImageAnalysis.Analyzer {
        /**
         * Receives the mean luma of each analyzed frame.
         */
        fun interface OnBrightnessChangeListener {
            fun onBrightnessChange(brightness: Double)
        }

        /**
         * Rewinds first so the copy covers the whole plane whatever the buffer's earlier position.
         */
        private fun ByteBuffer.toByteArray(): ByteArray {
            rewind() // Rewind the buffer to zero
            val data = ByteArray(remaining())
            get(data) // Copy the buffer into a byte array
            return data // Return the byte array
        }

        override fun analyze(image: ImageProxy) {
            // Plane 0 is the luminance (Y) plane of the analyzer's YUV frames.
            val buffer = image.planes[0].buffer
            val data = buffer.toByteArray()
            // Masks to unsigned values, e.g. byte -1 becomes 255.
            val pixels = data.map { it.toInt() and 0xFF }
            // Averages every byte of the plane, so row padding bytes are counted too.
            val brightness = pixels.average()
            brightnessListener.onBrightnessChange(brightness)
            // The frame must be closed or the analyzer receives no further frames.
            image.close()
        }
    }

    /**根据遵循特定纵横比的屏幕度量返回**AspectRatio**。*/
    private fun aspectRatio(width: Int, height: Int): Int {
        // E.g. 1080×2400 gives about 2.22, which is 0.89 from 4:3 and 0.44 from 16:9, so 16:9 is
        // chosen; a tie picks 4:3.
        val previewRatio = max(width, height).toDouble() / min(width, height)
        if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE))
            return AspectRatio.RATIO_4_3
        return AspectRatio.RATIO_16_9
    }

    override fun onDestroy() {
        // Stops the analyzer thread and the clock timer before the activity is torn down.
        cameraExecutor.shutdown()
        preciseTimer?.shutDown()
        super.onDestroy()
    }

    companion object {
        private const val RATIO_4_3_VALUE = 4.0 / 3.0 // aspect ratio 4x3
        private const val RATIO_16_9_VALUE = 16.0 / 9.0 // aspect ratio 16x9
        private const val TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
        private const val IMG_TIME_FORMAT = "yyyyMMdd_HHmmss"

        /**
         * Listeners go into the shared EventListenerManager because they cannot travel in the
         * Intent; the activity reads them from there.
         */
        @JvmStatic
        fun openCamera(
            context: Activity,
            cameraEvent: CameraEvent?,
            locationListener: OnLocationFinished? = null,
            onUpLoadListener: OnUpLoadListener? = null
        ) {
            EventListenerManager.instance.locationListener = locationListener
            EventListenerManager.instance.onUpLoadListener = onUpLoadListener
            // Overrides the caller's flag: the location mask is on exactly when a location
            // listener is given.
            cameraEvent?.isLocationMask = (locationListener != null)
            val intent = Intent(context, CameraXActivity::class.java)
            // The key is the class's simple name, which onInit reads back; a null event is written
            // as JSON "null".
            intent.putExtra(CameraEvent::class.simpleName, Gson().toJson(cameraEvent))
            context.startActivity(intent)
        }

        /**
         * Convenience form for callers without a location listener, which also turns the location
         * mask off.
         */
        @JvmStatic
        fun openCamera(
            context: Activity,
            cameraEvent: CameraEvent?,
            onUpLoadListener: OnUpLoadListener? = null
        ) {
            openCamera(context, cameraEvent, null, onUpLoadListener)
        }
    }
}
