/*
 * Runs one of three demos, picked by name on the command line, against a real Terminal so the
 * display can be watched. Each demo feeds its tracker made-up reports with sleeps between them and
 * ends with a complete report. The parallel demo has two threads report through relays on one
 * shared executor, and suppresses the display around a printed line.
 */
package hydraulic.progress.example

import com.github.ajalt.mordant.terminal.ExperimentalTerminalApi
import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.progress.LegacyTerminalProgressTracker
import hydraulic.progress.ProgressRelay
import hydraulic.progress.TerminalProgressTracker
import hydraulic.progress.TerminalProgressTracker2
import hydraulic.types.progress.ImmutableProgress
import hydraulic.types.progress.Progress.Units.BYTES
import java.lang.Thread.sleep
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/** Drives one tracker with made-up reports: `mvn -q test-compile exec:java -Dexec.args=NAME`. */
@OptIn(ExperimentalTerminalApi::class)
fun main(args: Array<String>) {
  val examples = mapOf("legacy" to ::legacy, "parallel" to ::parallel, "sub" to ::sub)
  // singleOrNull gives null for zero or several arguments, so the lookup fails, usage is printed
  // and the exit status is 2.
  val name = args.singleOrNull()
  val example = examples[name] ?: run {
    System.err.println("Give one example name: ${examples.keys.joinToString(", ")}")
    exitProcess(2)
  }
  val terminal = Terminal()
  example(terminal)
  terminal.println("Example '$name' finished.")
}

private const val MB = 1024L * 1024

private fun legacy(terminal: Terminal) {
  val tracker = LegacyTerminalProgressTracker(terminal)
  for (step in 0..40L) {
    // Multiplying before dividing keeps Long division exact enough: step 20 gives 24 MB, step 40
    // the full 48 MB.
    tracker.accept(ImmutableProgress("Downloading runtime", step * 48 * MB / 40, 48 * MB, BYTES))
    sleep(80)
  }
  for (step in 0..25L) {
    tracker.accept(ImmutableProgress("Unpacking files", step, 25))
    sleep(80)
  }
  tracker.accept(ImmutableProgress("Checking signatures", indeterminate = true))
  sleep(2000)
  tracker.accept(ImmutableProgress(complete = true))
}

private fun parallel(terminal: Terminal) {
  // Three bars for two tasks leave one row idle throughout.
  val tracker = TerminalProgressTracker(terminal, minBars = 3)
  // The single executor thread delivers both relays' reports one at a time to the tracker's tasks.
  val executor = Executors.newSingleThreadExecutor()
  tracker.accept(ImmutableProgress("Building packages", 0, 2))
  val compileTask = tracker.startTask(0, "Compile")
  val uploadTask = tracker.startTask(1, "Upload")
  val compiler = thread {
    val relay = ProgressRelay(executor, compileTask)
    for (file in 1..30L) {
      relay.accept(ImmutableProgress("module$file.kt", file, 30))
      sleep(100)
    }
    relay.accept(ImmutableProgress(complete = true))
    tracker.accept(ImmutableProgress("Building packages", 1, 2))
    // The row shows the finished task for a moment, then goes IDLE once the task is closed.
    sleep(3500)
    (compileTask as AutoCloseable).close()
  }
  val uploader = thread {
    val relay = ProgressRelay(executor, uploadTask)
    for (step in 0..75L) {
      // step * 64 * MB stays far inside Long, and step 75 gives exactly 64 MB.
      relay.accept(ImmutableProgress("app.zip", step * 64 * MB / 75, 64 * MB, BYTES))
      sleep(100)
    }
  }
  sleep(4000)
  // The tracker is suppressed around the println so the line is not mixed into a frame.
  tracker.suppressConsoleIO()
  terminal.println("A line printed while the progress display is suppressed.")
  tracker.unsuppressConsoleIO()
  compiler.join()
  uploader.join()
  // shutdown still runs deliveries already queued before the final report.
  executor.shutdown()
  tracker.accept(ImmutableProgress("Building packages", 2, 2, complete = true))
}

private fun sub(terminal: Terminal) {
  val tracker = TerminalProgressTracker2(terminal)
  for (step in 0..60L) {
    val download = ImmutableProgress("Downloading installer", step * 32 * MB / 60, 32 * MB, BYTES)
    val scan = ImmutableProgress("Scanning disk", indeterminate = true)
    // Steps 20 to 40 add a null slot, expected to show as an IDLE row that goes again at step 41.
    val subReports = if (step in 20..40) listOf(download, scan, null) else listOf(download, scan)
    tracker.accept(ImmutableProgress("Installing", step, 60, subReports = subReports))
    sleep(120)
  }
  tracker.accept(ImmutableProgress(complete = true))
}
