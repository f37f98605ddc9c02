/*
 * Formats a byte count as GB when it is above 1073741824 bytes, and as MB otherwise.
 */
package hydraulic.progress

@JvmInline
private value class Megabytes(val bytes: Long) {
  override fun toString(): String {
    // Exactly 1073741824 bytes is not above the limit, so it prints as 1024.00 MB.
    return if (bytes > (1024 * 1024 * 1024)) {
      "%.1f GB".format(bytes / 1024.0 / 1024.0 / 1024.0)
    } else {
      "%.2f MB".format(bytes / 1024.0 / 1024.0)
    }
  }
}
