package `in`.torvenor.sdk.kyc.offline

/**
 * The step the offline eKYC screen shows.
 */
enum class OkycScreen {
    AADHAAR, OTP, SHARE_CODE
}
