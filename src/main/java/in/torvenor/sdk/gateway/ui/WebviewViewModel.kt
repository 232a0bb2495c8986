package `in`.torvenor.sdk.gateway.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import `in`.torvenor.sdk.gateway.model.JSInterface

/**
 * State of a WebviewFragment. The WebView loads url each time it changes to a non-null value.
 */
class WebviewViewModel : ViewModel() {
    val loadingMessage = MutableLiveData<String>()
    val jsInterfaces = mutableListOf<JSInterface>()
    val url = MutableLiveData<String?>()
    var cancelMessageRes: Int? = null
        private set

    fun setCancelMessage(resId: Int) {
        cancelMessageRes = resId
    }
}
