/*
 * Shows a recorded video for review before it is handed back to the previous screen. Navigation
 * arguments supply the video URI and an optional OTP, and bindViews wires the views, playback and
 * buttons. Once the VideoView is prepared, the seek bar range is set to the duration in
 * milliseconds and a main-looper handler advances it every second until stopUpdates clears the
 * handler. Retake and submit both stop the updates, post a "video_preview" fragment result (a
 * retake flag or the file URI) and then navigate up.
 */
package com.camera.`in`.mycamera.mlkit.video

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import utils.TimeFormatter

import navargs.VideoPreviewArgs

import com.camera.`in`.mycamera.R

class TorvenorVideoPreviewFragment : Fragment() {

    val args: VideoPreviewArgs by navArgs()


    private lateinit var imagePreview: ImageView
    private lateinit var imagePlay: ImageView
    private lateinit var retakeVideo: TextView
    private lateinit var submitVideo: TextView

    private  lateinit var videoView: VideoView

    private  lateinit var seekBar: SeekBar
    private  lateinit var currentTimeText: TextView
    private  lateinit var totalTimeText: TextView

    /**
     * Playback position in milliseconds as read from the VideoView, held as Double but converted
     * to Int or Long wherever it is used.
     */
    var currentPosition: Double = 0.0
    private  var duration: Double = 0.0

    /**
     * Both are created only in initializeSeekBar, after the video is prepared, so they stay
     * uninitialized if the user leaves first.
     */
    lateinit var handler: Handler
    lateinit var runnable: Runnable

    private lateinit var filePath :  android.net.Uri

    private var otp : String? = null
    private var otpType : String? = null

    private lateinit var prevOtpLayout : LinearLayout
    private lateinit var prevOtpText: TextView


    private  fun initArgs() {
        filePath = args.filePath
        otp = args.otp
        otpType = args.otpType
    }



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.torvenor_preview_video, container, false)

        // Must come before bindViews, because bindViews reads otp and setupVideo reads the
        // lateinit filePath.
        initArgs()
        bindViews(view)

        return view
    }

    private fun bindViews(view : View) {
        imagePreview = view.findViewById(R.id.imagePreview)
        imagePlay = view.findViewById(R.id.imagePlay)
        retakeVideo = view.findViewById(R.id.retake_video)
        submitVideo = view.findViewById(R.id.submit_video)

         videoView = view.findViewById(R.id.video_view)

        seekBar = view.findViewById(R.id.player_seekbar)
        currentTimeText = view.findViewById(R.id.txt_current_time)
        totalTimeText = view.findViewById(R.id.txt_total_time)

        prevOtpText = view.findViewById(R.id.txt_prev_otp_torvenor)
        prevOtpLayout = view.findViewById(R.id.torvenor_lnr_prev_otp)

        prevOtpLayout.visibility  = View.GONE
        imagePreview.visibility = View.VISIBLE

        // The OTP row shows only for a non-null, non-empty otp whose otpType is not "otp_none";
        // for example, otp "1234" with otpType "otp_none" stays hidden.
        if (otp != null) {
            if (!otp.equals("") && otpType != "otp_none") {
            prevOtpLayout.visibility  = View.VISIBLE
            prevOtpText.text = "OTP ${otp}"
            }
        }

        setupVideo()

        retakeVideo.setOnClickListener {
            stopUpdates()
            // The result is set before navigateUp so that it is waiting under "video_preview" for
            // the screen being returned to.
            setFragmentResult("video_preview", bundleOf("retake" to true))
            findNavController().navigateUp()
        }

        imagePlay.setOnClickListener {
            togglePlayback()
        }

        submitVideo.setOnClickListener {
            stopUpdates()
            setFragmentResult("video_preview", bundleOf("fileUri" to args.filePath))
            findNavController().navigateUp()
        }
    }

    fun setupVideo() {
        videoView.setVideoURI(filePath)

        videoView.setOnCompletionListener {
            imagePlay.setImageResource(R.drawable.ic_play_arrow)
        }

        // Duration and position are read only after preparation, since VideoView does not report a
        // usable duration before then.
        videoView.setOnPreparedListener {
            initializeSeekBar()
        }
    }

    fun initializeSeekBar() {
        currentPosition = videoView.currentPosition.toDouble()
        duration = videoView.duration.toDouble()
        totalTimeText.text = TimeFormatter.formatTime(duration.toLong())
        currentTimeText.text = TimeFormatter.formatTime(currentPosition.toLong())
        // The bar's units are milliseconds; for a 12500 ms video, max is 12500, and dropping the
        // thumb at 6250 seeks to the middle.
        seekBar.max = duration.toInt()
        handler = Handler(Looper.getMainLooper())
        // Refreshes the seek bar and the current time once a second
        runnable = object : Runnable {
            override fun run() {
                try {
                    currentPosition = videoView.currentPosition.toDouble()
                    seekBar.progress = currentPosition.toInt()
                    currentTimeText.text = TimeFormatter.formatTime(currentPosition.toLong())
                    // The runnable reposts itself after each update; an IllegalStateException
                    // skips the repost, which ends the loop.
                    handler.postDelayed(this, 1000)
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }
        }
        handler.postDelayed(runnable, 1000)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            // The seek happens only when the thumb is released, because onProgressChanged does
            // nothing while dragging.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                currentPosition = seekBar.progress.toDouble()
                videoView.seekTo(currentPosition.toInt())
            }

        })
    }

    /**
     * The icon shows the next action: play while paused, pause while playing. The completion
     * listener also resets it to play.
     */
    fun togglePlayback() {
        if (videoView.isPlaying) {
            videoView.pause()
            imagePlay.setImageResource(R.drawable.ic_play_arrow)
        } else {
            videoView.start()
            imagePlay.setImageResource(R.drawable.ic_pause)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Leaving by back also ends the refresh loop.
        stopUpdates()
    }

    fun stopUpdates() {
        // Without this guard, leaving before the video is prepared would touch an uninitialized
        // lateinit handler and throw.
        if (::handler.isInitialized) {
            handler.removeCallbacksAndMessages(null)
        }
    }

}
