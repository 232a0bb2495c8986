/*
 * Holds the offline eKYC screen's state as StateFlows, together with the listener its taps go to.
 * The fragment obtains it through factory at activity scope, so the state outlives the fragment's
 * view.
 */
package viewmodel

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import `in`.torvenor.sdk.kyc.offline.OkycScreen
import kotlinx.coroutines.flow.MutableStateFlow
import offlinekyc.OfflineKycListener

/**
 * State of the offline eKYC screen. The web view's bridge methods set it from the WebView's own
 * thread, so it is kept in StateFlows.
 */
class OkycViewModel : ViewModel() {

    /**
     * Set only through attachListener; until then it is null and the fragment's taps do nothing.
     */
    var listener: OfflineKycListener? = null
        private set

    val currentScreen = MutableStateFlow(OkycScreen.AADHAAR)
    val statusMessage = MutableStateFlow("")
    val mainMessage = MutableStateFlow<String?>(null)
    val otpMessage = MutableStateFlow<String?>(null)
    val uid = MutableStateFlow("")
    val captchaInput = MutableStateFlow("")
    val captchaBitmap = MutableStateFlow<Bitmap?>(null)
    val captchaLoading = MutableStateFlow(false)
    /**
     * The fragment disables resend while this is positive.
     */
    val resendCounter = MutableStateFlow(0)
    val loginPending = MutableStateFlow(false)
    val offlineKycEnabled = MutableStateFlow(true)
    val shareCode = MutableStateFlow<String?>(null)
    val xmlDownloading = MutableStateFlow(false)

    fun attachListener(listener: OfflineKycListener) {
        this.listener = listener
    }

    companion object {
        fun factory(): ViewModelProvider.Factory = viewModelFactory { initializer { OkycViewModel() } }
    }
}
