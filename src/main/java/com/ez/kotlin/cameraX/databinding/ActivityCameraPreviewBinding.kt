package com.ez.kotlin.cameraX.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ez.kotlin.cameraX.R
import com.ez.kotlin.cameraX.view.FocusView

/**
 * View binding of activity_camera_preview.xml, written by hand in the generated form: one field
 * per view id.
 */
class ActivityCameraPreviewBinding private constructor(val root: ConstraintLayout) {
    val cameraPv: PreviewView = root.findViewById(R.id.cameraPv)!!
    val maskCl: ConstraintLayout = root.findViewById(R.id.maskCl)!!
    val titleTv: TextView = root.findViewById(R.id.titleTv)!!
    val timeTv: TextView = root.findViewById(R.id.timeTv)!!
    val lgtdLttdIv: ImageView = root.findViewById(R.id.lgtdLttdIv)!!
    val lgtdLttdTv: TextView = root.findViewById(R.id.lgtdLttdTv)!!
    val addressIv: ImageView = root.findViewById(R.id.addressIv)!!
    val addressTv: TextView = root.findViewById(R.id.addressTv)!!
    val weatherTv: TextView = root.findViewById(R.id.weatherTv)!!
    val topTitleTv: TextView = root.findViewById(R.id.topTitleTv)!!
    val backIv: ImageView = root.findViewById(R.id.backIv)!!
    val galleryIv: ImageView = root.findViewById(R.id.galleryIv)!!
    val flashIb: ImageButton = root.findViewById(R.id.flashIb)!!
    val changeIb: ImageButton = root.findViewById(R.id.changeIb)!!
    val takeIb: ImageButton = root.findViewById(R.id.takeIb)!!
    val takePb: ProgressBar = root.findViewById(R.id.takePb)!!
    val cancelIb: ImageButton = root.findViewById(R.id.cancelIb)!!
    val confirmIb: ImageButton = root.findViewById(R.id.confirmIb)!!
    val localBt: Button = root.findViewById(R.id.localBt)!!
    val cameraIv: ImageView = root.findViewById(R.id.cameraIv)!!
    val focusView: FocusView = root.findViewById(R.id.focusView)!!

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ActivityCameraPreviewBinding(
            inflater.inflate(R.layout.activity_camera_preview, null, false) as ConstraintLayout
        )
    }
}
