package hydraulic.progress

import hydraulic.types.progress.Progress

/** Hands each report to [current], made anew from the factory for the first report and for the first after a complete one. */
class ProgressConsumerResetter<T : Progress.Consumer>(private val factory: () -> T) : Progress.Consumer {
  var current: T? = null
    private set
  private var lastWasComplete = false

  override fun accept(progress: Progress) {
    if (current == null || lastWasComplete) current = factory()
    lastWasComplete = progress.complete
    current!!.accept(progress)
  }
}
