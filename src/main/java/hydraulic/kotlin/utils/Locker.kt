package hydraulic.kotlin.utils

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Guards one value with a reentrant lock; the value is reached only inside [withLock]. */
class Locker<T>(@PublishedApi internal val value: T) {
  @PublishedApi internal val lock = ReentrantLock()

  /** True when the calling thread holds the lock. */
  val isLocked: Boolean get() = lock.isHeldByCurrentThread

  inline fun <R> withLock(block: T.() -> R): R = lock.withLock { value.block() }

  inline fun <R> locked(block: T.() -> R): R = withLock(block)
}
