/*
 * Shows a camera preview, runs face detection on analysis frames, and records a short video with
 * audio once a face has been seen. onCreateView copies the navigation arguments into fields, binds
 * the views, and observes the view model's camera provider. Each provider emission first builds
 * the Preview and VideoCapture use cases (startCamera) and then the face-detection ImageAnalysis,
 * binding all three to the view lifecycle (bindCamera). Detection results come back through
 * FaceDetectionEvents into onFacesDetected, which reveals the record button. A finished recording
 * unbinds the camera and opens the preview screen, whose result is relayed as "camera_capture"
 * before this fragment pops itself. onPause tears the camera down and onResume rebuilds it.
 */
package com.camera.`in`.mycamera.mlkit.video

import android.Manifest
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.OutputResults
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavArgsLazy
import androidx.navigation.fragment.findNavController

import com.camera.`in`.mycamera.R
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetectorOptions

import camera.CameraViewModel

import concurrent.ExecutorProvider

import detection.FaceDetectionEvents

import `in`.torvenor.sdk.gateway.ui.BaseFragment
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import navigation.DigioVideoFragmentArgs
import navigation.DigioVideoFragmentDirections

import util.AppUtils
import utils.TimeFormatter

import vision.CameraSettings
import vision.FaceDetectorProcessor
import vision.ImageProcessor

/**
 * Implements FaceDetectionEvents.Listener so that detection results from the shared event hub
 * reach onFacesDetected.
 */
class TorvenorVideoFragment : BaseFragment(R.layout.torvenor_video_frag_layout), FaceDetectionEvents.Listener {

  lateinit var outputFile: File
  private lateinit var previewView: PreviewView
  lateinit var chronometer: Chronometer
  lateinit var recordButton: ImageView
  lateinit var stopButton: ImageView
  lateinit var poweredText: TextView
  lateinit var otpText: TextView
  lateinit var buttonMessage: TextView
  lateinit var callOtpText: TextView
  lateinit var userInstructionText: TextView
  lateinit var userInstructionMoreText: TextView
  lateinit var instructionImage: ImageView
  lateinit var instructionImageUp: ImageView
  lateinit var smallInstructionText: TextView
  lateinit var instructionText: TextView
  lateinit var chronometerTotalText: TextView
  private lateinit var graphicOverlay: GraphicOverlay
  lateinit var toastLayout: RelativeLayout
  lateinit var toastText: TextView
  lateinit var otpLayout: LinearLayout
  lateinit var errorLayout: LinearLayout
  /**
   * Latches after the first non-empty face list so the ready UI is revealed only once; onPause
   * resets it.
   */
  private var faceDetected: Boolean = false

  private lateinit var cameraProvider: ProcessCameraProvider
  private var cameraSelector: CameraSelector? = null
  private var preview: Preview? = null
  private var imageAnalysis: ImageAnalysis? = null
  private var otpTextValue: String? = null
  private var otpAudioValue: String? = null
  private var buttonMessageText: String? = null
  private var poweredTextValue: String? = null
  private var imageProcessor: ImageProcessor? = null

  private lateinit var hostActivity: AppCompatActivity

  private var instructionValue: String? = null
  private var backCallback: OnBackPressedCallback? = null

  private val permissions: Array<String> =
    arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

  /**
   * Placeholder until loadArguments overwrites it from the navigation args, which happens before
   * startCamera reads it.
   */
  private var lensFacing: Int = CameraSelector.LENS_FACING_UNKNOWN

  /**
   * Compared against whole elapsed seconds in the chronometer tick; replaced by the navigation
   * argument.
   */
  private var maxRecordSeconds: Int = 10

  /**
   * Set to true on every bindCamera so the first frame after binding tells the overlay the image
   * size and mirroring.
   */
  private var needUpdateGraphicOverlayImageSourceInfo = false

  private var userInstructionSource: String? = null
  private var instructionLines: List<String>? = null
  var headerText: String? = null
    private set
  /**
   * Decides whether the next toggleRecording starts or stops; it is flipped only at the end of
   * toggleRecording.
   */
  private var recording: Boolean = false
  /**
   * Set in onPause so that onResume rebuilds the camera and the finalize callback skips navigating
   * to the preview.
   */
  private var pausedByLifecycle: Boolean = false
  /**
   * True for 3 seconds after the first stop tap; a second tap within that window stops the
   * recording, and the finalize callback then skips navigation.
   */
  private var restartPending: Boolean = false
  var otpMode: String? = null
    private set

  /**
   * Must be assigned before onCreateView, which calls it when permissions are missing; reading it
   * while unset throws.
   */
  lateinit var listener: ErrorListener

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    backCallback =
      object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
          // Disabled before popping so this callback cannot intercept another back press while the
          // fragment is leaving.
          isEnabled = false
          this@TorvenorVideoFragment.setFragmentResult(
            "camera_capture",
            bundleOf("fileUri" to null),
          )
          findNavController().popBackStack()
        }
      }
    // Tied to this fragment's lifecycle, so the dispatcher only uses it while the fragment is
    // started and drops it when the fragment is destroyed.
    requireActivity().onBackPressedDispatcher.addCallback(this, backCallback!!)

    // Receives the preview screen's answer and forwards the retake flag and the file Uri to
    // whoever listens for "camera_capture".
    setFragmentResultListener("video_preview") { _, bundle ->
      val retake = bundle.getBoolean("retake")
      // API 33 added the typed getParcelable; older releases only have the untyped, deprecated
      // overload.
      val fileUri =
        if (android.os.Build.VERSION.SDK_INT >= 33)
          bundle.getParcelable("fileUri", android.net.Uri::class.java)
        else @Suppress("DEPRECATION") bundle.getParcelable<android.net.Uri>("fileUri")
      // Deliver the result first, then pop
      setFragmentResult(
        "camera_capture",
        bundleOf("fileUri" to fileUri, "retake" to retake),
      )
      findNavController().popBackStack()
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {
    // The cast throws ClassCastException if the host is not an AppCompatActivity.
    hostActivity = this.activity as AppCompatActivity
    val view =
      getPersistentView(inflater, container, R.layout.torvenor_video_frag_layout)
    // Missing permissions are only reported to the listener; the setup below still runs.
    if (
      !AppUtils.hasPermissions(this.hostActivity, permissions)
    ) {
      listener.onError(
        "Camera and Microphone permissions not granted, Please enable it for capturing photo/voice")
    }
    // Must run before bindViews, which reads headerText, instructionValue, otpMode and the powered
    // and button texts.
    loadArguments()
    view?.let { bindViews(it) }

    // Runs after the views are bound because startCamera attaches the preview to previewView.
    observeCameraProvider()
    return view
  }

  private fun bindViews(view: View) {
    previewView = view.findViewById(R.id.viewFinder)
    chronometer = view.findViewById(R.id.chronometer)
    chronometerTotalText = view.findViewById(R.id.txt_chronometer_total)
    recordButton = view.findViewById(R.id.fabRecordVideo)
    stopButton = view.findViewById(R.id.fabstopVideo)
    poweredText = view.findViewById(R.id.txt_powered_torvenor)
    otpText = view.findViewById(R.id.txt_otp_torvenor)
    instructionText = view.findViewById(R.id.txt_instruction)
    buttonMessage = view.findViewById(R.id.txt_button_msg)
    callOtpText = view.findViewById(R.id.txt_call_otp)
    instructionImage = view.findViewById(R.id.torvenor_instruction_img)
    instructionImageUp = view.findViewById(R.id.torvenor_instruction_img_up)
    userInstructionText = view.findViewById(R.id.torvenor_txt_user_instruction)
    userInstructionMoreText = view.findViewById(R.id.torvenor_txt_user_instruction_more)
    smallInstructionText = view.findViewById(R.id.torvenor_txt_small_instruction)
    graphicOverlay = view.findViewById(R.id.graphic_overlay_video)
    toastLayout = view.findViewById(R.id.torvenor_toast_layout)
    toastText = view.findViewById(R.id.torvenor_txt_toast)
    otpLayout = view.findViewById(R.id.torvenor_lnr_otp)
    errorLayout = view.findViewById(R.id.torvenor_lnr_error)

    // Initial "waiting for a face" state: message and error areas shown, recording controls and
    // OTP area hidden.
    otpText.text = headerText
    instructionText.text = instructionValue
    instructionText.visibility = View.GONE
    buttonMessage.visibility = View.VISIBLE
    errorLayout.visibility = View.VISIBLE
    otpLayout.visibility = View.GONE
    recordButton.visibility = View.GONE
    stopButton.visibility = View.GONE
    toastLayout.visibility = View.GONE
    poweredText.visibility = View.GONE
    instructionImage.visibility = View.GONE
    instructionImageUp.visibility = View.GONE
    userInstructionText.visibility = View.GONE
    userInstructionMoreText.visibility = View.GONE
    // Registers with the singleton, so detection callbacks now go to this instance's
    // onFacesDetected.
    FaceDetectionEvents.getInstance().setListener(this)

    updateOtpVisibility()
    bindClickListeners()
    updatePoweredText()
  }

  private fun observeCameraProvider() {
    hostActivity.also {
      val viewModel =
        ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(hostActivity.application),
          )
          .get(CameraViewModel::class.java)
      // The ViewModel is scoped to this fragment and observed with the view's lifecycle, so each
      // view gets one observer. Each emitted provider rebuilds and rebinds the use cases.
      viewModel.processCameraProvider.observe(viewLifecycleOwner, Observer { provider ->
        cameraProvider = provider
        startCamera()
        bindCamera()
      })
    }
  }

  /**
   * Null or unknown modes leave the visibilities set in bindViews. In the audio and text modes the
   * OTP header is shown and the matching value is filled in, but otpLayout itself appears only
   * after a face is detected.
   */
  private fun updateOtpVisibility() {
    when (otpMode) {
      "otp_audio" -> {
        otpText.visibility = View.VISIBLE
        callOtpText.text = otpAudioValue
      }
      "otp_text" -> {
        otpText.visibility = View.VISIBLE
        callOtpText.text = otpTextValue
      }
      "otp_none" -> {
        callOtpText.visibility = View.GONE
        otpLayout.visibility = View.GONE
        otpText.visibility = View.GONE
      }
    }
  }

  /**
   * Starts a recording when none is running and stops it otherwise. For example, the first call
   * with recording false starts one and leaves recording true, and the next call stops it and sets
   * recording back to false.
   */
  private fun toggleRecording(videoCapture: VideoCapture<Recorder>) {
    // createOutputFile returns null when the temp file cannot be created: a recording still stops,
    // and a new one reports the error instead of starting.
    outputFile = createOutputFile()
      ?: if (recording) outputFile else return listener.onError("Video file could not be created")

    if (!recording) {
      // Dimmed to half opacity while recording; stopRecording restores full opacity and enables it
      // again.
      recordButton.isEnabled = false
      recordButton.alpha = 0.5f
      val options = FileOutputOptions.Builder(outputFile).build()
      showRecordingUi()

      // The Recording handle is kept so stopRecording can stop it; events arrive on the executor
      // supplied by ExecutorProvider.
      activeRecording = videoCapture.output.prepareRecording(requireContext(), options).withAudioEnabled().start(
        ExecutorProvider.executor(requireContext()),
        object : androidx.core.util.Consumer<VideoRecordEvent> {
          override fun accept(event: VideoRecordEvent) {
            // Start, status and pause events are ignored; only the final event decides between
            // saving and reporting an error.
            if (event !is VideoRecordEvent.Finalize) return
            // Unbinding mid-recording (onPause) ends it with ERROR_SOURCE_INACTIVE; the file is still saved.
            if (event.hasError() && event.error != VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE)
              onError(event.error, event.cause?.message.toString(), event.cause)
            else onVideoSaved(event.outputResults)
          }

          // Unbinds the use cases, then opens the preview screen with the output Uri, header text
          // and OTP mode, but only when the stop was neither a requested restart nor caused by
          // onPause.
          fun onVideoSaved(outputFileResults: OutputResults) {
            cameraProvider.unbind(preview, videoCapture)
            cameraProvider.unbind(preview, imageAnalysis)
            if (!restartPending && !pausedByLifecycle) {
              val directions =
                DigioVideoFragmentDirections.actionToVideoPreview(
                  outputFileResults.outputUri,
                  headerText,
                  otpMode,
                )
              findNavController().navigate(directions)
            }
          }

          // The message is the cause's message as text, which becomes the string "null" when there
          // is no cause or the cause has no message.
          fun onError(errorCode: Int, message: String, e: Throwable?) {
            val failureMessage = "Video capture failed: $message"
            Toast.makeText(requireContext(), failureMessage, Toast.LENGTH_SHORT).show()
            listener.onError(message)
            e?.printStackTrace()
          }
        },
      )
    } else {
      stopRecording()
    }
    recording = !recording
  }

  /**
   * Returns a new empty .mp4 file in a "torvenor" folder under the app cache, or null when
   * creation throws IOException. The name is the yyyyMMdd_HHmmss timestamp plus "_", followed by
   * the random part added by createTempFile.
   */
  private fun createOutputFile(): File? {
    val timestamp =
      SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()) +
        "_"
    val mediaPath = hostActivity.cacheDir.path + File.separator + "torvenor"
    val mediaDir = File(mediaPath)
    if (!mediaDir.exists()) {
      // mkdir creates only one level, which is enough because the cache directory already exists.
      mediaDir.mkdir()
    }
    var tempFile: File? = null
    try {
      tempFile = File.createTempFile(timestamp, ".mp4", mediaDir)
    } catch (e: IOException) {}
    return tempFile
  }

  /**
   * The two arrow images switch between the short and the full instruction text and animate the
   * upper arrow through AppUtils.
   */
  fun bindClickListeners() {
    instructionImage.setOnClickListener {
      instructionImage.visibility = View.GONE
      instructionImageUp.visibility = View.VISIBLE
      AppUtils.expand(instructionImageUp)
      userInstructionText.visibility = View.GONE
      userInstructionMoreText.visibility = View.VISIBLE
    }
    instructionImageUp.setOnClickListener {
      userInstructionMoreText.visibility = View.GONE
      instructionImageUp.visibility = View.GONE
      AppUtils.collapse(instructionImageUp)
      userInstructionText.visibility = View.VISIBLE
      instructionImage.visibility = View.VISIBLE
    }
    // Does nothing while videoCapture is null, that is before startCamera or after releaseCamera.
    recordButton.setOnClickListener { videoCapture?.let { toggleRecording(it) } }
    // Stopping needs two taps: the first shows a toast and opens a 3-second window, and a second
    // tap inside it calls toggleRecording.
    stopButton.setOnClickListener {
      if (restartPending) {
        toggleRecording(videoCapture!!)
      } else {
        toastText.text = "Click again to restart recording"
        toastLayout.visibility = View.VISIBLE
        restartPending = true
        // Posted on the main looper so the flag reset and the hiding of the toast run on the UI
        // thread 3000 ms later; a tap after that starts a new window.
        android.os.Handler(android.os.Looper.getMainLooper())
          .postDelayed(
            {
              restartPending = false
              toastLayout.visibility = View.GONE
            },
            3000,
          )
      }
    }
  }

  /**
   * Copies every navigation argument into fields; the first navArgs access throws
   * IllegalStateException if the fragment has no arguments.
   */
  private fun loadArguments() {
    lensFacing = navArgs.lensFacing
    modelName = navArgs.modelName
    instructionValue = navArgs.instruction
    headerText = navArgs.headerText
    otpMode = navArgs.otpMode
    userInstructionSource = navArgs.userInstruction
    otpTextValue = navArgs.otpText
    otpAudioValue = navArgs.otpAudio
    buttonMessageText = navArgs.buttonMessage
    poweredTextValue = navArgs.poweredText
    maxRecordSeconds = navArgs.maxRecordSeconds
    // The array argument becomes a list; a null array stays null.
    instructionLines = navArgs.instructionLines?.toList()
  }

  /**
   * A null or empty list is ignored. The first non-empty list switches the UI from waiting to
   * ready, and later lists change nothing until onPause clears faceDetected.
   */
  override fun onFacesDetected(landmarks: List<Face>?) {
    if (landmarks != null && landmarks.size > 0 && !faceDetected) {
      faceDetected = true
      buttonMessage.visibility = View.GONE
      recordButton.visibility = View.VISIBLE
      otpLayout.visibility = View.VISIBLE
      poweredText.visibility = View.VISIBLE
      errorLayout.visibility = View.GONE
      stopButton.visibility = View.GONE
      updateUserInstruction()
    }
  }

  interface ErrorListener {
    fun onError(message: String)
  }

  /**
   * Built lazily from the arguments bundle on first access.
   */
  val navArgs: DigioVideoFragmentArgs by
    NavArgsLazy(DigioVideoFragmentArgs::class) {
      arguments ?: throw IllegalStateException("Fragment $this has null arguments")
    }
  private var modelName: String? = null

  /**
   * Passed to CameraSettings.faceDetectorOptions when the detector processor is created.
   */
  private val faceDetectorMode: Int = FaceDetectorOptions.PERFORMANCE_MODE_FAST

  /**
   * Built by startCamera, cleared by releaseCamera, and read by the click handlers and the
   * chronometer tick.
   */
  var videoCapture: VideoCapture<Recorder>? = null
    private set
  private var activeRecording: Recording? = null

  /**
   * Builds the lens selector, a new Preview and a VideoCapture with a 4:3, lowest-quality recorder
   * at a fixed 24 fps. Nothing is bound here; bindCamera does that afterwards.
   */
  fun startCamera() {
    cameraSelector = CameraSelector.Builder()
      .requireLensFacing(lensFacing)
      .build()
    // Reading cameraProvider fails fast when it has not been set yet
    if (cameraProvider != null) {
      preview?.let { cameraProvider.unbind(it) }
    }
    preview = Preview.Builder().build().apply { setSurfaceProvider(previewView.surfaceProvider) }

    videoCapture =
      VideoCapture.Builder(Recorder.Builder().setAspectRatio(AspectRatio.RATIO_4_3).setQualitySelector(QualitySelector.from(Quality.LOWEST)).build()).also {
        it.setTargetFrameRate(Range(24, 24))
        // The display is null while the view is detached, in which case the target rotation is
        // left at its default.
        previewView.display?.let { display -> it.setTargetRotation(display.rotation) }
      }.build()
  }

  /**
   * Replaces the analysis use case and the processor. Only the "Face_Detection" model is accepted;
   * any other name is logged and the method returns before anything is bound, so the preview and
   * the video also stay unbound.
   */
  fun bindCamera() {
    if (cameraProvider != null) {
      imageAnalysis?.let { cameraProvider.unbind(it) }
    }
    imageProcessor?.stop()

    try {
      if (modelName == "Face_Detection") {
        imageProcessor =
          FaceDetectorProcessor(
            this.hostActivity,
            CameraSettings.faceDetectorOptions(hostActivity, faceDetectorMode),
          )
      } else {
        throw IllegalStateException("Invalid model name")
      }
    } catch (e: Exception) {
      Log.e(
        TAG,
        "Can not create image processor: $modelName",
        e,
      )
      return
    }

    val builder = ImageAnalysis.Builder()

    val targetAnalysisSize = CameraSettings.targetAnalysisSize(hostActivity)
    // A target resolution is set only when CameraSettings supplies one; otherwise the CameraX
    // default is used.
    targetAnalysisSize?.let { builder.setTargetResolution(it) }

    imageAnalysis = builder.build()

    needUpdateGraphicOverlayImageSourceInfo = true

    // Frames are analysed on the main executor, so processor calls and overlay updates run on the
    // UI thread.
    imageAnalysis?.setAnalyzer(ContextCompat.getMainExecutor(hostActivity)) {
      analyzeImage(it)
    }

    bindCameraToLifecycle()
  }

  /**
   * Requires startCamera to have run first, because it set cameraSelector, preview and
   * videoCapture.
   */
  fun bindCameraToLifecycle() {
    cameraProvider.bindToLifecycle(
      viewLifecycleOwner,
      cameraSelector!!,
      preview,
      videoCapture,
      imageAnalysis,
    )
  }

  /**
   * Sizes the overlay once per bind and then hands each frame to the processor.
   */
  private fun analyzeImage(imageProxy: ImageProxy) {

    if (needUpdateGraphicOverlayImageSourceInfo) {
      val isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT
      val rotationDegrees = imageProxy.imageInfo.rotationDegrees
      // For 90 or 270 degrees the overlay receives the dimensions swapped; for example, a 640x480
      // buffer at 90 degrees is reported as 480x640.
      if (rotationDegrees == 0 || rotationDegrees == 180) {
        graphicOverlay.setImageSourceInfo(
          imageProxy.width,
          imageProxy.height,
          isImageFlipped,
        )
      } else {
        graphicOverlay.setImageSourceInfo(
          imageProxy.height,
          imageProxy.width,
          isImageFlipped,
        )
      }
      needUpdateGraphicOverlayImageSourceInfo = false
    }
    try {
      // Non-null here because the analyzer is attached only after the processor was created. Only
      // MlKitException is caught and sent to the listener; other exceptions propagate.
      imageProcessor!!.process(imageProxy, graphicOverlay)
    } catch (e: MlKitException) {
      listener.onError(e.message.toString())
    }
  }

  /**
   * Acts only when the user-instruction argument contains "USER_INSTRUCTION" and at least one
   * instruction line exists.
   */
  fun updateUserInstruction() {
    if (
      !userInstructionSource.isNullOrEmpty() &&
        "USER_INSTRUCTION" in userInstructionSource!!
    ) {
      userInstructionText.visibility = View.VISIBLE
      if (instructionLines != null && instructionLines!!.isNotEmpty()) {
        val builder = java.lang.StringBuilder()
        for (line in instructionLines!!) {
          // Each line becomes a bullet, so ["A", "B"] yields "* A\n* B" once the trailing newline
          // is trimmed below.
          builder.append("* $line" + "\n")
        }
        // Safe because a non-empty list guarantees at least one trailing newline to remove.
        builder.setLength(builder.length - 1)
        userInstructionMoreText.text = builder
        userInstructionText.text = builder
        // Posted so that lineCount is read after layout; the expand arrow appears only when the
        // text needs more than 3 lines.
        userInstructionText.post {
          if (userInstructionText.lineCount > 3) {
            instructionImage.visibility = View.VISIBLE
          }
        }
      }
    }
  }

  fun updatePoweredText() {
    // Removes every parenthesis, so "(text)" is shown as "text".
    poweredTextValue = poweredTextValue?.replace("(", "")
    poweredTextValue = poweredTextValue?.replace(")", "")
    smallInstructionText.text = poweredTextValue
    buttonMessage.text = buttonMessageText
  }

  /**
   * Shows elapsed time against the limit and starts the chronometer from the current moment.
   */
  fun showRecordingUi() {
    chronometer.visibility = View.VISIBLE
    chronometerTotalText.visibility = View.VISIBLE
    chronometerTotalText.text = "/" + TimeFormatter.formatTime(maxRecordSeconds * 1000L)
    chronometer.base = SystemClock.elapsedRealtime()
    chronometer.start()
    chronometer.onChronometerTickListener =
      Chronometer.OnChronometerTickListener {
        val elapsed = SystemClock.elapsedRealtime() - it.base
        // With a limit of 10 seconds, the first tick at 10000 ms or later gives toSeconds 10 and
        // triggers the stop toggle.
        if (TimeUnit.MILLISECONDS.toSeconds(elapsed) >= maxRecordSeconds) {
          toggleRecording(videoCapture!!)
        }
      }
  }

  fun hideRecordingUi() {
    chronometer.visibility = View.GONE
    chronometerTotalText.visibility = View.GONE
    chronometer.stop()
  }

  /**
   * The Finalize event reaches the callback in toggleRecording only after stop(), so saving or
   * navigating happens asynchronously. Any exception here is printed and swallowed.
   */
  fun stopRecording() {
    try {
      activeRecording?.stop()
      releaseCamera()
      hideRecordingUi()
      recordButton.isEnabled = true
      recordButton.alpha = 1.0f
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Drops the use-case references without unbinding them, which also makes the record button inert
   * and the onPause guard false until startCamera runs again.
   */
  fun releaseCamera() {
    imageProcessor?.stop()
    imageAnalysis = null
    preview = null
    videoCapture = null
  }

  /**
   * Acts only while the use cases exist. It unbinds them, resets the UI to the waiting state and
   * the face latch, and stops any recording. The flag it sets makes onResume rebuild the camera
   * and stops the finalize callback from navigating.
   */
  override fun onPause() {
    super.onPause()
    if (videoCapture != null && preview != null) {
      cameraProvider.unbind(preview, videoCapture)
      cameraProvider.unbind(preview, imageAnalysis)
      // Cleared before stopRecording so a later toggle starts a new recording.
      recording = false
      pausedByLifecycle = true
      faceDetected = false
      buttonMessage.visibility = View.VISIBLE
      errorLayout.visibility = View.VISIBLE
      recordButton.visibility = View.GONE
      otpLayout.visibility = View.GONE
      stopButton.visibility = View.GONE
      poweredText.visibility = View.GONE
      stopRecording()
      hideRecordingUi()
    }
  }

  /**
   * The first start comes from the provider observer; this only rebuilds after a pause that tore
   * the camera down.
   */
  override fun onResume() {
    super.onResume()
    if (pausedByLifecycle) {
      pausedByLifecycle = false
      startCamera()
      bindCamera()
    }
  }

  override fun onStop() {
    super.onStop()
  }

  companion object {
    /**
     * Log tag used when the image processor cannot be created.
     */
    private const val TAG = "Torvenor"
  }
}
