package offlinekyc

import android.content.Context
import java.io.File
import java.io.InputStream

/**
 * Saves the downloaded offline eKYC zip in the app's files.
 */
object ZipFileHelper {

    fun createFile(context: Context?): File =
        File(requireNotNull(context).filesDir, "offline_ekyc_${System.currentTimeMillis()}.zip")

    fun write(inputStream: InputStream, file: File) {
        file.outputStream().use { inputStream.copyTo(it) }
    }
}
