/*
 * Holds one progress report as fixed values, with defaults for an empty count report;
 * withCompleted copies it with a new count, and immutableReport returns it unchanged.
 */
package hydraulic.types.progress

data class ImmutableProgress(
  override val message: String? = null,
  override val completed: Long = 0,
  override val expectedTotal: Long = 0,
  override val units: Progress.Units = Progress.Units.COUNT,
  override val indeterminate: Boolean = false,
  override val complete: Boolean = false,
  override val subReports: List<Progress?> = emptyList(),
) : Progress {
  fun withCompleted(n: Long): ImmutableProgress = copy(completed = n)

  override fun immutableReport(): ImmutableProgress = this
}
