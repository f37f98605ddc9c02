/*
 * Checks three terminal trackers and ProgressRelay against a recorded terminal, reading the text
 * they write. The tests poll with waitFor instead of reading right after a report, and judge only
 * the newest frame, split off at the cursor-up sequences. Counter and waitFor are shared with
 * RulesTest: Counter is a report whose count can change after it is passed on.
 */
package hydraulic.progress

import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.terminal.ExperimentalTerminalApi
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.terminal.TerminalRecorder
import hydraulic.types.progress.ImmutableProgress
import hydraulic.types.progress.Progress
import hydraulic.types.progress.Progress.Units.BYTES
import java.time.Duration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A mutable report, as a calling program may keep and change one. */
class Counter(override var completed: Long, override val subReports: List<Progress?> = emptyList()) : Progress {
  /**
   * Every field but message and expectedTotal equals an ImmutableProgress default, which RulesTest
   * relies on when it compares a snapshot.
   */
  override val message = "counting"
  override val expectedTotal = 10L
  override val units = Progress.Units.COUNT
  override val indeterminate = false
  override val complete = false
}

/** Polls the condition with a generous limit, as the machines running the tests may be slow. */
fun waitFor(what: String, condition: () -> Boolean) {
  // The limit is 20 seconds, in nanoseconds.
  val deadline = System.nanoTime() + 20_000_000_000
  while (!condition()) {
    // check throws IllegalStateException, naming the awaited condition.
    check(System.nanoTime() < deadline) { "timed out waiting for $what" }
    Thread.sleep(20)
  }
}

private const val CLEAR_BELOW = "\u001B[0J"
private const val SHOW_CURSOR = "\u001B[?25h"

@OptIn(ExperimentalTerminalApi::class)
class TrackersTest {
  /**
   * The fixed size and interactive output keep the drawn layout the same from run to run.
   */
  private val recorder = TerminalRecorder(AnsiLevel.TRUECOLOR, width = 120, height = 30, outputInteractive = true)
  private val terminal = Terminal(terminalInterface = recorder)

  /** The newest frame drawn: each redraw starts by moving the cursor up over the one before. */
  private fun lastFrame() = recorder.output().split(Regex("\u001B\\[\\d+A")).last()

  /**
   * Each shown text must be in the newest frame, and hidden, when given, must be absent from it.
   */
  private fun waitForFrame(vararg shown: String, hidden: String? = null) =
    waitFor("a frame showing ${shown.toList()}") {
      val frame = lastFrame()
      shown.all { it in frame } && (hidden == null || hidden !in frame)
    }

  @Test
  fun legacyTrackerDrawsOneBarAndClearsItWhenComplete() {
    val tracker = LegacyTerminalProgressTracker(terminal)
    tracker.accept(ImmutableProgress("Downloading", 512 * 1024, 1024 * 1024, BYTES))
    // 512 KiB of 1 MiB gives 50%, and BYTES units are expected to show a rate in B/s.
    waitForFrame("Downloading", "50%", "B/s")
    // Clearing first leaves only what the complete report writes for the next check.
    recorder.clearOutput()
    tracker.accept(ImmutableProgress(complete = true))
    assertTrue(recorder.output().endsWith(CLEAR_BELOW))
  }

  @Test
  fun parallelTrackerDrawsPrimaryTasksAndIdleSlots() {
    // minBars = 2 with only task 0 started leaves a second row, shown as IDLE.
    val tracker = TerminalProgressTracker(terminal, minBars = 2)
    tracker.accept(ImmutableProgress("Building", 1, 2))
    tracker.startTask(0, "Compile").accept(ImmutableProgress("module.kt", 1, 3))
    waitForFrame("Building", "Compile", "module.kt", "IDLE")
    recorder.clearOutput()
    tracker.accept(ImmutableProgress("Building", 2, 2, complete = true))
    // The last writes must be the clear-below sequence and then the show-cursor one.
    assertTrue(recorder.output().endsWith(CLEAR_BELOW + SHOW_CURSOR))
  }

  @Test
  fun finishedTaskRowGoesIdleWhenClosedAfterItsCompletionFrames() {
    val tracker = TerminalProgressTracker(terminal, minBars = 1)
    tracker.accept(ImmutableProgress("Building", 0, 1))
    val task = tracker.startTask(0, "Compile")
    task.accept(ImmutableProgress("module.kt", 3, 3))
    task.accept(ImmutableProgress(complete = true))
    waitForFrame("Compile", "module.kt")
    // Once the completion frames are over only the title is left, until the task is closed.
    waitForFrame("Compile", hidden = "module.kt")
    (task as AutoCloseable).close()
    // Closing the task frees its row, so its title goes and IDLE takes its place.
    waitForFrame("IDLE", hidden = "Compile")

    tracker.close()
    val output = recorder.output()
    tracker.close()
    // A second close writes nothing, so the output is unchanged.
    assertEquals(output, recorder.output())
    assertTrue(output.endsWith(SHOW_CURSOR))
  }

  @Test
  fun suppressionWorksBeforeRenderingStartsAndAfterClose() {
    val tracker = TerminalProgressTracker(terminal, minBars = 0)
    // The call must return within 5 seconds even before any report has been drawn.
    assertTimeoutPreemptively(Duration.ofSeconds(5)) { tracker.suppressConsoleIO() }
    tracker.accept(ImmutableProgress("Building", 1, 2))
    Thread.sleep(200)
    // The 200 ms gives time to draw, yet nothing may appear while output is suppressed.
    assertTrue("Building" !in recorder.output())
    tracker.unsuppressConsoleIO()
    waitForFrame("Building")
    tracker.close()
    // Suppressing after close must also return rather than block.
    assertTimeoutPreemptively(Duration.ofSeconds(5)) { tracker.suppressConsoleIO() }
  }

  @Test
  fun subReportTrackerDrawsARowPerSubReport() {
    val tracker = TerminalProgressTracker2(terminal)
    val download = ImmutableProgress("Download", 1, 2, BYTES)
    // The null sub slot is expected to show as an IDLE row.
    tracker.accept(ImmutableProgress("Installing", 1, 4, subReports = listOf(download, null)))
    waitForFrame("Installing", "Download", "B/s", "IDLE")
    // A sub-report that is gone takes its row with it.
    tracker.accept(ImmutableProgress("Installing", 2, 4, subReports = listOf(download)))
    // IDLE disappearing shows the rows dropped to one.
    waitForFrame("Installing", "Download", hidden = "IDLE")
    recorder.clearOutput()
    tracker.accept(ImmutableProgress(complete = true))
    assertTrue(recorder.output().endsWith(CLEAR_BELOW + SHOW_CURSOR))
  }

  @Test
  fun relayHandsReportsAsTheyWereAtTheCallToTheExecutor() {
    val queued = ArrayList<Runnable>()
    val seen = ArrayList<Progress>()
    val counter = Counter(3)
    // queued::add stores the relay's task instead of running it, so the test decides when delivery
    // happens.
    ProgressRelay(queued::add) { seen += it }.accept(counter)
    counter.completed = 7
    assertTrue(seen.isEmpty())
    queued.single().run()
    // The count was 3 at accept and 7 at delivery; seeing 3 shows the relay copied the report when
    // accept was called.
    assertEquals(3L, seen.single().completed)
  }
}
