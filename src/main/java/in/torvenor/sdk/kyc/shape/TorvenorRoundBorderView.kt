/*
 * Dims everything outside a square of side 2 × radius centred in the view, and frames that square
 * as a circle or a rectangle. updateBounds recomputes the square when the size changes and on
 * redraw, and hands the callback a copy so later changes to shapeBounds do not reach it.
 * setRadius, setMaskColor and setDrawRectangle only store values, so redraw must follow them to
 * take effect; setFrameColor invalidates by itself.
 */
package `in`.torvenor.sdk.kyc.shape

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * Dims the camera preview except for a centred cut-out (a circle, or a rectangle when
 * drawRectangle is set) and draws a frame around it. The cut-out's bounds go to the callback.
 */
class TorvenorRoundBorderView(context: Context, private val callback: RoundBorderCallback) : View(context) {

    interface RoundBorderCallback {
        fun onShapeBoundsChanged(bounds: RectF)
    }

    private var radius = 0
    private var maskColor = Color.TRANSPARENT
    private var drawRectangle = false
    private val shapeBounds = RectF()
    private val maskPath = Path()
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
        color = Color.WHITE
    }

    fun setRadius(radius: Int) {
        this.radius = radius
    }

    fun setMaskColor(color: Int) {
        maskColor = color
    }

    fun setDrawRectangle(drawRectangle: Boolean) {
        this.drawRectangle = drawRectangle
    }

    fun setFrameColor(color: Int) {
        framePaint.color = color
        invalidate()
    }

    fun redraw() {
        updateBounds()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateBounds()
    }

    private fun updateBounds() {
        // Before the first layout the size is 0, so nothing is computed or reported.
        if (width == 0 || height == 0) return
        val cx = width / 2f
        val cy = height / 2f
        // Example: a 1080 × 1920 view with radius 400 gives bounds 140, 560, 940, 1360.
        shapeBounds.set(cx - radius, cy - radius, cx + radius, cy + radius)
        callback.onShapeBoundsChanged(RectF(shapeBounds))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        maskPath.reset()
        // With EVEN_ODD the cut-out lies inside both shapes and counts twice, so it stays unfilled
        // and the preview shows through.
        maskPath.fillType = Path.FillType.EVEN_ODD
        maskPath.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        if (drawRectangle) {
            maskPath.addRect(shapeBounds, Path.Direction.CW)
        } else {
            maskPath.addOval(shapeBounds, Path.Direction.CW)
        }
        maskPaint.color = maskColor
        canvas.drawPath(maskPath, maskPaint)
        if (drawRectangle) {
            canvas.drawRect(shapeBounds, framePaint)
        } else {
            canvas.drawOval(shapeBounds, framePaint)
        }
    }
}
