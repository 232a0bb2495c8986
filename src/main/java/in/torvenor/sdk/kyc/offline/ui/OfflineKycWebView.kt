/*
 * Drives the UIDAI myAadhaar site inside a WebView to fetch an offline eKYC file, passing its
 * captcha, messages and resend countdown to a shared OkycViewModel and pushing the user's Aadhaar
 * number, captcha, OTP and share code back into the page. onPageFinished picks a step from the
 * loaded URL. Each step injects JavaScript every second or two, and the page answers through the
 * UIDAIListener bridge methods, which cancel that step's polling job. The login, offline-eKYC,
 * captcha and share-code loops fall back to restartFromBeginning when they run out of attempts,
 * and failureCount limits how many restarts happen before the flow closes with code 1002. A
 * downloaded file is returned as a fragment result with code 1001.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.coroutineScope
import androidx.navigation.fragment.findNavController
import `in`.torvenor.sdk.gateway.model.JSInterface
import `in`.torvenor.sdk.gateway.ui.WebviewFragment
import `in`.torvenor.sdk.kyc.offline.OkycScreen
import viewmodel.OkycViewModel
import offlinekyc.OfflineKycListener
import offlinekyc.ZipFileHelper
import sdk.R
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Also acts as the OfflineKycListener, so the view model can call back into the overrides below
 * (fillCredentials, submitOtp, downloadXml and the rest) to act on the page.
 */
class OfflineKycWebView : WebviewFragment(), OfflineKycListener {

    /**
     * Scoped to the activity, so the OTP, captcha and share-code screens read and write the same
     * state this fragment updates.
     */
    private val okycViewModel: OkycViewModel by activityViewModels { OkycViewModel.factory() }

    /**
     * Counts restarts and WebView errors together. It is only ever incremented here. Once it goes
     * above 3, restartFromBeginning closes the flow instead of reloading.
     */
    private var failureCount = 0

    /**
     * Each step keeps its job so that launching the step again, or getting the page's answer
     * through the bridge, cancels the polling that is still running.
     */
    private var pageFinishedJob: Job? = null
    private var restartJob: Job? = null
    private var offlineKycJob: Job? = null
    private var reloadJob: Job? = null
    private var captchaJob: Job? = null
    private var messageJob: Job? = null
    var shareCodeJob: Job? = null
    private var xmlDownloadJob: Job? = null

    /**
     * The start page. restartFromBeginning also reloads it.
     */
    override val url: String
        get() = "https://myaadhaar.uidai.gov.in"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.loadingMessage.value = getString(R.string.starting_uidai)
        // Exposes this fragment to page scripts under the name UIDAIListener. Every injected
        // script reports back by calling the @JavascriptInterface methods through that name.
        viewModel.jsInterfaces.add(JSInterface("UIDAIListener", this))
        // Gives the view model this fragment as its listener.
        okycViewModel.attachListener(this@OfflineKycWebView)
        viewModel.setCancelMessage(R.string.kyc_cancel_message)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts the watchdog for the first page load.
        waitForCompletionAndReload()
    }

    /**
     * Acts as a watchdog: onPageFinished cancels it, so it only acts if no page finishes in time.
     * With no page finishing, it reloads at 10 s, 20 s and 30 s, then calls failureClose right
     * after the third reload without waiting for it.
     */
    private fun waitForCompletionAndReload() {
        // Only one watchdog may run at a time.
        reloadJob?.cancel()
        reloadJob = lifecycle.coroutineScope.launch {
            repeat(3) {
                delay(10000)
                binding?.webView?.reload()
            }
            failureClose()
        }
    }

    /**
     * Looks at each request the page makes. A captcha-generation request starts (or restarts) the
     * captcha polling, so a new image is picked up every time the page fetches one.
     */
    override fun shouldInterceptRequest(
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.shouldInterceptRequest(request, errorResponse)
        val requestUrl = request?.url.toString()
        if (requestUrl.contains("generateCaptcha", ignoreCase = true)) {
            captchaJob?.cancel()
            captchaJob = lifecycle.coroutineScope.launch {
                readCaptcha()
            }
        }
    }

    /**
     * The order of the checks matters. The redirect URL also contains the myaadhaar host, so it
     * must be tested first. The "failed" and "invalidsession" checks are only reached for URLs
     * that are not on that host.
     */
    override fun onPageFinished(url: String?) {
        super.onPageFinished(url)
        if (url == null) return
        // Any finished page counts as progress and stops the reload watchdog.
        reloadJob?.cancel()
        if (url.contains("myaadhaar.uidai.gov.in/auth/redirect")) {
            clickOfflineKyc()
        } else if (url.contains("myaadhaar.uidai.gov.in")) {
            pageFinishedJob?.cancel()
            pageFinishedJob = lifecycle.coroutineScope.launch(Dispatchers.Main) {
                clickLogin()
            }
        } else if (url.contains("failed", ignoreCase = true) || url.contains(
                "invalidsession",
                ignoreCase = true
            )
        ) {
            restartFromBeginning()
        } else if (url.contains("tathya.uidai.gov.in")) {
            // Only the tathya login page starts watching the page messages. Any tathya page stops
            // the login-button polling.
            if (url.contains("/login")) {
                messageJob = lifecycle.coroutineScope.launch(Dispatchers.Main) {
                    addMessageChangeObserver()
                }
            }
            pageFinishedJob?.cancel()
        }

        // Two seconds after every finished page, a body shorter than 500 characters is treated as
        // a broken page and reported to onHTMLError. Each such report counts toward failureCount.
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            delay(2000)
            binding?.webView?.loadUrl("javascript:window.onload = (function(){var htmlBody = document.body.innerHTML;if(!htmlBody || htmlBody.length < 500){UIDAIListener.onHTMLError()};}) ();")
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onHTMLError() {
        restartFromBeginning()
    }

    @Suppress("unused")
    @JavascriptInterface
    fun resentOtpMessageChange(resendOtpString: String?) {
        if (resendOtpString == null) return
        val onlyNumericSeconds: String = resendOtpString.replace("[^0-9]".toRegex(), "")
        try {
            val seconds: Int = Integer.parseInt(onlyNumericSeconds)
            // At 1 second left, the counter is stepped to 0 and then to -1, a second apart, after
            // the value 1 is set below. A counter of 60 means submitForm has just reset it, so in
            // that case a reading of 1 is ignored entirely.
            if (seconds == 1) {
                if (okycViewModel.resendCounter.value == 60) return
                lifecycle.coroutineScope.launch {
                    delay(1000)
                    okycViewModel.resendCounter.value = 0
                    delay(1000)
                    okycViewModel.resendCounter.value = okycViewModel.resendCounter.value - 1
                }
            }
            okycViewModel.resendCounter.value = seconds
        } catch (e: NumberFormatException) {
            // No countdown number in the text; ignore it.
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun messageChange(mainMessage: String?, otpMessage: String?) {
        messageJob?.cancel()
        okycViewModel.mainMessage.value = mainMessage
        okycViewModel.otpMessage.value = otpMessage
        if (!TextUtils.isEmpty(otpMessage)) {
            // Bridge calls arrive off the main thread, so navigation runs on the main dispatcher.
            // The early return skips the main-message checks once the OTP has been sent.
            if (otpMessage!!.contains("OTP Generation Successful", ignoreCase = true)) {
                lifecycle.coroutineScope.launch(Dispatchers.Main) {
                    findNavController().popBackStack(R.id.offlineKycFragment, false)
                    okycViewModel.currentScreen.value = OkycScreen.OTP
                }
                return
            }
        }
        if (!TextUtils.isEmpty(mainMessage)) {
            // A wrong OTP sends the user back to the Aadhaar screen without counting a failure. An
            // expired session reloads the site and counts one.
            if (mainMessage!!.contains("Invalid OTP", ignoreCase = true)) {
                onFailure()
            } else if (mainMessage.contains("session expired", ignoreCase = true)) {
                okycViewModel.statusMessage.value = "Session expired, logging again"
                restartFromBeginning()
            }
        }
    }

    /**
     * Tries up to 20 times, 2 s apart (40 s in all). The window.* guards keep a second observer
     * from being attached. Unlike the other loops, running out of attempts here does nothing
     * further.
     */
    private suspend fun addMessageChangeObserver() {
        repeat(20) {
            delay(2000)
            binding?.webView?.loadUrl(
                "javascript:window.onload = (function(){" +
                        "if(window.resendOtpObserver){return;}" +
                        "var resendOtp = document.getElementById('resend-otp');\n" +
                        "const config = {characterData: true, attributes: true, childList: true, subtree: true };\n" +
                        "const callback = (mutationList, observer) => {\n" +
                        "  for (const mutation of mutationList) {\n" +
                        "      UIDAIListener.resentOtpMessageChange(resendOtp.innerHTML ? resendOtp.innerHTML : null);\n" +
                        "  }\n" +
                        "};\n" +
                        "window.resendOtpObserver = new MutationObserver(callback);\n" +
                        "window.resendOtpObserver.observe(resendOtp, config);" +
                        "}) ();"
            )
            // Calls messageChange(null, null) both on install and when the observer already
            // exists, so either outcome ends the loop.
            binding?.webView?.loadUrl(
                "javascript:window.onload = (function(){" +
                        "if(window.messageChangeObserver) {UIDAIListener.messageChange(null,null); return;}" +
                        "var mainMessage = document.getElementById('main-message');\n" +
                        "var otpMessage = document.getElementById('otp-message');\n" +
                        "var resendOtp = document.getElementById('resend-otp');\n" +
                        "const config = {characterData: true, attributes: true, childList: true, subtree: true };\n" +
                        "const callback = (mutationList, observer) => {\n" +
                        "  for (const mutation of mutationList) {\n" +
                        "      UIDAIListener.messageChange(mainMessage.innerHTML ? mainMessage.innerHTML : null ,otpMessage.innerHTML ? otpMessage.innerHTML : null);\n" +
                        "  }\n" +
                        "};\n" +
                        "window.messageChangeObserver = new MutationObserver(callback);\n" +
                        "window.messageChangeObserver.observe(mainMessage, config);\n" +
                        "window.messageChangeObserver.observe(otpMessage, config);" +
                        "UIDAIListener.messageChange(null,null);" +
                        "}) ();"
            )
        }
    }

    /**
     * Clicks the login button up to 10 times, 2 s apart. buttonClicked('login') cancels this job.
     * If the job is still running after about 20 s, the site is restarted.
     */
    private suspend fun clickLogin() {
        repeat(10) {
            delay(2000)
            binding?.webView?.loadUrl(
                "javascript:window.onload = (function(){" +
                        "var inputElement = document.querySelector('button[class=\"button_btn__1dRFj\"]');" +
                        "if(inputElement){UIDAIListener.buttonClicked('login');inputElement.click();}" +
                        "}) ();"
            )
        }
        restartFromBeginning()
    }

    /**
     * Scans the service cards for one whose text contains "offline ekyc" (case-insensitive),
     * reports it and clicks the first match. buttonClicked cancels this loop; otherwise the site
     * is restarted after about 20 s.
     */
    private fun clickOfflineKyc() {
        offlineKycJob?.cancel()
        offlineKycJob = lifecycle.coroutineScope.launch(Dispatchers.Main) {
            repeat(10) {
                delay(2000)
                binding?.webView?.loadUrl(
                    "javascript:window.onload = (function(){" +
                            "var cards = document.querySelectorAll('.service-card');" +
                            "if(!cards) return; for(let i = 0; i < cards.length; i++){if(cards[i].innerHTML.toLowerCase().includes('offline ekyc')){UIDAIListener.buttonClicked('offline ekyc');cards[i].click();break;}}" +
                            "}) ();"
                )
            }
            restartFromBeginning()
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun buttonClicked(name: String) {
        if ("login" == name) {
            okycViewModel.loginPending.value = true
            pageFinishedJob?.cancel()
            waitForCompletionAndReload()
        } else if ("offline ekyc" == name) {
            offlineKycJob?.cancel()
            okycViewModel.offlineKycEnabled.value = false
            lifecycle.coroutineScope.launch(Dispatchers.Main) {
                okycViewModel.currentScreen.value = OkycScreen.SHARE_CODE
                shareCodeJob?.cancel()
                shareCodeJob = lifecycle.coroutineScope.launch(Dispatchers.Main) {
                    repeat(5) {
                        delay(1000)
                        focusShareCodeInput()
                        injectShareCodeListener()
                    }
                    restartFromBeginning()
                }

            }
        }
    }

    /**
     * Clears the uid and sets resendCounter to 60, the value resentOtpMessageChange treats as a
     * fresh request, then clicks the page's submit button if it exists.
     */
    override fun submitForm() {
        okycViewModel.uid.value = ""
        okycViewModel.resendCounter.value = 60
        binding?.webView?.loadUrl(
            "javascript:(function(){var submitBtn = document.getElementById('submit-btn');if(submitBtn){submitBtn.click();}})();"
        )
    }

    /**
     * JSONObject.quote turns each value into an escaped JavaScript string literal. A null value
     * goes through toString first, so it becomes the text "null".
     */
    override fun fillCredentials(aadhaar: String?, captcha: String?) {
        binding?.webView?.loadUrl(
            "javascript:window.onload = (function(){" +
                    "var inputElement = document.getElementById('uid');" +
                    "if(inputElement){inputElement.value = ${JSONObject.quote(aadhaar.toString())};}" +
                    "}) ();"
        )
        binding?.webView?.loadUrl(
            "javascript:window.onload = (function(){" +
                    "var inputElement = document.getElementById('captcha');" +
                    "if(inputElement){inputElement.value = ${JSONObject.quote(captcha.toString())};}" +
                    "}) ();"
        )

        // Waits a second so the two field scripts run before the form is submitted.
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            delay(1000) // Submit form Post a delay of 1 second
            binding?.webView?.loadUrl(
                "javascript:(function(){var submitBtn = document.getElementById('submit-btn');if(submitBtn){submitBtn.click();}})();"
            )
        }
    }

    /**
     * Reads the captcha image source up to 10 times, 2 s apart. setCaptcha cancels this job once
     * it gets a JPEG data URL. On passes 4 and 8 (at about 10 s and 18 s) it also refreshes the
     * captcha. After about 20 s with no image, the site is restarted.
     */
    private suspend fun readCaptcha() {
        repeat(10) {
            delay(2000)
            binding?.webView?.loadUrl(
                "javascript:window.onload = (function(){" +
                        "var captchaBlock = document.getElementById('captcha_block');" +
                        "if(captchaBlock){UIDAIListener.setCaptcha(captchaBlock.firstChild.getAttribute('src'));}" +
                        "}) ();"
            )
            if (it == 4 || it == 8) {
                reLoadCaptcha()
            }
        }
        restartFromBeginning()
    }

    /**
     * Every call counts. For example, calls one to three reload the site, and the fourth makes
     * failureCount 4, which closes with 1002. Before reloading, it clears the captcha, uid and
     * screen state.
     */
    private fun restartFromBeginning() {
        failureCount++
        if (failureCount > 3) {
            failureClose()
            return
        }
        if (okycViewModel.currentScreen.value != OkycScreen.AADHAAR) {
            okycViewModel.currentScreen.value = OkycScreen.AADHAAR
        }
        okycViewModel.captchaInput.value = ""
        okycViewModel.uid.value = ""
        okycViewModel.captchaBitmap.value = null
        okycViewModel.statusMessage.value = getString(R.string.loading_captcha)
        restartJob?.cancel()
        restartJob = lifecycle.coroutineScope.launch(Dispatchers.Main) {
            okycViewModel.loginPending.value = false
            binding?.webView?.stopLoading()
            // Setting null first means observers see a change even though the same address is set
            // again.
            viewModel.url.value = null
            viewModel.url.value = url
            waitForCompletionAndReload()
        }
    }

    /**
     * close runs on the main dispatcher, and its failure result carries code 1002 and no file.
     */
    private fun failureClose() {
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            close(1002, "Offline eKyc Failure")
        }
    }

    /**
     * Attaches a keyup listener that reports the field's value on each key. The immediate
     * shareCode('') call confirms that the field exists, which cancels shareCodeJob.
     */
    private fun injectShareCodeListener() {
        binding?.webView?.loadUrl(
            "javascript:(function() {" +
                    "var inputElement = document.querySelector('input[name=\"shareCode\"]');" +
                    "if(!inputElement) return;" +
                    "inputElement.addEventListener (" +
                    "        'keyup'," +
                    "        function(event) {" +
                    "            UIDAIListener.shareCode(inputElement.value);" +
                    "        });" +
                    "UIDAIListener.shareCode('');" +
                    "})()"
        )
    }

    /**
     * The WebView needs focus before the page field can take focus. The numeric pattern and
     * inputmode ask for a digit keyboard.
     */
    private fun focusShareCodeInput() {
        binding?.webView?.let { webView ->
            if (!webView.hasFocus()) {
                webView.requestFocus()
            }
        }
        binding?.webView?.loadUrl(
            "javascript:window.onload = (function(){" +
                    "var inputElement = document.querySelector('input[name=\"shareCode\"]');" +
                    "if(!inputElement) return;" +
                    "inputElement.setAttribute('pattern','[0-9]*');" +
                    "inputElement.setAttribute('inputmode','numeric');" +
                    "inputElement.focus();" +
                    "inputElement.click();" +
                    "}) ();"
        )
    }

    @Suppress("unused")
    @JavascriptInterface
    fun shareCode(shareCode: String?) {
        shareCodeJob?.cancel()
        okycViewModel.shareCode.value = shareCode
    }

    /**
     * Clears the shown bitmap and blanks the old image source, so readCaptcha does not pick up the
     * stale image again, then clicks the first refresh button.
     */
    fun reLoadCaptcha() {
        okycViewModel.captchaBitmap.value = null
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            binding?.webView?.loadUrl(
                "javascript:window.onload = (function(){" +
                        "var captchaBlock = document.getElementById('captcha_block');" +
                        "if(!captchaBlock) return;" +
                        "captchaBlock.firstChild.src = '';" +
                        " document.querySelectorAll('button[class=\"fa fa-refresh icon-style\"]')[0].click();" +
                        "}) ();"
            )
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun setCaptcha(dataUrl: String?) {
        okycViewModel.statusMessage.value = ""
        val dataUrlArray = dataUrl?.split("data:image/jpeg;base64,")
        if (dataUrlArray != null && dataUrlArray.size > 1) {
            captchaJob?.cancel()
            val encodeByte: ByteArray = Base64.decode(dataUrlArray[1], Base64.DEFAULT)
            val bitmap: Bitmap =
                BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.size)
            okycViewModel.captchaBitmap.value = bitmap
            // If a captcha was still loading, anything already typed belonged to the old image, so
            // it is cleared.
            if (okycViewModel.captchaLoading.value) {
                okycViewModel.captchaInput.value = ""
            }
            okycViewModel.captchaLoading.value = false
        }
    }

    /**
     * The file arrives as a data URL. The PDF prefix is used if present; otherwise the text/plain
     * prefix is used. If the URL has neither, the split gives one element, so index 1 throws and
     * the catch closes with failure. A null URL restarts the site.
     */
    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long
    ) {
        if (url != null) {
            val dataUrlArray: List<String> = if (url.contains("data:application/pdf;base64,")) {
                url.split("data:application/pdf;base64,")
            } else {
                url.split("data:text/plain;base64,")
            }
            try {
                val inputStream = ByteArrayInputStream(Base64.decode(dataUrlArray[1], Base64.DEFAULT))
                val file = ZipFileHelper.createFile(context)
                ZipFileHelper.write(inputStream, file)
                inputStream.close()
                val uri = Uri.fromFile(file)
                sendResultBundle(1001, "Success", uri)
            } catch (e: Exception) {
                failureClose()
            }
        } else {
            restartFromBeginning()
        }
    }

    /**
     * After 2 s, clicks the second button with that class (index 1). The separate 20 s timer
     * restarts the site and clears the downloading flag.
     */
    override fun downloadXml() {
        okycViewModel.xmlDownloading.value = true
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            delay(2000)
            binding?.webView?.loadUrl(
                "javascript:(function(){" +
                        "var download = document.querySelectorAll(\"button[class='button_btn__1dRFj']\");" +
                        "if(download) {download[1].click();}" +
                        "}) ();"
            )
        }
        xmlDownloadJob?.cancel()
        xmlDownloadJob = lifecycle.coroutineScope.launch {
            delay(20000)
            restartFromBeginning()
            okycViewModel.xmlDownloading.value = false
        }
    }

    /**
     * Skips the refresh while captcha polling is still running.
     */
    override fun retryCaptchaIfIdle() {
        if (captchaJob?.isActive == true) return
        reLoadCaptcha()
    }

    /**
     * Unlike restartFromBeginning, this does not count a failure or reload the site. It only
     * clears the captcha and returns to the Aadhaar screen.
     */
    private fun onFailure() {
        okycViewModel.captchaInput.value = ""
        okycViewModel.captchaBitmap.value = null
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            findNavController().popBackStack(R.id.offlineKycFragment, false)
            okycViewModel.currentScreen.value = OkycScreen.AADHAAR
        }
    }

    /**
     * Each error is counted here, and the delayed restart counts again. For example, the first
     * error makes the count 1 and its restart 2, and the second error makes it 3 and its restart
     * 4, which closes. Past 3, errors go to the base handling.
     */
    override fun onReceivedError(errorCode: Int, failingUrl: String?) {
        failureCount++
        if (failureCount <= 3) {
            lifecycle.coroutineScope.launch(Dispatchers.Main) {
                delay(4000)
                restartFromBeginning()
            }
        } else {
            super.onReceivedError(errorCode, failingUrl)
        }
    }

    override fun onShareCodeFocus() {
        focusShareCodeInput()
    }

    /**
     * Fills the OTP as a quoted literal and fires a keyup so the page registers the input. It then
     * clicks the first button with id "submit" and re-arms the watchdog for the next page.
     */
    override fun submitOtp(otp: String) {
        binding?.webView?.loadUrl(
            "javascript:window.onload = (function(){" +
                    "var inputElement = document.getElementById('otp');" +
                    "if(inputElement){inputElement.value = ${JSONObject.quote(otp)};}" +
                    "inputElement.dispatchEvent(new KeyboardEvent('keyup',{'key':'ENTER'}));" +
                    "}) ();"
        )
        binding?.webView?.loadUrl(
            "javascript:(function(){var submitBtn = document.querySelectorAll('button[id=\"submit\"]'); if(submitBtn){" +
                    "submitBtn[0].click();" +
                    "}})();"
        )
        waitForCompletionAndReload()
    }

    /**
     * Turns off the fragment's back-press callback, then posts the result under
     * "offline_ekyc_result" with the code, message, latest share code and the file URI, which is
     * null on failure.
     */
    private fun sendResultBundle(responseCode: Int, message: String, uri: Uri?) {
        onBackPressedCallback?.isEnabled = false
        val result = bundleOf(
            "response_code" to responseCode,
            "message" to message,
            "share_code" to okycViewModel.shareCode.value,
            "aadhaar_xml" to uri
        )
        requireActivity().supportFragmentManager.setFragmentResult("offline_ekyc_result", result)
    }

    /**
     * Every failure path ends here with no file URI.
     */
    override fun close(responseCode: Int, responseMessage: String) {
        sendResultBundle(responseCode, responseMessage, null)
    }
}
