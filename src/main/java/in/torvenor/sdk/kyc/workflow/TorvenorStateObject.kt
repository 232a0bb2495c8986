package `in`.torvenor.sdk.kyc.workflow

/**
 * The workflow page's current state, as the JSON text the page sent.
 */
class TorvenorStateObject(val data: String)
