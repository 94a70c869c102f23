/*
 * Keeps one process-wide holder for the upload and location callbacks, both null until assigned.
 */
package com.ez.kotlin.cameraX.listener

internal class EventListenerManager {
    companion object {
        /**
         * Built on first access; SYNCHRONIZED makes threads racing on that first access all get
         * the same instance.
         */
        val instance: EventListenerManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            EventListenerManager()
        }
    }

    // 上传监听器对象
    var onUpLoadListener: OnUpLoadListener? = null

    // 位置监听器对象
    var locationListener: OnLocationFinished? = null

}
