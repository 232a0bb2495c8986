package offlinekyc

/**
 * What the offline eKYC screen asks of the web view that drives the UIDAI pages.
 */
interface OfflineKycListener {
    fun submitForm()
    fun fillCredentials(aadhaar: String?, captcha: String?)
    fun downloadXml()
    fun retryCaptchaIfIdle()
    fun onShareCodeFocus()
    fun submitOtp(otp: String)
}
