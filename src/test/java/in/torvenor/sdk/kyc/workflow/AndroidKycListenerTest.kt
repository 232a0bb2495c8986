/*
 * Drives the page-to-app bridge the way the page's script would. It opens KycActivity on the
 * workflow destination with a page URL, takes the AndroidKycListener registered on the fragment's
 * WebView and calls it directly. Each call is followed to its effect: state in the fragment's
 * KycWorkflowViewModel, navigation to the camera screen and back to the same unreloaded WebView,
 * an external viewing activity, and a result that finishes the activity.
 */
package `in`.torvenor.sdk.kyc.workflow

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import `in`.torvenor.sdk.gateway.ui.KycActivity
import `in`.torvenor.sdk.kyc.offline.ui.RecordingWebView
import `in`.torvenor.sdk.kyc.workflow.interfaces.AndroidKycListener
import `in`.torvenor.sdk.kyc.workflow.ui.KycWorkflowFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import sdk.R
import viewmodel.KycWorkflowViewModel

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AndroidKycListenerTest {
    /**
     * Passed in as the "url" extra; the WebView is expected to load exactly this URL.
     */
    private val page = "https://kyc.example.com/workflow"

    private fun start(): Pair<KycActivity, NavHostFragment> {
        val intent = Intent(RuntimeEnvironment.getApplication(), KycActivity::class.java)
            .putExtra("screen", R.id.workflowFragment).putExtra("url", page)
        val activity = Robolectric.buildActivity(KycActivity::class.java, intent).setup().get()
        idle()
        // The content-root NavHostFragment, whose current destination and nav controller the test
        // inspects.
        return activity to activity.supportFragmentManager.findFragmentById(android.R.id.content) as NavHostFragment
    }

    /**
     * Runs what is already due on the paused main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun pageCallsReachTheViewModelCameraAndCaller() {
        val (activity, host) = start()
        val screen = host.childFragmentManager.primaryNavigationFragment as KycWorkflowFragment
        val webView = screen.binding!!.webView
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        // Looked up by the name under which the page's script calls the bridge.
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidKycListener") as AndroidKycListener
        // Scoped to the fragment, not to the activity.
        val vm = ViewModelProvider(screen)[KycWorkflowViewModel::class.java]

        bridge.setCurrentState("{\"step\":\"pan\"}")
        idle()
        assertEquals("{\"step\":\"pan\"}", vm.currentState.value!!.data)

        // The JSON fields become the camera destination's arguments; faceRequired is sent but not
        // checked.
        bridge.startNativeCamera("{\"lensFacing\":0,\"maxRetries\":3,\"faceRequired\":false,\"isBackSide\":true,\"descriptionMessage\":\"PAN front\"}")
        idle()
        val nav = host.navController
        assertEquals(R.id.cameraFragment, nav.currentDestination!!.id)
        val args = nav.currentBackStackEntry!!.arguments!!
        assertEquals(0, args.getInt("lensFacing"))
        assertEquals(3, args.getInt("maxRetries"))
        assertTrue(args.getBoolean("isBackSide"))
        assertEquals("PAN front", args.getString("descriptionMessage"))
        // The camera screen answers "camera_capture" (a null fileUri when left by back) and pops.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(R.id.workflowFragment, nav.currentDestination!!.id)
        assertTrue(vm.cameraCapture.value!!.containsKey("fileUri"))
        // The same WebView is shown again, and its page was not loaded again.
        assertSame(webView, activity.findViewById(R.id.webView))
        assertEquals(listOf(page), Shadow.extract<RecordingWebView>(webView).urls)
        assertFalse(activity.isFinishing)

        // The link goes out as an ACTION_VIEW intent that carries the URL.
        bridge.openExternalLink("https://kyc.example.com/terms")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://kyc.example.com/terms", view.action to view.dataString)
        // Error code 4 and the last state come back in the result with success set to false, and
        // the activity finishes.
        bridge.onFailure(4, "{\"step\":\"pan\"}")
        val failure = shadowOf(activity).resultIntent.extras!!
        assertEquals(listOf(false, 4, "{\"step\":\"pan\"}"), listOf(failure.getBoolean("success"), failure.getInt("error_code"), failure.getString("last_state")))
        assertTrue(activity.isFinishing)

        // A fresh activity is needed because the first one is finishing; onSuccess there sets
        // success to true and finishes it too.
        val (other, _) = start()
        (shadowOf(other.findViewById(R.id.webView) as android.webkit.WebView).getJavascriptInterface("AndroidKycListener") as AndroidKycListener).onSuccess()
        assertTrue(shadowOf(other).resultIntent.extras!!.getBoolean("success") && other.isFinishing)
    }
}
