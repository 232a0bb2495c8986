package concurrent

import android.content.Context
import androidx.core.content.ContextCompat
import java.util.concurrent.Executor

/**
 * The executor that recording callbacks run on: the main thread, as they touch views.
 */
object ExecutorProvider {
    fun executor(context: Context): Executor = ContextCompat.getMainExecutor(context)
}
