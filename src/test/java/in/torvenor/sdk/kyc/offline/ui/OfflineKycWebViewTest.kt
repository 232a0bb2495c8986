/*
 * Runs the offline KYC screen under Robolectric and plays the web page's part by hand. start()
 * opens KycActivity on the offline KYC destination and finds the OfflineKycWebView fragment. Each
 * test then calls that fragment's JavaScript callbacks and WebViewClient hooks directly, and
 * checks the javascript: URLs it loaded, its views, the activity-scoped OkycViewModel and the
 * activity result. RecordingWebView, installed as the WebView shadow, keeps every loaded URL so
 * that injections and restarts can be counted. Every test calls start() first, since the fields
 * and helpers read what it sets.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import `in`.torvenor.sdk.gateway.ui.KycActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import sdk.R
import viewmodel.OkycViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** Keeps every URL the WebView is asked to load. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * There is one list per WebView, and each start() makes a new WebView, so the counts below
     * begin with that WebView's single first load.
     */
    val urls = mutableListOf<String>()

    @Implementation
    override fun loadUrl(url: String) {
        urls += url
        // Passing the call on keeps lastLoadedUrl current, and the tests read it alongside this
        // list.
        super.loadUrl(url)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class OfflineKycWebViewTest {
    private lateinit var activity: KycActivity
    private lateinit var web: OfflineKycWebView
    /**
     * Read through the fragment each time, so it follows the WebView of the latest start().
     */
    private val webView get() = web.binding!!.webView
    /**
     * Returns the instance the activity already holds; the assertions on it hold only if the
     * screen uses this same model.
     */
    private val vm get() = ViewModelProvider(activity, OkycViewModel.factory())[OkycViewModel::class.java]

    private fun start() {
        // The cast further down expects the "screen" extra to open the offline KYC fragment.
        val intent = Intent(RuntimeEnvironment.getApplication(), KycActivity::class.java)
            .putExtra("screen", R.id.offlineKycFragment)
        activity = Robolectric.buildActivity(KycActivity::class.java, intent).setup().get()
        idle()
        val host = activity.supportFragmentManager.findFragmentById(android.R.id.content) as NavHostFragment
        val screen = host.childFragmentManager.primaryNavigationFragment as OfflineKycFragment
        web = screen.childFragmentManager.findFragmentById(R.id.okycWebContainer) as OfflineKycWebView
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that is due by then.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun loaded() = Shadow.extract<RecordingWebView>(webView).urls
    /**
     * Searches the whole load history, so an earlier injection still matches later in a test.
     */
    private fun injected(s: String) = loaded().any { it.startsWith("javascript:") && it.contains(s) }
    /**
     * Robolectric fetches no pages, so the tests report each finished page to the screen's client
     * themselves.
     */
    private fun finish(url: String) = shadowOf(webView).webViewClient.onPageFinished(webView, url)
    private fun <T : View> v(id: Int) = activity.findViewById<T>(id)
    private fun shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    private fun answer() = shadowOf(activity).resultIntent?.extras
    /**
     * For example, the bytes of "xml" give "data:text/plain;base64,eG1s"; NO_WRAP keeps the Base64
     * on one line.
     */
    private fun dataUrl(type: String, b: ByteArray) = "data:$type;base64," + Base64.encodeToString(b, Base64.NO_WRAP)
    /**
     * A decodable 8x8 JPEG, unlike the two-byte PNG used in dataUrls.
     */
    private fun jpeg() = dataUrl("image/jpeg", ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray())

    @Test
    fun aadhaarOtpShareCodeAndDownloadAnswer1001() {
        start()
        assertEquals("https://myaadhaar.uidai.gov.in", shadowOf(webView).lastLoadedUrl)
        finish("https://myaadhaar.uidai.gov.in/")
        idle(2000)
        assertTrue(injected("buttonClicked('login')"))
        web.buttonClicked("login")
        // Only the URL matters here, as it names the captcha endpoint; the other members return
        // fixed values.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://tathya.uidai.gov.in/generateCaptcha")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)
        finish("https://tathya.uidai.gov.in/login")
        idle(2000)
        assertTrue(injected("UIDAIListener.setCaptcha("))
        web.setCaptcha(jpeg())
        web.messageChange(null, null)
        idle()
        assertTrue((v<ImageView>(R.id.okycCaptcha).drawable as BitmapDrawable).bitmap != null)
        v<EditText>(R.id.okycUid).setText("999911112222")
        v<EditText>(R.id.okycCaptchaInput).setText("x7Kp2")
        v<Button>(R.id.okycSubmit).performClick()
        idle(1000)
        assertTrue(injected("inputElement.value = \"999911112222\"") && injected("inputElement.value = \"x7Kp2\""))
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("submit-btn"))

        // A success message switches the screen to OTP entry, and an error message switches it
        // back to Aadhaar entry.
        web.messageChange(null, "OTP Generation Successful")
        idle()
        assertTrue(shown(R.id.okycOtpGroup) && !shown(R.id.okycAadhaarGroup))
        web.messageChange("Invalid OTP", null)
        idle()
        assertTrue(shown(R.id.okycAadhaarGroup) && !shown(R.id.okycOtpGroup))

        finish("https://myaadhaar.uidai.gov.in/auth/redirect?code=1")
        idle(2000)
        assertTrue(injected("buttonClicked('offline ekyc')"))
        web.buttonClicked("offline ekyc")
        idle(2000)
        assertTrue(shown(R.id.okycShareCodeGroup) && injected("UIDAIListener.shareCode('')"))
        web.shareCode("4821")
        idle()
        assertEquals("4821", v<TextView>(R.id.okycShareCode).text.toString())
        v<Button>(R.id.okycDownload).performClick()
        idle(2000)
        assertTrue(injected("download[1].click()"))
        // A six-byte PDF data URL yields code 1001, the share code and a file that holds those
        // same bytes.
        web.onDownloadStart(dataUrl("application/pdf", "PK-xml".toByteArray()), "", "", "application/pdf", 6)
        idle()
        val answer = answer()!!
        assertEquals(1001, answer.getInt("response_code"))
        assertEquals("4821", answer.getString("share_code"))
        assertEquals("PK-xml", File(answer.getParcelable("aadhaar_xml", Uri::class.java)!!.path!!).readText())
        assertTrue(activity.isFinishing)
    }

    /** Broken pages, time-outs and errors restart from the first page; the 4th failure answers 1002. */
    @Test
    fun failuresRestartAndTheFourthAnswers1002() {
        val base = "https://myaadhaar.uidai.gov.in"
        start()
        // Each HTML error reloads the first page, so the counts are 2, 3 and 4 once the initial
        // load is included.
        repeat(3) {
            web.onHTMLError()
            idle()
            assertEquals(it + 2, loaded().count { u -> u == base })
            assertEquals(activity.getString(R.string.loading_captcha), v<TextView>(R.id.okycStatus).text.toString())
        }
        assertNull(answer())
        web.onHTMLError()
        idle()
        assertEquals(1002, answer()!!.getInt("response_code"))

        start()
        // With no page ever finishing, two reloads happen by 29 s and the 1002 answer comes at 30
        // s.
        idle(29000)
        assertEquals(2, shadowOf(webView).reloadInvocations)
        assertNull(answer())
        idle(1000)
        assertEquals(1002, answer()!!.getInt("response_code"))

        start()
        // A network error -2 restarts the flow within 4 s; a second one answers 1002 exactly 4 s
        // after it, and not yet at 3.9 s.
        web.onReceivedError(-2, base)
        idle(4000)
        assertEquals(2, loaded().count { it == base })
        web.onReceivedError(-2, base)
        idle(3900)
        assertNull(answer())
        idle(100)
        assertEquals(1002, answer()!!.getInt("response_code"))
    }

    @Test
    fun resendCountdown() {
        start()
        val resend = v<Button>(R.id.okycResend)
        // The plain "Resend OTP" has no number in it and leaves 45 in place.
        web.resentOtpMessageChange("Resend OTP in 45s")
        web.resentOtpMessageChange("Resend OTP")
        idle()
        assertEquals(45, vm.resendCounter.value)
        assertTrue(!resend.isEnabled && resend.text.contains("45"))
        web.resentOtpMessageChange("Resend OTP in 1s")
        idle()
        assertEquals(1, vm.resendCounter.value)
        // The counter ticks down once a second, past 0 to -1, and -1 enables the button.
        idle(1000)
        assertEquals(0, vm.resendCounter.value)
        idle(1000)
        assertEquals(-1, vm.resendCounter.value)
        assertTrue(resend.isEnabled)
        // A click sets the counter to 60, and after that neither the text "1s" nor 3 s of time
        // moves it.
        resend.performClick()
        assertEquals(60, vm.resendCounter.value)
        web.resentOtpMessageChange("1s")
        idle(3000)
        assertEquals(60, vm.resendCounter.value)
    }

    @Test
    fun dataUrls() {
        start()
        vm.captchaInput.value = "old"
        vm.captchaLoading.value = true
        // An undecodable image and a null both leave the bitmap empty and keep the typed input.
        web.setCaptcha(dataUrl("image/png", byteArrayOf(1, 2)))
        web.setCaptcha(null)
        assertNull(vm.captchaBitmap.value)
        assertEquals("old", vm.captchaInput.value)
        web.setCaptcha(jpeg())
        assertTrue(vm.captchaBitmap.value != null && vm.captchaInput.value == "" && !vm.captchaLoading.value)

        // A plain-text data URL is taken as the XML too. A zip answers 1002; it needs a fresh
        // start first because this download finished the activity.
        web.onDownloadStart(dataUrl("text/plain", "xml".toByteArray()), "", "", "text/plain", 3)
        assertEquals("xml", File(answer()!!.getParcelable("aadhaar_xml", Uri::class.java)!!.path!!).readText())
        start()
        web.onDownloadStart(dataUrl("application/zip", "zip".toByteArray()), "", "", "application/zip", 3)
        idle()
        assertEquals(1002, answer()!!.getInt("response_code"))
    }
}
