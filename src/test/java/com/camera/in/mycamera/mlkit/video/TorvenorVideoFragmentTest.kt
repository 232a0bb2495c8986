/*
 * Drives KycActivity under Robolectric, opened directly at the video screen with a camera that
 * never starts, and checks the video and preview screens and the result each exit leaves on the
 * activity. start builds the launch intent and grants permissions, and screen digs the current
 * destination out of the nav host. seeFace posts a fake face through the shared
 * FaceDetectionEvents, idle advances the paused main looper, and toPreview navigates to the
 * preview with a temp file. Face detection, OTP display by mode, instruction lines, playback
 * labels, submit, retake, back, the two-tap stop and missing permissions each get a test.
 */
package com.camera.`in`.mycamera.mlkit.video

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import androidx.camera.core.RetryPolicy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.camera.`in`.mycamera.R
import com.google.mlkit.vision.face.Face
import detection.FaceDetectionEvents
import `in`.torvenor.sdk.gateway.ui.KycActivity
import navigation.DigioVideoFragmentDirections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TorvenorVideoFragmentTest {

    // The device has a front camera that can't be reached here: CameraX gives up at once, so its
    // provider never reaches the screen.
    @Before
    fun noCamera() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true)
        // Shutting down first clears a provider left by an earlier test, since configureInstance
        // only applies before the provider is created. RetryPolicy.NEVER makes the failed start
        // final instead of retried.
        ProcessCameraProvider.shutdown().get()
        ProcessCameraProvider.configureInstance(CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
            .setCameraProviderInitRetryPolicy(RetryPolicy.NEVER).build())
    }

    @After
    fun release() {
        // Shut down again so the next test configures a fresh provider.
        ProcessCameraProvider.shutdown().get()
    }

    /**
     * The extras use the video screen's argument names from DigioVideoFragmentArgs plus screen.
     * lines keeps the first entries of the instruction list, so lines = 3 gives a, b, c; grant =
     * false leaves camera and microphone ungranted.
     */
    private fun start(otpMode: String, grant: Boolean = true, lines: Int = 4): KycActivity {
        val app = RuntimeEnvironment.getApplication()
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val intent = Intent(app, KycActivity::class.java).putExtras(bundleOf(
            "screen" to R.id.videoFragment, "modelName" to "Face_Detection", "headerText" to "4321",
            "otpMode" to otpMode, "otpText" to "Read 4321", "otpAudio" to "Say 4321",
            "userInstruction" to "USER_INSTRUCTION", "instructionLines" to listOf("a", "b", "c", "d").take(lines).toTypedArray()))
        return Robolectric.buildActivity(KycActivity::class.java, intent).setup().get()
    }

    /**
     * The activity's primary navigation fragment is the nav host, and the host's own primary
     * navigation fragment is the destination on screen; !! fails the test if either is missing.
     */
    private fun KycActivity.screen(): Fragment =
        supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!

    /**
     * One face with a 10 × 10 box, its remaining arguments zero or null.
     */
    private fun seeFace() =
        FaceDetectionEvents.getInstance().facesDetected(listOf(Face(Rect(0, 0, 10, 10), 0f, 0f, 0f, null, null, null)))

    /**
     * Robolectric's paused looper runs only when told: idleFor moves its clock ahead by ms and
     * runs every task due by then, so 0 runs only what is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun Fragment.view(id: Int): View = requireView().findViewById(id)

    private fun Fragment.text(id: Int) = (view(id) as TextView).text.toString()

    private fun toPreview(activity: KycActivity, otpType: String): Pair<Fragment, Uri> {
        val file = File.createTempFile("take", ".mp4", activity.cacheDir)
        val uri = Uri.fromFile(file)
        // Uses the video screen's own action, with OTP 4321 and the given otpType.
        activity.screen().findNavController().navigate(DigioVideoFragmentDirections.actionToVideoPreview(uri, "4321", otpType))
        idle()
        return activity.screen() to uri
    }

    @Test
    fun faceShowsRecordThenPreviewPlaysAndSubmitAnswersTheFile() {
        val activity = start("otp_text")
        val video = activity.screen()
        // No face has been seen yet, so the record button is hidden and the button message shown.
        assertEquals(View.GONE, video.view(R.id.fabRecordVideo).visibility)
        assertEquals(View.VISIBLE, video.view(R.id.txt_button_msg).visibility)

        seeFace()
        // Lets the screen's main-thread reaction to the face run before the checks.
        idle(100)
        assertEquals(View.VISIBLE, video.view(R.id.fabRecordVideo).visibility)
        assertEquals(View.VISIBLE, video.view(R.id.torvenor_lnr_otp).visibility)
        assertEquals("4321", video.text(R.id.txt_otp_torvenor))
        assertEquals("Read 4321", video.text(R.id.txt_call_otp))
        // Four lines become bullet lines joined by newlines, and with four the expand arrow
        // appears; the three-line test below shows no arrow.
        assertEquals("* a\n* b\n* c\n* d", video.text(R.id.torvenor_txt_user_instruction))
        assertEquals(View.VISIBLE, video.view(R.id.torvenor_instruction_img).visibility)
        video.view(R.id.torvenor_instruction_img).performClick()
        assertEquals(View.VISIBLE, video.view(R.id.torvenor_txt_user_instruction_more).visibility)
        assertEquals(View.VISIBLE, video.view(R.id.torvenor_instruction_img_up).visibility)

        val (preview, uri) = toPreview(activity, "otp_text")
        assertEquals(View.VISIBLE, preview.view(R.id.torvenor_lnr_prev_otp).visibility)
        assertEquals("OTP 4321", preview.text(R.id.txt_prev_otp_torvenor))
        val play = preview.view(R.id.imagePlay) as ImageView
        // Each tap swaps the play button's drawable, from oval to rectangle and back.
        play.performClick()
        assertEquals(GradientDrawable.RECTANGLE, (play.drawable as GradientDrawable).shape)
        play.performClick()
        assertEquals(GradientDrawable.OVAL, (play.drawable as GradientDrawable).shape)
        val player = preview.view(R.id.video_view) as VideoView
        // The shadowed VideoView never prepares on its own, so the test fires the prepared
        // callback by hand.
        shadowOf(player).onPreparedListener.onPrepared(null)
        // 65 000 ms is 65 s, which mm:ss gives as 01:05 (65 / 60 = 1, 65 % 60 = 5); idle(1000)
        // lets the preview refresh its labels. The total label stays 00:00 here.
        player.seekTo(65_000)
        idle(1000)
        assertEquals("01:05", preview.text(R.id.txt_current_time))
        assertEquals("00:00", preview.text(R.id.txt_total_time))

        // Submit finishes the activity with RESULT_OK and the file uri under fileUri.
        preview.view(R.id.submit_video).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(uri, shadowOf(activity).resultIntent.extras!!.get("fileUri"))
    }

    @Test
    fun retakeWithoutOtpAnswersRetake() {
        val activity = start("otp_none")
        val video = activity.screen()
        // With otp_none the code and its reading instruction stay hidden, and the preview hides
        // its OTP row too.
        assertEquals(View.GONE, video.view(R.id.txt_otp_torvenor).visibility)
        assertEquals(View.GONE, video.view(R.id.txt_call_otp).visibility)

        val (preview, _) = toPreview(activity, "otp_none")
        assertEquals(View.GONE, preview.view(R.id.torvenor_lnr_prev_otp).visibility)
        // Retake answers retake = true and no file uri.
        preview.view(R.id.retake_video).performClick()
        idle()
        val result = shadowOf(activity).resultIntent.extras!!
        assertEquals(true, result.getBoolean("retake"))
        assertEquals(null, result.get("fileUri"))
    }

    @Test
    fun audioOtpShowsTheSpokenCodeAndThreeLinesNeedNoArrow() {
        val video = start("otp_audio", lines = 3).screen()
        assertEquals(View.VISIBLE, video.view(R.id.txt_otp_torvenor).visibility)
        assertEquals("Say 4321", video.text(R.id.txt_call_otp))
        seeFace()
        idle(100)
        assertEquals("* a\n* b\n* c", video.text(R.id.torvenor_txt_user_instruction))
        assertEquals(View.GONE, video.view(R.id.torvenor_instruction_img).visibility)
    }

    @Test
    fun stopNeedsASecondTapWithinThreeSeconds() {
        val video = start("otp_text").screen()
        val toast = video.view(R.id.torvenor_toast_layout)
        // The first tap only shows the toast asking for another tap; after 3 s the toast is gone.
        video.view(R.id.fabstopVideo).performClick()
        assertEquals(View.VISIBLE, toast.visibility)
        assertEquals("Click again to restart recording", video.text(R.id.torvenor_txt_toast))
        idle(3000)
        assertEquals(View.GONE, toast.visibility)
        // Past 3 s the first tap has lapsed: the next one only arms again.
        video.view(R.id.fabstopVideo).performClick()
        assertEquals(View.VISIBLE, toast.visibility)
    }

    @Test
    fun backAnswersNoFile() {
        val activity = start("otp_text")
        // Back on the preview returns to the camera and ends the preview's refresh loop.
        val preview = toPreview(activity, "otp_text").first as TorvenorVideoPreviewFragment
        // Preparing starts the preview's refresh runnable, which the back press below must remove
        // from its handler.
        shadowOf(preview.requireView().findViewById<VideoView>(R.id.video_view)).onPreparedListener.onPrepared(null)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(activity.screen() is TorvenorVideoFragment)
        assertFalse(preview.handler.hasCallbacks(preview.runnable))
        // A second back leaves the video screen, and the result then holds fileUri with a null
        // value.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(activity.isFinishing)
        val result = shadowOf(activity).resultIntent.extras!!
        assertTrue(result.containsKey("fileUri") && result.get("fileUri") == null)
    }

    @Test
    fun missingPermissionsAnswerAnError() {
        // Without the two grants the activity finishes at once with an error message naming camera
        // and microphone.
        val activity = start("otp_text", grant = false)
        assertTrue(activity.isFinishing)
        assertTrue(shadowOf(activity).resultIntent.getStringExtra("error")!!.startsWith("Camera and Microphone"))
    }
}
