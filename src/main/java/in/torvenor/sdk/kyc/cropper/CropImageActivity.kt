/*
 * Decodes the source into a bitmap, configures a CropImageView from the extras ImageCropper wrote
 * and lays it above a crop button. crop saves the view's cropped bitmap as a JPEG in the
 * torvenor_crop folder and answers its file Uri under EXTRA_RESULT.
 */
package `in`.torvenor.sdk.kyc.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import res.R
import java.io.File
import java.io.FileOutputStream

/**
 * The crop screen opened by ImageCropper: shows the image with its crop window and, on the crop
 * button, writes the cropped image to a file of the app and answers its Uri.
 */
class CropImageActivity : Activity() {

    private lateinit var cropImageView: CropImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source: Uri? = intent.getParcelableExtra(ImageCropper.EXTRA_SOURCE)
        // The image may also be given as a plain file path.
        val bitmap = source?.let { uri ->
            if (uri.scheme == null) BitmapFactory.decodeFile(uri.path)
            else contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        }
        // A missing source, an unreadable stream or an undecodable image all end here with
        // RESULT_CANCELED and no result Uri.
        if (bitmap == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        cropImageView = CropImageView(this).apply {
            // Fallbacks match ImageCropper's builder defaults: 1 by 1, aspect not fixed,
            // guidelines ON_TOUCH.
            aspectX = intent.getFloatExtra(ImageCropper.EXTRA_ASPECT_X, 1f)
            aspectY = intent.getFloatExtra(ImageCropper.EXTRA_ASPECT_Y, 1f)
            fixAspectRatio = intent.getBooleanExtra(ImageCropper.EXTRA_FIX_ASPECT, false)
            // The name must be a Guidelines constant; valueOf throws IllegalArgumentException for
            // any other string.
            guidelines = CropImageView.Guidelines.valueOf(
                intent.getStringExtra(ImageCropper.EXTRA_GUIDELINES) ?: CropImageView.Guidelines.ON_TOUCH.name
            )
            setImageToCrop(bitmap)
        }
        val cropButton = Button(this).apply {
            id = R.id.torvenor_crop_done
            setText(R.string.torvenor_crop_done)
            setOnClickListener { crop() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Height 0 with weight 1 gives the image all the space left above the button.
            addView(cropImageView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(cropButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        })
    }

    private fun crop() {
        // Nothing happens when the view has no bitmap to crop.
        val cropped = cropImageView.getCroppedImage() ?: return
        val dir = File(filesDir, "torvenor_crop").apply { mkdirs() }
        val file = File(dir, "CROP_${System.currentTimeMillis()}.jpg")
        // JPEG at quality 90; use closes the stream even if compress throws.
        FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // ImageCropper.getActivityResult reads this Uri back from the same extra.
        setResult(RESULT_OK, Intent().putExtra(ImageCropper.EXTRA_RESULT, Uri.fromFile(file)))
        finish()
    }
}
