package utils

/**
 * Formats a time in milliseconds as mm:ss.
 */
object TimeFormatter {
    fun formatTime(ms: Long): String {
        val seconds = ms / 1000
        return String.format("%02d:%02d", seconds / 60, seconds % 60)
    }
}
