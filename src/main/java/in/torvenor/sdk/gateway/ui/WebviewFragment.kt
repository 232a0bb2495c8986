/*
 * Subclasses give url and override the hooks, while the view model keeps the url, loading message,
 * cancel message and script interfaces across recreation. The url observer fires only once the
 * fragment has started, after onCreateView has set up the WebView and its interfaces, so the first
 * load finds them in place. Back and main-frame load errors both end in close, which by default
 * finishes the host activity.
 */
package `in`.torvenor.sdk.gateway.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.fragment.app.viewModels
import sdk.R

/**
 * A screen with one WebView. It loads url, adds the view model's jsInterfaces by name and passes
 * the WebView's page, request, error and download events to the open hooks below. The WebView is
 * made once, so its page outlives a trip to another screen and back.
 */
abstract class WebviewFragment : BaseFragment(R.layout.torvenor_webview) {

    class Binding(val root: View) {
        val webView: WebView = root.findViewById(R.id.webView)
        val loadingMessage: TextView = root.findViewById(R.id.webLoadingMessage)
    }

    /**
     * Made on the first onCreateView and kept after the view is destroyed, since the same root is
     * handed back next time.
     */
    var binding: Binding? = null
        private set

    val viewModel: WebviewViewModel by viewModels()

    var onBackPressedCallback: OnBackPressedCallback? = null

    /**
     * Read only in onCreate, and only while the view model holds no url, so after recreation the
     * stored url wins.
     */
    abstract val url: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (viewModel.url.value == null) viewModel.url.value = url
        // Observed with the screen's own lifecycle: a page is loaded only when url changes.
        viewModel.url.observe(this) { url -> if (url != null) binding?.webView?.loadUrl(url) }
        // Back leaves the screen with the cancel message.
        onBackPressedCallback = requireActivity().onBackPressedDispatcher.addCallback(this) {
            // With no cancel message set, the message is an empty string.
            close(1002, viewModel.cancelMessageRes?.let { getString(it) } ?: "")
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The same root comes back on each call, detached from its old parent.
        val root = getPersistentView(inflater, container, R.layout.torvenor_webview)!!
        // A WebView already set up is returned as it is, so settings, script interfaces and
        // clients are not added a second time.
        if (binding != null) return root
        val binding = Binding(root)
        this.binding = binding
        val webView = binding.webView
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Only interfaces in the list at this first call are attached to the WebView.
        viewModel.jsInterfaces.forEach { webView.addJavascriptInterface(it.obj, it.name) }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // Returning null lets the WebView load the request itself; the hook only sees it,
                // with no error response.
                this@WebviewFragment.shouldInterceptRequest(request, null)
                return null
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                // HTTP error responses reach the same hook, this time with the response.
                this@WebviewFragment.shouldInterceptRequest(request, errorResponse)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                this@WebviewFragment.onPageFinished(url)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only main-frame failures reach onReceivedError; failures of a page's images or
                // scripts are not passed on.
                if (request?.isForMainFrame == true) {
                    // A missing error reports code 0.
                    this@WebviewFragment.onReceivedError(error?.errorCode ?: 0, request.url?.toString())
                }
            }
        }
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength)
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the view lifecycle, so text updates stop when the view is destroyed and resume
        // with the next one.
        viewModel.loadingMessage.observe(viewLifecycleOwner) { binding?.loadingMessage?.text = it }
    }

    open fun shouldInterceptRequest(request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
    }

    open fun onPageFinished(url: String?) {
        // Overrides that call super keep this hiding of the loading message.
        binding?.loadingMessage?.visibility = View.GONE
    }

    open fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long
    ) {
    }

    open fun onReceivedError(errorCode: Int, failingUrl: String?) {
        // E.g. code -2 for a page's URL gives "Error -2 loading " followed by that URL.
        close(1002, "Error $errorCode loading $failingUrl")
    }

    open fun close(responseCode: Int, responseMessage: String) {
        activity?.finish()
    }
}
