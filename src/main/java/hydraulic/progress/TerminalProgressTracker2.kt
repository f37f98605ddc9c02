/*
 * Draws a live, multi-row progress display on a terminal from Progress reports. Each report enters
 * through accept, which hides the cursor on first use and passes the report to a ProgressPacer
 * that wraps PacedConsumer. Under the shared lock, that consumer sizes the bar list to one top row
 * plus one row per sub-report, feeds each row's stats accumulator and asks the animation to
 * redraw. TrackerAnimation reads the same locked state to draw a top row with spinner, bar and
 * elapsed time, then one row per sub-report. A complete report or a call to close stops the pacer,
 * clears the drawing and shows the cursor; the running flag makes that happen once.
 */
package hydraulic.progress

import com.github.ajalt.colormath.model.RGB
import com.github.ajalt.mordant.animation.Animation
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.rendering.Theme
import com.github.ajalt.mordant.rendering.Widget
import com.github.ajalt.mordant.table.ColumnWidth
import com.github.ajalt.mordant.table.grid
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.widgets.EmptyWidget
import com.github.ajalt.mordant.widgets.ProgressBar
import com.github.ajalt.mordant.widgets.Spinner
import com.github.ajalt.mordant.widgets.Text
import com.github.ajalt.mordant.widgets.progressLayout

import humanize.Humanize

import hydraulic.kotlin.utils.Locker
import hydraulic.types.progress.Progress

import java.time.Duration

class TerminalProgressTracker2(
   private val terminal: Terminal,
) : Progress.Consumer,
   AutoCloseable {
   /**
    * Monotonic start time: every elapsed figure and pulse position is measured from construction,
    * not from the first report.
    */
   private val startTime = System.nanoTime()

   private class ProgressState(
      var started: Boolean = false,
      var running: Boolean = true,
   ) {
      val bars: MutableList<Bar> = mutableListOf()
   }

   /**
    * Shared by the calling thread, the paced consumer and rendering; every read and write goes
    * through locked.
    */
   private val state = Locker(ProgressState())

   private inner class PacedConsumer : Progress.Consumer {
      override fun accept(progress: Progress) {
         state.locked {
            // Row 0 is the overall report and row i+1 shows sub-report i, so three sub-reports
            // give four bars.
            val barCount = 1 + progress.subReports.size
            val barCountChanged = bars.size != barCount
            while (bars.size < barCount) {
               bars.add(Bar())
            }
            // Rows of sub-reports that are gone are dropped, so they are not drawn again.
            bars.subList(barCount, bars.size).clear()
            for (index in 0 until barCount) {
               val report = if (index == 0) progress else progress.subReports[index - 1]
               // A null sub-report leaves the stats untouched but still sets the row's report to
               // null, which subRow draws as IDLE.
               if (report != null) {
                  bars[index].stats.accept(report)
               }
               bars[index].report = report
            }
            // A different number of rows needs a fresh animation so the old lines are cleared.
            if (barCountChanged) {
               animation.clear()
               animation = TrackerAnimation()
            }
            animation.update(Unit)
         }
      }
   }

   private val pacer = ProgressPacer(PacedConsumer(), 30.0F, true)

   /**
    * Replaced from inside PacedConsumer when the row count changes, so later clear and update
    * calls reach whichever animation is current.
    */
   private var animation = TrackerAnimation()

   private val elapsedDuration: Duration
      get() = Duration.ofNanos(System.nanoTime() - startTime)

   private val elapsedHumanized: String
      get() {
         val seconds = elapsedDuration.toSeconds()
         // Under a minute the time shows tenths, so 12345 ms gives "12.3s"; from 60 s on, whole
         // seconds go to Humanize.
         return if (seconds >= 60L) Humanize.duration(seconds) else String.format("%.1fs", elapsedDuration.toMillis() / 1000.0)
      }

   override fun accept(progress: Progress) {
      // Reading running under the lock lets reports that arrive after close be dropped instead of
      // reaching the stopped pacer.
      val isRunning = state.locked {
         if (!started) {
            started = true
            terminal.cursor.hide(true)
         }
         running
      }

      // A complete report ends tracking even if it is the first one, and its contents are never
      // drawn.
      if (progress.complete) {
         close()
      } else if (isRunning) {
         pacer.accept(progress)
      }
   }

   override fun close() {
      state.locked {
         // This return leaves close itself, so second and later calls skip the pacer shutdown and
         // cursor restore.
         if (!running) {
            return
         }

         running = false
      }

      pacer.close()
      animation.clear()
      terminal.cursor.show()
   }

   private inner class Bar {
      var report: Progress? = null

      val stats: ProgressStatsAccumulator = ProgressStatsAccumulator()
   }

   private inner class TrackerAnimation : Animation<Unit>(terminal) {
      private val spinner: Spinner = Spinner.Dots()

      private var currentPrimaryProgress: Long = -1L
      private var frame = 0L

      override fun renderData(data: Unit): Widget {
         return state.locked {
            // frame counts render calls, so how fast the spinner turns depends on how often update
            // runs.
            frame++
            if (bars.isEmpty()) {
               EmptyWidget
            } else {
               grid {
                  column(0) { width = ColumnWidth.Expand() }
                  bars.forEachIndexed { index, bar ->
                     if (index == 0) {
                        row(topRow(bar))
                     } else {
                        row(subRow(bar))
                     }
                  }
               }
            }
         }
      }

      private fun topRow(bar: Bar): Widget {
         return grid {
            row {
               // The spinner moves on every third frame only.
               if (frame.mod(3) == 0) {
                  spinner.advanceTick()
               }
               cell(spinner)
               // Row 0 always holds the overall report, because accept assigns the non-null
               // progress to it.
               val progress = bar.report!!
               cell(TextStyles.bold(progress.message ?: "Working"))
               if (!progress.indeterminate) {
                  // The pulse runs once across the bar every four seconds.
                  val pulseCycleSeconds = 4
                  // With 9.5 s elapsed: 9.5 % 4 = 1.5, and 1.5 / 4 = 0.375 of the way across.
                  val pulsePosition = elapsedDuration.toMillis() / 1000.0 % pulseCycleSeconds / pulseCycleSeconds
                  // Scaled to a fixed total of 100, so 30 of 120 completed gives 25.
                  currentPrimaryProgress = (progress.completed.toDouble() / progress.expectedTotal * 100).toLong()
                  cell(
                     ProgressBar(
                        total = 100L,
                        completed = currentPrimaryProgress,
                        pulsePosition = pulsePosition.toFloat(),
                        pendingStyle = TextColors.gray,
                        completeStyle = TextStyle(RGB("#98c379")),
                     )
                  )
               } else {
                  cell(EmptyWidget)
               }
               // padStart(5) keeps the time column at least five characters wide, so "2.0s"
               // becomes " 2.0s".
               cell(Text(TextStyles.dim(elapsedHumanized.padStart(5))))
            }
            // Column 2 holds the bar, which takes the spare width.
            column(2) { width = ColumnWidth.Expand() }
         }
      }

      private fun subRow(bar: Bar): Widget {
         val report = bar.report
         return grid {
            row {
               val arrow = "\u276f"
               if (report != null) {
                  cell(TextColors.brightBlue(arrow))
                  if (report.indeterminate) {
                     cell(reportLabel(report))
                  } else {
                     cell(
                        progressLayout {
                           text(reportLabel(report))
                           // build receives completed, total, elapsed seconds and the
                           // accumulator's average rate; the speed column appears only for byte
                           // units.
                           progressBar(
                              pendingStyle = TextColors.gray,
                              finishedStyle = Theme.Default.styles["progressbar.complete"],
                           )
                           if (report.units == Progress.Units.BYTES) {
                              speed("B/s", TextStyles.dim.style)
                           }
                        }.build(
                           report.completed,
                           report.expectedTotal,
                           elapsedDuration.toMillis() / 1000.0,
                           bar.stats.averageProgress,
                        )
                     )
                  }
               } else {
                  cell(Text(TextStyles.dim(arrow)))
                  cell(Text(TextStyles.dim("IDLE")))
               }
            }
            // Column 1 holds the label or the progress layout and takes the remaining width.
            column(1) { width = ColumnWidth.Expand() }
         }
      }

      private fun reportLabel(report: Progress): String {
         return TextStyles.bold(report.message.orEmpty())
      }
   }
}
