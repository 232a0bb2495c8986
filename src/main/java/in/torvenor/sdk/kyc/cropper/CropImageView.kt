/*
 * The activity sets the aspect and guideline fields, then calls setImageToCrop. getCropRect works
 * in bitmap pixels, getCroppedImage cuts that rectangle out, and onDraw maps it through the image
 * matrix onto the view.
 */
package `in`.torvenor.sdk.kyc.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.widget.ImageView

/**
 * Shows the image being cropped with its crop window: the largest centred area at the aspect ratio
 * when it is fixed, else the whole image. Guidelines split the window into thirds.
 */
class CropImageView(context: Context) : ImageView(context) {

    enum class Guidelines { OFF, ON_TOUCH, ON }

    var guidelines = Guidelines.ON_TOUCH
    var aspectX = 1f
    var aspectY = 1f
    var fixAspectRatio = false
    private var bitmap: Bitmap? = null
    /**
     * Reused on each draw so onDraw allocates no rectangle.
     */
    private val windowRect = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
        color = Color.WHITE
    }

    init {
        // FIT_CENTER sets the scale and offset that imageMatrix carries into onDraw.
        scaleType = ScaleType.FIT_CENTER
    }

    fun setImageToCrop(bitmap: Bitmap) {
        this.bitmap = bitmap
        setImageBitmap(bitmap)
    }

    /**
     * The crop window in image pixels.
     */
    fun getCropRect(): Rect {
        val b = bitmap ?: return Rect()
        if (!fixAspectRatio) return Rect(0, 0, b.width, b.height)
        val ratio = aspectX / aspectY
        var w = b.width
        var h = (w / ratio).toInt()
        // E.g. 1:1 on a 4000x3000 image: w 4000 gives h 4000, too tall, so h becomes 3000 and w
        // 3000, centred at left 500, top 0.
        if (h > b.height) {
            h = b.height
            // Truncation to int can leave the window a pixel short of the exact ratio.
            w = (h * ratio).toInt()
        }
        val left = (b.width - w) / 2
        val top = (b.height - h) / 2
        return Rect(left, top, left + w, top + h)
    }

    fun getCroppedImage(): Bitmap? {
        val b = bitmap ?: return null
        val r = getCropRect()
        // With the aspect not fixed the window is the whole image, so the full bitmap's pixels
        // come back.
        return Bitmap.createBitmap(b, r.left, r.top, r.width(), r.height())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (bitmap == null) return
        windowRect.set(getCropRect())
        imageMatrix.mapRect(windowRect)
        // imageMatrix maps bitmap pixels into the drawable's space, which ImageView draws inside
        // the padding, so the padding is added back.
        windowRect.offset(paddingLeft.toFloat(), paddingTop.toFloat())
        canvas.drawRect(windowRect, paint)
        // ON_TOUCH and OFF both draw only the frame here.
        if (guidelines == Guidelines.ON) {
            for (i in 1..2) {
                // E.g. a window 300 wide starting at x 100 gets vertical lines at 200 and 300.
                val x = windowRect.left + windowRect.width() * i / 3
                val y = windowRect.top + windowRect.height() * i / 3
                canvas.drawLine(x, windowRect.top, x, windowRect.bottom, paint)
                canvas.drawLine(windowRect.left, y, windowRect.right, y, paint)
            }
        }
    }
}
