/*
 * Tests TorvenorMLCameraFragment inside KycActivity by calling its face and capture callbacks
 * directly instead of using a camera. start() opens KycActivity on the camera screen with the
 * given extras and takes the fragment as the first child of the primary navigation fragment. It
 * then gives the fragment fixed shape bounds of (0,400)-(1080,1500), against which the face()
 * boxes and frame limits are measured. Captures are PNG files written with ImageIO. Cropping goes
 * through CropImageActivity, whose result is handed back to KycActivity, and KycActivity finishes
 * with the cropped Uri in "fileUri".
 */
package `in`.torvenor.sdk.kyc.mlkit

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.google.mlkit.vision.face.Face
import `in`.torvenor.sdk.gateway.ui.KycActivity
import `in`.torvenor.sdk.kyc.cropper.CropImageActivity
import `in`.torvenor.sdk.kyc.cropper.ImageCropper
import `in`.torvenor.sdk.kyc.mlkit.TorvenorMLCameraFragment.LivenessType
import `in`.torvenor.sdk.kyc.mlkit.TorvenorMLCameraFragment.LivenessType.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import res.R
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class TorvenorMLCameraFragmentTest {

    private lateinit var a: KycActivity
    private lateinit var controller: ActivityController<KycActivity>

    /**
     * Every start uses the camera screen as "screen", followed by the caller's extras.
     */
    private fun start(vararg args: Pair<String, Any?>): TorvenorMLCameraFragment {
        val intent = Intent(RuntimeEnvironment.getApplication(), KycActivity::class.java)
            .putExtras(bundleOf("screen" to R.id.cameraFragment, *args))
        controller = Robolectric.buildActivity(KycActivity::class.java, intent).setup()
        a = controller.get()
        // 300 ms of looper time lets navigation attach the fragment before it is looked up.
        idle(300)
        val f = a.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments[0]
        return (f as TorvenorMLCameraFragment).apply { onShapeBoundsChanged(RectF(0f, 400f, 1080f, 1500f)) }
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun v(id: Int) = a.findViewById<View>(id)
    private fun text(id: Int) = (v(id) as TextView).text.toString()

    // Inside the bounds above: left > 0, 100 < top < 400, bottom < 833, right < 600.
    private fun face(x: Float = 0f, y: Float = 0f, smile: Float? = 0.1f, eyes: Float? = 0.9f, box: Rect = Rect(100, 200, 500, 700)) =
        Face(box, x, y, 0f, smile, eyes, eyes)

    // A plain path: Robolectric's legacy image decoder can't open file:// Uris.
    private fun photo(): Uri = Uri.parse(File(a.filesDir, "shot.png").apply {
        // An 800×600 RGB image written by the JVM's ImageIO gives the preview and cropper a real
        // file to decode.
        ImageIO.write(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", this)
    }.path)

    // "Use this" on the preview, then the crop screen's crop answered back; gives the crop request and its file.
    private fun useThisAndCrop(): Pair<Intent, Uri> {
        // "Use this" must open CropImageActivity for result. The test builds it, presses done,
        // reads the cropped Uri from its result and returns that result to KycActivity.
        v(R.id.btn_use_this).performClick()
        val request = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(CropImageActivity::class.java.name, request.component!!.className)
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, request).setup().get()
        crop.findViewById<View>(R.id.torvenor_crop_done).performClick()
        val cropped = ImageCropper.getActivityResult(shadowOf(crop).resultIntent).uri
        shadowOf(a).receiveResult(request, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        return request to cropped
    }

    @Test
    fun selfiePassesTwoDistinctChecksThenAutoCapturesThenAnswersCroppedSelfie() {
        // Selfie mode with a face required, face capture on, 2 retries and lens 0.
        val f = start("selfieMode" to true, "faceRequired" to true, "hasFaceCapture" to true, "maxRetries" to 2, "lensFacing" to 0)
        // Keyed by the instruction text shown in torvenor_txt_message. Each face meets exactly the
        // check it is paired with.
        val passing = mapOf(
            "Blink your eyes" to face(y = 20f, eyes = 0.1f), "Smile please" to face(y = 20f, smile = 0.9f),
            "Look over right shoulder" to face(y = -30f), "Look up side" to face(x = 20f),
            "Look down Side" to face(x = -20f), "Look left Side" to face(y = 30f))
        // The run reads each instruction, then turns its face as asked; none of these faces looks ahead.
        val asked = (1..2).map {
            // A face turned sideways, followed by 1.6 s of looper time, lets the fragment show its
            // next instruction.
            f.onFacesDetected(listOf(face(y = 20f)))
            idle(1600)
            text(R.id.torvenor_txt_message).also { f.onFacesDetected(listOf(passing.getValue(it))) }
        }
        // The two instructions asked must differ.
        assertEquals(2, asked.toSet().size)
        // All checks passed: a face looking ahead requests a capture, which is previewed; "Use this"
        // crops it with the face settings and answers the caller.
        f.onFacesDetected(listOf(face()))
        // The captured image must be shown for preview with the retake controls.
        f.onImageCaptured(photo())
        assertEquals(View.VISIBLE, v(R.id.lnr_retake_layout).visibility)
        val (request, cropped) = useThisAndCrop()
        // Selfie crops use a 1:1 aspect that is not fixed.
        assertEquals(1f, request.getFloatExtra(ImageCropper.EXTRA_ASPECT_X, 0f) / request.getFloatExtra(ImageCropper.EXTRA_ASPECT_Y, 1f))
        assertFalse(request.getBooleanExtra(ImageCropper.EXTRA_FIX_ASPECT, true))
        // After the crop, KycActivity finishes and returns the non-empty cropped file in
        // "fileUri".
        assertTrue(a.isFinishing)
        assertTrue(File(cropped.path!!).length() > 0)
        assertEquals(cropped, shadowOf(a).resultIntent.getParcelableExtra<Uri>("fileUri"))
    }

    @Test
    fun documentRetakeThenFrontAndBackCroppedAt4By2_5() {
        // With isBackSide, a front capture and a back capture are both needed.
        val f = start("isBackSide" to true)
        f.onImageCaptured(photo())
        assertEquals(View.VISIBLE, v(R.id.torvenor_img_preview).visibility)
        // A cancelled crop, then a retake: after a pause the camera starts again.
        v(R.id.btn_use_this).performClick()
        // A cancelled crop leaves the activity on the preview.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        v(R.id.btn_retake).performClick()
        // After a retake, pausing and resuming lets the camera start again. The test then checks
        // that the capture button logs no "Camera not started".
        controller.pause().resume()
        ShadowLog.clear()
        v(R.id.capture_button).performClick()
        assertFalse(ShadowLog.getLogsForTag("Torvenor").any { "Camera not started" in it.msg })
        assertEquals(View.GONE, v(R.id.lnr_retake_layout).visibility)
        var cropped: Uri? = null
        for (side in listOf("Front Side", "Back Side")) {
            assertEquals(side, text(R.id.torvenor_txt_capture))
            f.onImageCaptured(photo())
            val (request, uri) = useThisAndCrop()
            // Document crops use an aspect ratio of 4/2.5, which is 1.6.
            assertEquals(4f / 2.5f, request.getFloatExtra(ImageCropper.EXTRA_ASPECT_X, 0f) / request.getFloatExtra(ImageCropper.EXTRA_ASPECT_Y, 1f))
            cropped = uri
            // The activity finishes only after the back side has been cropped.
            assertEquals(side == "Back Side", a.isFinishing)
        }
        assertTrue(File(cropped!!.path!!).length() > 0)
        assertEquals(cropped, shadowOf(a).resultIntent.getParcelableExtra<Uri>("fileUri"))
    }

    @Test
    fun closeAnswersNullUri() {
        start("faceRequired" to true)
        // Closing finishes with "fileUri" present but null.
        v(R.id.torvenor_close_screen).performClick()
        assertTrue(a.isFinishing)
        val extras = shadowOf(a).resultIntent.extras!!
        assertTrue(extras.containsKey("fileUri"))
        assertNull(extras.get("fileUri"))
    }

    @Test
    fun livenessThresholds() {
        val f = start("faceRequired" to true)
        // A passing check is detected through the shadow vibrator.
        val vibrator = shadowOf(a.getSystemService(Vibrator::class.java))
        fun passes(type: LivenessType, face: Face): Boolean {
            // Each check runs 500 ms of looper time after the previous one.
            idle(500)
            f.checkLiveness(listOf(face), type)
            return vibrator.isVibrating
        }
        // Each row pairs a face that passes with one just past the limit. Look left passes at y 25
        // but not 24.9, look right at -25 but not -24.9, look up at x 8 but not 7.9, look down at
        // -8 but not -7.9. Smile passes at 0.71 but not 0.69, and blink passes with eyes at 0.39
        // but not 0.41.
        for ((type, pass, fail) in listOf(
            Triple(LOOK_LEFT, face(y = 25f), face(y = 24.9f)),
            Triple(LOOK_RIGHT, face(y = -25f), face(y = -24.9f)),
            Triple(LOOK_UP, face(x = 8f), face(x = 7.9f)),
            Triple(LOOK_DOWN, face(x = -8f), face(x = -7.9f)),
            Triple(SMILE, face(smile = 0.71f), face(smile = 0.69f)),
            Triple(EYE_BLINK, face(eyes = 0.39f), face(eyes = 0.41f)))) {
            assertTrue("$type", passes(type, pass))
            assertFalse("$type", passes(type, fail))
            // A face that passes one check must fail a different one. LOOK_LEFT is used as the
            // other check, or SMILE when the row is LOOK_LEFT; for example, a smile of 0.71 fails
            // LOOK_LEFT because y is 0.
            assertFalse("$type", passes(LOOK_LEFT.takeIf { type != it } ?: SMILE, pass))
        }
        // Missing smile or eye probabilities fail their checks.
        assertFalse(passes(SMILE, face(smile = null)))
        assertFalse(passes(EYE_BLINK, face(eyes = null)))
        // A y of 30 would pass LOOK_LEFT, but a box top of 50 puts the face outside the frame, so
        // the check fails.
        assertFalse(passes(LOOK_LEFT, face(y = 30f, box = Rect(100, 50, 500, 700))))
    }

    @Test
    fun faceInFrameLimits() {
        val f = start("faceRequired" to true)
        // The default box lies inside the frame and an empty face list does not.
        assertTrue(f.hasFaceInFrame(listOf(face())))
        assertFalse(f.hasFaceInFrame(emptyList()))
        // Each box breaks one limit: left 0, top 400, top 100, bottom 833 or right 600.
        for (box in listOf(Rect(0, 200, 500, 700), Rect(100, 400, 500, 700), Rect(100, 100, 500, 700),
                Rect(100, 200, 500, 833), Rect(100, 200, 600, 700))) {
            assertFalse("$box", f.hasFaceInFrame(listOf(face(box = box))))
        }
    }

    @Test
    fun pickOfDistinctChecks() {
        val f = start("faceRequired" to true)
        // The first six LivenessType values.
        val all = ArrayList(LivenessType.values().take(6))
        // Over 20 draws, each pick of 3 holds 3 distinct checks.
        repeat(20) { assertEquals(3, f.pickRandomChecks(all, 3).toSet().size) }
        // Asking for all six returns the same list object, and asking for 0 returns an empty list.
        assertSame(all, f.pickRandomChecks(all, 6))
        assertTrue(f.pickRandomChecks(all, 0).isEmpty())
    }
}
