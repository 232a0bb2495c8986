package `in`.torvenor.sdk.kyc.mlkit

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * A view drawn over the camera preview, sized to the analysed frames.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var imageWidth = 0
    private var imageHeight = 0
    private var isImageFlipped = false

    fun setImageSourceInfo(width: Int, height: Int, isFlipped: Boolean) {
        imageWidth = width
        imageHeight = height
        isImageFlipped = isFlipped
        postInvalidate()
    }
}
