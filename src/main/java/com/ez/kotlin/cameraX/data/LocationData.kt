/*
 * Holds one position as latitude and longitude, with an optional formatted address.
 */
package com.ez.kotlin.cameraX.data

data class LocationData(
    // 纬度
    var latitude: Double,

    // 经度
    var longitude: Double,

    // 格式化位置地址
    var formatAddress: String? = null
)
