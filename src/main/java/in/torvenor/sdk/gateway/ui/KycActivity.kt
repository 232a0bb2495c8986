package `in`.torvenor.sdk.gateway.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import com.camera.`in`.mycamera.mlkit.video.TorvenorVideoFragment
import listener.KycWorkflowListener
import sdk.R

/**
 * The SDK's host. Its caller starts it on one screen of the nav graph: the extra "screen" names the
 * destination id and the other extras are that screen's arguments. The screen's answer goes back to
 * the caller as this activity's result.
 */
class KycActivity : AppCompatActivity(), TorvenorVideoFragment.ErrorListener, KycWorkflowListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val host = NavHostFragment()
        supportFragmentManager.beginTransaction().replace(android.R.id.content, host)
            .setPrimaryNavigationFragment(host).commitNow()
        val navController = host.navController
        val graph = navController.navInflater.inflate(R.xml.kyc_nav_graph)
        graph.setStartDestination(intent.getIntExtra("screen", graph.startDestinationId))
        navController.setGraph(graph, intent.extras)
        host.childFragmentManager.addFragmentOnAttachListener { _, fragment ->
            if (fragment is TorvenorVideoFragment) fragment.listener = this
        }
        host.childFragmentManager.setFragmentResultListener("camera_capture", this) { _, result -> answer(result) }
        supportFragmentManager.setFragmentResultListener("offline_ekyc_result", this) { _, result -> answer(result) }
    }

    private fun answer(result: Bundle) {
        setResult(RESULT_OK, Intent().putExtras(result))
        finish()
    }

    override fun onError(message: String) {
        answer(bundleOf("error" to message))
    }

    override fun onSuccess() {
        answer(bundleOf("success" to true))
    }

    override fun onFailure(errorCode: Int, lastState: String) {
        answer(bundleOf("success" to false, "error_code" to errorCode, "last_state" to lastState))
    }

    override fun openExternalLink(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
