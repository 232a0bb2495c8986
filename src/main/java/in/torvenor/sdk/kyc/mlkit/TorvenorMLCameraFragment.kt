/*
 * Runs a camera screen that captures either a document or a face and returns the image under the
 * fragment result key camera_capture. A document can have a front and a back side, and a face
 * capture can require randomly chosen liveness gestures. Navigation arguments are loaded into
 * fields first, then the views are bound, and the camera is built once the view model delivers a
 * ProcessCameraProvider. CameraSource reports captured images and use cases to bind through this
 * fragment, and FaceAnalyzer reports detected faces, which pass through onFacesDetected and
 * checkLiveness to clear gesture flags and possibly auto-capture. A capture shows a preview with
 * Retake and Use this, and Use this goes either straight to the result or through the cropper,
 * whose result may loop back for the back side. The round border view is removed on preview and
 * re-added by onGlobalLayout whenever layoutPending is set.
 */
package `in`.torvenor.sdk.kyc.mlkit

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavArgsLazy
import androidx.navigation.fragment.findNavController

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.mlkit.vision.face.Face

import camera.CameraFragmentArgs
import camera.CameraSource
import camera.CameraViewModel

import feedback.LivenessFeedback

import `in`.torvenor.sdk.kyc.cropper.CropImageView
import `in`.torvenor.sdk.kyc.cropper.ImageCropper
import `in`.torvenor.sdk.kyc.shape.TorvenorRoundBorderView

import analyzer.FaceAnalyzer

import res.R

import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Implements four callback interfaces so CameraSource, FaceAnalyzer, the preview's layout observer
 * and the border view all report into the same shared fields.
 */
class TorvenorMLCameraFragment : Fragment(), CameraSource.ImageCaptureCallback, FaceAnalyzer.AnalyzerCallBack, ViewTreeObserver.OnGlobalLayoutListener, TorvenorRoundBorderView.RoundBorderCallback {

    private lateinit var mActivity: AppCompatActivity
    private var backPressCallback: OnBackPressedCallback? = null
    private lateinit var previewView: PreviewView
    private lateinit var graphicOverlay: GraphicOverlay
    private lateinit var captureButton: FloatingActionButton
    private lateinit var retakeLayout: LinearLayout
    private lateinit var retakeButton: Button
    private lateinit var useThisButton: Button
    private lateinit var closeButton: ImageView
    private lateinit var directionLayout: LinearLayout
    private lateinit var directionIcon: ImageView
    private lateinit var directionLeft: ImageView
    private lateinit var messageText: TextView
    private lateinit var captureText: TextView
    private lateinit var directionProgress: ProgressBar
    private lateinit var imagePreview: ImageView

    private lateinit var descriptionText: TextView
    private lateinit var errorLayout: LinearLayout

    private lateinit var message1Text: TextView
    private lateinit var message2Text: TextView
    /**
     * Parsed lazily on first read of args; a read while the fragment has no arguments throws from
     * ArgumentsProvider.
     */
    private val argsDelegate: NavArgsLazy<CameraFragmentArgs> =
        NavArgsLazy(CameraFragmentArgs::class, ArgumentsProvider(this))

    /**
     * These are filled by loadConfig from the navigation args before any view or camera setup
     * reads them.
     */
    private var lensFacing: Int = CameraSelector.LENS_FACING_UNKNOWN
    private var selfieMode: Boolean = false
    private var maxRetries: Int = 0
    private var descriptionMessage: String? = null
    private var errorMessage1: String? = null
    private var errorMessage2: String? = null

    /**
     * Each gesture flag stays true until checkLiveness sees that gesture pass; resetLivenessFlags
     * sets all five back to true after a capture preview or a pause.
     */
    private var lookLeftEnabled: Boolean = true
    private var lookRightEnabled: Boolean = true
    private var smileEnabled: Boolean = true
    private var lookDownEnabled: Boolean = true
    private var lookUpEnabled: Boolean = true
    private lateinit var roundBorderView: TorvenorRoundBorderView
    /**
     * Holds the text last applied by showDirectionMessage; it is written only when the delayed
     * update actually runs.
     */
    private var lastMessage: String = ""
    /**
     * UNKNOWN matches no gesture branch in checkLiveness, so only its straight-head auto-capture
     * test can act on it.
     */
    enum class LivenessType{ LOOK_RIGHT,LOOK_LEFT,LOOK_UP,LOOK_DOWN,SMILE,EYE_BLINK,UNKNOWN}
    private lateinit var imageUri: Uri
    /**
     * livenessChecks is the full pool of gestures, and selectedChecks is the subset that
     * onFacesDetected asks the user for.
     */
    private var livenessChecks = ArrayList<LivenessType>()
    private var selectedChecks = ArrayList<LivenessType>()
    lateinit var faceBoundingBox: Rect
    lateinit var shapeBoundingBox: RectF
    /**
     * Set in onShapeBoundsChanged from the border shape, and used as the bottom and right limits a
     * face box must stay under.
     */
    private var maxFaceBottom: Int = 0
    private var maxFaceRight: Int = 0
    private lateinit var cameraProvider: ProcessCameraProvider
    /**
     * Becomes true after the front crop of a two-sided document; from then on updateCaptureUi
     * labels the capture as the back side.
     */
    private var frontDone = false
    /**
     * Holds 203 while the cropper is open and is reset to -1 once its result is handled.
     */
    private var pendingRequestCode = -1
    /**
     * Starts equal to selfieMode; onCaptureRequested clears it, so at most one auto-capture
     * happens until loadConfig runs again.
     */
    private var autoCaptureEnabled = false
    /**
     * True from the crop screen's start until a crop advances to the back side or a retake restarts
     * the camera. onResume then leaves the camera stopped and onPause leaves the capture UI alone.
     */
    private var cropPending: Boolean = false
    /**
     * Set when a capture is previewed, so restartCamera and onResume call onGlobalLayout to re-add
     * the border view that showPreview removed.
     */
    private var layoutPending: Boolean = false
    /**
     * Built anew in startCameraSetup each time the provider LiveData emits and null before that,
     * so the ?. calls do nothing early.
     */
    private var cameraController: CameraSource? = null
    /**
     * Crop defaults are 1:1 without a fixed ratio. startCropFlow switches documents to a fixed
     * 4:2.5, so an 800 px wide crop box is held at 500 px tall.
     */
    private var cropAspectX = 1f
    private var cropAspectY = 1f
    private var cropFixAspect = false
    private var hasFaceCapture: Boolean = false
    private var faceRequired: Boolean = false
    /**
     * isBackSideFlag only chooses the side label, while isBackSide decides whether the first crop
     * loops back for a second capture.
     */
    private var isBackSideFlag: Boolean = false
    private var isBackSide: Boolean = false
    /**
     * Set once both eyes read as closed in checkLiveness; after that onFacesDetected no longer
     * asks for a blink.
     */
    private var blinkDone: Boolean = false

    /**
     * Holds the instruction text that updateCaptureUi last chose and copied into captureText.
     */
    private var captureInstruction: String? = null

    /**
     * Opens the cropper on the captured image held in imageUri; documents get a fixed 4:2.5 ratio
     * and faces keep the defaults. cropPending is set before launch so that onResume, on return
     * from the crop screen, keeps the camera stopped.
     */
    fun startCropFlow(uri: Uri) {


        if (!faceRequired) {
            cropAspectX = 4f
            cropAspectY = 2.5f
            cropFixAspect = true
        }

        pendingRequestCode = 203
        cropPending = true
        ImageCropper.from(imageUri)
            .setAspectRatio(cropAspectX, cropAspectY)
            .setFixAspectRatio(cropFixAspect)
            .setGuidelines(CropImageView.Guidelines.ON)
            .start(cropLauncher, mActivity, this)
    }

    /**
     * Registered while the fragment is being constructed, as the Activity Result API requires
     * registration before the fragment starts. The result is routed with the code saved by
     * startCropFlow, which is then cleared.
     */
    private val cropLauncher: ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                onCropResult(pendingRequestCode, result.resultCode, result.data)
                pendingRequestCode = -1
            }

    /**
     * Delivers the final image under key camera_capture with entry fileUri and leaves the screen;
     * the back callback is disabled first so it cannot send its own null result afterwards.
     */
    private fun onCameraResult(imageUri:Uri){
        backPressCallback?.isEnabled = false
        setFragmentResult(
            "camera_capture",
            bundleOf("fileUri" to imageUri)
        )
        findNavController().popBackStack()

    }

    /**
     * Ignores results that don't carry code 203. A cancelled crop changes nothing and leaves
     * cropPending set, so the camera stays stopped until Retake calls restartCamera.
     */
    fun onCropResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == 203) {


            // Parsed before the result code is checked, but result.uri is only used on RESULT_OK.
            val result = ImageCropper.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val croppedUri = result.uri

                // Take a two-sided document with isBackSide true, frontDone false and faceRequired
                // false: its first successful crop only marks the front as done and resets the
                // capture UI. The next crop then falls to the else branch and is returned.
                if (isBackSide && !frontDone && !faceRequired) {
                    // Front side done, start over for the back side
                    frontDone = true
                    cropPending = false
                    resetCaptureUi()
                } else {
                    onCameraResult(croppedUri)
                }
            }
        }
    }
    /**
     * Re-arms all five gesture checks; it is called after each capture preview and on pause.
     */
    fun resetLivenessFlags(){
        lookLeftEnabled = true
        lookRightEnabled = true
        smileEnabled = true
        lookDownEnabled = true
        lookUpEnabled = true
    }

    private fun restartCamera(){
        // The border view was removed by showPreview, so it is re-added before the camera starts.
        // A crop left by cancelling no longer holds the camera off.
        cropPending = false
        // The border view is re-added through onGlobalLayout only when a preview removed it, which
        // avoids adding it twice.
        if(layoutPending){
            onGlobalLayout()
        }
        cameraController?.start()
        resetCaptureUi()
    }


    /**
     * Shows the description only when it has non-blank text, hiding the error layout. The change
     * is posted to the main looper, so it runs on the main thread after the current message.
     */
    fun showDescriptionIfAny() {
        if (descriptionMessage?.trim()?.isNotEmpty() == true) {
            Handler(Looper.getMainLooper()).post {
                errorLayout.visibility = View.GONE
                descriptionText.visibility = View.VISIBLE
                descriptionText.text = descriptionMessage
            }
        }
    }

    /**
     * Shown only when errorMessage1 has non-blank text; errorMessage2 is set next to it as it
     * stands, even when it is null.
     */
    fun showErrorIfAny() {
        if (errorMessage1?.trim()?.isNotEmpty() == true) {
            Handler(Looper.getMainLooper()).post {
                descriptionText.visibility = View.GONE
                errorLayout.visibility = View.VISIBLE

                message1Text.text = errorMessage1
                message2Text.text = errorMessage2
            }
        }
    }

    /**
     * Must run before bindViews, which reads faceRequired and maxRetries, and before camera setup,
     * which reads lensFacing and selfieMode.
     */
    private fun loadConfig() {
        lensFacing = args.lensFacing
        selfieMode = args.selfieMode
        maxRetries = args.maxRetries
        descriptionMessage = args.descriptionMessage
        errorMessage1 = args.errorMessage1
        errorMessage2 = args.errorMessage2
        faceRequired = args.faceRequired
        isBackSide = args.isBackSide
        isBackSideFlag = args.isBackSideFlag
        hasFaceCapture = args.hasFaceCapture
        autoCaptureEnabled = selfieMode
    }


    /**
     * Returns to live capture by hiding the retake bar, preview image and arrows. Clearing
     * lastMessage lets the next direction prompt show even when it repeats the previous one.
     */
    private fun resetCaptureUi() {
        retakeLayout.visibility = View.GONE
        directionLayout.visibility = View.VISIBLE
        messageText.text = ""
        directionIcon.visibility = View.GONE
        directionLeft.visibility = View.GONE
        lastMessage = ""

        imagePreview.visibility = View.GONE
        updateCaptureUi(null)
    }

    /**
     * Switches to the captured-image state: it hides capture, shows Retake and Use this, removes
     * the round border and re-arms the gestures.
     */
    private fun showPreview() {

        Handler(Looper.getMainLooper()).post {
            captureButton.hide()
        }
        retakeLayout.visibility = View.VISIBLE

        // The cast requires previewView to sit directly inside a RelativeLayout; onGlobalLayout
        // relies on the same parent.
        val parent = previewView.parent as RelativeLayout
        parent.removeView(roundBorderView)

        resetLivenessFlags()
    }


    private fun bindViews(v: View) {
        previewView = v.findViewById(R.id.preview_view)
        graphicOverlay = v.findViewById(R.id.graphic_overlay)
        captureButton = v.findViewById(R.id.capture_button)
        retakeLayout = v.findViewById(R.id.lnr_retake_layout)
        retakeButton = v.findViewById(R.id.btn_retake)
        useThisButton = v.findViewById(R.id.btn_use_this)
        closeButton = v.findViewById(R.id.torvenor_close_screen)
        directionLayout = v.findViewById(R.id.torvenor_lnr_direction_layout)
        directionIcon = v.findViewById(R.id.torvenor_direction_icon)
        directionLeft = v.findViewById(R.id.torvenor_direction_left)
        messageText = v.findViewById(R.id.torvenor_txt_message)
        captureText = v.findViewById(R.id.torvenor_txt_capture)
        directionProgress = v.findViewById(R.id.torvenor_progress_direction)
        imagePreview = v.findViewById(R.id.torvenor_img_preview)
        // onGlobalLayout runs once the preview has its size and then unregisters itself.
        previewView.viewTreeObserver.addOnGlobalLayoutListener(this)
        // Created before the updateCaptureUi calls below, because they set its frame color; it
        // reports its shape bounds back through onShapeBoundsChanged.
        roundBorderView = TorvenorRoundBorderView(mActivity, this)

        descriptionText = v.findViewById(R.id.torvenor_txt_description)
        errorLayout = v.findViewById(R.id.torvenor_lnr_error)
        message1Text = v.findViewById(R.id.torvenor_txt_message1)
        message2Text = v.findViewById(R.id.torvenor_txt_message2)

        captureButton.hide()
        imagePreview.visibility = View.GONE
        updateCaptureUi(null)
        setupClickListeners()

        descriptionText.visibility = View.GONE
        errorLayout.visibility = View.GONE
        // Error text, if present, replaces the description on the first screen.
        showErrorIfAny()

        // Only face captures register for face results and pick liveness gestures. For example,
        // maxRetries 2 picks two distinct gestures out of six, and 6 or more keeps all six.
        if (faceRequired) {
            FaceAnalyzer.getInstance().setCallback(this)
            captureInstruction = "Position your face in the circle"
            initLivenessChecks()
            updateCaptureUi(null)
            selectedChecks = pickRandomChecks(livenessChecks, maxRetries)
        }

    }


    /**
     * The view model is scoped to this fragment, and its provider LiveData is observed with the
     * view lifecycle, so each emission while the view exists builds the camera.
     */
    private fun setupViewModel() {
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(mActivity.application)

        val cameraViewModel = ViewModelProvider(this, factory)[CameraViewModel::class.java]

        cameraViewModel.processCameraProvider.observe(viewLifecycleOwner) {
            cameraProvider = it
            startCameraSetup()
        }
    }

    /**
     * Needs cameraProvider to be set, so it is only called from the provider observer.
     */
    private fun startCameraSetup() {

        // Selfie mode passes selector value 2 and every other mode passes 1, alongside lensFacing.
        val cameraSelectorInt = if (selfieMode) 2 else 1

        // Face detection is requested only when a face is required and hasFaceCapture is set;
        // every other combination passes NOT_REQUIRED.
        val livenessCheck = if (faceRequired) {
            if (hasFaceCapture) "Face_Detection" else "NOT_REQUIRED"
        } else {
            "NOT_REQUIRED"
        }

        cameraController = CameraSource.Builder()
                .setActivity(mActivity)
                .setLensFacing(lensFacing)
                .setGraphicOverlay(graphicOverlay)
                .setPreviewView(previewView)
                .setLivenessCheck(livenessCheck)
                .setCameraProvider(cameraProvider)
                .setCallback(this)
                .setSelfieMode(selfieMode)
                .setCameraSelector(cameraSelectorInt)
                .build()

        // start camera
        cameraController?.start()
    }

    private fun setupClickListeners() {

        useThisButton.setOnClickListener {
            // Face captures skip cropping, except in selfie mode, where the selfie is cropped 1:1.
            if (faceRequired) {

                if (!selfieMode) {
                    onCameraResult(imageUri)
                } else {
                    startCropFlow(imageUri)
                }
            } else {
                // front/back preview OK
                startCropFlow(imageUri)
            }
        }


        // Retake discards the preview and brings back the live camera through restartCamera.
        retakeButton.setOnClickListener {

            restartCamera()
        }


        // Manual capture; the image comes back through onImageCaptured.
        captureButton.setOnClickListener {
            cameraController?.capture()
        }

        // Goes through the activity's back handling, so while the registered callback is enabled
        // it sends a null fileUri and pops the screen.
        closeButton.setOnClickListener {
            mActivity.onBackPressed()

        }

    }

     /**
      * Picks count distinct gestures by drawing random indexes until enough unique ones are found.
      * A count at or above the source size returns the source list itself, and zero or a negative
      * count returns an empty list. For example, six gestures and count 3 might yield SMILE,
      * EYE_BLINK, LOOK_UP in draw order.
      */
     fun pickRandomChecks(
            source: ArrayList<LivenessType>,
            count: Int
    ): ArrayList<LivenessType> {

        if (count >= source.size) {
            return source
        }

        val result = ArrayList<LivenessType>()
        val size = source.size

        // Duplicates are redrawn, so the loop ends only when count unique items exist, which the
        // size check above guarantees is possible.
        while (result.size < count) {
            val item = source[Random.nextInt(size)]
            if (!result.contains(item)) {
                result.add(item)
            }
        }

        return result
    }


    /**
     * Parsed from the fragment arguments on first access through argsDelegate.
     */
    val args: CameraFragmentArgs get() = argsDelegate.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enabled from the start, so back sends a null fileUri under camera_capture and pops the
        // screen; it disables itself first so it handles no later back presses.
        backPressCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                isEnabled = false

                setFragmentResult(
                        "camera_capture",
                        bundleOf("fileUri" to null)
                )

                findNavController().popBackStack()
            }
        }

        // Registered with this fragment as lifecycle owner, so the dispatcher uses it only while
        // the fragment is started.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressCallback!!)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        // The host must be an AppCompatActivity, or this cast throws.
        mActivity = activity as AppCompatActivity

        val v = inflater.inflate(R.layout.fragment_torvenor_camera_x, container, false)


        loadConfig()
        // The provider observer is tied to the view lifecycle, and LiveData delivers only once
        // that lifecycle is started, which comes after bindViews below.
        setupViewModel()
        bindViews(v)

        return v
    }

    /**
     * Fills the pool that pickRandomChecks draws from; the clear() keeps repeated calls from
     * duplicating entries.
     */
    fun initLivenessChecks() {
        livenessChecks.clear()
        livenessChecks.add(LivenessType.EYE_BLINK)
        livenessChecks.add(LivenessType.LOOK_DOWN)
        livenessChecks.add(LivenessType.LOOK_LEFT)
        livenessChecks.add(LivenessType.LOOK_RIGHT)
        livenessChecks.add(LivenessType.LOOK_UP)
        livenessChecks.add(LivenessType.SMILE)
    }



    /**
     * Stops the camera controller if one was built.
     */
    override fun onDestroy() {
        super.onDestroy()
         cameraController?.stop()
    }

    /**
     * Pins the preview's layout params to its measured pixel size and adds the border view with
     * those same params, so the overlay matches the preview. It is also called directly when
     * layoutPending is set.
     */
    override fun onGlobalLayout() {
        layoutPending = false
        previewView.viewTreeObserver.removeOnGlobalLayoutListener(this)

        val params = previewView.layoutParams
        params.width = previewView.width
        params.height = previewView.height
        previewView.layoutParams = params

        val parent = previewView.parent as RelativeLayout
        parent.addView(roundBorderView, previewView.layoutParams)


        val diameter = Math.min(previewView.width, previewView.height)


        roundBorderView.apply {
            // For example, a 1080x1920 preview gives radius 540.
            setRadius(diameter / 2)
            // An ARGB value with alpha 0x77 and black color bits, giving a partly transparent dark
            // mask.
            setMaskColor((0x77 shl 24) or 0x0)
            setDrawRectangle(faceRequired)
            // Blue when a face is required without face detection and white otherwise;
            // updateCaptureUi recolors it later.
            setFrameColor(
                    if (faceRequired && !hasFaceCapture) {
                        Color.parseColor("#0060AB")
                    } else {
                        Color.WHITE
                    }
            )

            redraw()
        }
    }


    /**
     * Shows the message after 1.5 s and chooses which arrow to show by the id of the passed view;
     * a null view hides both arrows. Because lastMessage changes only inside the delayed block, a
     * repeated message is skipped only once its earlier update has run.
     */
    fun showDirectionMessage(view: TextView, message: String, directionView: View?) {
        if (message != lastMessage) {
            Handler(Looper.getMainLooper()).postDelayed({
                lastMessage = message
                view.text = message
                when (directionView?.id) {
                    R.id.torvenor_direction_icon -> {
                        directionIcon.visibility = View.VISIBLE
                        directionLeft.visibility = View.GONE
                    }
                    R.id.torvenor_direction_left -> {
                        directionLeft.visibility = View.VISIBLE
                        directionIcon.visibility = View.GONE
                    }
                    else -> {
                        directionLeft.visibility = View.GONE
                        directionIcon.visibility = View.GONE
                    }
                }
            }, 1500L)
        }
    }

    /**
     * Returns early while no controller exists and leaves autoCaptureEnabled unchanged in that
     * case.
     */
    fun onCaptureRequested() {
        // Clearing autoCaptureEnabled stops further auto-captures.
        val controller = cameraController ?: return
        autoCaptureEnabled = false
        controller.capture()
    }

    /**
     * Stops the camera and re-arms the gestures. While a crop is open the capture text is left
     * alone, so the screen does not switch back to the live-capture state behind the cropper.
     */
    override fun onPause() {
        super.onPause()
        cameraController?.let {
            it.stop()
            resetLivenessFlags()
             if (!cropPending) updateCaptureUi(null)
        }

    }

    /**
     * With a crop open the camera stays stopped; otherwise the border is re-added if needed and
     * the camera restarts with a fresh capture UI.
     */
    override fun onResume() {
        super.onResume()
        if (!cropPending) {
            if(layoutPending){
                onGlobalLayout()
            }
            cameraController?.let {
                it.start()
                resetCaptureUi()
            }
        }
    }

    /**
     * CameraSource hands back its use cases so they are bound to this fragment's lifecycle; this
     * one binds the preview alone.
     */
    override fun bindPreviewUseCase(
            cameraProvider: ProcessCameraProvider,
            cameraSelector: CameraSelector,
            preview: Preview) {
        cameraProvider.bindToLifecycle(this, cameraSelector, preview)
    }

    /**
     * Binds capture and analysis together on the same camera selector.
     */
    override fun bindAnalysisUseCases(
            cameraProvider: ProcessCameraProvider,
            cameraSelector: CameraSelector,
            imageCapture: ImageCapture,
            analysis: ImageAnalysis
    ) {
        cameraProvider.bindToLifecycle(this, cameraSelector, imageCapture, analysis)
    }

    /**
     * The face limits are the shape's bottom and right edges divided by 1.8, so a bottom and right
     * of 1080 both give 600.
     */
    override fun onShapeBoundsChanged(bounds: RectF) {

        shapeBoundingBox = bounds

        maxFaceBottom = (shapeBoundingBox.bottom / 1.8).roundToInt()
        maxFaceRight = (shapeBoundingBox.right / 1.8).roundToInt()
    }

    /**
     * In selfie mode at most one check is asked per frame, in the order blink, smile, right, up,
     * down, left, and only checks that were selected and not yet passed. Once all have passed,
     * auto-capture is attempted while autoCaptureEnabled is set; otherwise the capture button is shown.
     */
    override fun onFacesDetected(allFaces: List<Face>) {
        // Without a face, or outside selfie mode, no gestures are asked and the face-in-frame test
        // alone drives the capture UI.
        if(allFaces.isNotEmpty() && selfieMode) {
            if (!blinkDone && selectedChecks.contains(LivenessType.EYE_BLINK)){
                showDirectionMessage(messageText, "Blink your eyes", null)
                checkLiveness(allFaces,LivenessType.EYE_BLINK)
                return
            }
            if (smileEnabled && selectedChecks.contains(LivenessType.SMILE)) {
                showDirectionMessage(messageText, "Smile please", null)
                checkLiveness(allFaces,LivenessType.SMILE)
                return
            }
            if (lookRightEnabled && selectedChecks.contains(LivenessType.LOOK_RIGHT)) {
                showDirectionMessage(messageText, "Look over right shoulder", directionIcon)
                checkLiveness(allFaces,LivenessType.LOOK_RIGHT)
                return
            }
            if(lookUpEnabled && selectedChecks.contains(LivenessType.LOOK_UP)){
                showDirectionMessage(messageText, "Look up side", null)
                checkLiveness(allFaces,LivenessType.LOOK_UP)
                return
            }
            if (lookDownEnabled && selectedChecks.contains(LivenessType.LOOK_DOWN)) {
                showDirectionMessage(messageText, "Look down Side", null)
                checkLiveness(allFaces,LivenessType.LOOK_DOWN)
                return
            }
            if (lookLeftEnabled && selectedChecks.contains(LivenessType.LOOK_LEFT)) {
                showDirectionMessage(messageText, "Look left Side", directionLeft)
                checkLiveness(allFaces,LivenessType.LOOK_LEFT)
                return
            }
            // With every selected check passed, UNKNOWN lets checkLiveness test only for a
            // straight head to auto-capture.
            if (autoCaptureEnabled) {
                checkLiveness(allFaces,LivenessType.UNKNOWN)
                return
            }
            // Once auto-capture is off, the prompts are hidden and manual capture is offered
            // instead.
            directionLayout.visibility = View.GONE
            directionIcon.visibility = View.GONE
            directionLeft.visibility = View.GONE

            captureButton.show()
            if(hasFaceInFrame(allFaces)) {
                updateCaptureUi(allFaces)
                return
            }
        }else{
            directionLayout.visibility = View.GONE
            if(hasFaceInFrame(allFaces)) {
                updateCaptureUi(allFaces)
                return
            }
        }
        // Reached whenever no face sits in the frame, which puts the capture UI into its no-face
        // state.
        updateCaptureUi(null)
    }

    /**
     * A face counts when its left edge is right of the shape's left and its top lies between 100
     * and the shape's top. Its bottom and right must also stay under maxFaceBottom and
     * maxFaceRight, and checkLiveness applies the same test.
     */
    fun hasFaceInFrame(allFaces: List<Face>): Boolean {
        var hasFace = false
        for (face in allFaces) {
            if (face.boundingBox.left > shapeBoundingBox.left && face.boundingBox.top < shapeBoundingBox.top &&
                    face.boundingBox.top > 100 && maxFaceBottom > face.boundingBox.bottom && face.boundingBox.right < maxFaceRight) {
                hasFace = true
            }
        }
        return hasFace
    }

    override fun onError(msg: String?) {
        Log.e("Torvenor","ML_Camera $msg")
    }

    /**
     * Any non-empty face list counts as a face being present. In the null branch, a document with
     * frontDone and isBackSideFlag both false reads Front Side, and either flag set gives Back
     * Side.
     */
    fun updateCaptureUi(faces: List<Face>?) {
        captureText.visibility = View.VISIBLE

        // -------- FACE EXISTS --------
        if (faces != null && faces.size > 0) {
            captureButton.setEnabled(true)  // ALWAYS ENABLE
            roundBorderView.setFrameColor(Color.parseColor("#0060AB"))
            captureInstruction = "Capture Selfie"
            captureText.text = captureInstruction
            captureButton.show()
        }

        // -------- NO FACE EXISTS --------
        else {
            if (!faceRequired) {
                captureButton.setEnabled(true)
                captureInstruction = if (!frontDone && !isBackSideFlag) "Front Side" else "Back Side"
                captureText.setTextSize(18f)
                captureText.setAllCaps(true)
                captureText.text = captureInstruction
                captureButton.show()
            } else {
                // With face detection on, capture is disabled and hidden until a face is found.
                // The early return skips showDescriptionIfAny, so the error stays visible.
                if(hasFaceCapture){
                    captureButton.setEnabled(false)
                    captureInstruction = "Position your face in the circle"
                    captureText.text = captureInstruction
                    roundBorderView.setFrameColor(Color.parseColor("#F5F5F5"))
                    captureButton.hide()


                    showErrorIfAny()
                    return
                }else{
                    captureButton.setEnabled(true)
                    roundBorderView.setFrameColor(Color.parseColor("#0060AB"))
                    captureInstruction = "Position your face in the circle\n& capture Selfie"
                    captureText.text = captureInstruction
                    captureButton.show()
                }

                }
            }
        // Reached in every branch except the face-detection branch without a face.
        showDescriptionIfAny()
    }

    /**
     * Keeps the captured image for Use this and the crop; layoutPending makes the next restart
     * re-add the border that showPreview removes.
     */
    override fun onImageCaptured(uri: Uri) {
        // Images from an auto-capture request are previewed too, ready for "Use this".
        imageUri = uri
        layoutPending = true
        captureText.visibility = View.GONE
        imagePreview.visibility = View.VISIBLE
        imagePreview.setImageURI(imageUri)
        showPreview()
    }

    /**
     * Runs the given liveness check for every face inside the shape boundary and
     * captures automatically once a check has passed and the face looks straight ahead.
     */
    fun checkLiveness(faceList: List<Face>, livenessType: LivenessType):Boolean {

        // Every face in the list is tested, so a later face outside the shape resets the UI even
        // after an earlier face passed.
        for (face in faceList) {

            faceBoundingBox = face.boundingBox

            if (faceBoundingBox.left > shapeBoundingBox.left &&
                faceBoundingBox.top < shapeBoundingBox.top &&
                faceBoundingBox.top > 100 &&
                maxFaceBottom > faceBoundingBox.bottom &&
                faceBoundingBox.right < maxFaceRight) {


                // Face is inside the shape boundary
                captureText.visibility = View.GONE
                directionLayout.visibility = View.VISIBLE
                roundBorderView.setFrameColor(Color.parseColor("#0060AB"))

                // A yaw of 25 degrees or more passes look-left and -25 or less passes look-right.
                // A pitch of 8 or more passes look-up and -8 or less passes look-down, and a smile
                // probability of 0.7 or more passes smile. Only the branch for the requested type
                // can clear its flag.
                if (face.headEulerAngleY >= 25f && livenessType.equals(LivenessType.LOOK_LEFT)) {
                    directionProgress.visibility = View.GONE
                    directionLeft.visibility = View.GONE
                    lookLeftEnabled = false
                    LivenessFeedback.onStepPassed(mActivity)
                } else if (face.headEulerAngleY <= -25f && livenessType.equals(LivenessType.LOOK_RIGHT)) {
                    lookRightEnabled = false
                    directionIcon.visibility = View.GONE
                    LivenessFeedback.onStepPassed(mActivity)
                } else if (face.headEulerAngleX >= 8f && livenessType.equals(LivenessType.LOOK_UP)) {
                    lookUpEnabled = false
                    LivenessFeedback.onStepPassed(mActivity)
                } else if (face.headEulerAngleX <= -8f && livenessType.equals(LivenessType.LOOK_DOWN)) {
                    lookDownEnabled = false
                    LivenessFeedback.onStepPassed(mActivity)
                } else if (face.smilingProbability != null && face.smilingProbability!! >= 0.7 && livenessType.equals(LivenessType.SMILE)) {
                    smileEnabled = false
                    LivenessFeedback.onStepPassed(mActivity)
                }
                // A blink passes when both eye-open probabilities are 0.4 or below, for example
                // 0.2 and 0.3; a missing probability fails it.
                if (livenessType.equals(LivenessType.EYE_BLINK) && face.rightEyeOpenProbability != null && face.rightEyeOpenProbability!! <= 0.4 && face.leftEyeOpenProbability != null && face.leftEyeOpenProbability!! <= 0.4 ) {
                    blinkDone = true
                    LivenessFeedback.onStepPassed(mActivity)
                }
                // This is true once any gesture flag has been cleared or blinkDone is set.
                if (!(smileEnabled && lookDownEnabled && lookUpEnabled && lookLeftEnabled && lookRightEnabled && !blinkDone)){
                    // Auto-capture waits for a near-frontal head, with yaw and pitch each strictly
                    // between -10 and 15 degrees. For example, yaw 3 with pitch 2 captures, while
                    // yaw 20 does not.
                    if (face.headEulerAngleY > -10f && face.headEulerAngleY < 15f && face.headEulerAngleX > -10f && face.headEulerAngleX < 15f) {
                        if (autoCaptureEnabled){
                            onCaptureRequested()
                        }
                    }
                }
            }
            else {
                // A face outside the shape hides the prompts and falls back to the no-face capture
                // UI.
                directionLayout.visibility = View.GONE
                updateCaptureUi(null)
            }
        }
        // The result is always true, whatever was detected.
        return true
    }
}
