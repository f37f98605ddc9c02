package hydraulic.progress

import hydraulic.types.progress.ImmutableProgress
import hydraulic.types.progress.Progress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * Hands the newest report to the delegate at most [framesPerSecond] times a second, on its own
 * thread, dropping those in between. With [repeatLast] the newest report is handed on again at
 * every tick, even when no new one came.
 */
class ProgressPacer(
  private val delegate: Progress.Consumer,
  framesPerSecond: Float,
  private val repeatLast: Boolean,
) : Progress.Consumer, AutoCloseable {
  private val newest = AtomicReference<ImmutableProgress?>()
  private val closing = CountDownLatch(1)
  private val thread = thread(isDaemon = true, name = "Progress pacer") {
    val periodNanos = (1_000_000_000 / framesPerSecond).toLong()
    var last: ImmutableProgress? = null
    while (!closing.await(periodNanos, TimeUnit.NANOSECONDS)) {
      val report = newest.getAndSet(null) ?: last.takeIf { repeatLast } ?: continue
      last = report
      delegate.accept(report)
    }
  }

  override fun accept(progress: Progress) {
    newest.set(progress.immutableReport())
  }

  /** Returns once the thread has ended, so nothing is handed on afterwards. */
  override fun close() {
    closing.countDown()
    thread.join()
  }
}
