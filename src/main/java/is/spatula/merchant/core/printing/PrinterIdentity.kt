package `is`.spatula.merchant.core.printing

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Reads a printer's identity straight off the wire using the `GS I` query
 * family: the firmware serial number (with maker and model) when the printer
 * answers the extended queries, else the coarse model ID / type ID pair from
 * the basic ones.
 */
object PrinterIdentity {
    private const val TAG = "PrinterIdentity"
    private const val GS: Byte = 29
    private const val I: Byte = 73

    // Firmware Serial Number, Maker Name and Model Name — the GS I queries
    // that hand back a printable string rather than a single raw byte.
    private const val N_SERIAL = 68
    private const val N_MAKER = 66
    private const val N_MODEL = 67

    // Connect and per-reply timeouts, in milliseconds.
    private const val CONNECT_TIMEOUT_MS = 1000
    private const val REPLY_TIMEOUT_MS = 600

    /**
     * Maker (`GS I 66`) and model (`GS I 67`) as read from one host in a
     * single connection.
     */
    data class Model(val maker: String?, val model: String?) {
        /** Maker and model joined by a space, or null when that is blank. */
        val label: String? get() = listOfNotNull(maker, model).joinToString(" ").ifBlank { null }
    }

    /**
     * The fingerprint for whatever's listening at [ip]:[port]: the firmware
     * serial number (plus maker/model) if the printer answers the extended
     * query family, else a coarse `id:%02x-%s` (model ID plus type ID, `--`
     * when the type ID is missing) off the basic `GS I 1`/`GS I 2`, else null
     * if nothing answers either.
     *
     * Never throws — any socket error returns null.
     */
    suspend fun read(ip: String, port: Int): String? = withContext(Dispatchers.IO) {
        // The basic queries use a second connection and run only when readExtended returns null; a
        // socket error in readExtended skips them and yields null.
        runCatching { readExtended(ip, port) ?: readBasic(ip, port) }
            .onFailure { Log.d(TAG, "Identity read from $ip:$port failed: ${it.message}") }
            .getOrNull()
    }

    /**
     * Make/model for display, read in one connection. The model is only asked
     * for when the printer answered the maker query, and the maker gets
     * [tidyMaker]'s casing. Null when the printer offers neither string.
     *
     * Never throws — any socket error returns null.
     */
    suspend fun describe(ip: String, port: Int): Model? = withContext(Dispatchers.IO) {
        runCatching {
            open(ip, port).use { socket ->
                val out = socket.getOutputStream()
                val inp = socket.getInputStream()
                val maker = out.askFramed(inp, N_MAKER)
                // Skipping the model query after a silent maker avoids waiting out another reply
                // timeout.
                val model = maker?.let { out.askFramed(inp, N_MODEL) }
                Model(maker = maker?.let { tidyMaker(it) }, model = model)
            }.takeIf { it.label != null }
        }.onFailure { Log.d(TAG, "Describe $ip:$port failed: ${it.message}") }.getOrNull()
    }

    /**
     * Folds a maker name longer than three characters that is spelled all in
     * capitals to lowercase with a capital first letter ("XPRINTER" →
     * "Xprinter"); anything else is passed through untouched.
     */
    fun tidyMaker(raw: String): String =
        if (raw.length > 3 && raw == raw.uppercase()) raw.lowercase().replaceFirstChar { it.uppercase() }
        else raw

    private fun readExtended(ip: String, port: Int): String? =
        open(ip, port).use { socket ->
            val out = socket.getOutputStream()
            val inp = socket.getInputStream()

            // A printer that won't supply a serial number isn't
            // fingerprint-able this way — the rest of the family is useless
            // without it as the anchor.
            val serial = out.askFramed(inp, N_SERIAL) ?: return null
            // Missing maker or model become empty fields, so the fingerprint keeps three fields,
            // e.g. "sn:X||".
            val maker = out.askFramed(inp, N_MAKER).orEmpty()
            val model = out.askFramed(inp, N_MODEL).orEmpty()
            fingerprintOf(serial, maker, model)
        }

    private fun OutputStream.askFramed(inp: InputStream, n: Int): String? {
        write(byteArrayOf(GS, I, n.toByte()))
        flush()
        return readFramed(inp)
    }

    private fun readBasic(ip: String, port: Int): String? =
        open(ip, port).use { socket ->
            val out = socket.getOutputStream()
            val inp = socket.getInputStream()

            // Model ID from `GS I 1` is required; type ID from `GS I 2` is optional.
            val modelId = out.askBasic(inp, 1) ?: return null
            val typeId = out.askBasic(inp, 2)
            basicFingerprintOf(modelId, typeId)
        }

    private fun OutputStream.askBasic(inp: InputStream, n: Int): Int? {
        write(byteArrayOf(GS, I, n.toByte()))
        flush()
        return try {
            val b = inp.read()
            // read() gives -1 at end of stream and 0..255 otherwise, so a model ID of 0 is still a
            // valid answer.
            if (b < 0) null else b
        } catch (_: SocketTimeoutException) {
            null
        }
    }

    private fun open(ip: String, port: Int): Socket = Socket().apply {
        connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
        // The timeout applies to each read call, so a silent printer costs about 600 ms per
        // unanswered query, not a hang.
        soTimeout = REPLY_TIMEOUT_MS
    }

    /**
     * One reply: skip bytes until `_` (`0x5F`) opens a frame, collect until
     * NUL closes it. Returns null on timeout / closed link or when no frame
     * is complete within 128 bytes.
     */
    private fun readFramed(inp: InputStream): String? {
        val buffer = mutableListOf<Byte>()
        var framing = false
        // The 128-byte cap counts every byte read, including those skipped before the opening `_`,
        // so a chatty or wrong device costs at most 128 reads per query.
        repeat(128) {
            try {
                val b = inp.read()
                if (b < 0) return null
                when {
                    // Bytes before the opener are dropped, so stray status bytes ahead of the
                    // frame don't end up in the payload.
                    !framing -> if (b == 0x5F) framing = true
                    // An empty frame (`_` then NUL) still goes through parseFramed and comes back
                    // null.
                    b == 0 -> return parseFramed(buffer.toByteArray())
                    else -> buffer += b.toByte()
                }
            } catch (_: SocketTimeoutException) {
                return null
            }
        }
        return null
    }

    /**
     * Keep only the printable bytes and trim the result; null when nothing
     * is left.
     */
    fun parseFramed(payload: ByteArray): String? =
        payload
            .filter { it in 0x20..0x7E }
            .map { it.toInt().toChar() }
            .joinToString("")
            .trim()
            .ifEmpty { null }

    /** The stored identity string for an extended-query reading. */
    fun fingerprintOf(serial: String, maker: String, model: String): String =
        "sn:$serial|$maker|$model"

    /**
     * The stored identity string for a basic-query reading; `--` stands in
     * for a missing type ID.
     */
    fun basicFingerprintOf(modelId: Int, typeId: Int?): String {
        // For example, modelId 0x20 with typeId 3 gives "id:20-03", and with no typeId gives
        // "id:20---".
        val type = typeId?.let { "%02x".format(it) } ?: "--"
        return "id:%02x-%s".format(modelId, type)
    }
}
