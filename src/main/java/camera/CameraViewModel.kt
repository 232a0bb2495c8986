/*
 * Requests the CameraX provider on the first read of processCameraProvider and exposes it as
 * LiveData that emits once the future resolves.
 */
package camera

import android.app.Application
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Emits CameraX's process camera provider once it is ready.
 */
class CameraViewModel(application: Application) : AndroidViewModel(application) {

    val processCameraProvider: LiveData<ProcessCameraProvider> by lazy {
        val liveData = MutableLiveData<ProcessCameraProvider>()
        val future = ProcessCameraProvider.getInstance(application)
        // The listener runs on the main executor, so value can be set directly; if the future
        // fails the error is logged and the LiveData never emits.
        future.addListener({
            try {
                liveData.value = future.get()
            } catch (e: Exception) {
                android.util.Log.e("CameraViewModel", "Camera provider unavailable", e)
            }
        }, ContextCompat.getMainExecutor(application))
        liveData
    }
}
