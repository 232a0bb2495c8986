package `in`.torvenor.sdk.kyc.mlkit

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * A view drawn over the camera preview. It keeps the size of the analysed frames and whether they
 * are mirrored, so drawing on it can be mapped from frame to view coordinates.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val lock = Any()
    private var imageWidth = 0
    private var imageHeight = 0
    private var isImageFlipped = false

    /**
     * May be called from the analysis thread, hence the lock and postInvalidate.
     */
    fun setImageSourceInfo(imageWidth: Int, imageHeight: Int, isFlipped: Boolean) {
        synchronized(lock) {
            this.imageWidth = imageWidth
            this.imageHeight = imageHeight
            this.isImageFlipped = isFlipped
        }
        postInvalidate()
    }
}
