package `in`.torvenor.sdk.gateway.model

/**
 * An object a WebviewFragment adds to its WebView, reachable from page script under name.
 */
data class JSInterface(val name: String, val obj: Any)
