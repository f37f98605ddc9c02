/*
 * Checks the rules of the progress value types, Locker and the progress helpers, one test per
 * rule, each on objects of its own. The Locker test runs a second thread to see how the lock is
 * held per thread. The stats and pacer tests depend on real time, so they bound results with
 * ranges or poll with waitFor rather than counting exact ticks.
 */
package hydraulic.progress

import hydraulic.kotlin.utils.Locker
import hydraulic.types.progress.ImmutableProgress
import hydraulic.types.progress.Progress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class RulesTest {
  @Test
  fun structurallyEqualComparesLayoutNotMessagesOrNumbers() {
    // The base layout is a determinate COUNT report with two sub slots: one report, then null.
    val base = ImmutableProgress("a", 1, 10, subReports = listOf(ImmutableProgress(), null))
    // Message, count and the sub-report's own message and count all differ, but the layout
    // matches, so the reports are equal.
    assertTrue(base.structurallyEqual(base.copy(message = "b", completed = 5, subReports = listOf(ImmutableProgress("x", 3), null))))
    assertFalse(base.structurallyEqual(base.copy(indeterminate = true)))
    assertFalse(base.structurallyEqual(base.copy(units = Progress.Units.BYTES)))
    // One sub slot instead of two fails on the size check before any pair is compared.
    assertFalse(base.structurallyEqual(base.copy(subReports = listOf(ImmutableProgress()))))
    // A null against a report falls to the identity check, and null is not the same as a report.
    assertFalse(base.structurallyEqual(base.copy(subReports = listOf(null, null))))
    // The recursion into the first sub-report catches its indeterminate flag.
    assertFalse(base.structurallyEqual(base.copy(subReports = listOf(ImmutableProgress(indeterminate = true), null))))
  }

  @Test
  fun immutableReportCopiesSubReports() {
    val sub = Counter(1)
    // The snapshot maps each sub-report through its own immutableReport, so the mutable Counter is
    // copied too.
    val report = Counter(0, listOf(sub, null)).immutableReport()
    sub.completed = 9
    // Counter's fixed fields match ImmutableProgress defaults, so data class equality holds while
    // the copy keeps the count of 1 from the call.
    assertEquals(ImmutableProgress("counting", 1, 10), report.subReports[0])
    assertNull(report.subReports[1])
  }

  @Test
  fun lockerReentersIsHeldPerThreadAndLetsReturnLeave() {
    val locker = Locker(StringBuilder())
    // The nested call takes the ReentrantLock a second time on the same thread and would block if
    // the lock did not reenter.
    locker.withLock { locker.locked { append("x") } }
    var heldElsewhere: Boolean? = null
    // isLocked reads isHeldByCurrentThread, so the other thread sees false while this one holds
    // the lock; join makes its write visible here.
    locker.withLock { thread { heldElsewhere = locker.isLocked }.join() }
    assertEquals(false, heldElsewhere)
    fun firstChar(): Char {
      locker.locked { if (locker.isLocked) return first() }
      return '?'
    }
    assertEquals('x', firstChar())
    assertFalse(locker.isLocked)
  }

  @Test
  fun resetterMakesAFreshConsumerOnlyAfterACompleteReport() {
    val made = ArrayList<Progress.Consumer>()
    val resetter = ProgressConsumerResetter { Progress.Consumer {}.also { made += it } }
    resetter.accept(ImmutableProgress(completed = 1))
    resetter.accept(ImmutableProgress(completed = 2))
    // The complete report still goes to the first consumer; only the next one triggers the
    // factory.
    resetter.accept(ImmutableProgress(complete = true))
    assertEquals(1, made.size)
    resetter.accept(ImmutableProgress(completed = 1))
    assertEquals(2, made.size)
    assertSame(made[1], resetter.current)
  }

  @Test
  fun statsAccumulatorAveragesTheRateSinceTheFirstReport() {
    val stats = ProgressStatsAccumulator()
    val before = System.nanoTime()
    // The first report sets both ends to the same instant, so the rate is 0.0 rather than a
    // division by zero.
    stats.accept(ImmutableProgress(completed = 100))
    assertEquals(0.0, stats.averageProgress)
    Thread.sleep(100)
    stats.accept(ImmutableProgress(completed = 1100))
    val seconds = (System.nanoTime() - before) / 1e9
    // The 1000 units took at least the 100 ms sleep, capping the rate at 10,000, and no longer
    // than the measured span, giving the lower bound.
    assertTrue(stats.averageProgress in 1000 / seconds..10_000.0, "rate ${stats.averageProgress}")
  }

  @Test
  fun pacerDropsReportsInBetweenRepeatsTheNewestAndStopsOnClose() {
    val received = CopyOnWriteArrayList<Long>()
    // At 20 frames a second the pacer ticks every 50 ms.
    val dropping = ProgressPacer({ received += it.completed }, 20f, repeatLast = false)
    // All 50 reports arrive well within one tick, so most are overwritten before the thread reads
    // them.
    for (n in 1..50L) dropping.accept(ImmutableProgress(completed = n))
    waitFor("the newest report") { received.lastOrNull() == 50L }
    Thread.sleep(300)
    dropping.close()
    assertTrue(received.size < 50)
    // getAndSet clears the newest report, so without repeatLast it is handed on once over the 300
    // ms of further ticks.
    assertEquals(1, received.count { it == 50L })

    val repeated = CopyOnWriteArrayList<Long>()
    val repeating = ProgressPacer({ repeated += it.completed }, 20f, repeatLast = true)
    Thread.sleep(300)
    // With no report yet there is nothing to repeat, so every tick skips.
    assertTrue(repeated.isEmpty())
    repeating.accept(ImmutableProgress(completed = 7))
    waitFor("three frames") { repeated.size >= 3 }
    repeating.close()
    val frames = repeated.size
    repeating.accept(ImmutableProgress(completed = 8))
    Thread.sleep(300)
    // After close has joined the thread, accept only stores the report, so no 8 is ever handed on.
    assertEquals(List(frames) { 7L }, repeated)
  }
}
