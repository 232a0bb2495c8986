package `in`.torvenor.sdk.kyc.workflow.ui

import android.os.Bundle
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import `in`.torvenor.sdk.gateway.model.JSInterface
import `in`.torvenor.sdk.gateway.ui.WebviewFragment
import `in`.torvenor.sdk.kyc.workflow.interfaces.AndroidKycListener
import listener.KycWorkflowListener
import sdk.R
import viewmodel.KycWorkflowViewModel

/**
 * Shows the KYC workflow page given as the "url" argument. The page reaches the app through
 * AndroidKycListener and may ask for the camera screen, whose answer is kept in the view model.
 */
class KycWorkflowFragment : WebviewFragment() {

    private val workflowViewModel: KycWorkflowViewModel by viewModels()

    override val url: String
        get() = requireArguments().getString("url").orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.jsInterfaces.add(
            JSInterface("AndroidKycListener", AndroidKycListener(workflowViewModel, activity as KycWorkflowListener))
        )
        workflowViewModel.cameraRequest.observe(this) { request ->
            if (request != null) {
                workflowViewModel.cameraRequest.value = null
                findNavController().navigate(R.id.cameraFragment, request.arguments)
            }
        }
        // Replaces the host's own "camera_capture" listener while this screen is alive.
        parentFragmentManager.setFragmentResultListener("camera_capture", this) { _, result ->
            workflowViewModel.cameraCapture.value = result
        }
    }
}
