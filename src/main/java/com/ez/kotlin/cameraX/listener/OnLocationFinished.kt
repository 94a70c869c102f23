/*
 * Suspending callback that supplies a location, or null, to its caller.
 */
package com.ez.kotlin.cameraX.listener

import com.ez.kotlin.cameraX.data.LocationData

interface OnLocationFinished {
    suspend fun onLocationFinished(): LocationData?
}
