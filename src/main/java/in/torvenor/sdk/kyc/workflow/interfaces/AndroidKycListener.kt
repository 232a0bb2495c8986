/*
 * Receives calls from JavaScript in a WebView and forwards them: outcome and link events go to the
 * workflow listener, while state and camera data strings are wrapped in state objects for the view
 * model.
 */
package `in`.torvenor.sdk.kyc.workflow.interfaces

import android.webkit.JavascriptInterface
import androidx.annotation.Keep
import `in`.torvenor.sdk.kyc.workflow.TorvenorCameraStateObject
import `in`.torvenor.sdk.kyc.workflow.TorvenorStateObject
import viewmodel.KycWorkflowViewModel
import listener.KycWorkflowListener

/**
 * Keep stops shrinking from renaming or removing these methods, since JavaScript finds them by
 * name.
 */
@Keep
class AndroidKycListener constructor(val workflowViewModel: KycWorkflowViewModel,val workFlowListener: KycWorkflowListener
) {

    /**
     * WebView runs these methods on a background thread, so each receiver must handle being called
     * off the main thread.
     */
    @JavascriptInterface
    fun onFailure(errorCode: Int, lastState: String) {
        workFlowListener.onFailure(errorCode, lastState)
    }

    @JavascriptInterface
    fun onSuccess() {
        workFlowListener.onSuccess()
    }

    @JavascriptInterface
    fun setCurrentState(data: String) {
        workflowViewModel.setCurrentState(TorvenorStateObject(data))
    }

    @JavascriptInterface
    fun startNativeCamera(data: String) {
        workflowViewModel.startNativeCamera(TorvenorCameraStateObject(data))
    }

    @JavascriptInterface
    fun openExternalLink(url: String) {
        workFlowListener.openExternalLink(url)
    }
}
