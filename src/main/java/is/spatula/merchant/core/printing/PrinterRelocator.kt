package `is`.spatula.merchant.core.printing

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.core.content.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.network.models.UpdatePrinterRequest
import `is`.spatula.merchant.core.network.safeApiCallSimple
import `is`.spatula.merchant.core.preferences.StarPrinterPreferences
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Re-homes LAN printers whose IP address changed. On connection failure, sweeps the subnet
 * for the printer by its cached identity and re-points the IP locally + server-side.
 */
@Singleton
class PrinterRelocator @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: ApiService,
    private val starPrinterPrefs: StarPrinterPreferences,
    private val statusTracker: PrinterStatusTracker
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failing launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val linkLocks = ConcurrentHashMap<String, Mutex>()
    private val sweepLocks = ConcurrentHashMap<String, Mutex>()
    private val lastSweepAt = ConcurrentHashMap<String, Long>()
    private val identityTried = ConcurrentHashMap.newKeySet<String>()
    /** Consecutive watchOnce misses per printer; reset on any success. */
    private val watchMisses = ConcurrentHashMap<String, Int>()

    /** LAN printers this relocator manages (not Sunmi internal/BT/USB/Star). */
    fun handles(printer: PrinterDto): Boolean =
        printer.connectionType != "sunmi_internal" &&
            !printer.usesBluetooth() && !printer.usesUsb() &&
            !starPrinterPrefs.isStar(printer.ipAddress) &&
            PrinterDiscovery.subnetBaseOf(printer.ipAddress) != null

    /** Address to dial: cached move only when it still maps from the server-known IP. */
    fun addressFor(printer: PrinterDto): String {
        // Stored value is "serverIp|newIp". The override holds only while the server still reports
        // serverIp.
        val raw = prefs.getString(KEY_MOVED + printer.id, null) ?: return printer.ipAddress
        val parts = raw.split('|')
        // A malformed entry, or one recorded against a different server IP, is dropped so the
        // server's address wins again.
        if (parts.size != 2 || parts[0] != printer.ipAddress) {
            // Server IP changed underneath us — old cache is void.
            prefs.edit { remove(KEY_MOVED + printer.id) }
            return printer.ipAddress
        }
        return parts[1]
    }

    /** Serial per-printer link: one connection at a time per printer. */
    suspend fun <T> withLink(printerId: String, block: suspend () -> T): T =
        (linkLocks.getOrPut(printerId) { Mutex() }).withLock { block() }

    /**
     * Re-home [printer] after a failure at [failedIp]. Returns the new working IP, or null when
     * the sweep found nothing (or is throttled).
     */
    suspend fun relocate(printer: PrinterDto, failedIp: String): String? {
        if (!handles(printer)) return null
        val lock = sweepLocks.getOrPut(printer.id) { Mutex() }
        lock.withLock {
            // Another caller's sweep may already have re-homed us.
            val current = addressFor(printer)
            // The address already differs from the one that failed, so an earlier sweep re-homed
            // the printer and this caller reuses that result.
            if (current != failedIp) return current
            val now = SystemClock.elapsedRealtime()
            // One sweep per printer per SWEEP_COOLDOWN_MS. The stamp is taken before sweeping, so
            // failed sweeps count too: a sweep at 0 s makes a call at 30 s return null, and one at
            // 60 s may sweep. elapsedRealtime is immune to wall-clock changes.
            last@ run {
                val prev = lastSweepAt[printer.id]
                if (prev != null && now - prev < SWEEP_COOLDOWN_MS) return null
                lastSweepAt[printer.id] = now
            }
            return sweep(printer, failedIp)
        }
    }

    /**
     * Health check every printer in [printers] in the background. Verifies the last-known
     * address first; if that fails, sweeps for the printer. Sets the result in
     * [PrinterStatusTracker].
     */
    fun checkInBackground(printers: List<PrinterDto>) {
        printers
            .filter { it.isActive && handles(it) }
            .forEach { printer ->
                scope.launch {
                    val address = addressFor(printer)
                    // The probe runs under the link lock so it never overlaps another connection
                    // to the same printer.
                    val ok = withLink(printer.id) {
                        PrinterDiscovery.probe(address, printer.port, PROBE_TIMEOUT_MS)
                    }
                    if (ok) {
                        statusTracker.markUp(printer.id)
                        return@launch
                    }
                    // No miss hysteresis here: one failed probe triggers relocate, and a throttled
                    // relocate (null) also marks the printer down.
                    val found = relocate(printer, address)
                    if (found == null) statusTracker.markDown(printer)
                }
            }
    }

    /**
     * Background watch tick: probe the last-known address of each printer that isn't inside
     * a recent green window. On confirmed failure, sweep to re-home the printer if it moved,
     * and only mark it down once re-homing has definitively failed.
     *
     * Skips printers whose green is younger than [WATCH_FRESH_MS].
     */
    fun watchOnce(printers: List<PrinterDto>) {
        val now = SystemClock.elapsedRealtime()
        printers
            .filter { it.isActive && handles(it) }
            .filter { printer ->
                val lastUp = statusTracker.lastUpAtMs(printer.id)
                // With lastUp 30 s ago the printer is skipped; at 50 s or older it is probed.
                lastUp == null || now - lastUp >= WATCH_FRESH_MS
            }
            .forEach { printer ->
                scope.launch {
                    val address = addressFor(printer)
                    val ok = withLink(printer.id) {
                        PrinterDiscovery.probe(address, printer.port, PROBE_TIMEOUT_MS)
                    }
                    if (ok) {
                        // Any success resets the consecutive-miss count.
                        watchMisses.remove(printer.id)
                        statusTracker.markUp(printer.id)
                        return@launch
                    }
                    // Hysteresis: a single miss is treated as a blip; the next tick confirms.
                    val misses = (watchMisses[printer.id] ?: 0) + 1
                    watchMisses[printer.id] = misses
                    // First miss (misses = 1) only records. The second consecutive miss relocates,
                    // unless the printer is already down, in which case the watch skips the sweep.
                    if (misses < WATCH_MISSES_BEFORE_DOWN ||
                        statusTracker.down.value.containsKey(printer.id)
                    ) return@launch
                    // Confirmed miss on a printer not yet down: re-home it if it moved.
                    val found = relocate(printer, address)
                    if (found == null) {
                        // relocate did not flip state; this watch is the adjudicator.
                        Log.i(TAG, "Printer watch: ${printer.name} not answering at $address")
                        statusTracker.markDown(printer)
                    }
                }
            }
    }

    /** Cache the printer's permanent identity once confirmed alive (off the print path). */
    fun learnIdentity(printer: PrinterDto, ip: String) {
        if (!handles(printer)) return
        if (prefs.contains(KEY_IDENTITY + printer.id)) return
        // add() fails if the id is present, so a failed or null read is not retried until the
        // process restarts.
        if (!identityTried.add(printer.id)) return // one attempt per process
        scope.launch {
            // Let the print that just triggered this finish first.
            delay(IDENTITY_DELAY_MS)
            // A null identity leaves nothing stored. Later calls are still blocked by
            // identityTried.
            val identity = withLink(printer.id) { PrinterIdentity.read(ip, printer.port) } ?: return@launch
            prefs.edit { putString(KEY_IDENTITY + printer.id, identity) }
            Log.i(TAG, "Learned identity for printer ${printer.id} at $ip: $identity")
        }
    }

    /**
     * Sweep the stale address's subnet and the current subnet for responders, then match by
     * identity.
     */
    private suspend fun sweep(printer: PrinterDto, staleIp: String): String? {
        val start = SystemClock.elapsedRealtime()
        val responders = buildList {
            // listOfNotNull drops an unknown subnet; distinct() scans a shared subnet only once.
            listOfNotNull(
                PrinterDiscovery.subnetBaseOf(staleIp),
                PrinterDiscovery.currentSubnetBase(context)
            ).distinct().forEach { base ->
                addAll(PrinterDiscovery.scanSubnet(base, printer.port))
            }
        }.map { it.ipAddress }.distinct()

        // Our printer answering at the first dial is a self-resolving false alarm.
        if (staleIp in responders) return staleIp

        val siblings = safeApiCallSimple { api.getPrinters() }.data.orEmpty()
            .filter { it.id != printer.id && it.isActive && handles(it) }
        // Siblings are compared at their effective addresses, including local overrides.
        val siblingIps = siblings.map { addressFor(it) }.toSet()
        val siblingIdentities = siblings.mapNotNull { prefs.getString(KEY_IDENTITY + it.id, null) }.toSet()
        val myIdentity = prefs.getString(KEY_IDENTITY + printer.id, null)
        val identityKnown = myIdentity != null

        // Unknown identity: read only the first responder that no sibling claims.
        val free = responders.filterNot { it in siblingIps }
        // Without a stored identity only one read is made, at the first responder no sibling
        // claims. Reads run concurrently, and a result may be null.
        val unclaimed = if (myIdentity != null) responders // known identity compares everywhere
            else free.take(1)
        val identities = coroutineScope {
            unclaimed.map { ip -> async { ip to PrinterIdentity.read(ip, printer.port) } }
                .awaitAll().toMap()
        }

        val newIp = RelocationPolicy.choose(responders, myIdentity, identities, siblingIps, siblingIdentities)
        val ms = SystemClock.elapsedRealtime() - start

        if (newIp == null) {
            Log.w(TAG, "Printer ${printer.id} not found after leaving $staleIp " +
                "(responders=$responders, identityKnown=$identityKnown, ${ms}ms)")
            return null
        }
        Log.i(TAG, "Printer ${printer.id} moved $staleIp -> $newIp (${ms}ms)")

        // Teach the cache from this very match (saves the dedicated follow-up read)…
        if (myIdentity == null) identities[newIp]?.let {
            prefs.edit { putString(KEY_IDENTITY + printer.id, it) }
        }
        // …update locally and server-side.
        rememberMove(printer, newIp)
        // Epoch millis rather than elapsedRealtime, because the value is persisted and
        // elapsedRealtime restarts at boot.
        prefs.edit { putLong(KEY_RECONNECTED_AT + printer.id, System.currentTimeMillis()) }
        statusTracker.markUp(printer.id)
        statusTracker.announceReconnected(printer)
        return newIp
    }

    /** Record [ip] for [printer]: local override (cleared if it's the server's own IP) + server write-back. */
    fun rememberMove(printer: PrinterDto, ip: String) {
        // Moving back to the server's own IP just clears the override; the server already holds
        // that address.
        if (ip == printer.ipAddress) {
            prefs.edit { remove(KEY_MOVED + printer.id) }
            return
        }
        // The local override is written first, so dialing uses newIp even if the server write
        // fails.
        prefs.edit { putString(KEY_MOVED + printer.id, "${printer.ipAddress}|$ip") }
        persist(printer, ip)
    }

    /** When this printer was last re-homed after a move, in epoch millis. */
    fun lastReconnectedAt(printerId: String): Long? =
        prefs.getLong(KEY_RECONNECTED_AT + printerId, 0L).takeIf { it > 0 }

    /** Addresses currently claimed by the given printers. */
    fun addressesInUse(printers: List<PrinterDto>): Set<String> =
        printers.filter { handles(it) }.map { addressFor(it) }.toSet()

    private fun persist(printer: PrinterDto, newIp: String) {
        scope.launch {
            // Fire-and-forget: a failure is only logged and is not retried.
            val res = safeApiCallSimple {
                api.updatePrinter(printer.id, UpdatePrinterRequest(ipAddress = newIp))
            }
            if (!res.success) {
                Log.w(TAG, "Saving new address for printer ${printer.id} failed: ${res.error?.message}")
            }
        }
    }

    companion object {
        private const val TAG = "PrinterRelocator"
        private const val PREFS_NAME = "printer_relocation"
        private const val KEY_MOVED = "moved_" // id -> "originalIp|newIp"
        private const val KEY_IDENTITY = "identity_" // id -> identity string
        private const val KEY_RECONNECTED_AT = "reconnected_at_" // id -> epoch millis
        private const val PROBE_TIMEOUT_MS = 1500
        private const val SWEEP_COOLDOWN_MS = 60_000L
        private const val IDENTITY_DELAY_MS = 4_000L
        /** A printer green within this window needs no per-printer watch probe. */
        private const val WATCH_FRESH_MS = 50_000L
        /** Consecutive misses before a watch marks down / triggers a sweep (one failure = blip). */
        private const val WATCH_MISSES_BEFORE_DOWN = 2
    }
}
