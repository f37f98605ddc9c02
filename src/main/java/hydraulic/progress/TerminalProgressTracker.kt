/*
 * Draws live progress on a terminal: a primary line with a spinner, message, bar and elapsed time,
 * then one row per parallel task slot. Callers send the primary report through accept and get a
 * per-slot Bar consumer from startTask. The first primary report starts a daemon render thread and
 * registers a shutdown hook; a complete report or close stops it. All shared state sits in State
 * behind the Locker, which callers and the render thread both take. The render thread redraws
 * about every 32 ms, and each bar's shown snapshot changes at most every 250 ms.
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
import com.github.ajalt.mordant.widgets.Text
import com.github.ajalt.mordant.widgets.progressLayout
import humanize.Humanize
import hydraulic.kotlin.utils.Locker
import hydraulic.types.progress.ImmutableProgress
import hydraulic.types.progress.Progress
import java.time.Duration
import java.time.Instant
import java.util.IdentityHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedTransferQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.math.roundToLong

/**
 * minBars null slots are added up front, so that many IDLE rows appear from the first frame;
 * startTask adds more when needed.
 */
class TerminalProgressTracker(
	private val terminal: Terminal,
	private val minBars: Int,
) : ParallelProgressConsumer {

	private val currentFrame = AtomicLong()
	private val startTime = System.nanoTime()

	/**
	 * It is not started here. maybeStart registers it so that JVM exit still runs close, which
	 * waits for the last frame and shows the cursor.
	 */
	private val shutdownHook = thread(start = false, name = "Terminal progress tracker shutdown hook") { close() }
	private val mutex = Locker(State())
	private inner class State {
		var running = false
		var closed = false
		val bars = ArrayList<Bar?>()
		val operations = IdentityHashMap<Any, Bar>()
		var lastPrimaryReport: ImmutableProgress? = null
		init {
			repeat(minBars) {
				bars.add(null)
			}
		}
	}

	/**
	 * average is the accumulator's rate, rounded, and is null on frames that show a finished bar.
	 * at drives the 250 ms throttle in BarTracker.snapshot.
	 */
	class Snapshot(val progress: ImmutableProgress, val average: Long?, val at: Instant = Instant.now())

	/**
	 * Reports go, under the mutex, to a BarTracker made by the factory given to
	 * ProgressConsumerResetter. close marks the bar closed and asks its slot to be freed.
	 */
	inner class Bar(
		val title: String?,
		val whenDone: () -> Unit,
	) : Progress.Consumer, AutoCloseable {
		private val multiCallBack = ProgressConsumerResetter {
			BarTracker()
		}
		val lastSnapshot get() = mutex.withLock {
			multiCallBack.current?.lastSnapshot
		}

		override fun accept(progress: Progress) = mutex.withLock {
			multiCallBack.accept(progress)
		}

		@Volatile var closed = false

		override fun close() {
			closed = true
			whenDone()
		}

		fun snapshotNow() = mutex.withLock {
			multiCallBack.current?.snapshot()
		}
	}

	/**
	 * Every method expects the caller to hold the mutex, and the checks enforce it.
	 */
	private inner class BarTracker : Progress.Consumer {

		private var lastReport: ImmutableProgress? = null
		var lastSnapshot: Snapshot? = null
		private var done = false
		private var framesAtCompletion = 10
		private val accumulator = ProgressStatsAccumulator()

		/**
		 * A complete report only sets done and keeps the last incomplete report, so the finished
		 * frames reuse its message and total. An incomplete report after that fails the check. The
		 * accumulator gets every report.
		 */
		override fun accept(progress: Progress) {
			check(mutex.isLocked)
			when {
				progress.complete -> done = true
				else -> {
					check(!done)
					lastReport = progress.immutableReport()
				}
			}
			accumulator.accept(progress)
		}

		fun snapshot() {
			check(mutex.isLocked)
			// If nothing incomplete has been reported, there is no snapshot and no bar is drawn.
			val lr = lastReport ?: return
			val ls = lastSnapshot
			// After done, the next 10 refreshes show the bar filled to expectedTotal, and the one
			// after that sets the snapshot to null. Refreshes are over 250 ms apart, so the full
			// bar stays up for at least about 2.5 s.
			if (ls == null || Duration.between(ls.at, Instant.now()).toMillis() > 250) {
				lastSnapshot = Snapshot(lr, accumulator.averageProgress.roundToLong())
				if (done) {
					if (framesAtCompletion > 0) {
						lastSnapshot = Snapshot(lr.withCompleted(lr.expectedTotal), null)
						--framesAtCompletion
					}
					else lastSnapshot = null
				}
			}
		}
	}

	override fun startTask(index: Int, title: String): Progress.Consumer = mutex.withLock {
		startBar(index, title)
	}

	private fun State.startBar(index: Int, title: String): Bar {
		// For example, with size 2 (lastIndex 1) and index 4, three nulls are added, so bars[4]
		// exists.
		if (index > bars.lastIndex) bars.addAll(arrayOfNulls(index - bars.lastIndex))
		val bar = Bar(title) {
			mutex.withLock {
				// The slot is freed only once no snapshot is shown. Until then, the render loop
				// calls this again on each pass.
				if (bars[index]?.lastSnapshot == null) bars[index] = null
			}
		}
		bars[index] = bar
		return bar
	}

	override fun accept(progress: Progress) {
		val done = mutex.withLock {
			maybeStart()
			lastPrimaryReport = progress.immutableReport()
			progress.complete
		}
		// close runs outside the lock because it joins the render thread, which takes the same
		// lock on every pass.
		if (done) close()
	}

	private fun getElapsedDuration(): Duration {
		return Duration.ofNanos(System.nanoTime() - startTime)
	}

	fun getElapsedHumanized(): String {
		val secs = getElapsedDuration().toSeconds()
		// Under a minute the time is in tenths of a second, so 12345 ms gives "12.3s".
		return if (secs >= 60) Humanize.duration(secs) else "%.1fs".format(getElapsedDuration().toMillis() / 1000.0)
	}

	private fun maybeStart() {
		mutex.withLock {
			if (!running) {
				running = true
				Runtime.getRuntime().addShutdownHook(shutdownHook)
				renderThread.start()
			}
		}
	}

	/**
	 * While the render loop runs, each command waits until the loop polls it. One sent before
	 * rendering begins waits in the queue for the first loop, and one sent after close is dropped.
	 */
	private val suppressCommands = LinkedTransferQueue<Int>()
	override fun suppressConsoleIO() {
		sendSuppressCommand(1)
	}

	override fun unsuppressConsoleIO() {
		sendSuppressCommand(-1)
	}

	private fun sendSuppressCommand(n: Int) {
		// A timed-out tryTransfer leaves nothing queued. Retrying every 32 ms rechecks closed, so
		// a close during the wait ends the loop and does not block forever.
		do {
			val rendering = mutex.withLock {
				if (!running) suppressCommands.put(n)
				running && !closed
			}
		} while (rendering && !suppressCommands.tryTransfer(n, 32, TimeUnit.MILLISECONDS))
	}

	override fun close() {
		mutex.withLock {
			// Close only stops rendering that has started, and it does so once; latch.countDown is
			// never reached a second time.
			if (!running || closed) return
			closed = true
			try {
				Runtime.getRuntime().removeShutdownHook(shutdownHook)
			} catch (ignore: IllegalStateException) {
				// This can happen via shutdown hook
			}
			renderThread.close()
		}

		check(!mutex.isLocked)
		// The render loop takes the mutex on each pass, so the join must happen after the lock is
		// released.
		renderThread.join() // Wait for final frame
		terminal.cursor.show()
	}

	inner class RenderThread : Thread("Terminal progress tracker rendering thread") {

		/**
		 * -1 means no primary percentage has been shown yet.
		 */
		private var currentPrimaryProgress = -1L
		private val latch = CountDownLatch(1)

		init {
			isDaemon = true
		}

		override fun run() {
			var suppressCount = 0
			var animation: Animation<Int>? = null
			var lastSize = -1
			do {
				// Bars are refreshed under the lock, so reporters never see a half-built snapshot.
				val size = mutex.withLock {
					bars.forEach {
						it?.snapshotNow()
						// A bar closed while it still had a snapshot frees its slot once that is gone.
						if (it?.closed == true) it.whenDone()
					}
					bars.size
				}
				// A change in row count means the old drawing no longer matches, so the animation
				// is dropped and built again.
				if (size != lastSize) {
					// We have to rerender so that we don't end up with a growing junk pile in our stdout.
					animation?.clear()
					animation = null
					lastSize = size
				}
				when(val n = suppressCommands.poll()) {
					null -> Unit
					else -> {
						suppressCount += n
						// An unsuppress with no matching suppress makes the count negative and
						// fails here.
						check(suppressCount >= 0)
						if (suppressCount > 0) {
							animation?.clear()
							animation = null
							terminal.cursor.show()
						}
					}
				}
				if (suppressCount == 0) {
					if (animation == null) {
						terminal.cursor.hide(showOnExit = false)
						animation = object : Animation<Int>(terminal) {
							override fun renderData(data: Int): Widget = renderFrame(data)
						}
					}
					// The spinner moves once every 4 passes. Pass 42 gives frame 10, which wraps
					// to index 0 of the 10 dots.
					val frame = currentFrame.getAndAdd(1) / 4
					animation.update(frame.mod(dots.size))
				}
			} while (!latch.await(32, TimeUnit.MILLISECONDS))
			// Erases the drawn rows, so close leaves no progress output behind.
			animation?.clear()
		}

		fun renderFrame(frame: Int): Widget {
			// Safe to snapshot now, we won't add more bars at this moment
			val (primaryProgress, bars) = mutex.withLock {
				lastPrimaryReport to ArrayList(bars)
			}
			return grid {
				column(0) {
					width = ColumnWidth.Expand()
				}
				row(grid {
					row {
						cell(Text(TextColors.green(dots[frame])))
						if (primaryProgress != null) {
							cell(TextStyles.bold(primaryProgress.message ?: "Working"))
							if (!primaryProgress.indeterminate) {
								cell(primaryProgressBar(primaryProgress))
							}
							else cell(EmptyWidget)
						}
						else {
							cell(TextStyles.bold("Working"))
							cell("")
						}
						cell(Text(TextStyles.dim(getElapsedHumanized().padStart(5))))
					}
					column(2) {
						width = ColumnWidth.Expand()
					}
				})
				for (bar in bars) {
					row(grid {
						row {
							val arrowString = "\u276f"
							// A slot counts as IDLE when it is empty, or when it has neither a
							// title nor a snapshot.
							if (bar == null || (bar.title ?: bar.lastSnapshot) == null) {
								val idleStyle = TextStyle(dim = true)
								cell(Text(idleStyle(arrowString)))
								cell(Text(idleStyle("IDLE")))
							}
							else {
								cell(TextColors.brightBlue(arrowString))
								var title = ""
								if (bar.title != null) title += TextStyles.bold(bar.title)
								val lastSnapshot = bar.lastSnapshot
								val messageText = lastSnapshot?.progress?.message
								// With title "build" and message "linking", the row reads bold
								// "build", two spaces, then "linking". If there is no title, the
								// message alone is shown in bold.
								if (messageText != null) {
									title = if (title == "") TextStyles.bold(messageText)
									else "$title  $messageText"
								}
								if (lastSnapshot != null && !lastSnapshot.progress.indeterminate) {
									cell(secondaryProgressBar(lastSnapshot.progress, lastSnapshot, title))
								}
								else cell(title)
							}
						}
						// For a live slot, the second cell takes the spare width.
						if (bar != null) {
							column(1) {
								width = ColumnWidth.Expand()
							}
						}
					})
				}
			}
		}

		fun primaryProgressBar(primary: ImmutableProgress): Widget {
			val duration = 4
			// The pulse loops every 4 s. At 5.0 s elapsed, 1.0 % 4 / 4 gives 0.25.
			val positionRatio = (getElapsedDuration().toMillis() / 1000.0) % duration / duration
			val newProgress = (primary.completed.toDouble() / primary.expectedTotal * 100).toLong()
			// The first nonzero percentage is shown at once. After that the bar moves up at most
			// one point per frame and never goes down. For example, at 40 with a new value of 45,
			// this frame shows 41.
			if (currentPrimaryProgress == -1L) {
				if (newProgress > 0) currentPrimaryProgress = newProgress
			}
			else if (currentPrimaryProgress < newProgress) {
				++currentPrimaryProgress
			}
			return ProgressBar(
				total = 100L,
				completed = currentPrimaryProgress,
				pulsePosition = positionRatio.toFloat(),
				completeStyle = TextStyle(RGB("#98c379")), // greenish
				pendingStyle = TextColors.gray,
			)
		}

		fun secondaryProgressBar(
			report: ImmutableProgress,
			snapshot: Snapshot,
			message: String,
		): Widget {
			return progressLayout {
				text(message)
				progressBar(pendingStyle = TextColors.gray, finishedStyle = Theme.Default.styles["progressbar.complete"])
				// The speed column shows only for byte units. It uses the snapshot's average,
				// which is null on finished frames.
				if (report.units == Progress.Units.BYTES) speed("B/s", TextStyle(dim = true))
			}.build(
				report.completed,
				report.expectedTotal,
				getElapsedDuration().toMillis() / 1000.0,
				snapshot.average?.toDouble(),
			)
		}

		fun close() {
			// This may run once only. close's closed flag makes sure of that.
			check(latch.count == 1L)
			latch.countDown()
		}
	}

	/**
	 * This field is set after every field above it, which the RenderThread needs, since it reads
	 * them as the enclosing instance.
	 */
	private val renderThread: RenderThread = RenderThread()

	companion object {
		// These are spinner frames. The render loop picks one by index, modulo their count.
		@Deprecated("terrible")
		val dots = listOf(
			"⠋", "⠙", "⠹", "⠸", "⠼",
			"⠴", "⠦", "⠧", "⠇", "⠏",
		)
	}
}
