package `is`.spatula.merchant.core.network.models

/** Prep time in minutes used under the server rule when no positive override is given. */
const val FALLBACK_PREP_TIME_MINUTES: Int = 20

private const val LEGACY_PICKUP_PREP: Int = 20
private const val LEGACY_DELIVERY_PREP: Int = 30
private const val LEGACY_DINE_IN_PREP: Int = 20

/**
 * True when [OrderDto.scheduledFor] parses to an instant after [now]. Falls back to
 * [OrderDto.isScheduled] when the timestamp cannot be parsed.
 */
fun OrderDto.isFutureScheduled(now: java.time.Instant = java.time.Instant.now()): Boolean {
  // Null or blank counts as not scheduled, regardless of isScheduled.
  val s = scheduledFor ?: return false
  if (s.isBlank()) return false
  val scheduled = try {
    java.time.Instant.parse(s)
  } catch (e: Throwable) {
    try {
      java.time.OffsetDateTime.parse(s).toInstant()
    } catch (e2: Throwable) {
      try {
        // A timestamp with no offset or zone is read as UTC.
        java.time.LocalDateTime.parse(s).toInstant(java.time.ZoneOffset.UTC)
      } catch (e3: Throwable) {
        return isScheduled
      }
    }
  }
  return scheduled.isAfter(now)
}

/** Resolve the effective prep time in minutes. */
fun resolvePrepTime(
    perService: Int?,
    storeDefault: Int?,
    legacy: Int = LEGACY_PICKUP_PREP,
    serverRule: Boolean = PrepTimeRule.serverRule,
): Int {
  // A positive per-service value wins under either rule; zero, negative or null falls through.
  perService?.takeIf { it > 0 }?.let { return it }
  if (serverRule) {
    return storeDefault?.takeIf { it > 0 } ?: FALLBACK_PREP_TIME_MINUTES
  }
  // The legacy path ignores storeDefault entirely.
  return legacy
}
