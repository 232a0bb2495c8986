package listener

/**
 * Handed in by the SDK's caller; the web workflow reports its end and its external links here.
 */
interface KycWorkflowListener {
    fun onFailure(errorCode: Int, lastState: String)
    fun onSuccess()
    fun openExternalLink(url: String)
}
