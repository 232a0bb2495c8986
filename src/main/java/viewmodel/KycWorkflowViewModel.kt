package viewmodel

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import `in`.torvenor.sdk.kyc.workflow.TorvenorCameraStateObject
import `in`.torvenor.sdk.kyc.workflow.TorvenorStateObject

/**
 * State of the web workflow screen. The page's bridge calls arrive off the main thread, so values
 * are posted.
 */
class KycWorkflowViewModel : ViewModel() {

    val currentState = MutableLiveData<TorvenorStateObject>()

    /** A camera request not yet handled by the screen. */
    val cameraRequest = MutableLiveData<TorvenorCameraStateObject?>()

    /** The camera screen's last "camera_capture" answer. */
    val cameraCapture = MutableLiveData<Bundle>()

    fun setCurrentState(state: TorvenorStateObject) {
        currentState.postValue(state)
    }

    fun startNativeCamera(state: TorvenorCameraStateObject) {
        cameraRequest.postValue(state)
    }
}
