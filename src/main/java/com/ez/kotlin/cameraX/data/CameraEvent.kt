/*
 * Holds the mutable settings for one camera session: title and folder names, description text,
 * gallery and location-mask switches, and an optional drawable resource for the mask background.
 */
package com.ez.kotlin.cameraX.data

import androidx.annotation.DrawableRes

data class CameraEvent(
    // 相机信息格式化的项目名称
    var titleName: String? = null,
    // 存储图片的文件夹名称
    var folderName: String? = null,
    // 图片详细描述信息
    var imageDescription: String? = "",
    // 是否开启相册
    var isGalleryEnable: Boolean = false,
    // 是否开启位置蒙版
    var isLocationMask: Boolean = false,
    // 蒙版底部背景图片
    @DrawableRes var maskBg: Int? = null,
    // 是否将标题名称作为图片描述的基本信息
    var isShowTitleCommand: Boolean = true,
)
