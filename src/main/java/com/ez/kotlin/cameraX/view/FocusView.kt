package com.ez.kotlin.cameraX.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.util.AttributeSet
import android.view.View

/**
 * Tap-to-focus mark: a square centred on the tapped point, white while focusing, then green on
 * success or red on failure, hidden again after a moment.
 */
class FocusView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * resources.displayMetrics.density
    }
    private val half = 36 * resources.displayMetrics.density
    private var center = Point()
    private val hide = Runnable { visibility = INVISIBLE }

    init {
        visibility = INVISIBLE
    }

    fun startFocus(point: Point) {
        center = point
        show(Color.WHITE, false)
    }

    fun onFocusSuccess() = show(Color.GREEN, true)

    fun onFocusFailed() = show(Color.RED, true)

    private fun show(color: Int, done: Boolean) {
        paint.color = color
        removeCallbacks(hide)
        visibility = VISIBLE
        invalidate()
        if (done) postDelayed(hide, 800)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(center.x - half, center.y - half, center.x + half, center.y + half, paint)
    }
}
