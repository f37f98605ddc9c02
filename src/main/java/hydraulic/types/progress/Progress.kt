package hydraulic.types.progress

/** One progress report: a message, how far the work has come, and the reports of its parts. */
interface Progress {
  val message: String?
  val completed: Long
  val expectedTotal: Long
  val units: Units
  val indeterminate: Boolean
  val complete: Boolean
  val subReports: List<Progress?>

  enum class Units { COUNT, BYTES }

  fun interface Consumer {
    fun accept(progress: Progress)
  }

  /** A copy of this report as it is now, sub-reports included. */
  fun immutableReport(): ImmutableProgress = ImmutableProgress(
    message, completed, expectedTotal, units, indeterminate, complete,
    subReports.map { it?.immutableReport() },
  )

  /** True when both reports are laid out alike; messages and numbers are not compared. */
  fun structurallyEqual(other: Progress): Boolean =
    indeterminate == other.indeterminate && units == other.units
      && subReports.size == other.subReports.size
      && subReports.zip(other.subReports).all { (a, b) -> if (a == null || b == null) a === b else a.structurallyEqual(b) }
}
