package hydraulic.progress

import hydraulic.types.progress.Progress

/** Takes the primary report through [accept], and the reports of parallel tasks through [startTask]. */
interface ParallelProgressConsumer : Progress.Consumer, AutoCloseable {
  fun startTask(index: Int, title: String): Progress.Consumer

  fun suppressConsoleIO()

  fun unsuppressConsoleIO()
}
