package `in`.torvenor.sdk.gateway.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A fragment that inflates its layout once and hands the same view back each time its view is
 * created again.
 */
open class BaseFragment(layoutId: Int) : Fragment(layoutId) {

    private var persistentView: View? = null

    fun getPersistentView(inflater: LayoutInflater, container: ViewGroup?, layoutId: Int): View? {
        val view = persistentView
        if (view == null) {
            persistentView = inflater.inflate(layoutId, container, false)
        } else {
            (view.parent as? ViewGroup)?.removeView(view)
        }
        return persistentView
    }
}
