/*
 * Shows progress reports as one mordant terminal animation. Each report either removes the
 * animation once work is complete, or rebuilds it when the report's shape or message changes and
 * then updates its counts. close clears the animation and forgets the last report, so the next
 * report starts a new one.
 */
package hydraulic.progress

import com.github.ajalt.mordant.animation.ProgressAnimation
import com.github.ajalt.mordant.animation.progressAnimation
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.widgets.Spinner
import hydraulic.types.progress.ImmutableProgress
import hydraulic.types.progress.Progress

class LegacyTerminalProgressTracker(private val mordantTerminal: Terminal) : Progress.Consumer, AutoCloseable {
  /**
   * Immutable copy of the previous report, compared with the next report to decide whether the
   * layout must be rebuilt.
   */
  private var lastSeenReport: ImmutableProgress? = null
  private var bar: ProgressAnimation? = null

  override fun accept(progress: Progress) {
    if (progress.complete) {
      close()
    } else {
      // A rebuild also happens when no animation exists yet, which is the case for the first
      // report and for any report after close.
      if ((lastSeenReport != null && !progress.structurallyEqual(lastSeenReport!!))
        || progress.message != lastSeenReport?.message
        || bar == null
      ) {
        // The old animation is cleared before its replacement starts.
        bar?.clear()
        bar = setup(progress)
      }

      // Indeterminate reports only spin, because their layout has no bar or counts to update.
      if (!progress.indeterminate) {
        bar!!.update(progress.completed, progress.expectedTotal)
      }
      lastSeenReport = progress.immutableReport()
    }
  }

  override fun close() {
    bar?.clear()
    bar = null
    lastSeenReport = null
  }

  private fun setup(progress: Progress): ProgressAnimation {
    val newAnim = mordantTerminal.progressAnimation {
      padding = 1
      spinner(Spinner.Dots(TextStyle(TextColors.brightGreen)))
      text(TextStyles.bold(progress.message ?: "Working"))
      if (!progress.indeterminate) {
        percentage()
        progressBar()
        completed(includeTotal = true)
        // Transfer speed is shown only for byte units.
        if (progress.units == Progress.Units.BYTES) {
          speed("B/s")
        }
        timeRemaining()
      }
    }
    newAnim.start()
    return newAnim
  }
}
