/*
 * Binds the shared offline eKYC view model to the layout and turns the user's taps into calls on
 * the view model's listener, the web view that drives the pages. The web view is added as a child
 * fragment on first creation. The two text fields are bound both ways through bind, and every
 * other flow is rendered through show, which collects only while the view is at least STARTED.
 * Which of the three input groups is visible follows currentScreen, and the listener is called
 * with ?., so taps made before a listener is attached do nothing.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import `in`.torvenor.sdk.kyc.offline.OkycScreen
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import sdk.R
import viewmodel.OkycViewModel

/**
 * The user's side of offline eKYC: Aadhaar number and captcha, then OTP, then share code and
 * download. OfflineKycWebView, a child of this screen, drives the UIDAI pages behind it.
 */
class OfflineKycFragment : Fragment(R.layout.okyc_fragment) {

    private val okycViewModel: OkycViewModel by activityViewModels { OkycViewModel.factory() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only when the container is empty: after recreation the child fragment manager restores
        // the earlier web view, and adding another would leave two.
        if (childFragmentManager.findFragmentById(R.id.okycWebContainer) == null) {
            childFragmentManager.beginTransaction().add(R.id.okycWebContainer, OfflineKycWebView()).commit()
        }
        val vm = okycViewModel
        val aadhaarGroup = view.findViewById<View>(R.id.okycAadhaarGroup)
        val otpGroup = view.findViewById<View>(R.id.okycOtpGroup)
        val shareCodeGroup = view.findViewById<View>(R.id.okycShareCodeGroup)
        val uid = view.findViewById<EditText>(R.id.okycUid)
        val captchaInput = view.findViewById<EditText>(R.id.okycCaptchaInput)
        val otpInput = view.findViewById<EditText>(R.id.okycOtp)
        val resend = view.findViewById<Button>(R.id.okycResend)
        val shareCode = view.findViewById<TextView>(R.id.okycShareCode)
        val download = view.findViewById<Button>(R.id.okycDownload)
        bind(uid, vm.uid)
        bind(captchaInput, vm.captchaInput)
        view.findViewById<View>(R.id.okycCaptchaRefresh).setOnClickListener {
            // The loading flag is raised here, before the listener is asked for a fresh captcha.
            vm.captchaLoading.value = true
            vm.listener?.retryCaptchaIfIdle()
        }
        view.findViewById<View>(R.id.okycSubmit).setOnClickListener {
            vm.listener?.fillCredentials(uid.text.toString(), captchaInput.text.toString())
        }
        view.findViewById<View>(R.id.okycOtpSubmit).setOnClickListener {
            vm.listener?.submitOtp(otpInput.text.toString())
        }
        resend.setOnClickListener { vm.listener?.submitForm() }
        shareCode.setOnClickListener { vm.listener?.onShareCodeFocus() }
        download.setOnClickListener { vm.listener?.downloadXml() }

        // Each OkycScreen value makes exactly one of the three groups visible.
        vm.currentScreen.show {
            aadhaarGroup.isVisible = it == OkycScreen.AADHAAR
            otpGroup.isVisible = it == OkycScreen.OTP
            shareCodeGroup.isVisible = it == OkycScreen.SHARE_CODE
        }
        vm.statusMessage.show { view.findViewById<TextView>(R.id.okycStatus).text = it }
        vm.mainMessage.show { view.findViewById<TextView>(R.id.okycMainMessage).text = it }
        vm.otpMessage.show { view.findViewById<TextView>(R.id.okycOtpMessage).text = it }
        vm.captchaBitmap.show { view.findViewById<ImageView>(R.id.okycCaptcha).setImageBitmap(it) }
        // The page counts down to resending; the button is enabled once it reaches 0.
        vm.resendCounter.show {
            // Example: at 30 the button is disabled and shows okyc_resend_in filled with 30. At 0
            // or below it is enabled with the plain okyc_resend text.
            resend.isEnabled = it <= 0
            resend.text = if (it > 0) getString(R.string.okyc_resend_in, it) else getString(R.string.okyc_resend)
        }
        vm.shareCode.show { shareCode.text = it }
        vm.xmlDownloading.show { download.isEnabled = !it }
    }

    /**
     * Typing writes the flow, and a flow value writes the field only when it differs from the text
     * already there. Without that check each keystroke would come back through setText, resetting
     * the cursor and firing doAfterTextChanged again.
     */
    private fun bind(input: EditText, state: MutableStateFlow<String>) {
        input.doAfterTextChanged { state.value = it.toString() }
        state.show { if (input.text.toString() != it) input.setText(it) }
    }

    /**
     * Collection is tied to the view's lifecycle, not the fragment's, so it ends with the view and
     * a recreated view starts its own. repeatOnLifecycle stops below STARTED and restarts on
     * return, and the StateFlow then re-delivers its current value at once.
     */
    private fun <T> StateFlow<T>.show(action: (T) -> Unit) {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { collect { action(it) } }
        }
    }
}
