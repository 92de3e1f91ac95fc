package `is`.spatula.merchant.core.printing

import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Tells whether a LAN printer is a receipt/kitchen printer or an office
 * (document) printer.
 *
 * Signals:
 *
 * 1. **SNMP** (read-only `GET` to UDP 161) for `sysDescr.0` (1.3.6.1.2.1.1.1.0)
 *    and `hrDeviceDescr.1` (1.3.6.1.2.1.25.3.2.1.3.1). A description that
 *    matches a known receipt or office pattern decides it.
 * 2. **IPP probe**: TCP connect to port 631. Without a pattern match, an open
 *    port yields [Kind.LIKELY_OFFICE]; a closed port is not an error.
 *
 * Fail-soft throughout: when nothing answers or matches, the result is
 * [Kind.UNKNOWN]. Every probe is bounded by a short timeout and runs on
 * [Dispatchers.IO].
 */
object NetworkPrinterKind {

    private const val TAG = "NetworkPrinterKind"

    enum class Kind {
        /** Thermal receipt / kitchen-ticket printer. */
        RECEIPT,

        /** General office / document printer. */
        OFFICE,

        /** No pattern matched, but port 631 (IPP) is open. */
        LIKELY_OFFICE,

        /** No pattern matched and IPP is closed. */
        UNKNOWN,
    }

    data class Result(val kind: Kind, val description: String?)

    private const val IPP_PORT = 631
    private const val SNMP_PORT = 161
    private const val IPP_TIMEOUT_MS = 300
    private const val SNMP_TIMEOUT_MS = 500
    private const val CACHE_MS = 5 * 60 * 1000L

    private val cache = ConcurrentHashMap<String, Pair<Long, Result>>()

    /** Classify [ip] with probes on the IO dispatcher; results are cached for [CACHE_MS]. */
    suspend fun classify(ip: String): Result {
        // elapsedRealtime is monotonic, so cache ages survive wall-clock changes.
        val now = SystemClock.elapsedRealtime()
        cache[ip]?.let { (at, r) -> if (now - at < CACHE_MS) return r }
        val result = withContext(Dispatchers.IO) {
            coroutineScope {
                // A thrown SNMP error, such as an unresolvable host, becomes null here instead of
                // cancelling the scope and the IPP probe beside it.
                val snmpDeferred = async { runCatching { snmpDescription(ip) }.getOrNull() }
                val ippDeferred = async { ippOpen(ip) }
                decide(snmpDeferred.await(), ippDeferred.await())
            }
        }
        // Two concurrent calls for the same ip can both probe; the last to finish overwrites the
        // entry.
        cache[ip] = now to result
        Log.d(TAG, "$ip -> ${result.kind} (${result.description})")
        return result
    }

    /** Pure: classify an optional SNMP [description] + IPP-open signal. */
    fun decide(description: String?, ippOpen: Boolean): Result {
        description?.let { d ->
            kindOf(d)?.let { return Result(it, d) }
        }
        // An unmatched description is still returned, so callers can log what the device said.
        return if (ippOpen) Result(Kind.LIKELY_OFFICE, description) else Result(Kind.UNKNOWN, description)
    }

    private fun rx(p: String) = Regex(p, RegexOption.IGNORE_CASE)

    // Receipt / kitchen model patterns. Checked first so they win over the
    // office patterns.
    private val RECEIPT = listOf(
        rx("""\bTM-[A-Z]?\d"""),
        rx("""\bTSP\s?\d"""),
        rx("""\bmC-?Print"""),
        rx("""\bmC-L\d"""),
        rx("""\bSM-[LST]\d"""),
        rx("""\bSP\s?7\d\d"""),
        rx("""\bSRP-"""),
        rx("""\bXprinter\b"""),
        rx("""\bXP-(\d{2,3}(?!\d)|Q\d)"""),  // two/three-digit XP- and XP-Q models (not four-digit XP-)
        rx("""\bRongta\b"""),
        rx("""\bRP\d{3}"""),
        rx("""\bSNBC\b"""),
        rx("""\bBTP-"""),
        rx("""\bCT-S\d"""),
        rx("""\breceipt\b"""),
        rx("""\bthermal\b"""),
        rx("""\bPOS\s?printer"""),
    )

    private val OFFICE = listOf(
        rx("""\bHP\b"""), rx("""Hewlett"""), rx("""\bENVY\b"""),
        rx("""LaserJet"""), rx("""OfficeJet"""), rx("""DeskJet"""), rx("""PageWide"""),
        rx("""\bCanon\b"""), rx("""PIXMA"""), rx("""imageCLASS"""),
        rx("""\bBrother\b"""),
        rx("""Lexmark"""), rx("""Xerox"""), rx("""Kyocera"""),
        rx("""Ricoh"""), rx("""Samsung"""), rx("""Konica"""),
        rx("""\bSharp\b"""), rx("""\bOKI\b"""),
        rx("""All-in-One"""), rx("""\bMFP\b"""), rx("""\bLaser\b"""),
        rx("""Inkjet"""), rx("""EcoTank"""), rx("""WorkForce"""),
        // Office model prefixes such as ET-/WF-.
        rx("""\b(ET|WF|EW|EP|PX)-\d"""),
        rx("""\bXP-\d{4}"""),            // four-digit XP- models (not XP-58)
    )

    fun kindOf(description: String): Kind? {
        val padded = " ${description.trim()} "
        // Receipt patterns are checked before office ones.
        if (RECEIPT.any { it.containsMatchIn(padded) }) return Kind.RECEIPT
        if (OFFICE.any { it.containsMatchIn(padded) }) return Kind.OFFICE
        return null
    }

    // ── IPP probe ────────────────────────────────────────────────────────

    /**
     * Whether [ip] accepts a TCP connection on port 631 within the timeout.
     * No IPP request is sent; any failure yields false.
     */
    internal fun ippOpen(ip: String): Boolean = runCatching {
        java.net.Socket().use { s ->
            s.connect(java.net.InetSocketAddress(ip, IPP_PORT), IPP_TIMEOUT_MS)
            // connect throws on refusal or timeout, so reaching this line means true.
            s.isConnected
        }
    }.getOrDefault(false)

    // ── SNMP GetRequest (read-only, SNMPv1 + community "public") ─────────

    private val OID_SYS_DESCR = byteArrayOf(
        0x2B, 0x06, 0x01, 0x02, 0x01, 0x01, 0x01, 0x00, // 1.3.6.1.2.1.1.1.0
    )
    private val OID_HR_DEVICE_DESCR = byteArrayOf(
        0x2B, 0x06, 0x01, 0x02, 0x01, 0x19, 0x03, 0x02, 0x01, 0x03, 0x01, // 1.3.6.1.2.1.25.3.2.1.3.1
    )

    /** Send GETs for both OIDs and join the distinct string values received, or null if none. */
    @Throws(IOException::class)
    internal fun snmpDescription(ip: String): String? {
        DatagramSocket().use { socket ->
            socket.soTimeout = SNMP_TIMEOUT_MS
            val target = InetAddress.getByName(ip)
            listOf(OID_SYS_DESCR, OID_HR_DEVICE_DESCR).forEachIndexed { idx, oid ->
                val msg = getRequest(requestId = 20816 + idx, oid = oid)
                socket.send(DatagramPacket(msg, msg.size, target, SNMP_PORT))
            }
            val found = mutableListOf<String>()
            val buf = ByteArray(1500)
            val deadline = SystemClock.elapsedRealtime() + SNMP_TIMEOUT_MS
            // soTimeout bounds each receive separately, so a receive started just before the
            // deadline can extend the total wait to about twice SNMP_TIMEOUT_MS.
            while (found.size < 2 && SystemClock.elapsedRealtime() < deadline) {
                val packet = DatagramPacket(buf, buf.size)
                try {
                    socket.receive(packet)
                } catch (e: java.net.SocketTimeoutException) {
                    break
                }
                // buf is reused, so only the bytes of this datagram are parsed. Replies are not
                // matched by requestId; one that does not parse adds nothing.
                responseValue(buf.copyOf(packet.length))?.let { found.add(it) }
            }
            // Both OIDs often report the same text, so duplicates are dropped. With no answers the
            // joined string is empty, which becomes null.
            return found.distinct().joinToString(" / ").takeIf { it.isNotBlank() }
        }
    }

    /**
     * Build an SNMPv1 GetRequest: SEQUENCE{ version=0, community="public",
     * GetRequest-PDU{ requestId, errorStatus=0, errorIndex=0,
     * varbindList{ SEQUENCE{ oid, NULL } } } }.
     */
    fun getRequest(requestId: Int, oid: ByteArray): ByteArray {
        // A GetRequest carries NULL as each varbind value; the agent replaces it in the response.
        val varbind = encodeTlv(0x30, encodeTlv(0x06, oid) + encodeTlv(0x05, byteArrayOf()))
        val pdu = encodeTlv(
            0xA0,
            encodeTlv(0x02, encodeInt(requestId)) +
                encodeTlv(0x02, encodeInt(0)) + // error-status
                encodeTlv(0x02, encodeInt(0)) + // error-index
                encodeTlv(0x30, varbind),
        )
        return encodeTlv(
            0x30,
            encodeTlv(0x02, encodeInt(0)) + // version: SNMPv1
                encodeTlv(0x04, "public".toByteArray()) + // community
                pdu,
        )
    }

    /** Pull the varbind string value out of a GetResponse, if present. */
    fun responseValue(msg: ByteArray): String? {
        val strings = mutableListOf<ByteArray>()
        collectStrings(msg, 0, msg.size, strings)
        // strings[0] is the community; strings[1] is the varbind value.
        return strings.getOrNull(1)?.let { PrinterIdentity.parseFramed(it) }
    }

    /** Depth-first: collect the raw content of every OCTET STRING (0x04) TLV. */
    private fun collectStrings(b: ByteArray, start: Int, end: Int, out: MutableList<ByteArray>) {
        var i = start
        while (i < end) {
            if (i + 1 >= end) return // a one-byte TLV header can't be parsed
            val tag = b[i].toInt() and 0xFF
            val firstLen = b[i + 1].toInt() and 0xFF
            var len = firstLen
            i += 2
            if (firstLen and 0x80 != 0) {
                val n = firstLen and 0x7F
                // A limit of two length bytes keeps len within 65535, so the Int cannot overflow.
                if (n == 0 || n > 2) return // indefinite / over-long length: bail
                if (i + n > end) return // long-form length runs past the buffer
                len = 0
                for (k in 0 until n) len = (len shl 8) or (b[i + k].toInt() and 0xFF)
                i += n
            }
            if (i + len > end) return
            when {
                tag == 0x04 -> out.add(b.copyOfRange(i, i + len))
                // The constructed bit covers both SEQUENCE (0x30) and the response PDU tag, so the
                // search reaches the varbinds.
                tag and 0x20 != 0 -> collectStrings(b, i, i + len, out) // constructed: recurse
            }
            i += len
        }
    }

    /**
     * Encodes a non-negative Int in the fewest bytes. A 0x00 is prepended when the top bit would
     * read as negative. For example, 0 gives 00, 127 gives 7F, and 128 gives 00 80.
     */
    private fun encodeInt(v: Int): ByteArray {
        val out = ByteArrayOutputStream()
        var started = false
        for (shift in intArrayOf(24, 16, 8, 0)) {
            val byte = (v shr shift) and 0xFF
            if (started || byte != 0 || shift == 0) {
                if (!started && (v shr shift) and 0x80 != 0) out.write(0)
                out.write(byte)
                started = true
            }
        }
        return out.toByteArray()
    }

    private fun encodeTlv(tag: Int, value: ByteArray): ByteArray {
        // Lengths below 128 use the short form. Otherwise a single 0x81 length byte is used, so
        // values must stay under 256 bytes; the requests built here are far smaller.
        val header = if (value.size < 0x80) {
            byteArrayOf(tag.toByte(), value.size.toByte())
        } else {
            byteArrayOf(tag.toByte(), 0x81.toByte(), value.size.toByte())
        }
        return header + value
    }
}
