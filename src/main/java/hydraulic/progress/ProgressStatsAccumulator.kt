package hydraulic.progress

import hydraulic.types.progress.Progress

/** Tracks the average rate, in completed units a second, from the first report seen to the latest. */
class ProgressStatsAccumulator : Progress.Consumer {
  private var firstNanos = 0L
  private var firstCompleted = 0L
  private var lastNanos = 0L
  private var lastCompleted = 0L
  private var seen = false

  val averageProgress: Double
    get() = if (lastNanos == firstNanos) 0.0 else (lastCompleted - firstCompleted) * 1e9 / (lastNanos - firstNanos)

  override fun accept(progress: Progress) {
    lastNanos = System.nanoTime()
    lastCompleted = progress.completed
    if (!seen) {
      seen = true
      firstNanos = lastNanos
      firstCompleted = lastCompleted
    }
  }
}
