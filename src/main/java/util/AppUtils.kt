/*
 * Checks permissions and animates a view's height open or shut. expand and collapse each run a 200
 * ms Animation through animateHeight, which sets the layout height on every frame from a function
 * of the interpolated time.
 */
package util

import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import androidx.core.content.ContextCompat

object AppUtils {

    /**
     * An empty array gives true.
     */
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /** Grows the view from no height to its wrapped height. */
    fun expand(view: View) {
        // Measuring with UNSPECIFIED in both directions finds the height the view wants with no
        // limit.
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(unspecified, unspecified)
        val targetHeight = view.measuredHeight
        view.layoutParams.height = 0
        view.visibility = View.VISIBLE
        // Example: a target of 300 gives 150 halfway. The last frame sets WRAP_CONTENT instead of
        // 300, so the view can still follow its content later.
        animateHeight(view) { time ->
            if (time == 1f) ViewGroup.LayoutParams.WRAP_CONTENT else (targetHeight * time).toInt()
        }
    }

    /** Shrinks the view to no height, then hides it. */
    fun collapse(view: View) {
        // Starts from the last measured height; a view never measured has 0 and only hides at the
        // end.
        val initialHeight = view.measuredHeight
        animateHeight(view) { time ->
            if (time == 1f) view.visibility = View.GONE
            initialHeight - (initialHeight * time).toInt()
        }
    }

    private fun animateHeight(view: View, height: (Float) -> Int) {
        val animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                view.layoutParams.height = height(interpolatedTime)
                view.requestLayout()
            }

            override fun willChangeBounds() = true
        }
        animation.duration = 200
        view.startAnimation(animation)
    }
}
