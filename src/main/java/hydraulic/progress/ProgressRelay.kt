package hydraulic.progress

import hydraulic.types.progress.Progress
import java.util.concurrent.Executor

/** Calls the delegate callback on the given executor. */
class ProgressRelay(private val executor: Executor, private val callback: Progress.Consumer): Progress.Consumer {
  override fun accept(progress: Progress) {
    // The values are copied on the calling thread, so the callback sees them as of this call even
    // if it runs later.
    val immutable = progress.immutableReport()
    executor.execute {callback.accept(immutable) }
  }
}
